package de.fentaro.gwx5.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.fragment.ReportsFragment;
import de.fentaro.gwx5.provider.entity.ReportHistoryEntity;
import de.fentaro.gwx5.provider.entity.category.ReportCategory;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.IconBuilder;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.HashSet;

/**
 * Adapter for the list of reports
 */
public class ReportsCursorAdapter extends LazyLoaderCursorAdapter {
	/**
	 * newView stores the holder as the view tag, and bindView reads it back.
	 */
	public static class ViewHolder {
		public int itemType;
		/** unique global id of this item */
		public String gguid;
		/** link to the online version of this item, empty if there is none */
		public String link;
		/** path to a local version of this item, empty if there is none */
		public String filepath;
		/** name and at the same time text to show */
		public String name;
		/** timestamp of the last update, empty if there is none */
		public String timestamp;

		ImageView icon;
		TextView text;
		TextView subText;
		ImageView arrow;
	}

    private ReportsFragment listener ;
	private String selectedGGUID;
	/**
	 * Holds the gguids of reports being downloaded. Changes made through the set methods do not
	 * notify, so they show only on the next bind.
	 */
	private HashSet<String> downloadsInProgress = new HashSet<String>();

	/** this initializes the Adapter */
	public ReportsCursorAdapter(String gguidOfSelected, Context context, Cursor c) {
		super(context, c);
		XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW,"initial selected GGUID:" + gguidOfSelected);
		this.selectedGGUID = gguidOfSelected;
	}

	public void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder) view.getTag();
		// With no tag the row is left unbound and only logged.
		if (holder == null) {
			XrmLogger.logger().e("holder is null!");
		} else {

			final String gguid = CursorUtility.getString(cursor, ReportCategory.VIEWID.name);
			String keyword = CursorUtility.getString(cursor,ReportCategory.VIEWNAME.name);
			String link = CursorUtility.getString(cursor,ReportCategory.VIEWURI.name);
			String updateTimestamp = CursorUtility.getString(cursor,ReportHistoryEntity.SESSION_TIMESTAMP.name);
			String filePath = CursorUtility.getString(cursor, ReportHistoryEntity.FILE_PATH.name);

			String columns = "";
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				columns += cursor.getColumnName(i) + ", ";
			}
			holder.gguid = gguid;

			if (Utility.isNotEmpty(keyword)) {
				holder.name = keyword;
			} else {
				holder.name = context.getString(R.string.unknown_report);
			}
			holder.text.setText(holder.name);

			if (Utility.isNotEmpty(link)) {
				// For example, a link "x" is stored as "x/list".
				holder.link = link + "/list";
			} else {
				holder.link = "";
			}

			// A non-null file path means a local copy exists, so the refresh button is shown.
			// INVISIBLE keeps the arrow's space in the layout. The listener is cleared in the else
			// branch because rows are recycled and could keep an old one.
			if (filePath != null) {
				holder.filepath = filePath;
				holder.arrow.setImageResource(R.drawable.ic_refresh);
				holder.arrow.setVisibility(View.VISIBLE);
				holder.arrow.setOnClickListener(listener);
			} else {
				holder.filepath = "";
				holder.arrow.setVisibility(View.INVISIBLE);
				holder.arrow.setOnClickListener(null);
			}

			// This runs after the file-path branch, so an active download overrides the refresh
			// icon and shows the arrow even without a local file.
			if (isDownloadInProgress(holder.gguid)) {
				holder.arrow.setImageResource(R.drawable.ic_download);
				holder.arrow.setVisibility(View.VISIBLE);
				// special animation fade in and fade out
				Animation animation = AnimationUtils.loadAnimation(holder.arrow.getContext(), R.anim.fade_in_fade_out);
				// Reset so the animation starts from the beginning on each bind.
				animation.reset();
				holder.arrow.startAnimation(animation);
			} else {
				// Stops an animation left on a recycled row.
				holder.arrow.clearAnimation();
			}
			if (updateTimestamp != null) {
				// The timestamp column must hold numeric text, because Long.parseLong throws
				// NumberFormatException otherwise.
				String updateTimestampAsString = XRMDateFormatter.getDateTimeWithDash(Long.parseLong(updateTimestamp));
				holder.subText.setText(context.getString(R.string.last_updated_prefix) + ": "
						+ updateTimestampAsString);
				holder.subText.setVisibility(View.VISIBLE);
				holder.timestamp = updateTimestamp;
			} else {
				holder.subText.setText("");
				holder.subText.setVisibility(View.GONE);
				holder.timestamp = "";
			}

			IconBuilder ib = new IconBuilder(context.getResources());

			holder.icon.setImageDrawable(ib.buildReportIcon(null));
			// equalsIgnoreCase is called on the row's VIEWID, so that value must be non-null. The
			// match ignores case, and a null selection highlights no row.
			final boolean selected = holder.gguid.equalsIgnoreCase(selectedGGUID);
			int color;
			// Text is white on the selected background and black otherwise.
			if (selected) {
				color = Color.WHITE;
			} else {
				color = Color.BLACK;
			}
			holder.text.setTextColor(color);
			holder.subText.setTextColor(color);
			setBackground(selected, cursor, view);

			super.bindView(view, context, cursor);
		}
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "");
		ViewHolder holder = new ViewHolder();
		View view = mInflater.inflate(R.layout.list_item_two_rows, null);

		holder.icon = (ImageView) view.findViewById(R.id.item_icon);
		holder.text = (TextView) view.findViewById(R.id.list_item_two_rows_heading);
		holder.subText = (TextView) view.findViewById(R.id.list_item_two_rows_subtext);
		holder.arrow = (ImageView) view.findViewById(R.id.item_arrow);
		view.setTag(holder);

		return view;
	}

	/**
	 * sets which of the reports to highlite
	 * 
	 * @param gguid
	 *            global unique id of an entry
	 */
	@Override
	public void setSelectedGGUID(String gguid) {
		XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, gguid);
		this.selectedGGUID = gguid;
		// Notifying rebinds the visible rows so the highlight moves.
		notifyDataSetChanged();
	}

	/**
	 * Sets a View.OnClickListener to refresh-button of a list item
	 * 
	 * @param reportsFragment
	 */
	public void setRefreshClickListener(final ReportsFragment reportsFragment) {
		// The listener is applied only on later binds, and only to rows that have a local file.
		listener=reportsFragment;
	}

	/**
	 * Checks whether a download of the given report is in progress
	 * @return true if the report is in the download set
	 */
	public boolean isDownloadInProgress(String gguid) {
		return this.downloadsInProgress.contains(gguid);
	}

	/**
	 * Adds report to the report download list
	 * @param gguid to identify
	 */
	public void addToDownloadsSet(String gguid) {
		this.downloadsInProgress.add(gguid);
	}

	/**
	 * Removes report from the report download list
	 * @param gguid to identify
	 */
	public void removeFromDownloadsSet(String gguid) {
		this.downloadsInProgress.remove(gguid);
	}

	/**
	 * Removes all the elements from the report download list
	 */
	public void removeAllFromDownloadsSet() {
		this.downloadsInProgress.clear();
	}
}
