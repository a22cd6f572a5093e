/*
 * Shows a title and value row (the list_item_title_value layout that Types maps to
 * USER_WITH_DOMAIN) and stores its own gguid as text. convertView binds both texts and keeps the
 * view holding the value so refresh can update it later and notify the adapter. refresh does
 * nothing until the first bind. On phones the fonts are fixed at 13 and 16 dip.
 */
package de.fentaro.gwx5.adapter.control;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.Types.Data;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.field.Field;

public class UserWithDomainControl extends Control {

    private TextView valueText;
    private String gguid;

    public UserWithDomainControl(int itemType, String title, String value, Field field) {
        super(Data.USER_WITH_DOMAIN);

        this.itemType = itemType;
        this.title    = title;
        setField(field);
        initValue(value);
    }


    @Override
    public void detachView(View view) {

    }



    @Override
    public void convertView(final View convertView) {

        TextView titleText = (TextView)convertView.findViewById(R.id.title);
        valueText = (TextView)convertView.findViewById(R.id.value);


        titleText.setText(getTitle());
        valueText.setText(getDisplayValue());

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleText.getLayoutParams();
        // Weight 1 lets the title take the row's remaining width beside the value.
        lp.weight = 1.0f;
        titleText.setLayoutParams(lp);


        if (is_phone) {
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        }
    }

    /**
     * Re-reads the display value into the last bound value view; nothing happens before
     * convertView has run.
     */
    public void refresh() {
        if (valueText !=null) {
            valueText.setText(getDisplayValue());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean isInEditMode() {
        return true;
    }

    /**
     * Keeps only idAsText, so getGguid returns a String; a null argument throws
     * NullPointerException.
     */
    @Override
    public void setGguid(Gguid gguid) {
        this.gguid = gguid.idAsText;
    }

    @Override
    public String getGguid() {
        return gguid;
    }
}
