/*
 * Accepts integers only within the 32-bit int range.
 */
package de.fentaro.gwx5.util;

import java.math.BigInteger;

public class IntegerInputFilter extends RangeIntegerInputFilter {

    public IntegerInputFilter() {
        super(BigInteger.valueOf(Integer.MIN_VALUE), BigInteger.valueOf(Integer.MAX_VALUE));
    }
}
