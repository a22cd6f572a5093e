/*
 * Shows campus event details and appends lecturer rows and an appointment section after the base
 * detail rows. A shared static creator builds the lecturer rows. The appointment rows come from a
 * cursor: a title row, then one two-row item per record, with the keyword as its title and the
 * formatted start–end interval as its subtext. Both add methods call notifyDataSetChanged so the
 * list redraws after rows are appended.
 */
package de.fentaro.gwx5.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.TitleControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.entity.details.Appointment;
import de.fentaro.gwx5.provider.entity.details.CampusEvent;
import de.fentaro.gwx5.util.CampusLecturerListCreator;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.XRMDateFormatter;

import java.util.ArrayList;

public class CampusEventDetailsAdapter extends BaseDetailsAdapter {

	/**
	 * Static: the first adapter built creates it with its own Context, and later adapters reuse
	 * it.
	 */
	public static CampusLecturerListCreator lecturerListCreator;

	public CampusEventDetailsAdapter(Context c, FormSchema formSchema, String selectedGguid) {
		super(c, formSchema, selectedGguid);

		if (lecturerListCreator == null) {
			lecturerListCreator = new CampusLecturerListCreator(c);
		}
	}

	@Override
	public Control getListItemInDisplayMode(int position, ContentValues values, Field field) {
		// The description field's type is set to 0 before the base class builds its item; this
		// changes the Field object itself, not a copy.
		if (field.getFieldName().equals(CampusEvent.RWEV_DESCRGER.name)) {
			field.setType(0);
		}
		
		return super.getListItemInDisplayMode(position, values, field);
	}

	public void addLecturerList(Cursor list) {
		this.controls.addAll(lecturerListCreator.createLecturerList(list));
		notifyDataSetChanged();
	}

	// *************************************Appointments*************************************************
	public void addAppointmentList(Cursor appointmentsList) {
		this.controls.addAll(createAppointmentList(appointmentsList));
		notifyDataSetChanged();
	}

	private ArrayList<Control> createAppointmentList(Cursor appointmentsList) {

		ArrayList<Control> appointments = new ArrayList<Control>();

		// A null, closed or empty cursor gives an empty list, so no appointment title row is added
		// either.
		if (appointmentsList == null || appointmentsList.isClosed() || appointmentsList.getCount() == 0) {
			return appointments;
		}

		ControlBlock block = new ControlBlock(appointments);

		appointments.add(new TitleControl(mContext.getString(R.string.appointments)));

		if (appointmentsList.moveToFirst()) {
			do {
				appointments.add(createAppointmentItemData(appointmentsList));
			} while (appointmentsList.moveToNext());
		}

		// Runs only after the title and every appointment item have been added to the list wrapped
		// by the block.
		block.calculateItemTypes();

		return appointments;
	}

	private TwoRowsControl createAppointmentItemData(Cursor appointmentsList) {
		TwoRowsControl newData;

		newData = new TwoRowsControl(mContext.getResources().getDrawable(R.drawable.objtype_appointment),
				getAppointmentTitle(appointmentsList), getAppointmentSubtext(appointmentsList),
						CursorUtility.getString(appointmentsList, Appointment.GGUID.name), -1, false, 0);

		// Every appointment row gets data id 7.
		newData.setDataId(7);

		return newData;
	}

	private String getAppointmentTitle(Cursor list) {
		return CursorUtility.getString(list, Appointment.KEYWORD.name);
	}

	private String getAppointmentSubtext(Cursor list) {
		// Either date can be null when its column is empty, because getDate returns null for empty
		// text.
		return XRMDateFormatter.formatDateIntervall(mContext, getDate(list, Appointment.START_DT.name),
				getDate(list, Appointment.END_DT.name));
	}

}
