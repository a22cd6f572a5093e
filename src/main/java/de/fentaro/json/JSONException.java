/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package de.fentaro.json;

/**
 * Silences the compiler warning about a missing serialVersionUID.
 */
@SuppressWarnings("serial")
public class JSONException extends Exception {
    public JSONException(String msg) {
        super(msg);
    }
}
