/*
 * Supplies CampusStateHelper with an exam row's started, passed and definitively-not-passed flags.
 * The base class then turns these flags into a status, a label and an icon.
 */
package de.fentaro.gwx5.util;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx5.provider.entity.details.CampusExam;

public class CampusExamStateHelper extends CampusStateHelper {

    public CampusExamStateHelper(Context context) {
        super(context);
    }

    @Override
    protected void getBooleans(Cursor cursor) {
        started = CursorUtility.getBoolean(cursor, CampusExam.CSBR_STARTED.name);
        passed = CursorUtility.getBoolean(cursor, CampusExam.CSBR_PASSED.name);
        definitiveNotPassed = CursorUtility.getBoolean(cursor, CampusExam.CSBR_DEFINITIVENOTPASSED.name);
    }
}
