/*
 * Shows a row with the URL file-type icon and the title, and keeps the questionnaire URL as its
 * value. The URL is opened with ACTION_VIEW when the row is tapped, and once automatically the
 * first time the row is bound. When added to a control array, a standard spacer control is placed
 * before it.
 */
package de.fentaro.gwx5.adapter.control;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.util.Utility;

import java.util.ArrayList;

/**
 * Control for opening a questionnaire.
 * 
 */
public class OpenQuestionnaireControl extends Control {
	
	private boolean isFirstOpen = true;

	/**
	 * Constructor.
	 * 
	 * @param title title
	 * @param url questionnaire URL
	 */
	public OpenQuestionnaireControl(String title, String url) {
		super(24);
		itemType = 1;
		this.title = title;
		this.setValue(url);
	}

	@Override
	public void convertView(View rowView) {
		ImageView icon = (ImageView) rowView.findViewById(R.id.item_icon);
		TextView text = (TextView) rowView.findViewById(R.id.item_text);
		ImageView arrow = (ImageView) rowView.findViewById(R.id.item_arrow);
		
		text.setText(getTitle());

		Drawable thumbnail;
		thumbnail = context.getResources().getDrawable(R.drawable.filetype_url);
		icon.setImageDrawable(thumbnail);
		
		arrow.setVisibility(View.INVISIBLE);
		
		((ViewGroup)text.getParent()).setOnClickListener(clickListener);

		if(is_phone)
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
		
		// Per-instance flag, so later rebinds of the same control do not open the URL again.
		if (isFirstOpen ) {
			openQuestionnaire();
			isFirstOpen = false;
		}
	}
	
	@Override
	public void detachView(View rowView) {
		// Clears the listener only when an item_ll container exists in the row.
		LinearLayout ll = (LinearLayout)rowView.findViewById(R.id.item_ll);
		if (ll != null) {
			ll.setOnClickListener(null);
		}
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			openQuestionnaire();
		}
	};
	
	/**
	 * opens questionnaire.
	 */
	public void openQuestionnaire() {
		String url = this.getValue();
		Uri uri = Uri.parse(url);
		
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// The new-task flag lets startActivity work when the context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	@Override
	public void addToControlArray(ArrayList<Control> controlArray) {
		// The spacer is added first, so it sits directly above this control.
		controlArray.add(Utility.createStandardSpacerControl());
		super.addToControlArray(controlArray);
	}
}
