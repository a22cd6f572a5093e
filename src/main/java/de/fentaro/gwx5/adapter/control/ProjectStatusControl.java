/*
 * Shows a project status as three text views. In read mode only the view at the current status
 * index is visible. In edit mode all three are shown with the current one in bold, and tapping one
 * stores the matching entry of Project.STATUS_VALUES and asks the adapter to redraw, which runs
 * convertView again. setViewReferences must run first because the other helpers use the stored
 * views and container.
 */
package de.fentaro.gwx5.adapter.control;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.provider.entity.details.Project;

public class ProjectStatusControl extends Control {

	public static final int MODE_READ 				= 0;
	public static final int MODE_EDIT 				= 1;
	
	ViewGroup container;
	/**
	 * Slots 0 to 2 match ids status0 to status2 and indexes into Project.STATUS_VALUES.
	 */
	TextView[] statusText = new TextView[3];

	int mode=MODE_READ;
	
	View.OnClickListener statusClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tapped view's tag must be a String holding the index, so "2" selects
			// STATUS_VALUES[2]. A missing or non-numeric tag throws.
			int which = Integer.valueOf((String) v.getTag());
			setValue(Project.STATUS_VALUES[which]);
			adapter.notifyDataSetChanged();
		}
	};

	public ProjectStatusControl(int itemType, String title, String value, Field field, int mode) {
		super(13);
		this.itemType = itemType;
		this.title = title;
		this.mode = mode;
		setField(field);
		initValue(value);
		
	}


	@SuppressLint("NewApi")
	@Override
	public void convertView(View view) {

		setViewReferences(view);
		setStatusVisibilities();
		if (is_phone) {
			decreaseFontSize();
		}	
		if (mode == MODE_EDIT) {
			setAnimation();
			addClickListenersToTextviews();
		}
		setWeightSumByMode();
	}


	private void setViewReferences(View view) {
		container = (ViewGroup) view;
		statusText[0] = (TextView) view.findViewById(R.id.status0);
		statusText[1] = (TextView) view.findViewById(R.id.status1);
		statusText[2] = (TextView) view.findViewById(R.id.status2);
	}
	
	private void setStatusVisibilities() {
		int selected =  which();
		for (int i = 0; i < statusText.length; i++) {
			// For example, with selected 1 in read mode only status1 stays visible; in edit mode
			// all three are visible and only status1 is bold.
			statusText[i].setVisibility((i == selected || mode == MODE_EDIT) ? View.VISIBLE : View.GONE);
			statusText[i].setTypeface((i == selected) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		}
	}
	
	private void decreaseFontSize() {
		for (TextView status: statusText)
			status.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
	}

	/**
	 * Empty hook, called only in edit mode, that subclasses can override.
	 */
	protected void setAnimation() {}

	private void addClickListenersToTextviews() {
		for (int i = 0; i < statusText.length; i++) {
			statusText[i].setOnClickListener(statusClickListener);
		}
	}

	private int which() {
		return Project.getStatusIndex(getValue());
	}
	
	private void setWeightSumByMode() {
		// Edit mode splits the row into three equal weights for the three visible views, and read
		// mode uses 1 for the single view. The row view must be a LinearLayout.
		if (mode == MODE_EDIT) {
			((LinearLayout) container).setWeightSum(3);
		} else {
			((LinearLayout) container).setWeightSum(1);
		}
	}
	
	@Override
	public void detachView(View detachedView) {
		// The null checks cover a detach that happens before convertView has filled the array.
		for (TextView status : statusText)
			if (status != null)
				status.setOnClickListener(null);
	}
	
	@Override
	protected boolean isInEditMode() {
		return mode == MODE_EDIT;
	}
}
