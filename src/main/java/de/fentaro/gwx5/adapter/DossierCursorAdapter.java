/*
 * Binds rows of a dossier cursor into two-row list items, each showing the object a dossier row
 * links to other than the parent object the list belongs to. newView inflates the layout once and
 * caches its child views in a ViewHolder tag. bindView reads the row into a DossierItem, picks the
 * linked object, fills text and colors, sets an icon by object type, and then hands over to the
 * lazy-loading superclass. One Calendar field is shared across these steps: the sort date is
 * written into it, the appointment icon reads it, and appointment time parsing then overwrites its
 * time fields.
 */
package de.fentaro.gwx5.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.cache.ThumbnailLoader;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.provider.entity.Dossier;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.DossierItem;
import de.fentaro.gwx5.util.IconBuilder;
import de.fentaro.gwx5.util.IconMapBuilder;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * LazyLoaderCursorAdapter extended for displaying of <code>Dossier</code> objects.
 *
 * @see LazyLoaderCursorAdapter
 */
public class DossierCursorAdapter extends LazyLoaderCursorAdapter {
	public static final String OBJECT_TYPE_ADDRESS = "ADDRESS";
	public static final String OBJECT_TYPE_APPOINTMENT = "APPOINTMENT";
	public static final String OBJECT_TYPE_BESUCHSBERICHT = "BESUCHSBERICHT";
	public static final String OBJECT_TYPE_BSPRODUCT = "BSPRODUCT";
	public static final String OBJECT_TYPE_BSPRODUCTGROUP = "BSPRODUCTGROUP";
	public static final String OBJECT_TYPE_BSVOUCHER = "BSVOUCHER";
	public static final String OBJECT_TYPE_CAMPUS_APPOINTMENT = "CAMPUS_APPOINTMENT";
	public static final String OBJECT_TYPE_CAMPUS_CAMPCHRONOLOGY = "CAMPUS_CAMPCHRONOLOGY";
	public static final String OBJECT_TYPE_CAMPUS_COURSE_STRUCTURE = "CAMPUS_COURSE_STRUCTURE";
	public static final String OBJECT_TYPE_CAMPUS_EVENT = "CAMPUS_EVENT";
	public static final String OBJECT_TYPE_CAMPUS_EXAM = "CAMPUS_DONT_HAVE_DOSSIER";
	public static final String OBJECT_TYPE_DOCUMENT = "DOCUMENT";
	public static final String OBJECT_TYPE_EMAILSTORE = "EMAILSTORE";
	public static final String OBJECT_TYPE_GWCMCAMPAIGN = "GWCMCAMPAIGN";
	public static final String OBJECT_TYPE_GWDISTRIBUTION = "GWDISTRIBUTION";
	public static final String OBJECT_TYPE_GWOPPORTUNITY = "GWOPPORTUNITY";
	public static final String OBJECT_TYPE_GWOPPORTUNITYPOS = "GWOPPORTUNITYPOS";
	public static final String OBJECT_TYPE_GWPHONECALL = "GWPHONECALL";
	public static final String OBJECT_TYPE_GWQUESTIONAIRE = "GWQUESTIONAIRE";
	public static final String OBJECT_TYPE_GWREPORT = "GWREPORT";
	public static final String OBJECT_TYPE_GWSLLEAD = "GWSLLEAD";
	public static final String OBJECT_TYPE_HOLIDAY = "HOLIDAY";
	public static final String OBJECT_TYPE_HV_PRODUCT = "PRODUCT";
	public static final String OBJECT_TYPE_HV_RECEIPT = "RECEIPT";
	public static final String OBJECT_TYPE_HV_RECEIPT_POSITION = "RECEIPTPOSITION";
	public static final String OBJECT_TYPE_HV_REPORT_TEXT = "REPORTTEXT";
	public static final String OBJECT_TYPE_HV_SHORTHAND_TEXT = "SHORTHANDTEXT";
	public static final String OBJECT_TYPE_HV_TRANSACTION_VOLUME = "TRANSACTION_VOLUME";
	public static final String OBJECT_TYPE_ITDEXTERNALCOST = "ITDEXTERNALCOST";
	public static final String OBJECT_TYPE_ITDPRODUSAGE = "ITDPRODUSAGE";
	public static final String OBJECT_TYPE_ITDRESPLAN = "ITDRESPLAN";
	public static final String OBJECT_TYPE_ITDRISK = "ITDRISK";
	public static final String OBJECT_TYPE_ITDSA = "ITDSA";
	public static final String OBJECT_TYPE_ITDSPESEN = "ITDSPESEN";
	public static final String OBJECT_TYPE_ITDTARGET = "ITDTARGET";
	public static final String OBJECT_TYPE_ITDTIME = "ITDTIME";
	public static final String OBJECT_TYPE_ITDTRANCHE = "ITDTRANCHE";
	public static final String OBJECT_TYPE_PROJECT = "PROJECT";
	public static final String OBJECT_TYPE_SHOW_ALL = "SHOW_ALL";
	public static final String OBJECT_TYPE_TASK = "TASK";
	public static final String OBJECT_TYPE_TODO = "TODO";
	private static final int TIME_STRING_FLAGS_SHORT = 16385;
	/**
	 * Compared case-insensitively with the linked object's gguid to choose white text and the
	 * selected background; changed through setSelectedGGUID.
	 */
	private String selectedGGUID;
	/**
	 * Set at the start of each bindView and read by every populate helper, so those helpers must
	 * only run inside bindView after its null check.
	 */
	private ViewHolder currentHolder;
	/**
	 * Queried by gguid for address rows; a null result makes the row fall back to the type icon
	 * from iconMap.
	 */
	private ThumbnailLoader contactImageLoader;
	private IconBuilder iconBuilder;
	/**
	 * Together with parentType, identifies the object whose dossier is listed; a row whose first
	 * link matches this pair shows its second link instead.
	 */
	private String parentGGUID;
	private String parentType;
	/**
	 * Scratch calendar reused for every row; getSortDateString sets its time, and
	 * convertDateToLocalTime later changes only its hour, minute and second.
	 */
	private Calendar calendar = new GregorianCalendar();

	/**
	 * Created once per inflated view in newView and stored as the view's tag, so bindView reuses
	 * the child views. The public fields record the type, gguid and name the row currently shows,
	 * for code that reads the tag.
	 */
	public static class ViewHolder {
		public String dossierType;
		public String gguid;
		public String name;
		ImageView dossierIcon;
		TextView dossierName;
		ImageView itemArrow;
		TextView dossierPlusInfo;
	}

	/**
	 * Maps object-type text to drawable resource IDs; built once when the class loads and shared
	 * by every instance.
	 */
	public static final Map<String, Integer> iconMap;
	static {
		iconMap = new IconMapBuilder().getIconMap();
	}

	/**
	 * Returns null for a type text without an entry.
	 */
	public static Integer getIconResIdForObjectType(String objectType) {
		return iconMap.get(objectType);
	}

	/**
	 * The parent type and gguid are later compared case-insensitively, so their case need not
	 * match the cursor values; a null parentggid never matches, which makes every row show its
	 * first link.
	 */
	public DossierCursorAdapter(String selectedGGUID, Context context, Cursor c, String parenttype, String parentggid) {
		super(context, c);

		this.selectedGGUID = selectedGGUID;
		this.parentType = parenttype;
		this.parentGGUID = parentggid;

		iconBuilder = new IconBuilder(context.getResources());
		contactImageLoader = new ThumbnailLoader(context);
	}

	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "");

		// The tag comes from newView; a view without one is logged and left unbound, which also
		// skips the superclass's paging check for that row.
		currentHolder = (ViewHolder) view.getTag();
		if (currentHolder == null) {
			XrmLogger.logger().e("holder is null!");
			return;
		}

		DossierItem dossierItem = createDossierItemFromCursor(cursor);
		GwObject linkedItem = getLinkedItem(dossierItem);

		XrmLogger.logger().d("type:" + linkedItem.type+" gguid:"+linkedItem.gguid);
		populateHolderCommonParts(dossierItem, linkedItem);
		// Must follow the common step, because the appointment branch replaces the plus-info text
		// that the common step set.
		populateHolderTypeSpecificParts(context, dossierItem, linkedItem);

		setBackground(itemIsSelected(linkedItem), cursor, view);
		// Called last so the superclass's check for the final row, which may request the next
		// page, runs only after the row is filled.
		super.bindView(view, context, cursor);
	}

	/**
	 * GGUID1/OBJECTTYPE1 and GGUID2/OBJECTTYPE2 are the two ends of the dossier link;
	 * getLinkedItem decides which one the row displays.
	 */
	private DossierItem createDossierItemFromCursor(Cursor cursor) {
		DossierItem dossierItem = new DossierItem(
			CursorUtility.getString(cursor, Dossier.KEYWORD.name),
			CursorUtility.getString(cursor, Dossier.PLUSINFO.name),
			getSortDateString(cursor),
			CursorUtility.getString(cursor, Dossier.DOCEXT.name),
			new GwObject(
				new Gguid(CursorUtility.getString(cursor, Dossier.GGUID1.name)),
				ObjectType.fromString(CursorUtility.getString(cursor, Dossier.OBJECTTYPE1.name))
			),
			new GwObject(
				new Gguid(CursorUtility.getString(cursor, Dossier.GGUID2.name)),
				ObjectType.fromString(CursorUtility.getString(cursor, Dossier.OBJECTTYPE2.name))
			)
		);
		return dossierItem;
	}

	/**
	 * Returns "" when the column is empty; otherwise parses the value with DateConverter into the
	 * shared calendar and formats that instant with a dash.
	 */
	private String getSortDateString(Cursor cursor) {
		String sortDate = CursorUtility.getString(cursor, Dossier.SORTDATE.name);
		String localSortDate = "";
		if (Utility.isNotEmpty(sortDate)) {
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			calendar.setTimeInMillis(DateConverter.getTimeMillisFromString(sortDate));
			localSortDate = XRMDateFormatter.getDateTimeWithDash(calendar.getTimeInMillis());
		}
		return localSortDate;
	}

	private GwObject getLinkedItem(DossierItem dossierItem) {
		GwObject linkedItem;
		// Example: with parent ("abc", ADDRESS), a row whose first link is ("ABC", ADDRESS) shows
		// its second link, while a row whose first link is anything else shows that first link.
		if (dossierItem.linkItem1.gguid.idAsText.equalsIgnoreCase(parentGGUID)
				&& dossierItem.linkItem1.type.asText.equalsIgnoreCase(parentType)) {
			linkedItem = dossierItem.linkItem2;
		} else {
			linkedItem = dossierItem.linkItem1;
		}
		return linkedItem;
	}


	private void populateHolderCommonParts(DossierItem dossierItem, GwObject linkedItem) {
		currentHolder.dossierType = linkedItem.type.asText;
		currentHolder.gguid = linkedItem.gguid.idAsText;

		currentHolder.dossierName.setText(dossierItem.name);
		currentHolder.name = dossierItem.name;
		currentHolder.itemArrow.setVisibility(View.VISIBLE);

		// A null plusInfo leaves only the sort date; otherwise plusInfo and the sort date appear
		// on two lines.
		currentHolder.dossierPlusInfo.setText(dossierItem.plusInfo == null ? dossierItem.sortDate : dossierItem.plusInfo+"\n"+dossierItem.sortDate);

		int color = itemIsSelected(linkedItem) ? Color.WHITE:Color.BLACK;
		currentHolder.dossierName.setTextColor(color);
		currentHolder.dossierPlusInfo.setTextColor(color);
	}

	private void populateHolderTypeSpecificParts(Context context, DossierItem dossierItem, GwObject linkedItem) {
		// Types are compared by identity with the ObjectType constants; every other type uses the
		// plain iconMap lookup.
		if (linkedItem.type == ObjectType.objectTypeAppointment) {
			populateHolderAsAppointment(dossierItem);
		} else if (linkedItem.type == ObjectType.objectTypeDocument) {
			populateHolderAsDocument(context, dossierItem);
		} else if (linkedItem.type == ObjectType.objectTypeAddress) {
			populateHolderAsAddress(context, linkedItem);
		} else {
			populateHolderAsGeneral(linkedItem);
		}
	}

	private void populateHolderAsAppointment(DossierItem dossierItem) {
		// Uses the calendar time set from this row's sort date, so it must run before
		// convertDateToLocalTime changes the calendar's time fields.
		currentHolder.dossierIcon.setImageDrawable(iconBuilder.buildAppointmentIcon(calendar.getTimeInMillis()));

		if (dossierItem.plusInfo != null) {
			String date1 = "";
			String date2 = "";
			// plusInfo is read as "start, end": "2:05:00 PM, 3:30:00 PM" becomes "14:05 - 15:30"
			// followed by the sort date. With one part, the end stays "" and the text is "14:05 -
			// ". If the split yields no parts, as for ", ", the text from the common step remains.
			String[] dates = dossierItem.plusInfo.split(", ");
			try {
				if (dates.length > 0) {
					date1 = convertDateToLocalTime(dates[0]);
					if (dates.length > 1) {
						date2 = convertDateToLocalTime(dates[1]);
					}
					currentHolder.dossierPlusInfo.setText(date1 + " - " + date2+"\n"+dossierItem.sortDate);
				}
			} catch (NumberFormatException nfe) {
				currentHolder.dossierPlusInfo.setText(dossierItem.plusInfo+"\n"+dossierItem.sortDate);
			}
		} else {
			currentHolder.dossierPlusInfo.setText(dossierItem.sortDate);
		}

	}

	private void populateHolderAsDocument(Context context, DossierItem dossierItem) {
		// The icon depends on the row's DOCEXT value; a new IconBuilder is made here instead of
		// reusing the field.
		Drawable documentIcon = new IconBuilder(context.getResources()).buildDocumentIcon("ARCHIVE", dossierItem.fileType);
		currentHolder.dossierIcon.setImageDrawable(documentIcon);
	}

	private void populateHolderAsAddress(Context context, GwObject linkedItem) {
		// A cached contact image wins; otherwise the icon is looked up by the upper-cased type
		// text.
		Bitmap bm = contactImageLoader.getCachedImage(linkedItem.gguid.idAsText);
		if (bm == null) {
			currentHolder.dossierIcon.setImageResource(iconMap.get(linkedItem.type.asText.toUpperCase()));
		} else {
			currentHolder.dossierIcon.setImageDrawable(new BitmapDrawable(context.getResources(), bm));
		}
	}


	private void populateHolderAsGeneral(GwObject linkedItem) {

		// Looks up the exact type text, unlike the address path, and falls back to the
		// unknown-type icon when no entry exists.
		if (iconMap.containsKey(linkedItem.type.asText)) {
			currentHolder.dossierIcon.setImageResource(iconMap.get(linkedItem.type.asText));
		} else {
			currentHolder.dossierIcon.setImageResource(R.drawable.objtype_unknown);
		}

	}

	private boolean itemIsSelected(GwObject linkedItem) {
		// A null gguid never counts as selected, and a null selectedGGUID matches nothing, because
		// equalsIgnoreCase(null) returns false.
		return linkedItem.gguid != null
				&& linkedItem.gguid.idAsText.equalsIgnoreCase(selectedGGUID);
	}

	/**
	 * Turns "h:mm:ss" with an optional " AM" or " PM" suffix into HH:mm, read as on a 12-hour
	 * clock: "12:00:00 AM" is hour 0, "12:00:00 PM" hour 12, "2:05:00 PM" hour 14. Text without exactly three colon-separated parts is
	 * returned unchanged, and non-numeric parts throw NumberFormatException to the caller. It also
	 * changes the shared calendar.
	 */
	private String convertDateToLocalTime(String date) {
		// Text without a suffix keeps its hour as written, so "14:05:00" gives "14:05".
		String[] newDateStrings = date.split("\\:");
		String returnDate = date;

		if (newDateStrings.length == 3) {
			int modifier = 0;
			int hour = Integer.parseInt(newDateStrings[0]);
			// After " AM" is stripped the PM test can no longer match, so at most one suffix takes
			// effect.
			if (newDateStrings[2].endsWith(" AM")) {
				newDateStrings[2] = newDateStrings[2].replace(" AM", "");
				hour %= 12;
			}
			if (newDateStrings[2].endsWith(" PM")) {
				newDateStrings[2] = newDateStrings[2].replace(" PM", "");
				hour %= 12;
				modifier = 12;
			}
			// Only the time fields change, so the calendar keeps the date taken from the sort
			// date; only hours and minutes appear in the result.
			calendar.set(Calendar.HOUR_OF_DAY, (hour + modifier));
			calendar.set(Calendar.MINUTE, Integer.parseInt(newDateStrings[1]));
			calendar.set(Calendar.SECOND, Integer.parseInt(newDateStrings[2]));
			returnDate = XRMDateFormatter.getDate("HH:mm", calendar.getTime());
		}
		return returnDate;
	}

	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "");
		final ViewHolder holder = new ViewHolder();
		// Inflated without a parent; the holder stored as the tag is what bindView later reads
		// back.
		final View convertView = mInflater.inflate(R.layout.list_item_two_rows, null);
		holder.dossierIcon = (ImageView) convertView.findViewById(R.id.item_icon);
		holder.dossierName = (TextView) convertView.findViewById(R.id.list_item_two_rows_heading);
		holder.dossierPlusInfo = (TextView) convertView.findViewById(R.id.list_item_two_rows_subtext);
		holder.itemArrow = (ImageView) convertView.findViewById(R.id.item_arrow);
		convertView.setTag(holder);
		return convertView;
	}

    /**
     * notifyDataSetChanged rebinds the visible rows, so text colors and backgrounds follow the new
     * selection.
     */
    @Override
    public void setSelectedGGUID(String gguid) {
    	XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, gguid);
    	selectedGGUID = gguid;
    	notifyDataSetChanged();
	}

	@SuppressWarnings("unused")
	private String getLocaleTime(long millis) {
		final Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(millis);

		DateFormat df = new SimpleDateFormat("HH:mm");
		df.setTimeZone(TimeZone.getDefault());
		return df.format(c.getTime());
	}
}
