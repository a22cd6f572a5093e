/*
 * A titled checkbox row that keeps its own checked state, reports user toggles to the inherited
 * listener when one is set, and tracks whether the state differs from the value it was created
 * with. convertView attaches the change listener before setting the box's state. The listener
 * ignores events that match the stored state, so binding a view does not count as a user change.
 * In view mode the box is disabled through setUpReadOnlyStatus.
 */
package de.fentaro.gwx5.adapter.control;

import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.field.Field;

public class CheckboxControl extends Control {
    private boolean checked;

    /** The checked state as initially loaded. */
    private boolean checked0;

    private boolean editmode;

    /**
     * checked changed listener
     */
    private CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only real changes update the state and notify, so an event repeating the stored
            // value never reaches onCheckboxChange.
            if (isChecked() != isChecked) {
                setChecked(isChecked);

                if (listener != null) {
                    listener.onCheckboxChange(CheckboxControl.this, isChecked);
                }
            }
        }
    };

    /**
     * Instantiates a new checkbox control.
     * 
     * @param itemType the item type
     * @param title the title
     * @param value the value
     * @param viewmode the viewmode
     * @param field the field
     */
    public CheckboxControl(int itemType, String title, boolean value, boolean viewmode, Field field) {
        super(8);
        this.itemType = itemType;
        this.title = title;
        this.checked0 = value;
        this.checked = value;
        editmode = !viewmode;
        setField(field);
    }

    /**
     * Checks if is checked.
     * 
     * @return true, if is checked
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * Sets the checked.
     * 
     * @param checked the new checked
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean isChangedSinceLoadedFromServer() {
        // True after an odd number of toggles since construction; toggling on and then off again
        // gives false.
        return (checked != checked0);
    }

    @Override
    public void convertView(View v) {
        TextView title = (TextView) v.findViewById(R.id.title);
        CheckBox value = (CheckBox) v.findViewById(R.id.value);

        // Uses the field's title rather than the title passed to the constructor, so the field
        // must be non-null here.
        title.setText(getField().getTitle());

        if (is_phone) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        }

        LinearLayout.LayoutParams titleParam = (LinearLayout.LayoutParams) title.getLayoutParams();
        titleParam.weight = 1;
        title.setLayoutParams(titleParam);

        // The listener goes on before the state is applied so the view ends in the stored state;
        // detachView removes it so a recycled CheckBox does not update this control.
        value.setOnCheckedChangeListener(changeListener);
        value.setChecked(isChecked());
    }

    @Override
    public void detachView(View v) {
        CheckBox value = (CheckBox) v.findViewById(R.id.value);
        value.setOnCheckedChangeListener(null);
    }

    @Override
    protected boolean isInEditMode() {
        return editmode;
    }

    @Override
    protected void setUpReadOnlyStatus(View v) {
        super.setUpReadOnlyStatus(v);

        CheckBox value = (CheckBox) v.findViewById(R.id.value);
        
        // The parent's read-only handling runs first; the box itself is disabled only in view
        // mode.
        if (!isInEditMode()) {
            value.setEnabled(false);
        }
    }
}
