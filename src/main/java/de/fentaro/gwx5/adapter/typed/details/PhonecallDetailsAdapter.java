/*
 * Builds the detail-form controls for a phone call on top of BaseDetailsAdapter. In view mode it
 * swaps in a combined contact block, in edit mode it uses a colleague picker for the caller, and
 * it fills defaults for new records. Caller contact rows arrive separately through setCallerData,
 * which either fills the contact block or, when no block is shown, keeps the contact's gguid as
 * the original link. A change to the customer-info control copies the chosen phone number and
 * records the new caller gguid. On save, putDataToContentValues queues link updates through the
 * LinkedContactHelper. Prefill data given to setPrefillableContact is applied once, on the next
 * setData.
 */
package de.fentaro.gwx5.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import de.fentaro.gwx5.adapter.control.ColleagueControl;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.DateEditControl;
import de.fentaro.gwx5.adapter.control.PhoneCallAddressControl;
import de.fentaro.gwx5.adapter.control.TitleControl;
import de.fentaro.gwx5.adapter.control.TitleValueControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.entity.details.Contact;
import de.fentaro.gwx5.provider.entity.details.Phonecall;
import de.fentaro.gwx5.util.ContactPrefillData;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.LinkedContactHelper;
import de.fentaro.gwx5.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PhonecallDetailsAdapter extends BaseDetailsAdapter {

    /**
     * Gguid of the contact found by setCallerData when no contact block exists; when the customer
     * info changes, it is queued with the extra true flag next to the new link.
     */
    private String originalContactGguid = null;
    /**
     * Pending prefill for a new call; it is read and then nulled in setData, so it takes effect
     * only once.
     */
    private ContactPrefillData contactPrefillData = null;
    private LinkedContactHelper linkedContactHelper;
    /**
     * Caller gguid from the latest customer-info change; nullGguid means no caller was chosen,
     * which getLinkToPrimaryItems checks before adding a link.
     */
    private Gguid lastSettedCallerGguid = Gguid.nullGguid;

    public PhonecallDetailsAdapter(Context context, FormSchema schema, String selectedGGUID) {
        super(context, schema, selectedGGUID);
    }

    public Gguid getLastSettedCallerGguid() {
        return lastSettedCallerGguid;
    }

    /**
     * The base call must run first so the dialled-number and customer-info controls exist when
     * prefillCaller looks them up; clearing the prefill afterwards keeps a later reload from
     * writing it over user edits.
     */
    @Override
    public synchronized void setData(Cursor cursor, ArrayList<TwoRowsControl> participants) {
        super.setData(cursor, participants);
        if (contactPrefillData != null) {
            prefillCaller();
        }
        contactPrefillData = null;
        notifyDataSetChanged();
    }

    /**
     * Writes only when both controls are found; the customer-info control gets the visible name as
     * its value and the prefill gguid as its link target.
     */
    private void prefillCaller() {
        Control dialNumber = getNoTitleDataByFieldName(Phonecall.DIALLEDNUMBER.name);
        Control addressInfo = getNoTitleDataByFieldName(Phonecall.CUSTOMERSHORTINFO.name);
        if (dialNumber != null && addressInfo != null) {
            dialNumber.setValue(contactPrefillData.phoneNumber);
            addressInfo.setValue(contactPrefillData.visibleName);
            addressInfo.setGguid(new Gguid(contactPrefillData.gguid));
        }
    }

    /**
     * Hidden fields yield null. The ContactBlock field is replaced by a PhoneCallAddressControl
     * that reads state and dialled number from the values getValuesForField added; contact type,
     * name and extra info are filled later by setCallerData.
     */
    @Override
    public Control getListItemInDisplayMode(int position, ContentValues contentValues, Field field) {
        if (!field.visibleInView()) {
            return null;
        }

        Control viewControl = super.getListItemInDisplayMode(position, contentValues, field);

        if (field.getFieldName().equals("ContactBlock")) {
            PhoneCallAddressControl phoneCallAddressData = new PhoneCallAddressControl();
            phoneCallAddressData.setCallState(contentValues.getAsString(Phonecall.STATE.name));
            phoneCallAddressData.setPhoneNumber(contentValues.getAsString(Phonecall.DIALLEDNUMBER.name));
            phoneCallAddressData.setField(field);
            viewControl = phoneCallAddressData;
        }

        return viewControl;
    }

    /**
     * For ContactBlock only, the STATE and DIALLEDNUMBER columns of the current row are copied
     * into the values so that display mode can build the call-address control from them.
     */
    @Override
    public ContentValues getValuesForField(Field field, Cursor cursor, String entityGguid) {
        ContentValues values = super.getValuesForField(field, cursor, entityGguid);
        if (field.getFieldName().equals("ContactBlock")) {
            values.put(Phonecall.STATE.name, CursorUtility.getString(cursor, Phonecall.STATE.name));
            values.put(Phonecall.DIALLEDNUMBER.name, CursorUtility.getString(cursor, Phonecall.DIALLEDNUMBER.name));
        }
        return values;
    }

    @Override
    protected void additionalContentValues(final ContentValues valuesToUpdate) {
        super.additionalContentValues(valuesToUpdate);
    }

    /**
     * The base always writes the value first. Link queuing then happens only for a changed,
     * non-title control whose field is the normal customer-info field. Its new gguid is queued
     * under "phonecall", and any original contact is queued too, with the true flag.
     * linkedContactHelper is used without a null check here, so setLinkedContactHelper has to be
     * called beforehand.
     */
    @Override
    public void putDataToContentValues(Control control, ContentValues values, boolean hasChange) {
        super.putDataToContentValues(control, values, hasChange);

        if (control instanceof TitleControl)
            return;
        if (!hasChange)
            return;
        if (control.getField() == null) {
            return;
        }

        if (control.getField().getFieldName().equals(Phonecall.CUSTOMERSHORTINFO.name) && control.getField().isNormalField()) {
            linkedContactHelper.addLinkToProcessQueue(control.getGguid(), "phonecall");
            if (Utility.isNotEmpty(originalContactGguid)) {
                linkedContactHelper.addLinkToProcessQueue(originalContactGguid, "phonecall", true);
            }
        }
    }

    /**
     * The caller field becomes a ColleagueControl; all other fields come from the base. For a new
     * record, start and end dates are set to the start of today, the caller is set to the
     * signed-in user's display name, and state and urgency take the field default if it is not
     * empty. Customer info is rewrapped as a TitleValueControl in both modes.
     */
    @Override
    public Control getListItemInEditMode(int itemType, ContentValues values, Field field) {

        if (!field.visibleInEdit())
            return null;

        final String title = field.getTitle();
        final String value = values.getAsString("value");
        Control viewControl;

        if (isFieldACaller(field))
            viewControl = new ColleagueControl(itemType, title, value, field);
        else
            viewControl = super.getListItemInEditMode(itemType, values, field);

        if (newMode) {
            // default value
            if (field.getFieldName().equals(Phonecall.START_DT.name) ||
                    field.getFieldName().equals(Phonecall.END_DT.name)) {
                Calendar startOfToday = getStartOfTodayCalendar();
                // The cast relies on the base returning a DateEditControl for the start and end
                // date fields.
                DateEditControl dateControl = (DateEditControl) viewControl;
                dateControl.setTimeStamp(startOfToday.getTimeInMillis());
            }
        }

        if (isFieldACaller(field) && newMode) {
            String callerName = controller.getUserProfile().getDisplayName();
            viewControl.setValue(callerName);
        } else {
            if (field.getFieldName().equals(Phonecall.STATE.name) && newMode) {
                String defaultValue = field.getDefaultValue();
                if (Utility.isNotEmpty(defaultValue))
                    viewControl.setValue(defaultValue);
            } else if (field.getFieldName().equals(Phonecall.URGENCY.name) && newMode) {
                String defaultValue = field.getDefaultValue();
                if (Utility.isNotEmpty(defaultValue))
                    viewControl.setValue(defaultValue);
            } else if (field.getFieldName().equals(Phonecall.CUSTOMERSHORTINFO.name)) {
                // Keeps the item type, title, value and field of the base control, and gives it
                // data id 1.
                viewControl = new TitleValueControl(viewControl.getItemType(), viewControl.getTitle(), viewControl.getValue(), viewControl.getField());
                viewControl.setDataId(1);
            }
        }

        return viewControl;
    }

    protected boolean isFieldACaller(Field field) {
        return field.getFieldName().equals(Phonecall.PHONECALLUSER.name);
    }

    /**
     * The cursor holds contact rows for the call's caller; the list is refreshed after the
     * controls change.
     */
    public void setCallerData(final Cursor cursor) {
        populateCallerDataInViewMode(cursor);
        notifyDataSetChanged();
    }

    /**
     * There are three cases. With no contact block, as in edit mode, only the original contact
     * gguid is kept. With a null or empty cursor, the type becomes UNKNOWN. Otherwise the first
     * row sets the type, gguid, name and extra info.
     */
    private void populateCallerDataInViewMode(final Cursor cursor) {
        PhoneCallAddressControl phoneCallData = (PhoneCallAddressControl) getNoTitleDataByFieldName("ContactBlock");
        if (phoneCallData == null) {
            setOriginalContactGguid(cursor);
        } else if (cursor == null || cursor.getCount() == 0) {
            phoneCallData.setContactType(PhoneCallAddressControl.ContactType.UNKNOWN);
        } else {
            cursor.moveToFirst();
            phoneCallData.setContactType(isCompany(cursor) ? PhoneCallAddressControl.ContactType.COMPANY : PhoneCallAddressControl.ContactType.PERSON);
            phoneCallData.setContactGguid(new Gguid(CursorUtility.getString(cursor, Contact.GGUID.name)));
            phoneCallData.setContactName(getName(cursor));
            phoneCallData.setPlusInfo(getAdditionalInfo(cursor));
            phoneCallData.setDataId(1);
        }
    }

    private void setOriginalContactGguid(final Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            originalContactGguid = CursorUtility.getString(cursor, Contact.GGUID.name);
        }
    }

    /**
     * A GWISCONTACT value of "false", in any letter case, marks a company; any other value counts
     * as a person.
     */
    private boolean isCompany(final Cursor cursor) {
        return CursorUtility.getString(cursor, Contact.GWISCONTACT.name).equalsIgnoreCase("false") ? true : false;
    }

    /**
     * The surname is preferred and, when a christian name is present, is followed by ", " and that
     * christian name. Without a surname the company name is used, and failing that the christian
     * name alone; if none is present the result is empty.
     */
    private String getName(final Cursor cursor) {
        final String name = CursorUtility.getString(cursor, Contact.NAME.name);
        final String christianName = CursorUtility.getString(cursor, Contact.CHRISTIANNAME.name);
        final String compName = CursorUtility.getString(cursor, Contact.COMPNAME.name);
        String contactName = "";
        if (Utility.isNotEmpty(name)) {
            contactName = name;
            if (christianName != null) {
                contactName += ", " + christianName;
            }
        } else if (Utility.isNotEmpty(compName)) {
            contactName = compName;
        } else if (christianName != null) {
            contactName = christianName;
        }
        return contactName;
    }

    /**
     * With a surname, the result is "company, function" or whichever of the two is present.
     * Without a surname but with a company name, the business town is used. Otherwise the result
     * is empty.
     */
    private String getAdditionalInfo(final Cursor cursor) {
        final String businessTown = CursorUtility.getString(cursor, Contact.TOWN1.name);
        final String name = CursorUtility.getString(cursor, Contact.NAME.name);
        final String compName = CursorUtility.getString(cursor, Contact.COMPNAME.name);
        final String function = CursorUtility.getString(cursor, Contact.FUNCTION.name);
        String additionalInfo = "";
        if (Utility.isNotEmpty(name)) {
            if (Utility.isNotEmpty(compName)) {
                additionalInfo = compName;
                if (Utility.isNotEmpty(function)) {
                    additionalInfo += ", " + function;
                }
            } else if (Utility.isNotEmpty(function)) {
                additionalInfo = function;
            }
        } else if (Utility.isNotEmpty(compName)) {
            additionalInfo = businessTown;
        }
        return additionalInfo;
    }

    @Override
    public void setLinkedContactHelper(LinkedContactHelper contactHelper) {
        this.linkedContactHelper = contactHelper;
    }

    /**
     * For the normal customer-info control, the phone number is copied only if "phone_number" is
     * present, while the gguid is always stored. Both steps happen before the base handling, and
     * extraInfo must not be null.
     */
    @Override
    public void controlChanged(Control control, Bundle extraInfo) {
        if (isAddressQuickInfo(control)) {
            if (extraInfo.containsKey("phone_number")) {
                setPhoneNumber(extraInfo.getString("phone_number"));
            }
            storeNewCallerId(extraInfo.getString("gguid"));
        }
        super.controlChanged(control, extraInfo);
    }

    private void storeNewCallerId(String newCallerGguid) {
        lastSettedCallerGguid = new Gguid(newCallerGguid);
    }

    private boolean isAddressQuickInfo(final Control controlInPosition) {
        return controlInPosition.getField() != null && controlInPosition.getField().getFieldName().equals(Phonecall.CUSTOMERSHORTINFO.name) && controlInPosition.getField().isNormalField();
    }

    /**
     * Assumes the dialled-number control is present in the list.
     */
    private void setPhoneNumber(String number) {
        Control control = getNoTitleDataByFieldName(Phonecall.DIALLEDNUMBER.name);
        control.setValue(number);
    }

    @Override
    public void setPrefillableContact(ContactPrefillData call) {
        contactPrefillData = call;
    }

    /**
     * Only for a new record with a chosen caller is the caller added, as an address object, to the
     * base's list of link targets.
     */
    @Override
    public List<GwObject> getLinkToPrimaryItems() {
        List<GwObject> linkToItems = super.getLinkToPrimaryItems();
        if (newMode && !lastSettedCallerGguid.equals(Gguid.nullGguid)) {
            GwObject linkToCaller = new GwObject(lastSettedCallerGguid, ObjectType.objectTypeAddress);
            linkToItems.add(linkToCaller);
        }
        return linkToItems;
    }


}
