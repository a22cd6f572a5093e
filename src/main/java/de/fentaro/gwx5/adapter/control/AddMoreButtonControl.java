/*
 * A list row control that only writes its title into the item_title text view and installs no
 * listeners, so detachView has nothing to undo.
 */
package de.fentaro.gwx5.adapter.control;

import android.view.View;
import android.widget.TextView;

import de.fentaro.gwx5.R;

public class AddMoreButtonControl extends Control {

    public AddMoreButtonControl(String title) {
        super(10);
        this.itemType = 4;
        this.title = title;
    }

    @Override
    public void convertView(View v) {
        TextView title = (TextView) v.findViewById(R.id.item_title);
        title.setText(getTitle());
    }

    @Override
    public void detachView(View view) {

    }
}
