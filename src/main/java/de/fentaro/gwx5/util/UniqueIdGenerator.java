package de.fentaro.gwx5.util;

/**
 * Source of ids unique within one generator.
 */
public interface UniqueIdGenerator {

    int next();

    String nextString();
}
