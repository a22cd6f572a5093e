package de.fentaro.gwx5.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.math.BigDecimal;

/**
 * This a special InputFilter, which allow only decimal numbers between min and
 * max value. The minimum and maximum values are inclusive.
 */
public class RangeDecimalInputFilter implements InputFilter {

    private final BigDecimal min, max;

    public RangeDecimalInputFilter(BigDecimal min, BigDecimal max) {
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

        // Remove all apart from digits, - and the decimal separator
        s = s.replaceAll("[^-0-9"
                + Utility.decimalFormatSymbolFactory.getDecimalSeparator() + "]", "");
        // The separator is escaped for the regex, then turned into '.' for BigDecimal. For
        // example, with ',' as the separator, "1,5" becomes "1.5". Input such as "1.2.3" or "--"
        // fails parsing and is rejected.
        s = s.replaceAll("\\" + Utility.decimalFormatSymbolFactory.getDecimalSeparator(), ".");

        try {
            BigDecimal resultValue = new BigDecimal(s);

            // If this is in the range, then allow it
            if (max.compareTo(resultValue) >= 0 && min.compareTo(resultValue) <= 0)
                return delc;
        } catch (NumberFormatException e) {
            // Decimal format error: value will not be accepted
        }
        // Otherwise return the old value
        return orgc;
    }

}
