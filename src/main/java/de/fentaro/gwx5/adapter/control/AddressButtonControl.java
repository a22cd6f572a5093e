/*
 * A clickable address row that reuses AddressControl's stored address but binds to a textRow view
 * instead. It enlarges that text on phones and attaches any click listener set on the control.
 */
package de.fentaro.gwx5.adapter.control;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import de.fentaro.gwx5.R;

public class AddressButtonControl extends AddressControl {

    public AddressButtonControl(int itemType, String address, int fieldType) {
        super(7, itemType, address, fieldType);
    }

    @Override
    public void convertView(View v) {
        TextView value = (TextView) v.findViewById(R.id.textRow);

        if (is_phone) {
            value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }

        if (onClickListener != null) {
            v.setOnClickListener(onClickListener);
        }
    }

    /**
     * Clears the listener set in convertView so a recycled view does not keep firing for this
     * control.
     */
    @Override
    public void detachView(View v) {
        v.setOnClickListener(null);
    }
}
