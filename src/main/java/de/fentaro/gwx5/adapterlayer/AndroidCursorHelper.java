/*
 * Copies every row of an Android cursor into an XrmCursor, renaming each column through the
 * position entity and converting its value by the target field's declared type. Columns with no
 * matching target field are logged and skipped, so the source may carry extra columns.
 */
package de.fentaro.gwx5.adapterlayer;

import android.database.Cursor;

import de.fentaro.gwx5.core.adapter.XrmCursor;
import de.fentaro.gwx5.core.adapter.XrmCursorRow;
import de.fentaro.gwx5.provider.entity.PositionEntity;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.log.XrmLogger;

public class AndroidCursorHelper {
    private final Cursor cursor;
    private final XrmCursor xrmCursor;
    private final PositionEntity positionEntity;

    public AndroidCursorHelper(Cursor cursor, XrmCursor xrmCursor, PositionEntity positionEntity) {
        this.cursor = cursor;
        this.xrmCursor = xrmCursor;
        this.positionEntity = positionEntity;
    }

    public void copy() {
        if (CursorUtility.notValid(cursor)) {
            return;
        }

        // The do-while copies the first row before advancing and leaves the cursor after the last
        // row.
        cursor.moveToFirst();
        do {
            addOneRecord();
        } while (cursor.moveToNext());
    }

    private void addOneRecord() {
        XrmCursorRow cursorRow = new XrmCursorRow(xrmCursor);

        for (int i = 0; i < cursor.getColumnCount(); i++) {
            copyColumn(i, cursorRow);
        }

        xrmCursor.addRow(cursorRow);
    }

    private void copyColumn(int idx, XrmCursorRow row) {
        String columnNameInRealCursor = cursor.getColumnName(idx);
        String columnNameInXrmCursor = positionEntity.mapColumnName(columnNameInRealCursor);

        if (!xrmCursor.isField(columnNameInXrmCursor)) {
            XrmLogger.logger().w("extra field: " + columnNameInRealCursor);
        } else {
            // INTEGER and BOOLEAN columns are converted; any other declared type is stored as a
            // string.
            if (xrmCursor.fieldType(columnNameInXrmCursor).equals("INTEGER")) {
                row.put(columnNameInXrmCursor, cursor.getInt(idx));
            } else if (xrmCursor.fieldType(columnNameInXrmCursor).equals("BOOLEAN")) {
                // The boolean is read by the source column's name, not by its index.
                row.put(columnNameInXrmCursor, CursorUtility.getBoolean(cursor, columnNameInRealCursor));
            } else {
                row.put(columnNameInXrmCursor, cursor.getString(idx));
            }
        }
    }
}
