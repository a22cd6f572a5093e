/*
 * Binds a list of DialogListItem objects to row views for a ListView, keeping the list sorted by
 * the items' natural order. The constructor cleans and sorts the given list in place and keeps
 * that same list object, so changes made by its owner appear once notifyDataSetChanged re-sorts
 * it. getView fills one row at a time, reusing the passed view. It sets the level markers, icon,
 * title, subtitle, selection marker and download animation, in that order.
 */
package de.fentaro.gwx5.fragment.dialog.flexible;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.util.Utility;

import java.util.Collections;
import java.util.List;

public class ListDialogAdapter extends BaseAdapter {

	/**
	 * Chosen once per adapter, and decides which selection widget every row shows.
	 */
	public enum SelectionIndicator {
		NO_SELECTION, CHECKBOXES, COLORS
	};

	private final Context context;
	private final SelectionIndicator selectionIndicator;
	private List<DialogListItem> items;

	/**
	 * Null entries are removed and the list is sorted in place, so the caller's list changes too.
	 */
	public ListDialogAdapter(List<DialogListItem> items, Context context, SelectionIndicator selectionIndicator) {
		Utility.removeNullElementsFromList(items);
		Collections.sort(items);
		this.items = items;
		this.context = context;
		this.selectionIndicator = selectionIndicator;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public DialogListItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an item's id changes when sorting moves it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view keeps the state of its previous row, so the setUp methods below set
		// visibility in both branches.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.dialog_list_item, null);
		}
		DialogListItem item = items.get(position);
		setUpHierarchyIndicator(convertView, item);
		setUpIcon(convertView, item);
		setUpTitle(convertView, item);
		setUpSubtitle(convertView, item);
		setUpSelection(convertView, item);
		setUpDownload(convertView, item);
		return convertView;
	}

	private void setUpHierarchyIndicator(View convertView, DialogListItem item) {
		ViewGroup hierarchyIndicator = (ViewGroup) convertView.findViewById(R.id.hierarchy_color_indicator);
		// Shows the first getLevel() children and hides the rest. Level 2 with four children shows
		// children 0 and 1; a level above the child count shows all of them.
		for (int i = 0; i < hierarchyIndicator.getChildCount(); i++) {
			if (i < item.getLevel()) {
				hierarchyIndicator.getChildAt(i).setVisibility(View.VISIBLE);
			} else {
				hierarchyIndicator.getChildAt(i).setVisibility(View.GONE);
			}
		}
	}

	private void setUpIcon(View parentView, DialogListItem item) {
		ImageView iconView = (ImageView) parentView.findViewById(R.id.icon);
		if (item.getIcon() != null) {
			iconView.setImageDrawable(item.getIcon());
			iconView.setVisibility(View.VISIBLE);
		} else {
			iconView.setVisibility(View.GONE);
		}
	}

	private void setUpTitle(View parentView, DialogListItem item) {
		TextView titleView = (TextView) parentView.findViewById(R.id.title);
		titleView.setText(item.getTitle());
		applyTextColor(item, titleView);
	}

	private void applyTextColor(DialogListItem item, TextView textView) {
		if (item.isActive()) {
			textView.setTextColor(context.getResources().getColor(R.color.dialog_text_color_enabled));
		} else {
			textView.setTextColor(context.getResources().getColor(R.color.dialog_text_color_disabled));
		}
	}

	private void setUpSubtitle(View convertView, DialogListItem item) {
		TextView subTitleView = (TextView) convertView.findViewById(R.id.subTitle);
		if (item.getSubTitle() != null) {
			subTitleView.setText(item.getSubTitle());
			subTitleView.setVisibility(View.VISIBLE);
			applyTextColor(item, subTitleView);
		} else {
			subTitleView.setVisibility(View.GONE);
		}
	}

	private void setUpSelection(View parentView, DialogListItem item) {
		switch (selectionIndicator) {
		case NO_SELECTION:
			// Leaves the row's selection widgets untouched.
			return;
		case CHECKBOXES: {
			CheckBox checkBox = (CheckBox) parentView.findViewById(R.id.checkbox);
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setChecked(item.isSelected());
			break;
		}
		case COLORS: {
			ImageView indicatorImageView = (ImageView) parentView.findViewById(R.id.colorSelectionIndicator);
			indicatorImageView.setVisibility(View.VISIBLE);
			indicatorImageView.setBackgroundColor(item.getSelectionColor());
			break;
		}
		}
	}

	private void setUpDownload(View parentView, DialogListItem item) {
		ImageView indicatorImageView = (ImageView) parentView.findViewById(R.id.downloadIndicator);
		// A row that is not downloading also clears any animation left over from its previous use.
		if (!item.isDownload()) {
			indicatorImageView.setVisibility(View.GONE);
			indicatorImageView.clearAnimation();
			return;
		}
		indicatorImageView.setVisibility(View.VISIBLE);
		// The animation is reloaded and restarted each time the row is bound.
		final Animation animation = AnimationUtils.loadAnimation(indicatorImageView.getContext(), R.anim.fade_in_fade_out);
		animation.reset();
		indicatorImageView.startAnimation(animation);
	}

	@Override
	public void notifyDataSetChanged() {
		// Sorting before notifying keeps the displayed order matching the sort after items change.
		Collections.sort(items);
		super.notifyDataSetChanged();
	}
}
