/*
 * Turns the rows of a contact cursor into an ordered list of row controls, grouped under the field
 * categories of a form schema. In read-only mode it shows only fields that have values, plus
 * summary address blocks, a button for the linked company and a capped list of a company's contact
 * persons. In edit or new mode it creates editable controls instead. Mode and server flags must be
 * set before setData, because setData reads them while it rebuilds the inherited controls list.
 * Clicks on linkified text start view, mail or dial intents, and clicks on button rows post
 * Messages to the supplied Handler.
 */
package de.fentaro.gwx5.adapter.typed.details;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.AddressButtonControl;
import de.fentaro.gwx5.adapter.control.AddressControl;
import de.fentaro.gwx5.adapter.control.CheckboxControl;
import de.fentaro.gwx5.adapter.control.CompanyButtonControl;
import de.fentaro.gwx5.adapter.control.CompanyContactPersonButtonControl;
import de.fentaro.gwx5.adapter.control.CompanyContactPersonControl;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.DateEditControl;
import de.fentaro.gwx5.adapter.control.ListControl;
import de.fentaro.gwx5.adapter.control.MultiSelectListControl;
import de.fentaro.gwx5.adapter.control.SpacerControl;
import de.fentaro.gwx5.adapter.control.TitleControl;
import de.fentaro.gwx5.adapter.control.TitleValueControl;
import de.fentaro.gwx5.adapter.control.TitleValueEditControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.cache.ThumbnailLoader;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.Contact;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Details adapter for a single contact record. It also acts as the click listener for every
 * linkified value and button row it produces, so onClick tells them apart by the view class and
 * the tag type.
 */
public class ContactDetailsAdapter extends BaseDetailsAdapter implements View.OnClickListener
{
    /**
     * When true, setData builds editable controls and skips the address, company and
     * contact-person blocks.
     */
    private boolean editMode;
    /**
     * New mode builds the form without reading the cursor, and the row loop then runs exactly
     * once.
     */
    private boolean newMode;
    private int     newType = 0;
    /**
     * Holds the ETAG column of the last record row visited by setData; new mode does not update
     * it.
     */
    private String  eTag;
    /**
     * With CONTACT_TYPE_COMPANY, cursor rows that have a PRIMARYORGANISATION column but no
     * ISORGANISATION column are treated as contact persons, not as the record itself.
     */
    private int     contactType;

    // enhanced Server Support
    private boolean GWNOTESFORMATIsZero = false;
    /**
     * Bundle key that carries the address text in a TASK_ID_DISPLAY_MAP message.
     */
    public static final String KEY_ADDRESS = "address";

    public static final int CONTACT_TYPE_PERSON = 1;
    public static final int CONTACT_TYPE_COMPANY = 2;

    /**
     * Filled only in read-only mode, from the value of the COMPNAME field when that field produces
     * a control pass.
     */
    private String compName = null;

    private String self_gguid = null;

    /**
     * Receives the Messages posted by onClick and is passed to the thumbnail loader in getView.
     */
    private Handler handler;
    /**
     * While false, replaceContactPersons shows at most COMPANY_CONTACT_PERSON_NUMBER persons plus
     * a "display all" button. A click on that button sets it to true.
     */
    private boolean showAllCompanyContactPerson = false;
    public static final int COMPANY_CONTACT_PERSON_NUMBER = 20;
    /**
     * Contact-person controls collected across cursor rows and later inserted by
     * replaceContactPersons, which sorts this list in place.
     */
    private ArrayList<TwoRowsControl> company_contact_persons;
    private ThumbnailLoader participantLoader;

    /**
     * Registers this adapter as its own click listener through the base class and creates a
     * thumbnail loader bound to the given context.
     */
    public ContactDetailsAdapter(Context context, FormSchema formSchema, String selectedGGUID, Handler handler)
    {
        super(context, formSchema, selectedGGUID);

        this.setOnClickListener(this);
        this.handler = handler;
        participantLoader = new ThumbnailLoader(context);
    }

    @Override
    public void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
    }

    /**
     * The flag is kept here as well as passed to the base class, since setData reads the local
     * copy.
     */
    @Override
    public void setNewMode(boolean newMode)
    {
        this.newMode = newMode;
        super.setNewMode(newMode);
    }

    public void setNewType(int newType)
    {
        this.newType = newType;
    }

    @Override
    public String getETag()
    {
        return eTag;
    }

    public int getContactType()
    {
        return contactType;
    }

    public void setContactType(int type)
    {
        this.contactType = type;
    }

    /**
     * Defaults to true. While false, an edit-mode NOTES2 value longer than 254 characters is
     * hidden.
     */
    private boolean isServerVersionAppropriate = true;

    /**
     * Stores the argument unchanged, so passing true means the server version counts as
     * appropriate.
     */
    public void setIsServerVersionLow(boolean isappropriate)
    {
        this.isServerVersionAppropriate = isappropriate;
    }

    /**
     * Read only by the NOTES2 branch of setData in edit or new mode.
     */
    @Override
    public void setGWNOTESFORMATIsZero(boolean isZero)
    {
        this.GWNOTESFORMATIsZero = isZero;
    }

    public String getCompName() {
        return this.compName;
    }

    public void setSelfGGUID(String participant_gguid) {
        this.self_gguid = participant_gguid;
    }

    /**
     * Passing null makes setData start a fresh contact-person list for this cursor.
     */
    @Override
    public void setData(Cursor cursor) {
        setData(cursor, null);
    }

    /**
     * Rebuilds every control from the cursor. A non-null second argument only stops the
     * contact-person list from being replaced; the list already held in the field is what stays in
     * use.
     */
    @Override
    public void setData(Cursor cursor, ArrayList<TwoRowsControl> company_contact_persons)
    {
        XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "");

        // Clearing first means each call rebuilds from scratch, and an early return leaves an
        // empty list.
        this.controls.clear();


        // The collector wraps the same controls list; its calculateItemTypes runs only after all
        // controls are in place.
        ControlBlock collector = new ControlBlock(this.controls);

        // Outside new mode a missing or closed cursor cannot be read, so the view is refreshed
        // with an empty list.
        if(!this.newMode && (cursor == null || cursor.isClosed()))
        {
            notifyDataSetChanged();
            return;
        }

        try
        {
            // With a list already supplied, rows that look like contact persons are skipped
            // instead of being collected again.
            boolean has_company_contact_persons = company_contact_persons != null;
            if(!has_company_contact_persons )
                this.company_contact_persons = new ArrayList<TwoRowsControl>();

            int count = 0;

            // In new mode count stays 0 and the cursor is never touched, so it may be null there.
            if(!this.newMode)
                count = cursor.getCount();

            // In new mode the body runs once with no cursor. Otherwise it runs once per row,
            // starting from the first; an empty cursor runs it zero times.
            if(this.newMode || (cursor.moveToFirst() && count > 0))
            do
            {
                boolean hasPrimaryOrganisation = false;
                boolean hasIsOrganisation = false;

                String primaryOrganisationId = null;
                //check for "is organisation" field
                if(!this.newMode)
                {
                    // Only the presence of the columns is checked here, not their values. Together
                    // with contactType, that decides whether this row is a contact person.
                    if(cursor.getColumnIndex(Contact.PRIMARYORGANISATION.name) > -1)
                        hasPrimaryOrganisation = true;

                    if(cursor.getColumnIndex(Contact.ISORGANISATION.name) > -1)
                        hasIsOrganisation = true;
                    // Read for every row outside new mode. It is used both to keep a contact
                    // person and to show the company button.
                    primaryOrganisationId = CursorUtility.getString(cursor, Contact.PRIMARYORGANISATION.name);
                }


                //rows of a company's contact persons are collected as contact person controls
                if ((contactType == CONTACT_TYPE_COMPANY && hasPrimaryOrganisation && !hasIsOrganisation))
                {
                    if(!this.newMode && !has_company_contact_persons){
                        // The display name joins the christian name and the name. For example,
                        // "Anna" and "Berg" give "Anna Berg", a name alone gives "Berg", and
                        // neither gives the unknown_contact string. The subtitle is the
                        // department, or the function when the department is empty.
                        String name = CursorUtility.getString(cursor, Contact.NAME.name);
                        String christName = CursorUtility.getString(cursor, Contact.CHRISTIANNAME.name);
                        String gguid = CursorUtility.getString(cursor, Contact.GGUID.name);
                        String department = CursorUtility.getString(cursor, Contact.DEPARTMENT.name);
                        String function = CursorUtility.getString(cursor, Contact.FUNCTION.name);

                        String mainText = mContext.getString(R.string.unknown_contact);
                        String subText = department;
                        if(Utility.isEmpty(subText))
                            subText = function;

                        if(Utility.isNotEmpty(christName))
                        {
                            mainText = christName;


                            if(Utility.isNotEmpty(name))
                                mainText += " " + name;
                        }
                        else if(Utility.isNotEmpty(name))
                            mainText = name;

                        // The gguid is passed twice, once as the row id and once as the contact id
                        // that onClick sends with TASK_ID_JUMP_TO_CONTACT.
                        Control control = new CompanyContactPersonControl(mContext.getResources().getDrawable(R.drawable.participant_user), mainText, subText, gguid, 0, true, 0, gguid);
                        // A contact-person row with an empty PRIMARYORGANISATION value is built
                        // but not kept.
                        if(Utility.isNotEmpty(primaryOrganisationId)){
                            this.company_contact_persons.add((CompanyContactPersonControl) control);
                        }
                    }
                }
                else
                {
                    if (!this.newMode) {
                        this.eTag = CursorUtility.getString(cursor, Contact.ETAG.name);
                    }

                    // Each category contributes its title control followed by its field controls.
                    // The title is removed again at the end if nothing was added under it.
                    for (FieldCategory group : getFormSchema().getFieldCategories() )
                    {
                        String title = group.getTitle(mContext);
                        // make sure the CaptionLabel Control has at least one letter as input for labelDescription
                        TitleControl control;
                        // A null title becomes a single space, so the title control always gets at
                        // least one character.
                        if (title != null)
                            control = new TitleControl(title);
                        else
                            control = new TitleControl(" ");

                        this.controls.add(control);

                        // Counts the controls placed under this title. Zero at the end of the
                        // category removes the title.
                        int index = 0;

                        if (!this.editMode && !this.newMode)
                        {
                            if(group.getAddressFieldNames() != null)
                            {
                                // A non-null result means addAddressField appended two controls,
                                // an address text and its button, so the count rises by two.
                                AddressButtonControl addressControl = addAddressField(cursor, group.getAddressFieldNames());
                                if(addressControl!=null){
                                    index += 2;
                                }
                            }

                            //add linked company field
                            if(group.getTitleResid() == R.string.cform_cat_company_address && Utility.isNotEmpty(primaryOrganisationId))
                            {
                                // Added only in the company-address category when the row links to
                                // an organisation. A click on it jumps to that company.
                                CompanyButtonControl bdc = new CompanyButtonControl(0, primaryOrganisationId, 2);
                                this.controls.add(bdc);

                                index ++;
                            }


                            // This inserts only the persons collected up to this point of the
                            // cursor walk. They are added with their own title and are not counted
                            // in index.
                            if(group.getTitleResid() == R.string.cform_cat_contact_persons){
                                //replace the company contact persons control
                                replaceContactPersons(this.company_contact_persons, false);
                            }
                        }
                        for (Field field : group.getFields() )
                        {
                            // In edit or new mode only editable fields appear, plus fields that
                            // are editable in new mode when the form is new.
                            if ( (this.editMode || this.newMode) && !field.isEditable() && !(this.newMode && field.isEditableInNewMode()))
                                continue;

                            // In read-only mode, fields that are not marked always visible are
                            // skipped.
                            if ( !this.editMode && !this.newMode && !field.isAlwaysVisible())
                                continue;

                            String fieldValueStr = null;
                            long timestamp = 0L;
                            if ( !this.newMode )
                            {
                                // Date fields are stored as numeric timestamps and are formatted
                                // here. Any other type keeps its raw string.
                                fieldValueStr = CursorUtility.getString(cursor, field.getFieldName());
                                if (Utility.isNotEmpty(fieldValueStr))
                                {
                                    try{
                                        if ((field.getType() == Field.TYPE_DATE_WHOLEDAY) || (field.getType() == Field.TYPE_DATE))
                                        {
                                            timestamp = Long.parseLong(fieldValueStr);
                                            // A stored 0 becomes 1, so timestamp is non-zero after
                                            // any parsed date value; a parse failure leaves it at
                                            // 0.
                                            if(timestamp == 0){ timestamp+=1; }
                                            // Normal fields show the full date, and other fields
                                            // show date and time separated by a dash.
                                            if (field.isNormalField())
                                            {
                                                fieldValueStr = XRMDateFormatter.getFullDate(timestamp);
                                            }
                                            else
                                            {
                                                fieldValueStr = XRMDateFormatter.getDateTimeWithDash(timestamp);
                                            }
                                        }

                                    }catch(Exception e){
                                        // On a parse error the raw string is kept as the value and
                                        // timestamp keeps its last value.
                                        XrmLogger.logger().e(e.toString());
                                    }
                                }

                            }

                            // if no value is set and the form is not in edit or new mode, the field is not shown
                            if (!Utility.isNotEmpty(fieldValueStr) && !this.editMode && !this.newMode) {
                                // An empty value hides the field in read-only mode only; edit and
                                // new modes still show an empty editor.
                                continue;
                            }

                            //in edit mode, whether a NOTES2 field is shown depends on GWNOTESFORMAT and the server version
                            boolean isNotes2Field = false;
                            // Only edit mode takes this branch. In new mode the NOTES2 field
                            // passes through as an ordinary field.
                            if (this.editMode && field.getFieldName().equalsIgnoreCase(ProviderEntity.NOTES2.name) && field.isNormalField())
                            {
                                XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "isServerVersionApproriate: " + this.isServerVersionAppropriate);
                                XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "gwnotesformat is zero: " + this.GWNOTESFORMATIsZero);

                                // if the value exists
                                if (null != fieldValueStr)
                                {
                                    XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "value length: " + fieldValueStr.length());

                                    //skip it when GWNOTESFORMAT is not zero, or when the server version is not appropriate and the value is too long
                                    if(!this.GWNOTESFORMATIsZero || (!this.isServerVersionAppropriate && fieldValueStr.length() > 254))
                                        continue;
                                }
                                else {
                                    XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "value length: " + fieldValueStr);

                                    //without a value, skip it when GWNOTESFORMAT is not zero, unless in new mode
                                    if(!this.GWNOTESFORMATIsZero && !this.newMode)
                                        continue;

                                }

                                // The category title is tied to the NOTES2 field and then written
                                // back at its own position. The edit control made below is
                                // connected to the same title.
                                int index_c = this.controls.indexOf(control);

                                control.setField(field);

                                this.controls.set(index_c, control);
                                isNotes2Field = true;
                            }

                            String fieldTitle = field.getTitle();

                            // An empty title falls back to the raw field name, so the row always
                            // has a label.
                            if (Utility.isEmpty(fieldTitle))
                                fieldTitle = field.getFieldName();

                            Control fieldControl = null;

                            if (!this.editMode && !this.newMode)
                            {
                                // Type 2 covers the address parts and PRIMARYORGANISATION. They
                                // appear through addAddressField and the company button, not as
                                // single rows.
                                if (getFieldType(field) == 2)
                                {
                                    // address fields are shown in the address block
                                    fieldControl = null;
                                }
                                else if(field.getType() == Field.TYPE_CHECKBOX)
                                {
                                    // Only a value equal to "true", in any letter case, counts as
                                    // checked. An unchecked box is not shown in read-only mode.
                                    boolean isChecked = "true".equalsIgnoreCase(fieldValueStr);

                                    if(isChecked) {
                                        fieldControl = new CheckboxControl(0, fieldTitle, isChecked, true, field);
                                    }
                                    else {
                                        fieldControl = null;
                                    }
                                }
                                else if(field.getType() == Field.TYPE_NUMBER_DOUBLE || field.getType() == Field.TYPE_NUMBER_DECIMAL)
                                {
                                    // The category from getFieldType is handed to the control so
                                    // it can treat mail, phone and web values by kind.
                                    fieldControl = new TitleValueControl(0, fieldTitle, fieldValueStr, field, getFieldType(field));
                                }
                                else if(field.getType() == Field.TYPE_CURRENCY)
                                {
                                    fieldControl = new TitleValueControl(0, fieldTitle, fieldValueStr, field, getFieldType(field));
                                }
                                else if(field.getType() == Field.TYPE_KEY_VALUE_LIST)
                                {
                                    // The stored key is replaced by its list label for display.
                                    fieldControl = new TitleValueControl(0, fieldTitle, field.getLabelFromList(fieldValueStr), field, getFieldType(field));
                                }
                                else
                                {
                                    //handles the items displayed in normal mode
                                    fieldControl = new TitleValueControl(0, fieldTitle, fieldValueStr, field, getFieldType(field));

                                }

                                // Only reached in read-only mode, so getCompName stays as it was
                                // after an edit-mode rebuild.
                                if(field.getFieldName().equals(Contact.COMPNAME.name)) {
                                    this.compName = fieldValueStr;
                                }
                            }
                            else
                            {
                                if(field.getType() == Field.TYPE_DATE_WHOLEDAY || field.getType() == Field.TYPE_DATE)
                                {
                                    // In new mode timestamp is 0 here, because no value was read.
                                    fieldControl = new DateEditControl(0, fieldTitle, field, timestamp);
                                }
                                else if (field.getType() == Field.TYPE_LIST)
                                {
                                    fieldControl = new ListControl(0, fieldTitle, fieldValueStr, field);
                                }
                                else if(field.getType() == Field.TYPE_KEY_VALUE_LIST)
                                {
                                    // The field itself builds the control for key-value lists.
                                    fieldControl = field.getKeyValueListData(0, fieldTitle, fieldValueStr);
                                }
                                else if(field.getType() == Field.TYPE_MULTIPLE_LIST)
                                {
                                    fieldControl = new MultiSelectListControl(0, fieldTitle, fieldValueStr, field);
                                }
                                else if(field.getType() == Field.TYPE_CHECKBOX)
                                {
                                    boolean isChecked = "true".equalsIgnoreCase(fieldValueStr);

                                    // Same parsing as in read-only mode, but an unchecked box is
                                    // still shown so it can be toggled.
                                    fieldControl = new CheckboxControl(0, fieldTitle, isChecked, false, field);
                                }
                                else if(field.getType() == Field.TYPE_NUMBER_DOUBLE || field.getType() == Field.TYPE_NUMBER_DECIMAL)
                                {
                                    fieldControl = new TitleValueEditControl(0, fieldTitle, fieldValueStr, field);
                                }
                                else if(field.getType() == Field.TYPE_CURRENCY)
                                {
                                    fieldControl = new TitleValueEditControl(0, fieldTitle, fieldValueStr, field);
                                }
                                else
                                {
                                    TitleValueEditControl  edc = new TitleValueEditControl(0, fieldTitle, fieldValueStr, field);
                                    fieldControl = edc;
                                    // Links the NOTES2 editor to the title that was tied to this
                                    // field above.
                                    if (isNotes2Field && control != null)
                                        control.connectControlToTitleControl(edc);
                                }
                            }

                            // Null controls, such as address parts and unchecked boxes, add
                            // nothing and do not count toward keeping the title.
                            if (fieldControl != null)
                            {
                                this.controls.add(fieldControl);
                                index++;

                            }
                        }

                        // A category with no visible controls would leave a lone heading, so its
                        // title is dropped.
                        if (index == 0)
                            this.controls.remove(control);
                    }
                }
            } while (!this.newMode && cursor.moveToNext());

            // Edit and new forms end with a spacer row after the last category.
            if (this.editMode || this.newMode)
                this.controls.add(new SpacerControl(0));

            // Item types are computed only after the list is complete, so every position gets a
            // view type.
            collector.calculateItemTypes();

            notifyDataSetChanged();

        }
        catch (StaleDataException e)
        {
            // A stale cursor leaves an empty list.
            XrmLogger.logger().e("", e);
            // A stale cursor discards any partly built list, so no half-filled form is shown.
            controls.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Rows whose tag is a TwoRowsControl with flag 0 get their thumbnail loaded asynchronously
     * into the row icon. The address-record id is set from the row's own gguid before loading.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if(view.getTag() instanceof TwoRowsControl){
            //set the image of the detail control
            TwoRowsControl participant = (TwoRowsControl)view.getTag();

            if(participant.getFlag() == 0) {
                String gguid = participant.getGguid();
                participant.withGguidOfAddressRecord(new Gguid(gguid));
                Gguid add_gguid =  participant.getGguidOfAddressRecord();
                ImageView image = participant.getIcon();
                // The handler is passed along with the image view to the loader.
                participantLoader.DisplayImage(gguid, add_gguid, image, handler);
            }
        }

        return view;
    }

  /**
   * Sorts the persons in place and inserts them after a new contact-persons title. With
   * display_all it first removes the current person rows and the button, then reinserts at their
   * old position.
   */
  public void replaceContactPersons(ArrayList<TwoRowsControl> company_contact_persons, boolean display_all){
      Collections.sort(company_contact_persons);

      int index = -1;

        // Example: with [catTitle, A, B, cpTitle, P1..P20, spacer, button], index counts up to 4
        // and stops at P1. P1..P20 and the button are removed, and index 3 holds cpTitle, which is
        // removed. The new title goes to 3, and the persons start at 4, before the spacer.
        if(display_all){
            //find the index of position
            index = 0;
            boolean isEven = false;
            ArrayList<Control> needRemoved = new ArrayList<Control>();
            for(Control control : this.controls){
                if(control instanceof CompanyContactPersonControl || control instanceof CompanyContactPersonButtonControl){
                    isEven = true;
                    needRemoved.add(control);
                    continue;
                }

                // Once the first person or button is seen, index stops growing, so it marks where
                // the block began.
                if(!isEven) {
                    index ++;
                }
            }

            this.controls.removeAll(needRemoved);

            //check if there's a TitleControl or a SpacerControl in the index-1
            index--;
            // When no person rows were present, index-1 is the last control, which is removed if
            // it is a title or spacer. With an empty list, index stays -1 and everything is
            // appended.
            if(this.controls.size() > 0 ){
                Control c = this.controls.get(index);
                if(c instanceof TitleControl || c instanceof SpacerControl){
                    this.controls.remove(index);
                }
            }
        }

        //replace
        ControlBlock collector = new ControlBlock(this.controls);

        int size=company_contact_persons.size();

        TitleControl contactPersonTitle = new TitleControl(mContext.getString(R.string.cform_cat_contact_persons));
        // No title is added when there are no persons.
        if(size > 0){
            if(index < 0){
                this.controls.add(contactPersonTitle);
            }else
                this.controls.add(index, contactPersonTitle);
        }

        // The full list goes back at the old position only while the flag is set. Otherwise up to
        // 20 persons are appended at the end.
        if(showAllCompanyContactPerson){
            if(index < 0){
                this.controls.addAll(company_contact_persons);
            }else
                this.controls.addAll(index+1, company_contact_persons);
        }else{
            for(int i=0; i<size; i++){
                if(i >= COMPANY_CONTACT_PERSON_NUMBER )
                    break;

                Control control = company_contact_persons.get(i);
                this.controls.add(control);
            }

            // Example: 27 persons show 20 rows, then a spacer and a button labelled with "(7)".
            if(size > COMPANY_CONTACT_PERSON_NUMBER){
                Control spacer = Utility.createStandardSpacerControl();
                controls.add(spacer);
                String displayAll = mContext.getResources().getString(R.string.display_all_contact_persons) + " (" + (company_contact_persons.size() - COMPANY_CONTACT_PERSON_NUMBER) + ")";
                CompanyContactPersonButtonControl control = new CompanyContactPersonButtonControl(displayAll, 0);
                this.controls.add(control);
            }

        }

        // Positions changed, so item types are recomputed before the refresh.
        collector.calculateItemTypes();

        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v)
    {
        // All clicks are ignored unless the controller reports the browser as running.
        if (!controller.isBrowserRunning())
            return;

        // Integer tags are link schemes set by customLinkify: 1 opens a web address, 2 composes a
        // mail and 4 opens the dialer.
        if (v instanceof TextView && (v.getTag() instanceof Integer))
        {
            TextView tv = (TextView) v;
            String value = tv.getText().toString();

            switch ((Integer)v.getTag())
            {
                case 1:
                    try
                    {
                        value = value.trim();
                        String lowerValue = value.toLowerCase(Locale.ROOT);
                        if (!lowerValue.startsWith("http://") && !lowerValue.startsWith("https://"))
                            value = "http://" + value;

                        Uri uri = Uri.parse(value).normalizeScheme();
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        XrmLogger.logger().e("Error starting activity: " + e.toString());
                        // Any failure, such as no activity able to handle the intent, is logged
                        // and reported to the user with a toast.
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.failed_to_start_activity), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 2:
                    try
                    {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The message/rfc822 type limits the chooser to mail apps, with the
                        // clicked value as the only recipient.
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[] {value});
                        i.putExtra(Intent.EXTRA_SUBJECT, "");
                        i.putExtra(Intent.EXTRA_TEXT, "");

                        mContext.startActivity(i);
                    }
                    catch (Exception e)
                    {
                        XrmLogger.logger().e("Error starting activity: " + e.toString());
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.failed_to_start_activity), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 4:
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The number goes unchanged into a tel: URI for ACTION_DIAL, which only
                        // opens the dialer and does not place the call.
                        intent.setData(Uri.parse("tel:" + value));

                        mContext.startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        XrmLogger.logger().e("Error starting activity: " + e.toString());
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.failed_to_start_activity), Toast.LENGTH_LONG).show();
                    }
                    break;

                default:
                    //shouldn't happen
                    XrmLogger.logger().e("Something else (which shouldn't have been linkified)");
                    break;
            }
        }
        else if(v instanceof LinearLayout && v.getTag() != null){
            //pass the clicked control's data to the handler
            Message msg = Message.obtain();
            Bundle b = new Bundle();

            if (v.getTag() instanceof AddressButtonControl) {
                AddressButtonControl abd = (AddressButtonControl)v.getTag();
                String address = abd.getAddress();
                // Each button type sets its own task id and target. The Bundle is attached after
                // the branches and sent only if a target was set.
                msg.setTarget(handler);
                msg.what = Constants.TASK_ID_DISPLAY_MAP;
                b.putString(KEY_ADDRESS, address);
            }else if(v.getTag() instanceof CompanyButtonControl){
                CompanyButtonControl cbd = (CompanyButtonControl)v.getTag();
                String gguid = cbd.getPrimaryOrganisationId();
                msg.setTarget(handler);
                msg.what = Constants.TASK_ID_JUMP_TO_COMPANY;
                // The id of the company sent with TASK_ID_JUMP_TO_COMPANY uses the same
                // "openingContact" key as the contact jump.
                b.putString("openingContact", gguid);
                b.putString("openingContact", gguid);
            }else if(v.getTag() instanceof CompanyContactPersonControl){
                CompanyContactPersonControl ccpbd = (CompanyContactPersonControl)v.getTag();
                String gguid = ccpbd.getContactId();
                msg.setTarget(handler);
                msg.what = Constants.TASK_ID_JUMP_TO_CONTACT;
                b.putString("openingContact", gguid);
                b.putString("openingContact", gguid);
            }else if(v.getTag() instanceof CompanyContactPersonButtonControl){
                //show contact persons
                this.showAllCompanyContactPerson = true;
                // Nothing is sent for the "display all" button. The list is rebuilt in place with
                // every collected person instead.
                msg.setTarget(null);
                //need refresh...need to replace all company contact persons control.
                replaceContactPersons(this.company_contact_persons, true);
            }

            msg.setData(b);

            if(msg.getTarget() != null){
                msg.sendToTarget();
            }


        }
    }

    // ********************* HELPER METHODS ********************

    @Override
    protected int getFieldType(Field field)
    {
        // 1 is the default for all other fields. 2 marks address parts and PRIMARYORGANISATION, 3
        // mail fields, 4 phone and fax fields, and 5 web fields. Names are compared without regard
        // to letter case.
        int result = 1;

        String fieldName = field.getFieldName();
        if ( fieldName.equalsIgnoreCase(Contact.STREET1.name) ||
             fieldName.equalsIgnoreCase(Contact.STREET2.name) ||
             fieldName.equalsIgnoreCase(Contact.STREET3.name) ||
             fieldName.equalsIgnoreCase(Contact.ZIP1.name) ||
             fieldName.equalsIgnoreCase(Contact.ZIP2.name) ||
             fieldName.equalsIgnoreCase(Contact.ZIP3.name) ||
             fieldName.equalsIgnoreCase(Contact.TOWN1.name) ||
             fieldName.equalsIgnoreCase(Contact.TOWN2.name) ||
             fieldName.equalsIgnoreCase(Contact.TOWN3.name) ||
             fieldName.equalsIgnoreCase(Contact.GWSTATE1.name) ||
             fieldName.equalsIgnoreCase(Contact.GWSTATE2.name) ||
             fieldName.equalsIgnoreCase(Contact.GWSTATE3.name) ||
             fieldName.equalsIgnoreCase(Contact.SUBURB1.name) ||
             fieldName.equalsIgnoreCase(Contact.SUBURB2.name) ||
             fieldName.equalsIgnoreCase(Contact.SUBURB3.name) ||
             fieldName.equalsIgnoreCase(Contact.GWADDITIONALINFO1.name) ||
             fieldName.equalsIgnoreCase(Contact.GWADDITIONALINFO2.name) ||
             fieldName.equalsIgnoreCase(Contact.GWADDITIONALINFO3.name) ||
             fieldName.equalsIgnoreCase(Contact.COUNTRY1.name) ||
             fieldName.equalsIgnoreCase(Contact.COUNTRY2.name) ||
             fieldName.equalsIgnoreCase(Contact.COUNTRY3.name) ||
             fieldName.equalsIgnoreCase(Contact.PRIMARYORGANISATION.name) )
            result = 2;
        else if ( fieldName.equalsIgnoreCase(Contact.MAILFIELDSTR1.name) ||
                  fieldName.equalsIgnoreCase(Contact.MAILFIELDSTR2.name) ||
                  fieldName.equalsIgnoreCase(Contact.MAILFIELDSTR3.name) ||
                  fieldName.equalsIgnoreCase(Contact.MAILFIELDSTR4.name) ||
                  fieldName.equalsIgnoreCase(Contact.MAILFIELDSTR5.name) )
            result = 3;
        else if ( fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR1.name) ||
                  fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR2.name) ||
                  fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR3.name) ||
                  fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR4.name) ||
                  fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR5.name) ||
                  fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR6.name) ||
                  fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR7.name) ||
                  fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR8.name) ||
                  fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR9.name) ||
                  fieldName.equalsIgnoreCase(Contact.PHONEFIELDSTR10.name) ||
                  fieldName.equalsIgnoreCase(Contact.FAXFIELDSTR1.name) ||
                  fieldName.equalsIgnoreCase(Contact.FAXFIELDSTR2.name) ||
                  fieldName.equalsIgnoreCase(Contact.FAXFIELDSTR3.name) ||
                  fieldName.equalsIgnoreCase(Contact.FAXFIELDSTR4.name) ||
                  fieldName.equalsIgnoreCase(Contact.FAXFIELDSTR5.name) )
            result = 4;
        else if ( fieldName.equalsIgnoreCase(Contact.WWWFIELDSTR0.name) ||
                  fieldName.equalsIgnoreCase(Contact.WWWFIELDSTR1.name) ||
                  fieldName.equalsIgnoreCase(Contact.WWWFIELDSTR2.name) ||
                  fieldName.equalsIgnoreCase(Contact.WWWFIELDSTR3.name) ||
                  fieldName.equalsIgnoreCase(Contact.WWWFIELDSTR4.name) ||
                  fieldName.equalsIgnoreCase(Contact.WWWFIELDSTR5.name) )
            result = 5;

        // Only the first matching group applies; each name appears in a single group.
        return result;
    }

    @Override
    public void customLinkify(TextView tv, int scheme)
    {
        // The tag stores the scheme number that onClick switches on, and this adapter handles the
        // click.
        tv.setTextColor(mContext.getResources().getColor(R.color.clickable_blue));
        tv.setTag(scheme);
        tv.setOnClickListener(this);
    }

    @Override
    public void clearLinkify(TextView tv)
    {
        // Clearing the tag makes onClick skip the view even if a listener were still attached.
        tv.setTextColor(mContext.getResources().getColor(R.color.text_color_right));
        tv.setTag(null);
        tv.setOnClickListener(null);
    }


    /**
     * Joins the non-empty address parts into one text and appends an AddressControl and an
     * AddressButtonControl holding it. It returns the button, or null when every part is empty.
     */
    private AddressButtonControl addAddressField(Cursor cursor, String[] addressFields)
    {
        AddressButtonControl addressControl = null;

        try
        {
            StringBuilder strBuilder = new StringBuilder();

            boolean first = true;

            int i = 0;
            // Set once position 1 has a value. From then on, position 2 is joined with a space
            // instead of a newline.
            boolean had_pos = false;
            for (String field : addressFields)
            {
                String str = CursorUtility.getString(cursor, field);
                if (Utility.isNotEmpty(str))
                {
                    if(i == 1){
                        had_pos = true;
                    }

                    if (!first){
                        // Example: "Main St 1", "12345", "Town" and a country code give "Main St
                        // 1\n12345 Town\n" followed by the country name. Without a position-1
                        // value, the town starts its own line.
                        strBuilder.append((had_pos && i == 2) ? ' ' : '\n');
                    }

                    // Position 3 is read as a country code and replaced by its display name in the
                    // device language. The code is kept when no name results.
                    if(i == 3){
                        //show the country in the default language
                        Locale loc = new Locale(Locale.getDefault().getLanguage(), str.toUpperCase().trim());
                        String o_str = loc.getDisplayCountry();
                        if(Utility.isNotEmpty(o_str)){
                            str = o_str;
                        }
                    }

                    strBuilder.append(str);

                    first = false;
                }

                i++;
            }

            String str_addr = strBuilder.toString();

            if(Utility.isNotEmpty(str_addr)){
                // Two controls are appended, matching the index += 2 in setData.
                AddressControl control = new AddressControl(0, strBuilder.toString(), 2);
                controls.add(control);
                //add a button for the address
                addressControl = new AddressButtonControl(0, strBuilder.toString(), 2);
                this.controls.add(addressControl);
            }
        }
        catch (StaleDataException e)
        {
            // A stale cursor is logged. The method then returns whatever button was already
            // created, or null.
            XrmLogger.logger().e("", e);
        }

        return addressControl;
    }

    @Override
    public boolean isEditMode()
    {
        return editMode;
    }
}
