/*
 * Maps project fields to controls. Status fields use ProjectStatusControl, with mode 0 for display
 * and 1 for edit. Owner names lose one pair of surrounding parentheses, display dates are
 * formatted, and owner and deputy become colleague pickers. Whole-day start and end dates get
 * computed defaults. On save, every date control counts as changed, and status controls write
 * their own value.
 */
package de.fentaro.gwx5.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;

import de.fentaro.gwx5.adapter.control.ColleagueControl;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.DateEditControl;
import de.fentaro.gwx5.adapter.control.ProjectStatusControl;
import de.fentaro.gwx5.adapter.control.TitleValueControl;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.entity.details.Project;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;

public class ProjectDetailsAdapter extends BaseDetailsAdapter {

    public ProjectDetailsAdapter(Context context, FormSchema schema, String selectedGGUID) {
        super(context, schema, selectedGGUID);
    }

    @Override
    public Control getListItemInDisplayMode(int position, ContentValues contentValues, Field field) {

        String value = contentValues.getAsString("value");
        String title = field.getTitle();

        Control viewControl;
        String fieldName = field.getFieldName();

        // Both status fields share one display control built in mode 0.
        if (fieldName.equals(Project.STATUS.name) || fieldName.equals(Project.STATUS_PIA.name)) {
            viewControl = getStatusData(position, title, value, field, 0);
        } else if (fieldName.equals(Project.OWNERNAME.name)) {
            // For example "(Team)" becomes "Team"; a value with only one of the two parentheses
            // stays unchanged.
            if (value.startsWith("(") && value.endsWith(")")) {
                value = (String) value.subSequence(1, value.length() - 1);
            }

            viewControl = new TitleValueControl(position, title, value, field);
        } else if (field.getType() == Field.TYPE_DATE) {
            // The value is parsed as epoch milliseconds. A normal field is shown as a full date
            // and any other as date-time with a dash. A value that is not a number is logged and
            // shown as it is.
            try {
                long timestamp = Long.parseLong(value);
                if (field.isNormalField()) {
                    value = XRMDateFormatter.getFullDate(timestamp);
                } else {
                    value = XRMDateFormatter.getDateTimeWithDash(timestamp);
                }
            } catch (NumberFormatException e) {
                XrmLogger.logger().w("", e);
            }
            viewControl = new TitleValueControl(position, title, value, field);
        } else {
            viewControl = super.getListItemInDisplayMode(position, contentValues, field);
        }

        return viewControl;
    }

    /**
     * @param mode 0 in display mode, 1 in edit mode
     */
    private ProjectStatusControl getStatusData(int position, String title, String value, Field field, int mode) {
        ProjectStatusControl viewControl = new ProjectStatusControl(position, title, value, field, mode);
        return viewControl;
    }

    @Override
    public Control getListItemInEditMode(int position, ContentValues contentValues, Field field) {

        String value = contentValues.getAsString("value");
        String title = field.getTitle();

        Control viewControl;
        String fieldName = field.getFieldName();
        if (fieldName.equals(Project.PROJECTOWNER.name) || fieldName.equals(Project.DEPUTY.name)) {
            viewControl = new ColleagueControl(position, title, value, field);

            // Only the project owner, not the deputy, is preset to the user's display name for a
            // new project.
            if (field.getFieldName().equals(Project.PROJECTOWNER.name) && newMode) {
                viewControl.setValue(controller.getUserProfile().getDisplayName());
            }
        } else if (fieldName.equals(Project.STATUS.name) || fieldName.equals(Project.STATUS_PIA.name)) {
            viewControl = getStatusData(position, title, value, field, 1);
        } else if (field.getType() == Field.TYPE_DATE_WHOLEDAY && field.getFieldName().equals(Project.STARTDATE.name)) {

            // The timestamp is unboxed from the values; when an existing project has no value, the
            // default is the current UTC day start. For example, 1,000,000,000,500 ms minus its
            // remainder of 6,400,500 gives 999,993,600,000.
            long currentTime = contentValues.getAsLong("timestamp");

            if ((value == null) && !newMode) {
                int dayInMillis = 86400000;
                long dateTime = System.currentTimeMillis();
                currentTime = dateTime - dateTime % dayInMillis;
            }

            viewControl = new DateEditControl(position, title, field, currentTime);
        } else if (field.getType() == Field.TYPE_DATE_WHOLEDAY && field.getFieldName().equals(Project.ENDDATE.name)) {

            long currentTime = contentValues.getAsLong("timestamp");

            // Same UTC day start as for the start date, plus one day of 86,400,000 ms, so an empty
            // end date defaults to the following midnight.
            if ((value == null) && !newMode) {
                int dayInMillis = 86400000;
                long dateTime = System.currentTimeMillis();
                currentTime = dateTime - dateTime % dayInMillis + dayInMillis;
            }

            viewControl = new DateEditControl(position, title, field, currentTime);
        } else if (fieldName.equals(Project.OWNERNAME.name)) {
            // Unlike display mode, a null value is allowed here and is passed through unchanged.
            if (value != null && value.startsWith("(") && value.endsWith(")")) {
                value = (String) value.subSequence(1, value.length() - 1);
            }
            viewControl = new TitleValueControl(position, title, value, field);
        } else {
            viewControl = super.getListItemInEditMode(position, contentValues, field);
        }

        return viewControl;
    }

    /**
     * Date controls are always treated as changed, so their value is written even when untouched.
     * A changed status control writes field name to value directly instead of going through the
     * base.
     */
    @Override
    public void putDataToContentValues(Control control, ContentValues values, boolean hasChange) {
        if (control instanceof DateEditControl) {
            hasChange = true;
        }

        if ((control instanceof ProjectStatusControl) && hasChange) {
            values.put(control.getField().getFieldName(), control.getValue());
        } else {
            super.putDataToContentValues(control, values, hasChange);
        }
    }

    @Override
    protected void additionalContentValues(final ContentValues valuesToUpdate) {
        super.additionalContentValues(valuesToUpdate);
    }

}
