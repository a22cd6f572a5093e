/*
 * Limits text input to integers within the full range of a Java long by passing those bounds to
 * RangeIntegerInputFilter.
 */
package de.fentaro.gwx5.util;

import java.math.BigInteger;

public class LongInputFilter extends RangeIntegerInputFilter {

    public LongInputFilter() {
        super(BigInteger.valueOf(Long.MIN_VALUE), BigInteger.valueOf(Long.MAX_VALUE));
    }
}
