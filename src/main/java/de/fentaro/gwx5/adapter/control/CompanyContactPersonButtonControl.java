/*
 * A title button row drawn in the text_color_right colour that forwards clicks to the control's
 * listener when one is set and clears it in detachView.
 */
package de.fentaro.gwx5.adapter.control;

import android.view.View;
import android.widget.TextView;

import de.fentaro.gwx5.R;

public class CompanyContactPersonButtonControl extends Control {

    public CompanyContactPersonButtonControl(String title, int itemType) {
        super(19);
        this.itemType = itemType;
        this.title = title;
    }

    @Override
    public void convertView(View v) {
        TextView title = (TextView) v.findViewById(R.id.item_title);
        // The colour is resolved from the view's resources on every bind.
        title.setTextColor(v.getResources().getColor(R.color.text_color_right));
        title.setText(getTitle());

        if (onClickListener != null) {
            v.setOnClickListener(onClickListener);
        }
    }

    @Override
    public void detachView(View v) {
        v.setOnClickListener(null);
    }
}
