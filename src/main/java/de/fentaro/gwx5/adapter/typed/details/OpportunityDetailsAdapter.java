/*
 * Turns an opportunity's form schema and detail cursor into list controls for display and edit
 * mode, and writes edited controls back into ContentValues for saving. setData first reads the
 * customer, marginal return and currency from the cursor, then lets the base class build the
 * controls, adds an add-position button when the server and the user's rights allow it, and
 * applies any pending contact prefill. Customer and vendor fields become two-row controls carrying
 * their original GUID and a link attribute. On save, a changed GUID is written out and the new and
 * old links are queued on the LinkedContactHelper, so setLinkedContactHelper must have been called
 * before putDataToContentValues sees such a change.
 */
package de.fentaro.gwx5.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.BigButtonControl;
import de.fentaro.gwx5.adapter.control.ColleagueControl;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.DateEditControl;
import de.fentaro.gwx5.adapter.control.TitleControl;
import de.fentaro.gwx5.adapter.control.TitleValueControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.control.TwoRowsEditControl;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.OpenNewProductPositionLayerCommand;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.orm.entities.OpportunityORM;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.entity.details.Opportunity;
import de.fentaro.gwx5.util.ContactPrefillData;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.LinkedContactHelper;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class OpportunityDetailsAdapter extends BaseDetailsAdapter implements LinkedContactHelper.LinkedContactListHelperAdapter
{
	/**
	 * Extra keys that getValuesForField adds to a field's ContentValues and that the control
	 * builders read back.
	 */
	protected final static String	CONTENT_PROBABILITYTYPE	= "probabilitytype";
	protected final static String	CONTENT_CUSTOMERGUID		= "customerguid";
	protected final static String	CONTENT_VENDORGUID			= "vendorguid";

	/**
	 * Link attributes queued on the LinkedContactHelper and set on the customer and vendor edit
	 * controls.
	 */
	protected final static String	ATTR_ACCOUNT						= "ACCOUNT";
	protected final static String	ATTR_VENDOR							= "VENDOR";
	protected final static String	ATTR_VENDOR2						= "VENDOR2";
	protected final static String	ATTR_VENDOR3						= "VENDOR3";

	/**
	 * Data id given to every customer and vendor two-row control, in both display and edit mode.
	 */
	protected final static int		IS_NOT_EDITABLE					= 1;

	/**
	 * Customer read from the details cursor; it keeps its last value when the cursor holds an
	 * empty ACCOUNTGUID.
	 */
	private Gguid									savedCustomerGguid			= Gguid.nullGguid;
	/**
	 * Customer last written by putDataToContentValues; getLinkToPrimaryItems offers it as a
	 * primary link in new mode.
	 */
	private Gguid									lastSettedCustomerGguid	= Gguid.nullGguid;
	/**
	 * Shared by all instances; maps the three vendor fields and the customer field to their link
	 * attributes.
	 */
	private static HashMap<String, String> fieldNameLinkAttributeMap;
	private String				currency												= null;
	private String				marginalReturn;
	protected ServerCalls	serverCalls;
	private ContactPrefillData contactPrefillData = null;

	/**
	 * Filled once when the class loads, so getLinkAttributeToField can rely on all four entries.
	 */
	static
	{
		if (fieldNameLinkAttributeMap == null)
		{
			fieldNameLinkAttributeMap = new HashMap<String, String>();
			fieldNameLinkAttributeMap.put(Opportunity.VENDORINFORMATION.name, ATTR_VENDOR);
			fieldNameLinkAttributeMap.put(Opportunity.VENDORINFORMATION2.name, ATTR_VENDOR2);
			fieldNameLinkAttributeMap.put(Opportunity.VENDORINFORMATION3.name, ATTR_VENDOR3);
			fieldNameLinkAttributeMap.put(Opportunity.ACCOUNTINFORMATION.name, ATTR_ACCOUNT);
		}
	}

	public OpportunityDetailsAdapter(Context context, FormSchema formSchema, String selectedGguid, Handler handler)
	{
		super(context, formSchema, selectedGguid, handler);
		serverCalls = ServerCalls.getInstance();
	}

	@Override
	public synchronized void setData(Cursor detailsCursor, ArrayList<TwoRowsControl> items)
	{
		// These read the detail cursor before the base class builds the controls from it; the
		// customer comes first, as it moves the cursor to the first row the other reads need.
		storeCustomerGgguid(detailsCursor);
		storeMarginalReturn(detailsCursor);
		storeCurrency(detailsCursor);

		super.setData(detailsCursor, items);

		// Öffnen des Dialogs für neue Positionen ist ab GW 15.0.4 verfügbar
		if (this.serverCalls.isServerVersionAtLeast("15.0.4") &&
				Entities.getInstance().opportunity.hasEditPermission() &&
				getExternalAccessForCurrentUser() >= ProviderEntity.RIGHTS_EDIT)
		{
			// Neue Produktposition hinzufügen...
			addNewProductPositionButton();
		}

		// A pending prefill is applied once and then dropped, so a later setData with a fresh
		// cursor does not overwrite the customer again.
		if (this.contactPrefillData != null) {
			prefillCustomer();
		}
		this.contactPrefillData = null;

		// Reload list
		notifyDataSetChanged();
	}

	/**
	 * Stays null when the cursor gives no marginal return.
	 */
	private void storeMarginalReturn(Cursor detailsCursor) {
		this.marginalReturn = CursorUtility.getString(detailsCursor, Opportunity.MARGINALRETURN.name, null);
	}

	/**
	 * Resets the customer only when the cursor is unusable; a usable cursor with an empty
	 * ACCOUNTGUID leaves the previous value in place.
	 */
	private Gguid storeCustomerGgguid(Cursor detailsCursor)
	{
		if (wrongCursor(detailsCursor)) this.savedCustomerGguid = Gguid.nullGguid;

		String customerGguidString = CursorUtility.getString(detailsCursor, Opportunity.ACCOUNTGUID.name);
		if (Utility.isNotEmpty(customerGguidString)) {
			this.savedCustomerGguid = new Gguid(customerGguidString);
		}

		return getSavedCustomerGguid();
	}

	private void storeCurrency(Cursor detailsCursor)
	{
		this.currency = CursorUtility.getString(detailsCursor, Opportunity.CURRENCYNAT.name, null);
	}

	/**
	 * Fills the customer control with the prefill's name and GUID; when the form has no customer
	 * field nothing changes.
	 */
	private void prefillCustomer() {
		Control control = getNoTitleDataByFieldName(Opportunity.ACCOUNTINFORMATION.name);
		if (control != null) {
			control.setValue(contactPrefillData.visibleName);
            control.setGguid(new Gguid(contactPrefillData.gguid));
        }
    }

    /**
     * Puts an add button on the "PositionPlaceholder" title; when the form has no such title no
     * button is added.
     */
    private void addNewProductPositionButton()
    {
    	final TitleControl positionListTitleData = getTitleDataByFieldName("PositionPlaceholder");

    	if (positionListTitleData != null)
    	{
        	positionListTitleData.setImageButton(R.drawable.blue_add, new Command(){
				@Override
				public void execute() {
	    	    	// Taps are ignored until the base class has loaded the positions, so the layer
	    	    	// always gets a loaded entity.
	    	    	if(positionsLoaded){
	    			    new OpenNewProductPositionLayerCommand(controller, mContext, (OpportunityORM) currentEntity).execute();
	    	    	}
				}
        	});
    	}
    }

	/**
	 * Checks null before isClosed so a null cursor never dereferences; moveToFirst also positions
	 * the cursor for the reads that follow.
	 */
	private boolean wrongCursor(Cursor detailsCursor)
	{
		return detailsCursor == null || detailsCursor.isClosed() || !detailsCursor.moveToFirst();
	}

	public Gguid getSavedCustomerGguid()
	{
		return savedCustomerGguid;
	}

	/**
	 * Vendor and customer fields get two-row controls, date fields get a formatted text, all other
	 * fields fall back to the base class.
	 */
	@Override
	public Control getListItemInDisplayMode(final int viewType, ContentValues values, Field field)
	{
		Control itemData;

		String fieldValue = values.getAsString("value");
		String fieldLabel = field.getTitle();

		if (isSalesPersonField(field))
		{
			String participantVendorGguid = values.getAsString(CONTENT_VENDORGUID);
			// A vendor row can open its dialog only when it has a name to show.
			boolean hasOpenDialog = fieldValue != null;
			itemData = new TwoRowsControl(mContext.getResources().getDrawable(R.drawable.participant_user), fieldValue, fieldLabel,
					participantVendorGguid, 0, hasOpenDialog, viewType, field);
			itemData.setDataId(IS_NOT_EDITABLE);
		}
		else if (field.getFieldName().equals(Opportunity.ACCOUNTINFORMATION.name))
		{
			String participantVendorGguid = values.getAsString(CONTENT_CUSTOMERGUID);
			// The label comes from the schema's customer field, and the dialog opens only when a
			// customer GUID is present.
			itemData = new TwoRowsControl(mContext.getResources().getDrawable(R.drawable.participant_user), fieldValue,
					getFormSchema().getFieldByName(Opportunity.ACCOUNTINFORMATION.name).getTitle(), participantVendorGguid,
					0, participantVendorGguid != null, viewType, field);
			itemData.setDataId(IS_NOT_EDITABLE);
		}
		else if (field.getType() == Field.TYPE_DATE)
		{
			// this can be Normal Field or Field FreeField
			try
			{
				// The value holds epoch milliseconds; a null or non-numeric value throws
				// NumberFormatException, which is logged, and the raw value is shown.
				long date = Long.parseLong(fieldValue);
				if (field.isNormalField())
				{
					fieldValue = XRMDateFormatter.getFullDate(date);
				}
				else
				{
					fieldValue = XRMDateFormatter.getDateTimeWithDash(date);
				}
			}
			catch (NumberFormatException e)
			{
				XrmLogger.logger().w("", e);
			}

			itemData = new TitleValueControl(viewType, fieldLabel, fieldValue, field);
		}
		else
			itemData = super.getListItemInDisplayMode(viewType, values, field);
		return itemData;
	}

	/**
	 * Returns null for a probability field whose type is 1 or unknown, so that field gets no
	 * control in edit mode.
	 */
	@Override
	public Control getListItemInEditMode(final int viewType, ContentValues values, Field field)
	{
		Control itemData = null;

    	String fieldValue	= values.getAsString("value");
		String fieldName 	= field.getTitle();

		if (isSalesPersonField(field))
		{
			String vendorGguid = values.getAsString(CONTENT_VENDORGUID);
			// The original vendor GUID is kept as gguid0 so putDataToContentValues can tell
			// whether the user picked someone else.
			itemData = new TwoRowsEditControl(mContext.getResources().getDrawable(R.drawable.participant_user), fieldValue,
					fieldName, vendorGguid, 0, viewType, true, field, ObjectType.objectTypeOpportunity);
			((TwoRowsEditControl) itemData).setGguid0(vendorGguid);
			((TwoRowsEditControl) itemData).setDialogTitleResId(R.string.opportunity_vendor);
			itemData.setDataId(IS_NOT_EDITABLE);
			String linkAttribute = getLinkAttributeToField(field);
			((TwoRowsEditControl) itemData).setLinkAttribute(linkAttribute);
		}
		else if (field.getFieldName().equals(Opportunity.ACCOUNTINFORMATION.name))
		{
			String customerGguid = values.getAsString(CONTENT_CUSTOMERGUID);
			itemData = new TwoRowsEditControl(mContext.getResources().getDrawable(R.drawable.participant_user), fieldValue,
					getFormSchema().getFieldByName(Opportunity.ACCOUNTINFORMATION.name).getTitle(), customerGguid, 0,
					viewType, true, field, ObjectType.objectTypeOpportunity);
			((TwoRowsEditControl) itemData).setGguid0(customerGguid);
			((TwoRowsEditControl) itemData).setDialogTitleResId(R.string.opportunity_customer);
			String linkAttribute = getLinkAttributeToField(field);
			((TwoRowsEditControl) itemData).setLinkAttribute(linkAttribute);
			((TwoRowsEditControl) itemData).setDisableRemove(true);
			itemData.setDataId(IS_NOT_EDITABLE);
		}
		else if (field.getFieldName().equals(Opportunity.PERSONINCHARGE.name) ||
				field.getFieldName().equals(Opportunity.ATTORNEYINFACT.name))
		{
			itemData = new ColleagueControl(viewType, fieldName, fieldValue, field);

			// A new opportunity defaults its person in charge to the logged-in user.
			if(field.getFieldName().equals(Opportunity.PERSONINCHARGE.name) && newMode){
				itemData.setValue(controller.getUserProfile().getDisplayName());
			}
		}
		else if (field.getFieldName().equals(Opportunity.PROBABILITY.name) && !(values.containsKey(CONTENT_PROBABILITYTYPE)
				&& (Integer) values.get(CONTENT_PROBABILITYTYPE) != 1))
		{
			// no control for the probability unless its type is known and not 1
		}
		else
			itemData = super.getListItemInEditMode(viewType, values, field);


		// Runs for every field; setDefaultDates only casts the control for the start and end date
		// fields, so a null control from the probability case is harmless.
		if (newMode) {
			setDefaultDates(field, itemData);
		}

		return itemData;
	}

	/**
	 * Builds today's local midnight, for example 15:42 becomes 00:00:00.000 of the same day, as
	 * the start date; the end date is cleared to 0. Both fields must produce a DateEditControl.
	 */
	private void setDefaultDates(Field field, Control itemData) {
		Calendar calendar = new GregorianCalendar();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		if (field.getFieldName().equals(Opportunity.START_DT.name))
		{
			((DateEditControl) itemData).setTimeStamp(calendar.getTimeInMillis());
		}
		else if (field.getFieldName().equals(Opportunity.END_DT.name))
		{
			((DateEditControl) itemData).setTimeStamp(0L);
		}
	}

	/**
	 * True only for the three vendor information fields.
	 */
	private boolean isSalesPersonField(Field field)
	{
		return field.getFieldName().equals(Opportunity.VENDORINFORMATION.name)
				|| field.getFieldName().equals(Opportunity.VENDORINFORMATION2.name)
				|| field.getFieldName().equals(Opportunity.VENDORINFORMATION3.name);
	}

	/**
	 * Maps a vendor GUID field to its information field and throws Defect for any other name.
	 */
	private String getVendorInfoName(String fieldName)
	{
		String name;

		if (fieldName.equals(Opportunity.VENDORGUID.name))
			name = Opportunity.VENDORINFORMATION.name;
		else if (fieldName.equals(Opportunity.VENDORGUID2.name))
			name = Opportunity.VENDORINFORMATION2.name;
		else if (fieldName.equals(Opportunity.VENDORGUID3.name))
			name = Opportunity.VENDORINFORMATION3.name;
		else
			throw new Defect("Dont have information field for gguid field: " + fieldName);

		return name;
	}

	/**
	 * Returns null for fields that have no entry in the link attribute map.
	 */
	private String getLinkAttributeToField(Field field)
	{
		String linkAttribute = null;
		String attributeName = field.getFieldName();

		if (fieldNameLinkAttributeMap.containsKey(attributeName))
		{
			linkAttribute = fieldNameLinkAttributeMap.get(attributeName);
		}

		return linkAttribute;
	}

	@Override
	public ContentValues getValuesForField(Field field, Cursor dbCursor, String orgValue)
	{
		int probabilityType = 0;

		// Extends the base values with the vendor GUID, customer GUID or probability type that the
		// control builders read.
		ContentValues cvs = super.getValuesForField(field, dbCursor, orgValue);
		String fieldName = field.getFieldName();
		if (fieldName.equals(Opportunity.VENDORINFORMATION.name) || fieldName.equals(Opportunity.VENDORINFORMATION2.name)
				|| fieldName.equals(Opportunity.VENDORINFORMATION3.name))
		{
			String fieldVendorGUIDName;
			if (fieldName.equals(Opportunity.VENDORINFORMATION.name))
			{
				fieldVendorGUIDName = Opportunity.VENDORGUID.name;
			}
			else if (fieldName.equals(Opportunity.VENDORINFORMATION2.name))
			{
				fieldVendorGUIDName = Opportunity.VENDORGUID2.name;
			}
			else
			{
				fieldVendorGUIDName = Opportunity.VENDORGUID3.name;
			}

			// Each vendor information field takes its GUID from the matching vendor GUID column.
			cvs.put(CONTENT_VENDORGUID, CursorUtility.getString(dbCursor, fieldVendorGUIDName));
		}
		else if (fieldName.equals(Opportunity.ACCOUNTINFORMATION.name))
		{
			String customerGguid = cvs.getAsString(CONTENT_CUSTOMERGUID);
			// The cursor's ACCOUNTGUID wins; the base class value is the fallback when the cursor
			// gives none.
			customerGguid = CursorUtility.getString(dbCursor, Opportunity.ACCOUNTGUID.name, customerGguid);
			cvs.put(CONTENT_CUSTOMERGUID, customerGguid);
		}
		else if (fieldName.equals(Opportunity.PROBABILITY.name))
		{
			// In new mode the type stays 0, so getListItemInEditMode builds a probability control.
			if (!isNewMode())
			{
				probabilityType = CursorUtility.getInt(dbCursor, Opportunity.PROBABILITYTYPE.name, 0);
			}

			cvs.put(CONTENT_PROBABILITYTYPE, probabilityType);
		} else if (field.isEndDate() && newMode ){
			// A new opportunity starts with no end date.
			cvs.put("timestamp", 0);
		}

		return cvs;
	}

	/**
	 * Two-row controls write their name and GUID only when the GUID changed; date controls that
	 * need it are shifted by the zone offset; everything else goes to the base class.
	 */
	@Override
	public void putDataToContentValues(Control itemData, ContentValues cvs, boolean newItem)
	{
		if (itemData instanceof TwoRowsEditControl)
		{

			TwoRowsEditControl twoRowsEditData = (TwoRowsEditControl) itemData;
			String gguid 	= twoRowsEditData.getGguid();
			String gguid0 	= twoRowsEditData.getGguid0();
			// Changed means a GUID is now set and differs from the original, or none was set
			// before: gguid0 "A" with gguid "B" counts, gguid null counts as unchanged and is
			// passed to the base class.
			boolean has_changed	= (gguid != null && gguid0 != null && ! gguid.equals(gguid0)) ||
                    (gguid != null && gguid0 == null);

			if (has_changed &&
					twoRowsEditData.getField() != null)
			{
				String fieldName = twoRowsEditData.getField().getFieldName();
				if(twoRowsEditData.isPermanentField()){
					// This raw value is overwritten with the title for the customer and the three
					// vendor fields.
					cvs.put(fieldName, twoRowsEditData.getValue());

					if (fieldName.equals(Opportunity.ACCOUNTINFORMATION.name))
					{
						cvs.put(Opportunity.ACCOUNTINFORMATION.name, twoRowsEditData.getTitle());
						cvs.put(Opportunity.ACCOUNTGUID.name, gguid);

						// Queues the new customer link and remembers the customer for
						// getLinkToPrimaryItems.
						if (Utility.isNotEmpty(gguid)) {
							// neue GUID hinzufügen
							linkedContactHelper.addLinkToProcessQueue(gguid, ATTR_ACCOUNT);
							this.lastSettedCustomerGguid = new Gguid(gguid);
						}

						// The old customer link is queued for removal, so swapping customers
						// leaves one link.
						if (Utility.isNotEmpty(gguid0)) {
							// alte GUID löschen
							linkedContactHelper.addLinkToProcessQueue(gguid0, ATTR_ACCOUNT, true);
						}
					}
					else
						if (fieldName.equals(Opportunity.VENDORINFORMATION.name))
					{
						cvs.put(Opportunity.VENDORINFORMATION.name, twoRowsEditData.getTitle());
						cvs.put(Opportunity.VENDORGUID.name, gguid);

						if (Utility.isNotEmpty(gguid)) {
							// neue GUID hinzufügen
							linkedContactHelper.addLinkToProcessQueue(gguid, ATTR_VENDOR);
						}

						if (Utility.isNotEmpty(gguid0)) {
							// alte GUID löschen
							linkedContactHelper.addLinkToProcessQueue(gguid0, ATTR_VENDOR, true);
						}
					}
					else
						if (fieldName.equals(Opportunity.VENDORINFORMATION2.name))
					{
						cvs.put(Opportunity.VENDORINFORMATION2.name, twoRowsEditData.getTitle());
						cvs.put(Opportunity.VENDORGUID2.name, gguid);

						if (Utility.isNotEmpty(gguid)) {
							// neue GUID hinzufügen
							linkedContactHelper.addLinkToProcessQueue(gguid, ATTR_VENDOR2);
						}

						if (Utility.isNotEmpty(gguid0)) {
							// alte GUID löschen
							linkedContactHelper.addLinkToProcessQueue(gguid0, ATTR_VENDOR2, true);
						}
					}
					else
						if (fieldName.equals(Opportunity.VENDORINFORMATION3.name))
					{
						cvs.put(Opportunity.VENDORINFORMATION3.name, twoRowsEditData.getTitle());
						cvs.put(Opportunity.VENDORGUID3.name, gguid);

						if (Utility.isNotEmpty(gguid)) {
							// neue GUID hinzufügen
							linkedContactHelper.addLinkToProcessQueue(gguid, ATTR_VENDOR3);
						}

						if (Utility.isNotEmpty(gguid0)) {
							// alte GUID löschen
							linkedContactHelper.addLinkToProcessQueue(gguid0, ATTR_VENDOR3,	true);
						}
					} else
						super.putDataToContentValues(itemData, cvs, newItem);
				}
			}
			else
				super.putDataToContentValues(itemData, cvs, newItem);
		}else if (needCorrectDatesBeforeSave(itemData)){
				// Adds the default zone's offset at that instant, for example one hour turns the
				// timestamp into timestamp plus 3,600,000 ms, before the base class writes it.
				DateEditControl itemDateEditControl = ((DateEditControl) itemData);
				// shift the timestamp by the default time zone's offset before saving
				itemDateEditControl.setTimeStamp(itemDateEditControl.getTimeStamp() + TimeZone.getDefault().getOffset(itemDateEditControl.getTimeStamp()));
				super.putDataToContentValues(itemData, cvs, newItem);
		}
		else
			super.putDataToContentValues(itemData, cvs, newItem);
	}

	/**
	 * Only delegates, adding nothing beyond the base class values.
	 */
	@Override
	protected void additionalContentValues(ContentValues contentValues)
	{
		super.additionalContentValues(contentValues);
	}

	/**
	 * Returns the position just after the last of the listed header fields, for example after a
	 * status at index 3 it returns 4; with none of them present it returns 0.
	 */
	private int calculateInsertPointForLinkedToList()
	{
		int index = 0;

		for (Control data : controls)
		{
			Field fieldData = data.getField();
			if (fieldData != null)
			{
				String fieldName = fieldData.getFieldName();
				if (fieldData.isNormalField() && (fieldName.equals(Opportunity.KEYWORD.name)
						|| fieldName.equals(Opportunity.OPPORTUNITYNUMBER.name) || fieldName.equals(Opportunity.STATUS.name)
						|| fieldName.equals(Opportunity.DISTRIBUTIONPHASE.name) || fieldName.equals(Opportunity.SOURCE.name)
						|| fieldName.equals(Opportunity.ACCOUNTINFORMATION.name)))
				{
					index = controls.indexOf(data) + 1;
				}
			}
		}

		return index;
	}

	public String getCurrency()
	{
		return currency;
	}

	/**
	 * Only assigned by setLinkedContactHelper; putDataToContentValues dereferences it when a
	 * customer or vendor changes.
	 */
	private LinkedContactHelper linkedContactHelper;

	@Override
	public int getLinkedContactListInsertPosition()
	{
		return this.calculateInsertPointForLinkedToList();
	}

	@Override
	public LinkedContactHelper getLinkedContactHelper()
	{
		return linkedContactHelper;
	}

	@Override
	public void setLinkedContactHelper(LinkedContactHelper helper)
	{
		this.linkedContactHelper = helper;
	}

	@Override
	public List<GwObject> getLinkToPrimaryItems()
	{
		List<GwObject> result = super.getLinkToPrimaryItems();

		// Only a new opportunity with a customer chosen during save gets the extra address link.
		if (newMode && ! lastSettedCustomerGguid.equals(Gguid.nullGguid)) {
			result.add(new GwObject(lastSettedCustomerGguid, ObjectType.objectTypeAddress));
		}

		return result;
	}

	@Override
	protected void handleEmptyPositionList(int insertIndex, List<Control> resultControlList)
	{
		// The placeholder goes into the adapter's controls at insertIndex rather than into
		// resultControlList.
		BigButtonControl control = new BigButtonControl(mContext.getString(R.string.no_product_positions));
		controls.add(insertIndex, control);
	}

	/**
	 * Null when the detail cursor had no marginal return.
	 */
	public String getMarginalReturn() {
		return this.marginalReturn;
	}

	@Override
	public void setPrefillableContact(ContactPrefillData contactPrefillData) {
		this.contactPrefillData = contactPrefillData;
	}
}
