/*
 * Builds the display controls for a lecturer section from a cursor: one title row, then one
 * two-row entry per lecturer. Each entry shows a user icon, the lecturer's full name and the
 * company name. All entries go into a list that a ControlBlock wraps, and calculateItemTypes runs
 * only after every row has been added.
 */
package de.fentaro.gwx5.util;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.TitleControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.typed.details.ControlBlock;
import de.fentaro.gwx5.provider.entity.details.CampusLecturer;

import java.util.ArrayList;

public class CampusLecturerListCreator {
    private Context mContext;

    public CampusLecturerListCreator(Context context) {
        mContext = context;
    }

    public ArrayList<Control> createLecturerList(Cursor lecturerCursor) {
        // Stays null rather than empty when the cursor is null, closed or has no rows, so callers
        // must check for null.
        ArrayList<Control> lecturerList = null;

        if (lecturerCursor != null && !lecturerCursor.isClosed() && lecturerCursor.getCount() != 0) {

            lecturerList = new ArrayList<Control>();
            // The block wraps this same list object, so the title and the entries added below
            // belong to it by the time calculateItemTypes is called.
            ControlBlock controlBlock = new ControlBlock(lecturerList);

            lecturerList.add(new TitleControl(mContext.getString(R.string.lecturer)));

            // moveToFirst resets the position, so reading starts at row one whatever the cursor's
            // earlier position, and the cursor ends up past the last row.
            if (lecturerCursor.moveToFirst()) {
                do {
                    TwoRowsControl lecturerItem = createLecturerItemData(lecturerCursor);
                    lecturerList.add(lecturerItem);
                } while (lecturerCursor.moveToNext());
            }

            controlBlock.calculateItemTypes();
        }
        return lecturerList;
    }

    private TwoRowsControl createLecturerItemData(Cursor lecturerCursor) {
        TwoRowsControl newData = new TwoRowsControl(
                mContext.getResources().getDrawable(R.drawable.participant_user),
                getLecturerTitle(lecturerCursor),
                getLecturerSubtext(lecturerCursor),
                CursorUtility.getString(lecturerCursor, CampusLecturer.GGUID.name),
                -1,
                false, 0
        );
        newData.setDataId(6);
        return newData;
    }

    private String getLecturerTitle(Cursor cursor) {
        String christianName = CursorUtility.getString(cursor, CampusLecturer.CHRISTIANNAME.name);
        String name = CursorUtility.getString(cursor, CampusLecturer.NAME.name);
        // Example: first name "A" and name "B" give "A B"; an empty or null first name leaves only
        // the surname, which may itself be null.
        if (!Utility.isEmpty(christianName)) {
            name = christianName + " " + name;
        }
        return name;
    }

    private String getLecturerSubtext(Cursor cursor) {
        return CursorUtility.getString(cursor, CampusLecturer.COMPNAME.name);
    }


}
