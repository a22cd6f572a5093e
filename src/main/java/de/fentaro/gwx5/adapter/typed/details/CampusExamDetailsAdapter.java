/*
 * Shows campus exam details, rewriting the display value of some fields and adding a status row
 * with an icon. getValuesForField builds "value" for STATUS, CREDITS_STATUS and MODULE from other
 * cursor columns and the shared state helper. getListItemInDisplayMode turns CREDITS_STATUS into a
 * TwoRowsControl with data id 4, and getView hides the subtext of that row. setData records the
 * exam's event gguid from the first cursor row before the base class builds the rows.
 */
package de.fentaro.gwx5.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.entity.details.CampusExam;
import de.fentaro.gwx5.util.CampusExamStateHelper;
import de.fentaro.gwx5.util.CampusLecturerListCreator;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;

public class CampusExamDetailsAdapter extends BaseDetailsAdapter {

	/**
	 * Both helpers are static: the first adapter built creates them, and later adapters share
	 * them.
	 */
	public static CampusExamStateHelper stateHelper;
	public static CampusLecturerListCreator lecturerListCreator;

	private Gguid eventGguid;
	
	/**
	 * ContentValues key that carries the icon resource id from getValuesForField to
	 * getListItemInDisplayMode.
	 */
	public final static String ICON_RES_ID = "ICON_RES_ID";

	public CampusExamDetailsAdapter(Context c, FormSchema formSchema, String selectedGguid) {
		super(c, formSchema, selectedGguid);

		if (stateHelper == null) {
			stateHelper = new CampusExamStateHelper(c);
		}

		if (lecturerListCreator == null) {
			lecturerListCreator = new CampusLecturerListCreator(c);
		}
	}

	@Override
	public ContentValues getValuesForField(Field field, Cursor list, String before) {
		ContentValues values = super.getValuesForField(field, list, before);

		if (field.getFieldName().equals("STATUS")) {
			values.put("value", stateHelper.getStatusText(list));
		} else if (field.getFieldName().equals("CREDITS_STATUS")) {
			// A grade of "2.0" yields "2.0 - " followed by the status text; a null grade yields
			// the status text alone.
			String grade = CursorUtility.getString(list, CampusExam.CAGR_GRADEINPUBLICATIONSYSTEM.name);

			if (grade == null) {
				grade = "";
			} else {
				grade += " - ";
			}

			values.put("value", grade + stateHelper.getStatusText(list));
			// CREDITS_STATUS is the only field that gets an icon resource id.
			values.put(ICON_RES_ID, stateHelper.getIconResId(list));
		} else if (field.getFieldName().equals("MODULE")) {
			values.put(
					"value",
					CursorUtility.getString(list, CampusExam.CABR_ID.name)
							+ " - "
							+ CursorUtility.getString(list, CampusExam.CABR_NAME.name));
		}

		return values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The control is read before super.getView, which binds it to the row view.
		Control moduleData = controls.get(position);
		View createdView = super.getView(position, convertView, parent);

		if (moduleData instanceof TwoRowsControl) {
			// Visibility is set in both branches because a recycled view may still carry the state
			// of a different row.
			if (isModuleStatusData(moduleData)) {
				createdView.findViewById(R.id.list_item_two_rows_subtext).setVisibility(View.GONE);
			} else {
				createdView.findViewById(R.id.list_item_two_rows_subtext).setVisibility(View.VISIBLE);
			}
		}
		return createdView;
	}

	@Override
	public Control getListItemInDisplayMode(int position, ContentValues values, Field field) {
		Control item;

		if (field.getFieldName().equals("CREDITS_STATUS")) {
			Integer iconResId = values.getAsInteger(ICON_RES_ID);
			Drawable icon;

			// With no icon id stored, the status row is built without an icon.
			if (iconResId == null) {
				icon = null;
			} else {
				icon = mContext.getResources().getDrawable(iconResId);
			}

			// Subtext and gguid are empty, so this row can never match selectedGGUID.
			item = new TwoRowsControl(icon, values.getAsString("value"), "", "", -1, false, 1);
			item.setDataId(4);
		} else {
			item = super.getListItemInDisplayMode(position, values, field);
		}

		return item;
	}

	private boolean isModuleStatusData(Control data) {
		return (data instanceof TwoRowsControl && data.getDataId() == 4);
	}

	public void addLecturerList(Cursor list) {
		controls.addAll(lecturerListCreator.createLecturerList(list));
		notifyDataSetChanged();
	}

	@Override
	public synchronized void setData(Cursor list) {
		setEventGguid(list);
		super.setData(list); 
	}

	private void setEventGguid(Cursor list) {
		// Moves the cursor to its first row; a null, closed or empty cursor leaves eventGguid as
		// it was.
		if (list == null || list.isClosed() || !list.moveToFirst()) {
			return;
		}

		String eventGguidText = CursorUtility.getString(list, CampusExam.EVENTGGUID.name);

		// An empty event id also leaves the earlier eventGguid in place.
		if (!Utility.isEmpty(eventGguidText)) {
			eventGguid = new Gguid(eventGguidText);
		} 
	}

	public Gguid getEventGguid() {
		return eventGguid;
	}

}
