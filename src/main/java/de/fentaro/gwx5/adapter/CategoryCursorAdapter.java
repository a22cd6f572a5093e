/*
 * Binds each cursor row to a two-row list item whose title, subtitle, icon and plus info all come
 * from the ObjectType given at construction, and highlights the row whose GGUID matches the stored
 * selection. newView inflates the layout, caches its child views in a holder and stores that
 * holder as the view tag. bindView reads the holder back and fills it in a fixed order, ending
 * with the superclass bind. setSelectedGGUID replaces the selection and triggers a rebind, while
 * getSelectedPosition walks the cursor to find the row index of that selection.
 */
package de.fentaro.gwx5.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GguidOrAll;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

public class CategoryCursorAdapter extends LazyLoaderCursorAdapter {

	/**
	 * Supplies the per-row title, subtext, icon and plus info, and the placeholder icon that
	 * newView sets.
	 */
	private ObjectType objectType;


	// Selected GGUID in the current filled ListView
	private String selectedGGUID;

	/**
	 * initialSelectedGGUID may be null; then no row is highlighted and getSelectedPosition returns
	 * -1.
	 */
	public CategoryCursorAdapter(String initialSelectedGGUID, Context context, Cursor itemCursor, ObjectType ot) {
		super(context, itemCursor);
		objectType = ot;

		XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW,"initial selected GGUID:" + initialSelectedGGUID);

		selectedGGUID = initialSelectedGGUID;
	}

	public String getSelectedGGUID() {
		return selectedGGUID;
	}

	/**
	 * notifyDataSetChanged makes the list rebind its visible rows, so setSelection repaints the
	 * highlight for the new GGUID.
	 */
	@Override
	public void setSelectedGGUID(String selectedGGUID) {
		XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW,selectedGGUID);

		this.selectedGGUID = selectedGGUID;
		notifyDataSetChanged();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW,"");

		View v = mInflater.inflate(R.layout.list_item_two_rows, null);

		// getHolder is protected so a subclass can return a holder subclass that carries extra
		// fields.
		BaseListViewHolder holder = getHolder();

		holder.icon = (ImageView) v.findViewById(R.id.item_icon);
		holder.text = (TextView) v.findViewById(R.id.list_item_two_rows_heading);
		holder.subText = (TextView) v.findViewById(R.id.list_item_two_rows_subtext);
		holder.plusInfo = (TextView) v.findViewById(R.id.item_plusinfo);
		holder.arrow = (ImageView) v.findViewById(R.id.item_arrow);

		// Only a placeholder: setIcon replaces it with the per-row drawable on every bind.
		holder.icon.setImageResource(this.objectType.getIconResourceId());

		v.setTag(holder);

		return v;
	}

	protected BaseListViewHolder getHolder() {
		return new BaseListViewHolder();
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {

		// The tag is set by newView; a view without one is logged and left unbound.
		BaseListViewHolder holder = (BaseListViewHolder) v.getTag();
		if (holder == null) {
			XrmLogger.logger().e("holder is null!");
			return;
		}
		// setGguid must run before setSelection, because setSelection compares holder.gguid with
		// the selected GGUID.
		setGguid(holder, c);		
		setText(holder, c, context);
		setSubText(holder, c, context);
		setPlusInfo(holder, c);
		setArrow(holder, c);
		setIcon(holder, c, context);
		// setSelection ends in setBackground, which picks the drawable from the cursor position,
		// so the cursor must still be on the row being bound.
		setSelection(holder,c, v);

		super.bindView(v, context, c);
	}

	private void setGguid(BaseListViewHolder holder, Cursor c) {
		holder.gguid = new GguidOrAll(new Gguid(CursorUtility.getString(c, ProviderEntity.GGUID.name)));
	}

	private void setText(BaseListViewHolder holder, Cursor c, Context context) {
		String title = objectType.getListItemText(c, context);
		// When the type yields no usable text, the type's unknown-item title is shown instead.
		if (!Utility.isNotEmpty(title)) {
			title = objectType.getListItemUnknownTitle(c, context);
		}
		holder.name = title;
		holder.text.setText(holder.name);
	}

	private void setSubText(BaseListViewHolder holder, Cursor c, Context context) {
		String subtitle = objectType.getListItemSubText(c, context);
		// A null subtitle becomes "", and an empty text hides the view with GONE, so rows without
		// subtext collapse to one line.
		holder.subText.setText(subtitle == null  ? "" : subtitle);
		holder.subText.setVisibility(Utility.isEmpty(holder.subText.getText().toString()) ? View.GONE : View.VISIBLE);
	}

	private void setSelection(BaseListViewHolder holder, Cursor c, View v) {
		// Case-insensitive, so "ABC" matches "abc"; a null selectedGGUID matches no row.
		boolean selected = (holder.gguid.idAsText().equalsIgnoreCase(selectedGGUID)); 
		// Selected rows get white text over the background that setBackground tints; all others
		// get black text.
		int color = selected ? Color.WHITE : Color.BLACK;

		holder.text.setTextColor(color);
		holder.subText.setTextColor(color);
		setBackground(selected, c, v);
	}

	/**
	 * Returns the cursor index of the first matching row, or -1 when nothing is selected, when the
	 * cursor is null, closed or empty, or when no row matches. The scan moves the cursor, which is
	 * left on the match or past the last row.
	 */
	public int getSelectedPosition() {
		int selectedPosition = -1;
		if (selectedGGUID == null || selectedGGUID == "") {
			// no GGUID selected...return default:
			return selectedPosition;
		}
		Cursor c = this.getCursor(); 
		if (c != null && !c.isClosed() && c.moveToFirst()) {
			do {
				String gguid = CursorUtility.getString(c, ProviderEntity.GGUID.name);
				// This comparison ignores case, like the highlight in setSelection.
				if (gguid.equalsIgnoreCase(selectedGGUID)) {
					//gguid found in list...select it and return position
					selectedPosition = c.getPosition();
					break;
				}
			} while (c.moveToNext());
		}
		return selectedPosition;
	}

	private void setIcon(BaseListViewHolder holder, Cursor c, Context context) {
		holder.icon.setImageDrawable(objectType.getListItemIcon(c,context));
	}

	/**
	 * Protected so subclasses can change it; the object type writes the plus info into the holder.
	 */
	protected void setPlusInfo(BaseListViewHolder holder, Cursor c) {
		if (holder.plusInfo == null) {
			XrmLogger.logger().e("holder.plusInfo is null!");

			return;
		}

		objectType.setListItemPlusInfo(holder, c);
	}

	private void setArrow(BaseListViewHolder holder, Cursor c) {
		holder.arrow.setVisibility(getArrowVisibility(c));
	}

	/**
	 * Always VISIBLE here; subclasses can override it to hide the arrow for particular rows.
	 */
	protected int getArrowVisibility(Cursor c) {
		return View.VISIBLE;
	}

}
