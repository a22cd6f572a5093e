/*
 * Supplies one title row for a merged list, using the two-row list layout with everything except
 * the heading hidden. When a dependent adapter is given, the row disappears while that adapter is
 * empty, so no header appears above an empty section.
 */
package de.fentaro.gwx5.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx5.R;

public class SectionTitleAdapter extends BaseAdapter {

	Context context;
	String text;
	/**
	 * Null when no dependent adapter was given, and the title then always shows.
	 */
	BaseAdapter parentAdapter;

	/**
	 * Creates a section title object
	 * 
	 * @param textToShow
	 *            The text which will appear in the title
	 */

	public SectionTitleAdapter(Context c, String textToShow) {
		this(c, textToShow, null);
	}

	/**
	 * Creates a section title object
	 * 
	 * @param c
	 * @param textToShow
	 * @param dependentAdapter
	 *            This title will only show if the adapter returns at least one
	 *            item
	 */
	public SectionTitleAdapter(Context c, String textToShow, BaseAdapter dependentAdapter) {
		this.context = c;
		this.text = textToShow;
		if (dependentAdapter != null) {
			this.parentAdapter = dependentAdapter;
		}
	}

	@Override
	public int getCount() {
		// One row when there is no dependent adapter or when it has items, otherwise none.
		return (parentAdapter == null || parentAdapter.getCount() != 0 ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new holder is built on every call, even when convertView is reused, and each optional
		// view is hidden again, so every call resets the row fully.
		BaseListViewHolder holder = new BaseListViewHolder();
		// inflate a new view
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.list_item_two_rows, null);
		}
		convertView.setBackgroundResource(R.drawable.transparent);

		holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
		holder.icon.setVisibility(View.GONE);

		holder.text = (TextView) convertView.findViewById(R.id.list_item_two_rows_heading);
		holder.name = this.text;
		holder.text.setText(holder.name);

		holder.subText = (TextView) convertView.findViewById(R.id.list_item_two_rows_subtext);
		holder.subText.setVisibility(View.GONE);

		holder.plusInfo = (TextView) convertView.findViewById(R.id.item_plusinfo);
		holder.plusInfo.setVisibility(View.GONE);

		holder.arrow = (ImageView) convertView.findViewById(R.id.item_arrow);
		holder.arrow.setVisibility(View.GONE);

		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 3 is the last of the four types that MergeAdapter declares, so title rows are
		// recycled only as title rows.
		return 3;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

}
