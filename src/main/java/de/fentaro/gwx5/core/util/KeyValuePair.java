package de.fentaro.gwx5.core.util;

/**
 * An immutable key-value pair
 *
 */
public class KeyValuePair<T> {

    /**
     * The fields cannot be reassigned, but the value object itself may still be mutable.
     */
    public final String key;
    public final T value;

    /**
     * Creates an immutable key-value pair
     *
     * @param key
     * @param value
     */
    public KeyValuePair( String key, T value ){
        this.key = key;
        this.value = value;
    }

}
