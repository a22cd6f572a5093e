package de.fentaro.gwx5.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.ObjectType;

/**
 * Adapter to display an fake category with a given objectType. It is only a simulated category. The ListAdapter returns
 * always only one object.
 *
 */
public class FakeCategoryAdapter extends BaseAdapter implements ListAdapter {
    private String text;
    private Context context;
    private ObjectType objectType;

    /**
     * The constructor for the adapter. An objectType is only necessary to get the resources for objectType specific
     * icons.
     *
     * @param context
     *            The calling context.
     * @param text
     *            The text to display.
     * @param objectType
     *            The fictional objectType of the category.
     */
    public FakeCategoryAdapter(final Context context, final String text, final ObjectType objectType) {
	this.context = context;
	this.text = text;
	this.objectType = objectType;

    }

    /**
     * Always a single row, whatever the text.
     */
    @Override
    public int getCount() {
	return 1;
    }

    @Override
    public Object getItem(final int position) {
	// Only position 0 exists; the position doubles as item and id.
	return Integer.valueOf(position);
    }

    @Override
    public long getItemId(final int position) {
	return Integer.valueOf(position);
    }

    /**
     * Must stay below getViewTypeCount, because Android expects view types from 0 to the count
     * minus one.
     */
    @Override
    public int getItemViewType(final int position) {
	return 1;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
	// A fresh holder on every call, so a reused view always carries this adapter's holder in its
	// tag.
	final BaseListViewHolder holder = new BaseListViewHolder();

	View returnView = convertView;
	if (returnView == null) {
	    returnView = LayoutInflater.from(this.context).inflate(R.layout.list_item_two_rows, null);
	}
	returnView.setBackgroundResource(R.drawable.item_one_background_selector);
	holder.icon = (ImageView) returnView.findViewById(R.id.item_icon);
	holder.text = (TextView) returnView.findViewById(R.id.list_item_two_rows_heading);
	holder.subText = (TextView) returnView.findViewById(R.id.list_item_two_rows_subtext);
	holder.plusInfo = (TextView) returnView.findViewById(R.id.item_plusinfo);
	holder.arrow = (ImageView) returnView.findViewById(R.id.item_arrow);

	// objectType must not be null; it only supplies the icon.
	holder.icon.setImageResource(this.objectType.getIconResourceId());
	holder.name = this.text;
	holder.subText.setVisibility(View.GONE);
	holder.plusInfo.setVisibility(View.GONE);
	holder.arrow.setVisibility(View.VISIBLE);
	holder.itemType = 1;

	holder.text.setText(holder.name);
	returnView.setTag(holder);

	return returnView;
    }

    @Override
    public int getViewTypeCount() {
	return 4;
    }
}
