/*
 * Common base for cursor-backed list adapters: it sets up a layout inflater, reads the highlight
 * colour from resources and lets RoboGuice inject the user profile. Subclasses get helpers that
 * choose a background drawable by the row's place in the cursor, tint it when the row is selected,
 * and show a completion percentage. Each subclass must implement setSelectedGGUID. Every row
 * reports TYPE_ITEM unless a subclass overrides getItemViewType.
 */
package de.fentaro.gwx5.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;

import com.google.inject.Inject;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.UserProfile;
import de.fentaro.gwx5.util.Utility;

import roboguice.RoboGuice;

public abstract class CursorAdapterBase extends CursorAdapter {

	@Inject
	protected UserProfile userProfile;

	
	/**
	 * View type ids; TYPE_MAX_COUNT is one past the largest id, i.e. 4, and getViewTypeCount
	 * reports it so subclasses may return any of the four types.
	 */
	public static final int TYPE_ITEM = 0;
	public static final int TYPE_CATEGORY = 1;
	public static final int TYPE_DOSSIER_CATEGORY = 2;
	public static final int TYPE_SEPARATOR = 3;
	public static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
	
	protected LayoutInflater mInflater;
	protected int selectedColor;
	/**
	 * Set by setActive; it is not read anywhere in this class.
	 */
	protected boolean active;

	public CursorAdapterBase(Context context, Cursor cursor) {
		super(context, cursor);
		mInflater = LayoutInflater.from(context);
		this.selectedColor = context.getResources().getColor(R.color.list_item_default_selected_start);
		
		RoboGuice.getInjector(context).injectMembers(this);
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * The drawable is reloaded first and then tinted: SRC_ATOP colours only the drawable's opaque
	 * pixels, and clearColorFilter removes any tint so unselected rows show the plain drawable.
	 */
	protected void setBackground(boolean selected, Cursor c,
			View v) {
		setBackGround(v, c);
		Drawable bg = v.getBackground();

		if (bg != null) {
			if (selected) {
				bg.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
			} else {
				bg.clearColorFilter();
			}
		}
	}

	/**
	 * Requires the cursor to be on the row being drawn; a one-row cursor is both first and last
	 * and therefore gets the single-item drawable.
	 */
	protected void setBackGround(View v, Cursor c) {
		int resourceId = R.drawable.item_middle_background_selector; // Default
		if (c.isFirst() && c.isLast()) {						
			resourceId = R.drawable.item_one_background_selector;
		} else if (c.isFirst()) {
			resourceId = R.drawable.item_top_background_selector;
		} else if (c.isLast()) {
			resourceId = R.drawable.item_bottom_background_selector;
		}
		v.setBackgroundResource(resourceId);
	}
	
	/**
	 * A null percentage hides the view; for example 75 shows "75 %", coloured by
	 * Utility.setProgressColor.
	 */
	protected void setPercentPlusInfo(BaseListViewHolder holder, Integer percentCompleted) {
		if (holder.plusInfo == null) {
			return;
		}
		
		if (percentCompleted == null) {
			holder.plusInfo.setVisibility(View.GONE);
		} else {
			holder.plusInfo.setText(percentCompleted + " %");
			Utility.setProgressColor(holder.plusInfo, percentCompleted.intValue());
			holder.plusInfo.setVisibility(View.VISIBLE);
		}

	}

	
	public abstract void setSelectedGGUID(String gguid);

	@Override
	public int getItemViewType(int position) {
		return TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}
	
}
