/*
 * Display-mode adapter for an email. While no attachments are known, a true HASATTACHMENTS field
 * is shown as a single download button, and setAttachments later replaces that button with one
 * file-link control per attachment. The body row is left out for emails flagged as forms.
 */
package de.fentaro.gwx5.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.ButtonControl;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.FileLinkControl;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.entity.details.Email;
import de.fentaro.gwx5.util.IconBuilder;
import de.fentaro.gwx5.util.MailAttachmentParser;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;

/**
 * Adapter for an email
 */
public class EmailDetailsAdapter extends BaseDetailsAdapter {


    private boolean isFormEmail = false;
    private ArrayList<MailAttachmentParser.AttachmentData> attachments = null;
    /**
     * Built once so refreshAttachmentList can remove this same instance from the controls list.
     */
    private ButtonControl loadButtonData = null;
    
    public EmailDetailsAdapter(Context context, FormSchema formSchema, String selectedGGUID) {
        super(context, formSchema, selectedGGUID);
        loadButtonData = new ButtonControl(mContext.getString(R.string.download_attachments));
    }

    public void setAttachments(ArrayList<MailAttachmentParser.AttachmentData> attachments) {
        this.attachments = attachments;
        refreshAttachmentList();
    }

    private void refreshAttachmentList() {
        if (attachments != null && !attachments.isEmpty()) {
            // Drops the download button, if present, before the file links are appended.
            controls.remove(loadButtonData);
            ControlBlock block = new ControlBlock(controls);

            FileLinkControl fileLinkData;
            IconBuilder ib = new IconBuilder(mContext.getResources());
            for (MailAttachmentParser.AttachmentData ad : attachments) {
                // The extension is the text after the last dot: "report.tar.gz" gives "gz", and a
                // name without a dot gives an empty string.
                int extIndex = ad.getFileName().lastIndexOf('.');
                String s = "";
                if (extIndex > -1) {
                    s = ad.getFileName().substring(extIndex + 1);
                }
                Drawable icon = ib.buildDocumentIcon("ARCHIVE", s);
                String mimeType = ad.getMimeType();
                XrmLogger.logger().e("MIME TYPE ORI: " + mimeType);
                // When the attachment carries no MIME type, one is derived from the extension.
                if (mimeType == null) {
                    mimeType = Utility.getMimeTypeFromExtension(s);
                }
                XrmLogger.logger().e("MIME TYPE: " + mimeType);
                fileLinkData = new FileLinkControl(icon, ad.getFileName(), ad.getPath(), mimeType, s, 0);
                
                controls.add(fileLinkData);
            }

            // Frame item types are recalculated over the whole controls list after the file links
            // are added.
            block.calculateItemTypes();
        }
    }

    @Override
    public Control getListItemInDisplayMode(int itemType, ContentValues cv, Field field) {        
        Control data = null;
        String value = cv.getAsString("value");
        if (field.getFieldName().equals(Email.HASATTACHMENTS.name)) {
            if (value != null && value.equals("true")) {
                // Once attachments are present no control is returned for this field, since they
                // are listed as file links instead.
                if (attachments == null || attachments.isEmpty()) {
                    data = loadButtonData;
                }
            }            
        }
        else if (field.getFieldName().equals(Email.BODY.name)) {
            // Form emails get no body row.
            if (!isFormEmail) {
                data = super.getListItemInDisplayMode(itemType, cv, field);
            }
        }
        else {
            data = super.getListItemInDisplayMode(itemType, cv, field);
        }
        return data;
    }

    public void setIsFormEmail(boolean isForm) {
        isFormEmail = isForm;
    }
}
