/*
 * A title/value row for a colleague field that is always editable. convertView keeps the bound
 * value TextView so refresh can later rewrite it from getDisplayValue and notify the adapter.
 * Until a view has been bound, refresh does nothing.
 */
package de.fentaro.gwx5.adapter.control;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.field.Field;

public class ColleagueControl extends Control {

    private TextView valueText;

    public ColleagueControl(int itemType, String title, String value, Field field) {
        super(20);

        this.itemType = itemType;
        this.title = title;
        setField(field);
        initValue(value);
    }

    @Override
    public void convertView(View v) {
        TextView title = (TextView) v.findViewById(R.id.title);
        valueText = (TextView) v.findViewById(R.id.value);

        title.setText(getTitle());
        valueText.setText(getDisplayValue());

        // Weight 1 lets the title take the free width in the row's LinearLayout.
        LinearLayout.LayoutParams titleParam = (LinearLayout.LayoutParams) title.getLayoutParams();
        titleParam.weight = 1;
        title.setLayoutParams(titleParam);

        if (is_phone) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }
    }

    public void refresh() {
        if (valueText != null) {
            valueText.setText(getDisplayValue());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void detachView(View v) {

    }

    /**
     * Always true, whereas CheckboxControl derives this from its view-mode flag.
     */
    @Override
    protected boolean isInEditMode() {
        return true;
    }
}
