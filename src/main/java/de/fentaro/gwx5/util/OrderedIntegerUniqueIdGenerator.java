/*
 * Hands out 1, 2, 3 and so on from one counter that both methods advance.
 */
package de.fentaro.gwx5.util;

public class OrderedIntegerUniqueIdGenerator implements UniqueIdGenerator {

    private Integer counter = 0;

    @Override
    public int next() {
        return ++counter;
    }

    @Override
    public String nextString() {
        return ++counter + "";
    }

}
