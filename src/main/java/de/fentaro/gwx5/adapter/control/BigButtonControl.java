/*
 * A larger variant of ButtonControl that lets the parent bind the title and click command first.
 * It then raises the row to a 52dp minimum height and restyles the title bold and left-aligned, at
 * 16dip on phones and 20dip otherwise.
 */
package de.fentaro.gwx5.adapter.control;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.util.Graphics;

public class BigButtonControl extends ButtonControl {

    public BigButtonControl(String title) {
        super(title);
    }

    @Override
    public void convertView(View v) {
        // Runs first so the title text and click binding are in place before the same views are
        // restyled below.
        super.convertView(v);

        initContainerLayout(v);

        initTitle(v);
    }

    private void initTitle(View v) {
        TextView title = (TextView) v.findViewById(R.id.item_title);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setGravity(Gravity.LEFT);
        setTitleTextSize(title);
    }

    private void setTitleTextSize(TextView title) {
        if (is_phone) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        } else {
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        }
    }

    private void initContainerLayout(View v) {
        // Requires the row's root view to be a LinearLayout; any other root makes this cast throw.
        LinearLayout container = (LinearLayout) v;
        int height = (int) Graphics.convertDpToPixel(52f);
        container.setMinimumHeight(height);
    }
}
