/*
 * A list row showing an address. The constructor stores the field and item types and hands the
 * address to initValue, and convertView writes getDisplayValue into list_item_value, using 16dip
 * text on phones.
 */
package de.fentaro.gwx5.adapter.control;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import de.fentaro.gwx5.R;

public class AddressControl extends Control {

    public AddressControl(int dataType, int itemType, String address, int fieldType) {
        super(dataType);
        this.fieldType = fieldType;
        this.itemType = itemType;

        initValue(address);
    }

    /**
     * Convenience constructor that passes data type 6; AddressButtonControl uses the four-argument
     * form to supply its own.
     */
    public AddressControl(int itemType, String address, int fieldType) {
        this(6, itemType, address, fieldType);
    }

    @Override
    public void convertView(View view) {
        TextView value = (TextView) view.findViewById(R.id.list_item_value);

        if (is_phone) {
            value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }

        value.setText(getDisplayValue());
    }

    public String getAddress() {
        return getValue();
    }

    @Override
    public void detachView(View v) {

    }
}
