/*
 * A clickable row that carries a primary organisation id for whatever handles its click. It
 * enlarges the textRow text on phones, attaches any click listener set on the control and removes
 * it again in detachView.
 */
package de.fentaro.gwx5.adapter.control;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import de.fentaro.gwx5.R;

public class CompanyButtonControl extends Control {
    protected String primaryOrganisationId;

    public CompanyButtonControl(int itemType, String primaryOrganisationId, int fieldType) {
        super(18);
        this.fieldType = fieldType;
        this.itemType = itemType;

        this.primaryOrganisationId = primaryOrganisationId;
    }

    public String getPrimaryOrganisationId() {
        return primaryOrganisationId;
    }

    @Override
    public void convertView(View v) {
        TextView value = (TextView) v.findViewById(R.id.textRow);

        if (is_phone) {
            value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }

        // A null listener leaves whatever listener the view already had, which is why detachView
        // clears it explicitly.
        if (onClickListener != null) {
            v.setOnClickListener(onClickListener);
        }
    }

    @Override
    public void detachView(View v) {
        v.setOnClickListener(null);
    }
}
