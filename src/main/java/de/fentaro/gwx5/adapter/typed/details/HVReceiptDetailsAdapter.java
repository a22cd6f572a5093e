/*
 * Display-mode adapter for a receipt that shows the customer as a two-row control and fills in its
 * GGUID later, once the customer cursor is loaded. addPreviewBlock inserts a titled document block
 * right after the receipt type row. When the document has a file type, it also queues and starts a
 * download task for it. updatePreviewBlock later swaps the label of that block's open control.
 * Both update methods find their target by scanning the controls list and replace it with a new
 * control at the same index.
 */
package de.fentaro.gwx5.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.GeneralOpenControl;
import de.fentaro.gwx5.adapter.control.TitleControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.interfaces.DownloadEventListener;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.entity.details.Contact;
import de.fentaro.gwx5.provider.entity.details.Document;
import de.fentaro.gwx5.provider.entity.details.HVReceipt;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.DownloadQueue;
import de.fentaro.gwx5.util.IconBuilder;

import java.util.ArrayList;
import java.util.Iterator;

public class HVReceiptDetailsAdapter extends BaseDetailsAdapter {

    protected final static String CONTENT_CUSTOMERGUID = "customerguid";
    
    public HVReceiptDetailsAdapter(Context context, FormSchema formSchema, String selectedGGUID) {
        super(context, formSchema, selectedGGUID);
        // Sets the inherited default currency directly to EUR after the base constructor has run.
        defaultCurrencyNat = "EUR";
    }

    @Override
    public Control getListItemInDisplayMode(int itemType, ContentValues cv, Field field) {
        Control data = null;
        String value = cv.getAsString("value");
        String title = field.getTitle();
        if (field.getFieldName().equals(HVReceipt.CUSTOMER.name)) {
            // the customer gguid is set later by updateCustomerData
            String customerGguid = null;
            // Built with a null GGUID and a false flag; updateCustomerData rebuilds it with the
            // customer GGUID and true.
            data = new TwoRowsControl(mContext.getResources().getDrawable(R.drawable.participant_user), value, title, customerGguid, 0, false, itemType, field);
        }
        else {
            data = super.getListItemInDisplayMode(itemType, cv, field);
        }
        return data;
    }

    /**
     * Update data of customer type, especially for the clickable part
     * @param customerCursor
     */
    public void updateCustomerData(Cursor customerCursor) {
        // A closed or empty cursor leaves the customer row unchanged.
        if (!customerCursor.isClosed() && customerCursor.moveToFirst()) {
            do {
                String gguid = CursorUtility.getString(customerCursor, Contact.GGUID.name);
                Iterator<Control> itr = controls.iterator();
                int pos = -1;
                // pos ends as the index of the last TwoRowsControl in the list, or -1 if there is
                // none.
                while (itr.hasNext()) {
                    Control l = itr.next();
                    if (l instanceof TwoRowsControl) {
                        pos = controls.indexOf(l);
                    }
                }
                
                // Index 0 is excluded by this check. Icon, title, subtext, flag and item type are
                // copied from the old control, and only the GGUID and the boolean argument change.
                // With several cursor rows the same position is rebuilt each time, so the last
                // row's GGUID remains.
                if (pos > 0) {
                    TwoRowsControl old = (TwoRowsControl)getItem(pos);
                    controls.remove(pos);

                    TwoRowsControl trd = new TwoRowsControl(old.getIconDrawable(), old.getTitle(), old.getSubtext(), gguid, old.getFlag(), true, old.getItemType());
                    controls.add(pos, trd);
                    notifyDataSetChanged();
                }
            } while (customerCursor.moveToNext());
        }
    }

    /**
     * Add a block for handling document preview
     * @param docCursor
     * @param labelId
     * @param context
     * @param listener
     * @param fragmentTitle
     */
    public void addPreviewBlock(Cursor docCursor, int labelId, Context context, DownloadEventListener listener, String fragmentTitle) {
        ArrayList<Control> contactControls = new ArrayList<Control>();
        // Determine where to start insert the datas         
        int startPos = 0;
        Iterator<Control> itr = controls.iterator();
        while (itr.hasNext()) {                                                
            Control l = itr.next();
            Field f = l.getField();
            if (f != null) {
                String fieldName = f.getFieldName();        
                if (fieldName.equals(HVReceipt.TYPE.name) && f.isNormalField()) {
                    startPos = controls.indexOf(l) + 1;
                }                                        
            }
        }
        
        // With no usable document row the empty list is inserted, so only notifyDataSetChanged has
        // an effect.
        if (docCursor != null && !docCursor.isClosed() && docCursor.moveToFirst()) {
            TitleControl td = new TitleControl(mContext.getString(labelId));
            contactControls.add(td);
            
            String docType = CursorUtility.getString(docCursor, Document.TYPE.name);
            String gwfileType = CursorUtility.getString(docCursor, Document.GWFILETYPE.name);
            CursorUtility.getString(docCursor, Document.KEYWORD.name);
            String docGguid = CursorUtility.getString(docCursor, Document.GGUID.name);
            
            // The download only starts for a document with a file type. It is put in the shared
            // DownloadQueue under its GGUID and given the listener before it is started.
            if(gwfileType != null){
                ServerCalls.DownloadTask dt = new ServerCalls.DownloadTask(context, 1);
                DownloadQueue downloadQueue = DownloadQueue.getInstance();
                downloadQueue.put(docGguid, dt);
                // set listener
                dt.setDownloadEventListener(listener);
                dt.execute(new String[]{docGguid, gwfileType, fragmentTitle});
            }
            
            IconBuilder ib = new IconBuilder(context.getResources());
            // The open control uses the icon resolved from document type and file type and carries
            // the document GGUID as its value.
            GeneralOpenControl docData = new GeneralOpenControl(ib.getDocumentIconResId(docType, gwfileType), context.getString(R.string.doc_download), docGguid);

            contactControls.add(docData);
        }

        controls.addAll(startPos, contactControls);
        notifyDataSetChanged();                    
    }

    /**
     * Update preview block
     * @param previewLabel
     */
    public void updatePreviewBlock(String previewLabel) {
        Iterator<Control> itr = controls.iterator();
        int pos = -1;
        while (itr.hasNext()) {
            Control l = itr.next();
            if (l instanceof GeneralOpenControl) {
                // Finds the last GeneralOpenControl, such as the one added by addPreviewBlock.
                pos = controls.indexOf(l);
            }
        }

        // Only the label changes; icon and GGUID value are copied from the old control. Nothing
        // happens if none is found or it sits at index 0.
        if (pos > 0) {
            GeneralOpenControl old = (GeneralOpenControl)controls.get(pos);
            controls.remove(pos);
            GeneralOpenControl docData = new GeneralOpenControl(old.getIconResId(), previewLabel, old.getValue());
            controls.add(pos, docData);
            notifyDataSetChanged();
        }
    }
}
