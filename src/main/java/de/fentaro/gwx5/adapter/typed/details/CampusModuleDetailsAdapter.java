/*
 * Builds the display-mode list for a campus module. getValuesForField rewrites the status,
 * credits-status and credits values read from the module cursor. getListItemInDisplayMode turns
 * the credits-status field into a two-row control tagged with data id 4, and getView hides the
 * subtext line of that tagged row. addExamList appends a titled block with one two-row control per
 * exam row. Two static state helpers are shared by every instance and supply the status texts and
 * icons for modules and exams.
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
import de.fentaro.gwx5.adapter.control.TitleControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.entity.details.CampusExam;
import de.fentaro.gwx5.provider.entity.details.CampusModule;
import de.fentaro.gwx5.util.CampusExamStateHelper;
import de.fentaro.gwx5.util.CampusModuleStateHelper;
import de.fentaro.gwx5.util.CursorUtility;

import java.util.ArrayList;

/**
 * Adapter for a campus module
 */
public class CampusModuleDetailsAdapter extends BaseDetailsAdapter {
    /**
     * Key under which getValuesForField stores the status icon resource, which
     * getListItemInDisplayMode reads back for the credits-status row.
     */
    public static final String ICON_RES_ID = "ICON_RES_ID";

    /**
     * Static and created lazily by the first constructor call, so all adapters reuse the helpers
     * built with the first context passed in.
     */
    public static CampusModuleStateHelper moduleStateHelper;
    public static CampusExamStateHelper examStateHelper;

    public CampusModuleDetailsAdapter(Context context, FormSchema formSchema, String selectedGGUID) {
        super(context, formSchema, selectedGGUID);
        if (moduleStateHelper == null) {
            moduleStateHelper = new CampusModuleStateHelper(context);
        }
        if (examStateHelper == null) {
            examStateHelper = new CampusExamStateHelper(context);
        }
    }

    @Override
    public ContentValues getValuesForField(Field field, Cursor cursor, String fieldType) {
        ContentValues cv = super.getValuesForField(field, cursor, fieldType);
        if (field.getFieldName().equals("STATUS")) {
            cv.put("value", moduleStateHelper.getStatusText(cursor));
        } else if (field.getFieldName().equals("CREDITS_STATUS")) {
            // Prefix the status text with the grade, if there is one
            String grade = CursorUtility.getString(cursor, CampusModule.CAGR_GRADEINPUBLICATIONSYSTEM.name);
            // Example: grade 1.7 gives the prefix "1.7 - " before the status text; without a grade
            // the text is the status alone.
            if (grade == null) {
                grade = "";
            }
            else {
                grade += " - ";
            }
            
            cv.put("value", grade + moduleStateHelper.getStatusText(cursor));
            cv.put(ICON_RES_ID, moduleStateHelper.getIconResId(cursor));
        }
        else if (field.getFieldName().equals(CampusModule.CSMO_CREDITS.name)) {
            cv.put("value", createCreditsValue(cursor));
        }
        return cv;
    }

    private String createCreditsValue(Cursor cursor) {
        // Reads earned and required credits, each 0 when absent, and joins them with the "of"
        // string resource, so 12 and 30 give "12 <of> 30".
        return CursorUtility.getInt(cursor, CampusModule.CSMO_CREDITS.name, 0) + " " + mContext.getString(R.string.of) + " " + CursorUtility.getInt(cursor, CampusModule.CAMV_REQUIREDCREDITS.name, 0);
    }

    @Override
    public Control getListItemInDisplayMode(int itemType, ContentValues cv, Field field) {
        Control data = null;
        if (field.getFieldName().equals("CREDITS_STATUS")) {
            Integer resId = cv.getAsInteger(ICON_RES_ID);
            Drawable icon = resId == null ? null : mContext.getResources().getDrawable(resId.intValue());
            data = new TwoRowsControl(icon,
                    cv.getAsString("value"), "",
                    "", -1, false, 1);
            // Data id 4 marks this row so getView can recognise it and hide its unused subtext
            // line.
            data.setDataId(4);
        }
        else {
            data = super.getListItemInDisplayMode(itemType, cv, field);
        }

        return data;
    }

    private boolean isModuleStatusData(Control data) {
        return data instanceof TwoRowsControl && data.getDataId() == 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Control data = controls.get(position);
        View v = super.getView(position, convertView, parent);
        if (data instanceof TwoRowsControl) {
            if (isModuleStatusData(data)) {
                v.findViewById(R.id.list_item_two_rows_subtext).setVisibility(View.GONE);
            }
            else {
                // Made visible again explicitly because a recycled convertView may come from a
                // status row whose subtext was hidden.
                v.findViewById(R.id.list_item_two_rows_subtext).setVisibility(View.VISIBLE);
            }
        }
        return v;
    }

    public void addExamList(Cursor examCursor) {
        // Nothing is added for a missing, closed or empty cursor, so no lone exam title appears.
        if (examCursor == null || examCursor.isClosed() || examCursor.getCount() == 0) {
            return;
        }

        ArrayList<Control> examControl = new ArrayList<Control>();
        ControlBlock block = new ControlBlock(examControl);
        // create title control
        TitleControl titleControl = new TitleControl(mContext.getString(R.string.exams));
        examControl.add(titleControl);
        if (examCursor.moveToFirst()) {
            do  {
                examControl.add(createExamItemData(examCursor));
            } while (examCursor.moveToNext());
        }
        // Item types are computed on the new exam list alone, before it is appended to the
        // controls already in the adapter.
        block.calculateItemTypes();
        this.controls.addAll(examControl);
        notifyDataSetChanged();
    }

    private TwoRowsControl createExamItemData(Cursor cursor) {
        Integer resId = examStateHelper.getIconResId(cursor);
        Drawable icon = resId == null ? null : mContext.getResources().getDrawable(resId.intValue());
        TwoRowsControl data = new TwoRowsControl(icon,
                getExamTitle(cursor), getExamSubtext(cursor),
                CursorUtility.getString(cursor, CampusExam.GGUID.name), -1, true, 0);
        // Data id 5 tags exam rows; isModuleStatusData checks for 4, so these rows keep their
        // subtext visible in getView.
        data.setDataId(5);
        return data;
    }

    private String getExamTitle(Cursor cursor) {
        return CursorUtility.getString(cursor, CampusExam.CABR_ID.name) + " - " + CursorUtility.getString(cursor, CampusExam.CABR_NAME.name);
    }

    private String getExamSubtext(Cursor cursor) {
        String grade = CursorUtility.getString(cursor, CampusExam.CAGR_GRADEINPUBLICATIONSYSTEM.name);
        if (grade == null) {
            grade = "";
        }
        else {
            grade += " - ";
        }
        // Example: status "passed", grade 2.0 and 6 credits give "passed - 2.0 - <credit points>:
        // 6".
        return examStateHelper.getStatusText(cursor) + " - " +
                grade +
               mContext.getString(R.string.credit_points) + ": " +
               CursorUtility.getInt(cursor, CampusExam.CABV_REQUIREDCREDITS.name);
    }
}
