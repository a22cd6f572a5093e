/*
 * List row showing an icon and a title, whose value holds the in-app reference given to the
 * constructor. convertView loads the icon by resource id and sets the title, using 16dp text on
 * phones. detachView does nothing because the control keeps no bound views.
 */
package de.fentaro.gwx5.adapter.control;

import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx5.R;

public class GeneralOpenControl extends Control {
	int iconResId = R.drawable.filetype_unknown;
	
	public GeneralOpenControl(int iconResId, String title, String innerAppReference) {
		super(28);
		this.itemType = 1;
		this.title = title; 
		this.iconResId = iconResId;
		setValue(innerAppReference);
	}
	
	@Override
	public void convertView(View convertView) {
		ImageView image = (ImageView) convertView.findViewById(R.id.item_icon);
		image.setImageDrawable(context.getResources().getDrawable(iconResId));
		
		TextView tvTitle = (TextView) convertView.findViewById(R.id.item_text);
		if (is_phone) {
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
		}
		tvTitle.setText(getTitle());
	}

	@Override
	public void detachView(View v) {
	}
	
	public int getIconResId() {
		return iconResId;
	}
}
