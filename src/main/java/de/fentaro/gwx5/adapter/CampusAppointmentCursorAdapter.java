/*
 * Specialises CategoryCursorAdapter for campus appointments by passing
 * ObjectType.objectTypeCampusAppointment with the selected view ID, context and cursor.
 */
package de.fentaro.gwx5.adapter;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx5.core.entity.ObjectType;

public class CampusAppointmentCursorAdapter extends CategoryCursorAdapter {

  public CampusAppointmentCursorAdapter(String selectedViewID, Context context, Cursor c) {
    super(selectedViewID, context, c, ObjectType.objectTypeCampusAppointment);
  }

}
