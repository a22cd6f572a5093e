/*
 * Android input filter that keeps a text field holding a valid decimal number while the user
 * types. filter builds the text the edit would produce with assemble and tests it with
 * isWellformed. When that fails it tries rewritten insertions, such as a leading zero or a decimal
 * separator put in front. If none of them passes, it rejects the typed characters by returning an
 * empty replacement.
 */
package de.fentaro.gwx5.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters the input and proves the pattern:
 * -?(([1-9][0-9]{0,digitsBeforeZero-1})|0)((\.[0-9]{0,digitsAfterZero})?)
 */
public class DecimalDigitsInputFilter implements InputFilter {

    /**
     * Decimal separator of the current locale from the shared factory; both '.' and ',' typed
     * alone are replaced by it.
     */
    private final String decimalSign = ""+ Utility.decimalFormatSymbolFactory.getDecimalSeparator();
    private final Pattern mPattern;

    public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        // The two leading alternatives let an empty text and a lone minus sign pass. With 3 and 2,
        // the main branch allows a single 0 or up to three integer digits without a leading zero,
        // plus up to two decimals.
        mPattern = Pattern.compile("-?||^(-(?!\\.))?(([1-9][0-9]{0," + (digitsBeforeZero - 1) + "})|0)((\\.\\d{0," + digitsAfterZero + "})?)");
    }

    @SuppressWarnings("Nx.Android.IllegalFunctionTypesAccess")
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Per the InputFilter contract, the returned sequence replaces source[start, end) in dest;
        // this method never returns null, so every path supplies its own replacement.
        CharSequence insertChars = source.subSequence(start, end);
        CharSequence deleteChars = dest.subSequence(dstart, dend);

        //Sonderbehandlung von Komma und Punkt
        if (insertChars.length() == 1 && (insertChars.charAt(0) == '.' || insertChars.charAt(0) == ',' )) {
            insertChars = decimalSign;
        }
        if(isDecimalSign(insertChars) && isEmpty(dest)){ //Dezimalzeichen in leeres Feld => "0."
            deleteChars = "0"+decimalSign;
        } else if (isWellformed(assemble(dest, dstart, dend, insertChars))) {
            // An accepted edit returns the insertion unchanged.
            deleteChars = insertChars;
        } else {
            if (!isEmpty(insertChars)) {

                //ersetze "." bzw. "0" mit "0."
                if (isDecimalSign(insertChars) || isZero(insertChars)) {
                    deleteChars = "0" + decimalSign;
                    final String trial = assemble(dest, dstart, dend, deleteChars);
                    if (isWellformed(trial)) {
                        return deleteChars;
                    }
                }

                //einzelnes Zeichen am Ende mit vorangestelltem Dezimalzeichen einfügen
                if (appendAtTheEnd(dest, dstart, insertChars)) {
                    // E.g. when the field already holds the most integer digits allowed and
                    // another digit is typed at the end, that digit is tried with the separator in
                    // front of it.
                    deleteChars = decimalSign + insertChars;
                    final String trial = assemble(dest, dstart, dend, deleteChars);
                    if (isWellformed(trial)) {
                        return deleteChars;
                    }
                }
                // No variant passed, so the typed characters are dropped.
                deleteChars = "";
            }
        }
        // a rejected deletion keeps the original characters
        return deleteChars;
    }


    protected boolean isEmpty(CharSequence string) {
        return string.length() == 0;
    }

    protected boolean isZero(CharSequence string) {
        return string.equals("0");
    }

    protected boolean isDecimalSign(CharSequence inserted) {
        return inserted.equals(decimalSign);
    }

    /**
     * Only a single character typed at the very end of the field qualifies for the separator
     * retry.
     */
    protected boolean appendAtTheEnd(Spanned dest, int dstart, CharSequence inserted) {
        return dstart == dest.length() && inserted.length() == 1;
    }

    protected String assemble(Spanned dest, int dstart, int dend, CharSequence inserted) {
        return dest.toString().substring(0, dstart) + inserted + dest.toString().substring(dend);
    }

    /**
     * The text first passes through Utility.deformatUncompletedDecimal and must then match the
     * whole pattern, not just a prefix.
     */
    protected boolean isWellformed(String string) {
        string = Utility.deformatUncompletedDecimal(string);
        Matcher matcher = mPattern.matcher(string);
        return matcher.matches();
    }
}
