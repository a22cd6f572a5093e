package de.fentaro.gwx5.util;

/**
 * This provides the symbols for decimal separator and grouping separator
 *
 */
public interface DecimalFormatSymbolFactory {
    /**
     * @return the separator used in the current locale between two groups of digits
     */
    public abstract char getGroupingSeparator();

    /**
     * @return the separator used in the current locale between integer and fractional part
     */
    public abstract char getDecimalSeparator();
}
