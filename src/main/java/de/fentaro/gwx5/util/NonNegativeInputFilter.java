package de.fentaro.gwx5.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects every edit after which the text would hold a minus sign, so a number field stays
 * non-negative. Added after the field's number filter.
 */
public class NonNegativeInputFilter implements InputFilter {

    /**
     * Returning null accepts the edit. Returning the text being replaced rejects the edit.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
            int dstart, int dend) {
        String s = dest.toString().substring(0, dstart)
                + source.subSequence(start, end)
                + dest.toString().substring(dend);

        return s.indexOf('-') < 0 ? null : dest.subSequence(dstart, dend);
    }

}
