/*
 * A two-row list entry for a contact person that also keeps a contact id. After TwoRowsControl
 * binds the rows, it attaches the control's click listener if one is set.
 */
package de.fentaro.gwx5.adapter.control;

import android.graphics.drawable.Drawable;
import android.view.View;

public class CompanyContactPersonControl extends TwoRowsControl {

    protected String contactId;

    public CompanyContactPersonControl(final Drawable icon, final String title, final String subtext, final String gguid, int flag, boolean has_arrow, int itemType, String contactId) {
        super(icon, title, subtext, gguid, flag, has_arrow, itemType);

        this.contactId = contactId;
    }

    @Override
    public void convertView(View v) {
        super.convertView(v);

        if (onClickListener != null) {
            v.setOnClickListener(onClickListener);
        }
    }

    /**
     * Returns the id stored by the constructor.
     */
    public String getContactId() {
        return contactId;
    }
}
