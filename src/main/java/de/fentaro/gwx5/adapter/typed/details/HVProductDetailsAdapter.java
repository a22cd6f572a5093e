/*
 * Passes the caller's default currency to the base details adapter at construction and otherwise
 * inherits all its behaviour unchanged.
 */
package de.fentaro.gwx5.adapter.typed.details;

import android.content.Context;

import de.fentaro.gwx5.field.FormSchema;

public class HVProductDetailsAdapter extends BaseDetailsAdapter {    
    public HVProductDetailsAdapter(Context context, FormSchema formSchema, String selectedGGUID, String defaultCurrency) {
        super(context, formSchema, selectedGGUID);
        super.setDefaultCurrencyNat(defaultCurrency);
    }
}
