/*
 * A read-only title and value row that adds an arrow image and receives its gguid through the
 * constructor. For data type 26, which the constructor passes, convertView looks up the title and
 * value inside the included include_title_value view, while the arrow is looked up on the row
 * itself. The arrow is shown or hidden from arrowNeeded, which setArrowNeeded can change before
 * the next bind. Otherwise the title hiding, text-area HTML handling and phone padding follow the
 * same rules as TitleValueControl.
 */
package de.fentaro.gwx5.adapter.control;

import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.util.Utility;

public class TitleValueControlWithArrow extends Control {

    /**
     * The value view found by the latest convertView.
     */
    private TextView valueText;
    private boolean arrowNeeded = false;
    private String gguid = null;

    public TitleValueControlWithArrow(int itemType, String title, String value, Field field,int fieldType,
            boolean arrowNeeded, String gguid) {
        // Data type 26 is what makes convertView search inside the included layout.
        super(26);
        this.itemType = itemType;
        this.title = title;
        this.fieldType = fieldType;
        this.arrowNeeded = arrowNeeded;
        this.gguid = gguid;
        setField(field);

        initValue(value);
    }

    /**
     * Nothing to undo, because convertView attaches no listeners.
     */
    @Override
    public void detachView(View v) {
    }

    @Override
    public String getGguid() {
        return gguid;
    }

    /**
     * Takes effect the next time convertView runs.
     */
    public void setArrowNeeded(boolean isNeeded) {
        this.arrowNeeded = isNeeded;
    }

    @Override
    public void convertView(View convertView) {
        // Stays null when the data type is not 26, and the views are then taken from convertView
        // directly.
        View view = null;
        if (this.getDataType() == 26) {
            view = convertView.findViewById(R.id.include_title_value);
        }

        final TextView title = (TextView) (this.getDataType() == 26 ? view
                .findViewById(R.id.title) : convertView
                .findViewById(R.id.title));
        valueText = (TextView) (this.getDataType() == 26 ? view
                .findViewById(R.id.value) : convertView
                .findViewById(R.id.value));
        final ImageView arrow = (ImageView) convertView
                .findViewById(R.id.imageArrowRow);
        if (arrowNeeded) {
            arrow.setVisibility(View.VISIBLE);
        } else {
            arrow.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title
                .getLayoutParams();
        lp.weight = 1;
        title.setLayoutParams(lp);

        int defaultPadding = (int) (10 * context.getResources().getDisplayMetrics().density);
        int padding = defaultPadding;

        // The field is dereferenced without a null check, so this control needs a field.
        if (Utility.isEmpty(getTitle()) || getField().getType() == Field.TYPE_TEXTAREA) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(getTitle());

            padding = (int) (30 * context.getResources().getDisplayMetrics().density);
        }

        String displayedValue = getDisplayValue();

        if (getField().getType() == Field.TYPE_TEXTAREA) {
            String newValue;
            // For text areas the display value must be non-null here; the conversion matches
            // TitleValueControl's: full HTML is parsed as it is, plain text has its line breaks
            // turned into <br/> first.
            if (displayedValue.toLowerCase().contains("/html>")) {
                newValue = Html.fromHtml(displayedValue).toString().replaceAll("<!--[^(-->)]*-->(\\s+)", "");
            } else {
                newValue = Html.fromHtml(displayedValue.replaceAll("\r\n|\r|\n", "<br/>")).toString().replaceAll("<!--[^(-->)]*-->(\\s+)", "");
            }
            valueText.setText(newValue);
        } else {
            valueText.setText(displayedValue);
        }

        // On phones the value gets 10dp vertical padding and 10dp or 30dp horizontal padding, the
        // larger one when a title is shown.
        if (is_phone) {
            valueText.setPadding(padding, defaultPadding, padding,
                    defaultPadding);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }
    }

}
