/*
 * Display-mode adapter for a document record. Before each setData it decides from the cursor
 * whether the file-type and subject rows are redundant. getListItemInDisplayMode drops those rows,
 * formats timestamps and document sizes, and turns the Open_Button field into a document open
 * control. getValuesForField feeds that control by copying name, size in KB, type, file type and
 * external link into the field's values when not in edit mode. The two hide flags can also be set
 * from outside and are never cleared.
 */
package de.fentaro.gwx5.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.DocumentOpenButtonControl;
import de.fentaro.gwx5.adapter.control.TitleValueControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.entity.details.Document;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.IconBuilder;
import de.fentaro.gwx5.util.XRMDateFormatter;

import java.util.ArrayList;

/**
 * Display mode adapter for a document
 * Special handling for several fields are provided by this adapter.
 */
public class DocumentDetailsAdapter extends BaseDetailsAdapter {

    /**
     * Hide flags read by needHide; they are set by hideUnnecessaryDatas or the public hide methods
     * and never reset to false.
     */
    private boolean hideSubject = false;
    private boolean hideFiletype = false;
    private Context context;

    public DocumentDetailsAdapter(Context context, FormSchema formSchema, String selectedGGUID) {
        super(context, formSchema, selectedGGUID, null);
        this.context = context;
    }

    @Override
    public synchronized void setData(Cursor cursor, ArrayList<TwoRowsControl> linkedToDatas) {
        // Runs first so the hide flags that needHide consults are already set when the base class
        // handles the new data.
        hideUnnecessaryDatas(cursor);
        super.setData(cursor, linkedToDatas);
    }

    /**
     * Check whether fields should be hidden
     * @param cursor
     */
    private void hideUnnecessaryDatas(Cursor cursor) {
        String filetype = CursorUtility.getString(cursor, Document.GWFILETYPE.name);
        int resId = new IconBuilder(context.getResources()).getDocumentIconResId(CursorUtility.getString(cursor, Document.TYPE.name), filetype);
        // The file-type row is redundant once IconBuilder finds a specific icon for the type and
        // file-type pair; an unknown file type keeps the row.
        if (resId != R.drawable.filetype_unknown) {
            hideFiletype = true;
        }

        // A record with any file type gets its subject (KEYWORD) row hidden.
        if (filetype != null) {
            hideSubject = true;
        }
    }

    @Override
    public ContentValues getValuesForField(Field field, Cursor cursor, String fieldType) {
        ContentValues cv = super.getValuesForField(field, cursor, fieldType);

        // Only in display mode: the values copied here are read back by onOpenButtonCreation and
        // createDocumentOpenButtonData. The size is stored as a float in KB, so 2048 bytes become
        // 2.0.
        if (field.getFieldName().equals("Open_Button") && !isEditMode()) {

            // add content value that are necessary for displaying in display mode

            // Document name
            cv.put(Document.KEYWORD.name, CursorUtility.getString(cursor, Document.KEYWORD.name));

            // Document size
            cv.put(Document.GWDOCUMENTSIZE.name, (CursorUtility.getInt(cursor, Document.GWDOCUMENTSIZE.name) / 1024f));

            // Document type
            cv.put(Document.TYPE.name, CursorUtility.getString(cursor, Document.TYPE.name));

            // Document file type
            cv.put(Document.GWFILETYPE.name, CursorUtility.getString(cursor, Document.GWFILETYPE.name));

            // Document external link - may be null
            cv.put(Document.EXTERNALLINK.name, CursorUtility.getString(cursor, Document.EXTERNALLINK.name));
        }
        return cv;
    }

    /**
     * Handling special fieldtypes inside the method.
     */
    @Override
    public Control getListItemInDisplayMode(int itemType, ContentValues cv, Field field) {
        Control c = null;
        String value = cv.getAsString("value");
        String title = field.getTitle();
        String fieldName = field.getFieldName();

        // A hidden field returns null, so no control is created for it.
        if (!needHide(fieldName)) {
            if (fieldName.equalsIgnoreCase(Document.INSERTTIMESTAMP.name) ||
                fieldName.equalsIgnoreCase(Document.UPDATETIMESTAMP.name))
            {
                value = XRMDateFormatter.getDateTimeWithDash(DateConverter.getTimeMillisFromString(value));
                c = new TitleValueControl(itemType, title, value, field);
            }
            else if (fieldName.equalsIgnoreCase(Document.GWDOCUMENTSIZE.name)) {
                // A zero size produces no control. Otherwise bytes are shown as whole KB by
                // integer division: 5120 gives "5 KB" and 1000 gives "0 KB".
                if (Integer.parseInt(value) != 0) {
                    value = (Integer.parseInt(value) / 1024) + " KB";
                    c = new TitleValueControl(itemType, title, value, field);
                }
            }
            else if (fieldName.equals("Open_Button")) {
                c = onOpenButtonCreation(cv);
            }
            else {
                c = super.getListItemInDisplayMode(itemType, cv, field);
            }
        }
        return c;
    }

    @Override
    protected void additionalContentValues(ContentValues cv) {
        super.additionalContentValues(cv);
    }

    private boolean needHide(String fieldName) {
        return fieldName.equals(Document.GWFILETYPE.name) && hideFiletype
                || fieldName.equals(Document.KEYWORD.name) && hideSubject;
    }

    /**
     * Hides the filetype field
     */
    public void hideFiletype() {
        hideFiletype = true;
    }
    
    public void hideSubject() {
        hideSubject = true;
    }

    private Control onOpenButtonCreation(ContentValues cv) {
        Control c = null;
        String fileType = cv.getAsString(Document.GWFILETYPE.name);
        String external = cv.getAsString(Document.EXTERNALLINK.name);
        // The open control is only built when there is a file type or an external link to open;
        // otherwise the button row is left out.
        if (fileType != null || external != null) {
            c = createDocumentOpenButtonData(cv);
        }
        return c;
    }

    private DocumentOpenButtonControl createDocumentOpenButtonData(ContentValues cv) {
        DocumentOpenButtonControl data = new DocumentOpenButtonControl();
        data.setDocumentName(cv.getAsString(Document.KEYWORD.name));
        data.setDocumentSize(cv.getAsFloat(Document.GWDOCUMENTSIZE.name));
        data.setDocumentType(cv.getAsString(Document.TYPE.name));
        data.setDocumentFileType(cv.getAsString(Document.GWFILETYPE.name));
        // enableAutomaticDownload and selectedGGUID come from the base adapter, so the button
        // targets the record this adapter was created for.
        data.setEnableAutomaticDownload(enableAutomaticDownload);
        data.setGguid(new Gguid(selectedGGUID));
        data.setExternalLink(cv.getAsString(Document.EXTERNALLINK.name));
        return data;
    }
}
