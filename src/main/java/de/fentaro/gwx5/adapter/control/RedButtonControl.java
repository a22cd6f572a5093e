/*
 * Button row drawn by the parent class, with its title then recoloured white and given a thin
 * black shadow; the item type is fixed at 5.
 */
package de.fentaro.gwx5.adapter.control;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import de.fentaro.gwx5.R;

public class RedButtonControl extends ButtonControl {

	public RedButtonControl(String title) {
		super(title);
		this.itemType = 5;
	}

	@Override
	public void convertView(View view) {

		super.convertView(view);

		TextView title = (TextView) view.findViewById(R.id.item_title);
		
		title.setTextColor(Color.parseColor("#FFFFFFFF"));
		title.setShadowLayer(1.0f, 1.0f, 1.0f, Color.parseColor("#000000") );
	
	}

	/**
	 * Empty override keeps the item type set in the constructor.
	 */
	@Override
	public void setItemType(int itemType) {
	}

}
