/*
 * Fills a grid with the apps of a SmartDesignProduct, showing each app's icon and name and marking
 * the app whose id equals selectedAppId. getCount, getItem and getItemId read the app list on
 * every call, so grid positions follow the list order. getView reuses the ViewHolder stored in a
 * recycled view's tag. setSelectedAppId stores the new id and notifies the grid so the highlight
 * is redrawn.
 */
package de.fentaro.gwx5.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.SmartDesignProduct;
import de.fentaro.gwx5.application.Application;
import de.fentaro.gwx5.util.log.XrmLogger;

public class DashboardAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private int selectedAppId;

	private SmartDesignProduct smartDesignProduct;

	private Context context;

	public DashboardAdapter(Context ctx, SmartDesignProduct smartDesignProduct, int selectedAppId) {
		mInflater = LayoutInflater.from(ctx);
		this.smartDesignProduct = smartDesignProduct;
		this.selectedAppId = selectedAppId;
		this.context = ctx;
	}


	@Override
	public int getCount() {
		return smartDesignProduct.getApps().size();
	}

	@Override
	public Object getItem(int position) {
		return smartDesignProduct.getApps().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the app's own id, not the grid position.
		return smartDesignProduct.getApps().get(position).getAppId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Any exception while building or filling a cell is logged, and convertView is returned as
		// it stands, which is null if inflation itself failed.
		try {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.grid_element, null);

				holder.icon = (ImageView)convertView.findViewById(R.id.grid_element_icon);
				holder.name = (TextView)convertView.findViewById(R.id.grid_element_label);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Application app = smartDesignProduct.getApps().get(position);
			holder.populateFrom(app);
			holder.setSelected(selectedAppId == app.getAppId());

			// The tag is stored after every fill so that a recycled view carries its holder back
			// into getView.
			convertView.setTag(holder);
		} catch (Exception e) {
			XrmLogger.logger().e("Error:", e);
		}

		return convertView;
	}

	public int getSelectedAppId() {
		return selectedAppId;
	}


	public void setSelectedAppId(int selectedAppId) {
		this.selectedAppId = selectedAppId;
		notifyDataSetChanged();
	}


	/**
	 * An inner class rather than a static one, so setSelected can reach the adapter's context for
	 * the highlight colour.
	 */
	public class ViewHolder {
		
		public ImageView icon;

		public TextView name;


		public void populateFrom(Application app) {
			this.icon.setImageResource(app.getIconResourceId());
			this.name.setText(app.getName());
			this.icon.setBackgroundResource(R.drawable.grid_item_background_selector);
		}

		/**
		 * A selected app gets the focused-end colour from resources and the others get black; the
		 * icon's selected state lets the selector background set in populateFrom show its selected
		 * look.
		 */
		public void setSelected(boolean selected) {
			if (selected) {
				name.setTextColor(context.getResources().getColor(R.color.list_item_default_focused_end));		
			} else {
				name.setTextColor(Color.BLACK);
			}
			this.icon.setSelected(selected);
		}

	}
}
