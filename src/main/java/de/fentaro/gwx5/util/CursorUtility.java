/*
 * Null-tolerant column readers for cursors, each looking up a column by name in the current row.
 * They return null, or a caller default, when the cursor or name is null, the column does not
 * exist or the value is SQL null. The typed variants build on getString and getInt, and notValid
 * checks a cursor before it is iterated.
 */
package de.fentaro.gwx5.util;

import android.database.Cursor;

import de.fentaro.gwx5.core.entity.Gguid;

public class CursorUtility {

    public static String getString(final Cursor cursor, final String colName) {
        String retValue = null;
        if (cursor != null && colName != null) {
            final int idx = cursor.getColumnIndex(colName);
            // getColumnIndex returns -1 for an unknown column, so this test handles a missing
            // column before isNull is reached.
            if (-1 < idx && !cursor.isNull(idx)) {
                retValue = cursor.getString(idx);
            }
        }
        return retValue;
    }

    public static String getString(final Cursor cursor, final String colName, final String defValue) {
        String retValue = getString(cursor, colName);
        if (retValue == null) {
            retValue = defValue;
        }
        return retValue;
    }

    public static Gguid getGguid(Cursor cursor, String colName) {
        final String retValue = getString(cursor, colName);
        // Values that Utility.isNotEmpty rejects map to the shared Gguid.nullGguid rather than to
        // a new Gguid.
        return Utility.isNotEmpty(retValue) ? new Gguid(retValue) : Gguid.nullGguid;
    }

    public static Long getLong(final Cursor cursor, final String colName) {
        Long retValue = null;
        if (cursor != null && colName != null) {
            final int idx = cursor.getColumnIndex(colName);
            if (-1 < idx && !cursor.isNull(idx)) {
                retValue = cursor.getLong(idx);
            }
        }
        return retValue;
    }

    public static Integer getInt(final Cursor cursor, final String colName) {
        Integer retValue = null;
        if (cursor != null && colName != null) {
            final int idx = cursor.getColumnIndex(colName);
            if (-1 < idx && !cursor.isNull(idx)) {
                retValue = cursor.getInt(idx);
            }
        }
        return retValue;
    }

    public static int getInt(final Cursor cursor, final String colName, final int defValue) {
        final Integer retValue = getInt(cursor, colName);
        // Example: a missing column with defValue 0 returns 0, and a stored 7 returns 7.
        return retValue != null ? retValue : defValue;
    }

    /**
     * Returns false if the column is missing, null or holds 'False' (ignoring case); true otherwise.
     */
    public static boolean getBoolean(final Cursor cursor, final String colName) {
        return !getString(cursor, colName, "False").equalsIgnoreCase("False");
    }

    public static boolean notValid(Cursor cursor) {
        // moveToFirst has a side effect: a cursor that passes is left on its first row, and an
        // empty cursor counts as not valid.
        return cursor == null || cursor.isClosed() || !cursor.moveToFirst();
    }
}
