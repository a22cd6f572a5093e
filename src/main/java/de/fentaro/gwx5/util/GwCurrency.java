package de.fentaro.gwx5.util;

import java.util.Currency;

/**
 * Wraps the currency string from the server. currency is null when the string is not an ISO 4217
 * code.
 */
public class GwCurrency {

    /**
     * nullValue
     */
    public static final GwCurrency nullValue = new GwCurrency("");

    /**
     * The currency as it comes from the server.
     */
    public final String currencyNat;

    /**
     * The currency if it's ISO complaint, null if not.
     */
    public final Currency currency;

    private GwCurrency(String currencyNat) {
        this.currencyNat = currencyNat;

        Currency tmpCurrency;
        try {
            // Unknown codes throw IllegalArgumentException and are mapped to null. A null string
            // throws NullPointerException, which is not caught here.
            tmpCurrency = Currency.getInstance(currencyNat);
        } catch (IllegalArgumentException iae) {
            tmpCurrency = null;
        }
        this.currency = tmpCurrency;
    }

    /**
     * Indicates if the currency is compliant with ISO 4217
     *
     * @return true if ISO complaint, false if not
     */
    public boolean isISOCompliant() {
        return currency != null;
    }

    /**
     * Returns an instance of the {@link GwCurrency} class
     */
    public static GwCurrency getInstance(String currencyNat) {
        // Returns a new instance on every call, so instances must be compared by their fields, not
        // by identity.
        return new GwCurrency(currencyNat);
    }


}
