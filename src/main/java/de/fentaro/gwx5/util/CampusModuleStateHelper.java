package de.fentaro.gwx5.util;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx5.provider.entity.details.CampusModule;

public class CampusModuleStateHelper extends CampusStateHelper {

    public CampusModuleStateHelper(Context context) {
        super(context);
    }

    /**
     * Fills the three flags CampusStateHelper.getStatus reads, taken from the module columns of
     * the cursor's current row.
     */
    @Override
    protected void getBooleans(Cursor cursor) {
        started = CursorUtility.getBoolean(cursor, CampusModule.CSMO_STARTED.name);
        passed = CursorUtility.getBoolean(cursor, CampusModule.CSMO_PASSED.name);
        definitiveNotPassed = CursorUtility.getBoolean(cursor, CampusModule.CSMO_DEFINITIVENOTPASSED.name);
    }
}
