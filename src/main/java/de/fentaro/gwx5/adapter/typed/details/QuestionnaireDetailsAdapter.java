/*
 * Builds display-mode controls for a questionnaire. Fields with an empty value get no control. The
 * insert and update timestamps are converted from their string form and shown as date-time with a
 * dash. The online link becomes a control labelled with the localized open-questionnaire text that
 * holds the link value. Every other field falls back to the base adapter.
 */
package de.fentaro.gwx5.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.OpenQuestionnaireControl;
import de.fentaro.gwx5.adapter.control.TitleValueControl;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.entity.details.Questionaire;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.XRMDateFormatter;

public class QuestionnaireDetailsAdapter extends BaseDetailsAdapter {

    public QuestionnaireDetailsAdapter(Context context, FormSchema formSchema, String gguid) {
        super(context, formSchema, gguid, null);
    }

    @Override
    public Control getListItemInDisplayMode(int itemType, ContentValues contentValues, Field field) {
        Control viewControl;
        String value = contentValues.getAsString("value");
        String title = field.getTitle();
        String fieldName = field.getFieldName();

        // Returning null for empty values keeps fields with nothing to show out of the list.
        if (Utility.isEmpty(value)) {
            viewControl = null;
        } else if (fieldName.equalsIgnoreCase(Questionaire.INSERTTIMESTAMP.name) || fieldName.equalsIgnoreCase(Questionaire.UPDATETIMESTAMP.name)) {
            // The stored string is first turned into milliseconds by DateConverter and then
            // formatted.
            value = XRMDateFormatter.getDateTimeWithDash(DateConverter.getTimeMillisFromString(value));
            viewControl = new TitleValueControl(itemType, title, value, field);
        } else if (field.getFieldName().equals(Questionaire.ONLINE_LINK.name)) {
            viewControl = new OpenQuestionnaireControl(mContext.getResources().getString(R.string.open_questionnaire), value);
        } else {
            viewControl = super.getListItemInDisplayMode(itemType, contentValues, field);
        }
        return viewControl;
    }
}
