/*
 * Specialises CategoryCursorAdapter for campus events by passing ObjectType.objectTypeCampusEvent
 * with the selected view ID, context and cursor.
 */
package de.fentaro.gwx5.adapter;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx5.core.entity.ObjectType;

public class CampusEventCursorAdapter extends CategoryCursorAdapter {

  public CampusEventCursorAdapter(String selectedViewID, Context context, Cursor c) {
    super(selectedViewID, context, c, ObjectType.objectTypeCampusEvent);
  }

}
