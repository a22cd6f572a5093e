/*
 * Shows an ordered list of Control objects as list rows, one row per control. Subclasses fill
 * `controls` through setData(Cursor). getView then inflates a layout chosen by each control's data
 * type, tags the view with its control and lets the control bind itself, highlighting the row
 * whose gguid matches selectedGGUID. Helpers find controls by field name or gguid, keep paired
 * start and end date controls consistent, and copy control values into ContentValues, converting
 * numbers by field type. RoboGuice fills the injected members in the constructor, so they can be
 * used only once construction has finished.
 */
package de.fentaro.gwx5.adapter.typed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.inject.Inject;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.UserProfile;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.DateEditControl;
import de.fentaro.gwx5.adapter.control.SpacerControl;
import de.fentaro.gwx5.adapter.control.TitleControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.control.Types;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.interfaces.TypedAdapterListener;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.gwx5.widget.ExtendedEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import roboguice.RoboGuice;

public abstract class TypedAdapter extends BaseAdapter implements ExtendedEditText.LayoutListener {

	public static final int PHONE_SMALL_VALUE_SIZE = 12;
	public static final int PHONE_VALUE_SIZE = 16;
	public static final int PHONE_TITLE_SIZE = 13;
	public static final int PHONE_GROUP_TITLE_SIZE = 15;

	@Inject
	protected ContentResolver contentResolver;
	@Inject
	protected Controller controller;
	@Inject
	protected UserProfile userProfile;

	/**
	 * Rows in display order; a row's index in this list is also its position and its item id.
	 */
	protected List<Control> controls;
	protected Context mContext;
	protected String selectedGGUID;
	protected FragmentBase fragment;

	private LayoutInflater mInflater;
	private String currentUser;
	private TypedAdapterListener listener;

	/**
	 * Resolved once, in the constructor, from a color resource.
	 */
	public int selectedColor;

	public List<Control> getControls() {
		return controls;
	}

	public ContentValues getContentValues() {
		return null;
	}
	
	public Context getContext() {
		return mContext;
	}

	public void setTypedAdapterListener(TypedAdapterListener listener) {
		this.listener = listener;
	}

	public void notifyAfterStatusBarChanged() {
	}

	protected boolean isServerVersionAppropriate = true;

	public TypedAdapter(Context c, String selectedGGUID) {
		// Injection runs first so that contentResolver, controller and userProfile are set before
		// anything else in the object touches them.
		RoboGuice.getInjector(c).injectMembers(this);
		XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "initial selected GGUID:" + selectedGGUID);
		this.selectedGGUID = selectedGGUID;
		mContext = c;
		mInflater = LayoutInflater.from(c);
		controls = new ArrayList<Control>();
		selectedColor = c.getResources().getColor(R.color.list_item_default_selected_start);
	}

	/**
	 * Looks up the start and end DateEditControl by field name, normal fields only, then applies
	 * time to the field named current. A changed start shifts the end so the duration stays the
	 * same: start 10:00, end 11:00 and a new start of 14:00 give an end of 15:00. A changed end is
	 * written only if checkEndDate is off, time is 0, or time is not before the start.
	 */
	public void autoSetDateFieldFrom(String current, String start, String end, long time, boolean checkEndDate,
			boolean fullDayApp) {
		DateEditControl sd = null;
		DateEditControl ed = null;

		Iterator<Control> iterator = controls.iterator();
		while (iterator.hasNext()) {
			Control control = iterator.next();
			if (control instanceof DateEditControl) {
				if (control.getField().getFieldName().equals(start) && control.getField().isNormalField()) {
					sd = (DateEditControl) control;
				} else if (control.getField().getFieldName().equals(end) && control.getField().isNormalField()) {
					ed = (DateEditControl) control;
				}

				// Scanning stops as soon as both controls have been found.
				if (ed != null & sd != null) {
					break;
				}
			}
		}

		// If either date control is missing, neither one is changed.
		if (sd != null && ed != null) {
			if (current.equals(start)) {
				long newEndDate = ed.getTimeStamp();

				// With both dates set, the old duration is added to the new start.
				if (sd.getTimeStamp() != 0 && ed.getTimeStamp() != 0) {
					long duration = ed.getTimeStamp() - sd.getTimeStamp();

					newEndDate = time + duration;
				} else if ((ed.getTimeStamp() != 0) && ed.getTimeStamp() < time) {
					newEndDate = time;
				}

				sd.setTimeStamp(time);
				sd.refresh();

				// Clearing the start (time 0) leaves the end as it was.
				if (time != 0) {
					ed.setTimeStamp(newEndDate);
					ed.refresh();
				}

			} else {
				long startMillis;

				if (fullDayApp) {
					// For full-day items the start is cut to midnight in the default time zone, so
					// an end on the same day as the start still passes the check below.
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(sd.getTimeStamp());
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);

					startMillis = cal.getTimeInMillis();
				} else {
					startMillis = sd.getTimeStamp();
				}

				if (!checkEndDate || (time >= startMillis) || time == 0) {
					ed.setTimeStamp(time);
					ed.refresh();
				}
			}
		}
	}

	@Override
	public int getViewTypeCount() {
		// BaseAdapter requires every getItemViewType result to be below this count, and
		// getItemViewType returns each control's data type unchanged.
		return 34;
	}

	@Override
	public int getItemViewType(int position) {
		return controls.get(position).getDataType();
	}

	@Override
	public int getCount() {
		if (controls == null) {
			XrmLogger.logger().e("controls is null!");
			return 0;
		}

		return controls.size();
	}

	@Override
	public Object getItem(int position) {
		// The local reference keeps the size check and the get on the same list even if the field
		// is reassigned between them.
		List<Control> controlsCopy = controls;

		if (controlsCopy.size() > position) {
			return controlsCopy.get(position);
		} else {
			XrmLogger.logger().e("position:" + position + " out of bounds!");
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Title rows cannot be clicked; an out-of-range position is logged and counts as enabled.
		boolean returnVal = true;

		if (controls.size() > position) {
			Control control = controls.get(position);

			if (control instanceof TitleControl) {
				returnVal = false;
			}
		} else {
			XrmLogger.logger().e("position:" + position + " ot of bounds!");
		}

		return returnVal;
	}

	public int getPositionForGguid(Gguid gguid) {
		return getPositionForGguid(gguid.idAsText);
	}

	/**
	 * Linear scan that returns the index of the first control with an equal gguid, or -1 if none
	 * matches.
	 */
	public int getPositionForGguid(String gguid) {
		int i = 0;
		for (Control data : controls) {
			if (data.getGguid() != null && data.getGguid().equals(gguid)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		List<Control> copyOfControls = controls;

		// Wait until the requested position is available
		while (copyOfControls.size() <= position) {
			// Each poll sleeps 10 ms, and any exception from the sleep is swallowed, so the loop
			// keeps waiting.
			try {
				Thread.sleep(10);
			} catch (Exception ex) {
			}
		}

		Control data = copyOfControls.get(position);

		// Only a newly inflated view gets its layout from the data type, and only a new view whose
		// control is the static focusedControl asks for focus.
		if (null == convertView) {
			convertView = mInflater.inflate(Types.Data.getLayoutFor(data.getDataType()), null);

			if (data == Control.focusedControl) {
				convertView.requestFocus();
			}
		}

		boolean titleElement = false;
		// Rows with data type 29 are passed to finalizeViewCreation as title elements.
		if (data.getDataType() == 29) {
			titleElement = true;
		}

		// The tag lets code that holds only the row view get its control back.
		convertView.setTag(data);

		// setBeforeConvert must run before convertView so the control already has the adapter,
		// listeners, context and position when it binds the view.
		data.setBeforeConvert(this, onClickListener, listener, mContext, position);
		data.convertView(convertView);
		// A row is drawn as selected only if it is a TwoRowsControl whose gguid equals
		// selectedGGUID, ignoring case.
		data.finalizeViewCreation(convertView, titleElement, getSelectedGGUID() != null
				&& getItem(position) instanceof TwoRowsControl
				&& getSelectedGGUID().equalsIgnoreCase(((TwoRowsControl) getItem(position)).getGguid()));

		return convertView;
	}

	public void setSelectedGGUID(String selectedGGUID) {
		XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, selectedGGUID);
		this.selectedGGUID = selectedGGUID;
		// Redraws the rows so the highlight moves to the new selection.
		notifyDataSetChanged();
	}

	/**
	 * The column holds epoch milliseconds as text. An empty value gives null, and non-numeric text
	 * throws NumberFormatException from parseLong.
	 */
	protected Date getDate(Cursor list, String columnName) {
		Date itemDate = null;
		String timeString = CursorUtility.getString(list, columnName);

		if (Utility.isNotEmpty(timeString)) {
			long timeLong = Long.parseLong(timeString);
			itemDate = new Date(timeLong);
		}
		return itemDate;
	}

	/**
	 * Sets listener for onClickListener on Controls which will be triggered if
	 * called for an item's View.
	 */
	private View.OnClickListener onClickListener = null;

	protected void setOnClickListener(View.OnClickListener listener) {
		onClickListener = listener;
	}

	protected int getFieldType(Field f) {
		return 0;
	}

	public void customLinkify(TextView tv, int g) {
	};

	public void clearLinkify(TextView tv) {
	};

	public abstract void setData(Cursor list);

	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}

	/**
	 * Reads the profile from the controller; the string stored by setCurrentUser is not used here.
	 */
	public UserProfile getCurrentUser() {
		return controller.getUserProfile();
	}

	public String getSelectedGGUID() {
		return selectedGGUID;
	}

	/**
	 * Sets the heights of the spacer control at the bottom of the controls list.
	 * If no spacer control is present, no action will be taken.
	 */
	@Override
	public void setSpacerHeight(int height) {
		// Only the last control is checked, so a spacer placed anywhere else is ignored.
		int listSize = controls.size() - 1;

		if (listSize >= 0) {
			Control control = controls.get(listSize);
			if (control != null && (control instanceof SpacerControl)) {
				((SpacerControl) control).setHeight(height);
			}
		}
	}

	/**
	 * Returns the first non-title control on a normal field with this name, or null; controls
	 * without a field are skipped.
	 */
	public Control getNoTitleDataByFieldName(String fieldName) {
		Iterator<Control> iterator = controls.iterator();

		while (iterator.hasNext()) {
			Control control = iterator.next();
			if (control.getField() != null && control.getField().getFieldName().equals(fieldName)
					&& !(control instanceof TitleControl) && control.getField().isNormalField()) {
				return control;
			}
		}
		return null;
	}

	public TitleControl getTitleDataByFieldName(String fieldName) {
		for (Control data : controls) {
			if (data instanceof TitleControl && data.getField() != null
					&& data.getField().getFieldName().equals(fieldName) && data.getField().isNormalField()) {
				return (TitleControl) data;
			}
		}

		return null;
	}

	/**
	 * Empty values are stored unchanged. Types 10, 15 and 21 become doubles after commas turn into
	 * dots, so "3,5" is stored as 3.5. Types 19 and 20 become longs, and every other type is
	 * stored as a string. If parsing fails, only a warning is logged and the field is left out of
	 * values.
	 */
	protected void putDataToContentValues(Control data, ContentValues values) {
		try {
			if (Utility.isNotEmpty(data.getValue())) {
				switch (data.getField().getType()) {
					case 10:
					case 15:
					case 21:
						String valueDouble = data.getValue();

						if (Utility.isNotEmpty(valueDouble)) {
							valueDouble = valueDouble.replace(',', '.');
						}

						// A lone minus sign, as left by partial input, is skipped rather than
						// parsed.
						if (valueDouble.equals("-")) {
							break;
						}

						values.put(data.getField().getFieldName(), Double.parseDouble(valueDouble));
						break;
					case 19:
					case 20:
						values.put(data.getField().getFieldName(), Long.parseLong(data.getValue()));
						break;
					default:
						values.put(data.getField().getFieldName(), data.getValue());
						break;
				}
			} else {
				values.put(data.getField().getFieldName(), data.getValue());
			}
		} catch (NumberFormatException e) {
			XrmLogger.logger().w("Numberformat exception for: " + data.getValue());
		}
	}

	protected boolean getPrecision(Field f) {
		return f.getPrecision() != 0;
	}

	public void clearData() {
		controls.clear();
		notifyDataSetChanged();
	}

	public void setFragment(FragmentBase fragment) {
		this.fragment = fragment;
	}

	public FragmentBase getFragment() {
		return fragment;
	}

	public void dataChanged(int position, Bundle extras) {
		// The position is turned into its control so subclasses only have to override
		// controlChanged.
		this.controlChanged(controls.get(position), extras);
	}

	/**
	 * If you handle control changes in a field control, override this method
	 */
	public void controlChanged(Control data, Bundle extras) {
	}

	public boolean isEditMode() {
		return false;
	}

	public void setIsServerVersionAppropriate(boolean isServerVersionAppropriate) {
		this.isServerVersionAppropriate = isServerVersionAppropriate;
	}
}
