package de.fentaro.gwx5.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.math.BigInteger;

/**
 * An InputFilter that allows only whole numbers between min and max, both inclusive. The
 * BigInteger twin of RangeDecimalInputFilter.
 */
public class RangeIntegerInputFilter implements InputFilter {

    private final BigInteger min, max;

    public RangeIntegerInputFilter(BigInteger min, BigInteger max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Returning null accepts the edit. Returning orgc puts back the text being replaced, which
     * rejects the edit.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
            int dstart, int dend) {
        CharSequence delc = null;
        CharSequence addc = source.subSequence(start, end);
        CharSequence orgc = dest.subSequence(dstart, dend);

        String s = dest.toString().substring(0, dstart)
                + addc
                + dest.toString().substring(dend);

        // We want to allow in all case, to delete everything
        if (s.equals("") || s.equals("-"))
            return delc;

        // Remove all apart from digits and -
        s = s.replaceAll("[^-0-9]", "");

        try {
            BigInteger resultValue = new BigInteger(s);

            // If this is in the range, then allow it
            if (max.compareTo(resultValue) >= 0 && min.compareTo(resultValue) <= 0)
                return delc;
        } catch (NumberFormatException e) {
            // Number format error: value will not be accepted
        }
        // Otherwise return the old value
        return orgc;
    }

}
