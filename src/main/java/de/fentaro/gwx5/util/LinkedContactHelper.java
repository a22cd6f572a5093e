/*
 * Builds and maintains the block of linked-contact rows inside a detail fragment's control list,
 * and queues the link changes the user makes there. The fragment supplies the adapter, database
 * helper and contained object, and the constructor registers the helper with that adapter.
 * createAndAddLinkedContactBlock turns a cursor of linked contacts into a title, one row per
 * contact and, in edit mode, an add button, then inserts them into the adapter's controls.
 * Choosing a contact from the add button's dialog inserts a new row and queues a link keyed by the
 * contact's id text. processLinks later sends every queued entry to the server and empties the
 * queue.
 */
package de.fentaro.gwx5.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.CursorLoader;
import android.view.View;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.adapter.control.AddMoreButtonControl;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.TitleControl;
import de.fentaro.gwx5.adapter.control.TitleValueControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.control.TwoRowsEditControl;
import de.fentaro.gwx5.adapter.typed.details.ControlBlock;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.fragment.contentloaders.ContactsContentLoader;
import de.fentaro.gwx5.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx5.fragment.dialog.flexible.ListDialog;
import de.fentaro.gwx5.orm.entities.ContactORM;
import de.fentaro.gwx5.provider.DatabaseHelper;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.entity.details.Contact;
import de.fentaro.gwx5.provider.entity.linkedto.BaseLinkedToEntity;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.json.JSONException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

/**
 * Objects with Linking capability and tasks with linked contacts need an
 * adaptive list wich can adapt after the selected contact. This list builds the
 * search context after the detail view, so that we can not handle more
 * independent. The result of the user selection, we handle here and set the
 * results on the general adapter, that adapt the controls.
 * 
 * @see AppointmentDetailsFragment
 * @see LinkedContactListHelperAdapter
 * @see Entities
 * 
 */
public class LinkedContactHelper {

    /**
     * Callbacks the host detail fragment must provide. The helper reads the adapter once in the
     * constructor and asks for the contained object whenever a link target or cursor query needs
     * it.
     */
    public static interface LinkedContactListHelperFragment {

        public FragmentActivity getActivity();

        public FragmentManager getFragmentManager();

        public DatabaseHelper getDatabaseHelper();

        public LinkedContactListHelperAdapter getAdapter();

        public GwObject getContainedObject();
    }

    /**
     * Lets the adapter keep a reference to its helper; the helper's constructor calls
     * setLinkedContactHelper with itself.
     */
    public static interface LinkedContactListHelperHolder {

        public LinkedContactHelper getLinkedContactHelper();

        public void setLinkedContactHelper(LinkedContactHelper linkedContactHelper);
    }

    /**
     * getControls must return a modifiable list, because the helper inserts rows into it directly
     * instead of going through other adapter methods.
     */
    public static interface LinkedContactListHelperAdapter extends
            LinkedContactListHelperHolder {

        public List<Control> getControls();

        public Object getItem(int position);

        public boolean isEditMode();

        public boolean isNewMode();

        /**
         * A negative value is treated as 0 by getLinkedContactBlockInsertPosition.
         */
        public int getLinkedContactListInsertPosition();

        public void controlChanged(Control control, Bundle info);

        public void controlChanged(int position, Bundle info);

        public void notifyDataSetChanged();
    }

    /**
     * Written into every LinkData queued from the list and into editable rows, and passed to the
     * cursor query; it stays empty until setListLinkAttribute is called.
     */
    private String listLinkAttribute = "";
    private String listContactType = "Linked contact";
    private String listAddButtonText = "Add";
    private Drawable contactIcon = null;

    private LinkedContactListHelperAdapter adapter;
    private LinkedContactListHelperFragment fragment;

    private ServerCalls serverCalls = ServerCalls.getInstance();
    private Entities entities;

    /**
     * Pending link changes keyed by contact id text, so each contact has at most one queued
     * action; processLinks empties the map after sending.
     */
    private HashMap<String, LinkData> links = new HashMap<String, LinkData>();
    /**
     * When true, editable rows are built with removal disabled and data id -1 instead of 1, so
     * none of the isContactEditData, isAddNewContactButton or isNotEditableContactData checks
     * match them.
     */
    private boolean disableDeleteFromList = false;
    /**
     * When null, the subtext falls back to listContactType and the main text to
     * createDefaultNameString.
     */
    private TextCreator subtextCreator = null;
    private TextCreator mainTextCreator = null;

    public LinkedContactHelper(LinkedContactListHelperFragment fragment,
            Entities entities) {
        this.fragment = fragment;
        this.entities = entities;

        // The adapter is fetched once and cached, and a fragment without one is rejected here, so
        // later methods can use adapter without a null check.
        adapter = fragment.getAdapter();
        if (adapter == null)
            throw new IllegalStateException(
                    "The given fragment not contains adapter!");
        adapter.setLinkedContactHelper(this);
    }

    /**
     * Looks up the control at the given adapter position and opens a searchable contact dialog
     * that closes on selection. The chosen contact is routed to handleContactSelection together
     * with that control.
     */
    private void openSelectContactDialog(int dataId, int contactRes) {
        Control control = (Control) adapter.getItem(dataId);

        Context context = XRMApplication.getAppContext();
        ListDialog contactListDialog = new ListDialog();
        contactListDialog.addSearchBar();
        contactListDialog.setTitle(context.getString(contactRes));
        contactListDialog
                .setContentLoader(new ContactsContentLoader(
                        createContactSelectCommand(control)));
        contactListDialog.dismissOnSelect();
        contactListDialog.show(fragment.getFragmentManager());
    }

    private ParametrizedCommand<ContactORM> createContactSelectCommand(
            final Control control) {
        // The callback captures the control, so the selection is applied to the row that opened
        // the dialog.
        return new ParametrizedCommand<ContactORM>() {

            @Override
            protected void execute(ContactORM contact) {
                handleContactSelection(contact, control);
            }
        };
    }

    /**
     * Disables deleting linked contacts from the list.
     */
    public void setDisableDeleteFromList(boolean disableDelete) {
        this.disableDeleteFromList = disableDelete;
    }

    /**
     * This is the binding by the link, so it does not depend on language
     */
    public void setListLinkAttribute(String linkAttribute) {
        this.listLinkAttribute = linkAttribute;
    }

    /**
     * It is the status description, by default it is "Linked contact"
     */
    public void setListContactType(String contactType) {
        this.listContactType = contactType;
    }

    /**
     * Describes a projection on the list in status row
     */
    public void setSubtextCreator(TextCreator subtextCreator) {
        this.subtextCreator = subtextCreator;
    }

    /**
     * Describes a projection on the list in main text row
     */
    public void setMaintextCreator(TextCreator maintextCreator) {
        this.mainTextCreator = maintextCreator;
    }

    public void setContactIcon(Drawable icon) {
        this.contactIcon = icon;
    }

    public void setListAddButtonText(String addButtonText) {
        this.listAddButtonText = addButtonText;
    }

    /**
     * The dialog title defaults to the generic contacts string; a view whose tag is a
     * TwoRowsEditControl supplies its own title resource instead.
     */
    public void handleAddContactToListClick(View v, int position) {
        int dialogTitle = R.string.contacts;

        if (v.getTag() instanceof TwoRowsEditControl) {
            TwoRowsEditControl addNewContactButton = (TwoRowsEditControl) v.getTag();
            dialogTitle = addNewContactButton.getDialogTitleResId();
        }

        openSelectContactDialog(position, dialogTitle);
    }

    @SuppressWarnings("deprecation")
    public CursorLoader createCursorLoaderToList() {
        // The contained object is dereferenced right away for its id and type, so it must be
        // non-null before the loader is created.
        GwObject object = fragment.getContainedObject();
        return new CursorLoader(fragment.getActivity(),
                entities.contactLinkedTo.getContentUri(),
                null,
                BaseLinkedToEntity.LINKEDTO.name + " = ?",
                new String[] {
                        object.gguid.idAsText,
                        object.type.asText, listLinkAttribute
                },
                null);
    }

    /**
     * Applies a contact chosen in the dialog: the add button gets a new row inserted before it,
     * and any other row has its text and id overwritten. The adapter then receives a bundle with
     * the contact's id text under gguid and its preferred phone number under phone_number, and is
     * told to redraw.
     */
    public void handleContactSelection(ContactORM contact, Control control) {
        // Only rows with data id 1 belong to the linked-contact list; any other control reaching
        // this point throws Defect.
        if (control.getDataId() != 1)
            throw new Defect();

        if (control instanceof AddMoreButtonControl)
            appendContactToList(control, contact);
        else
            replaceExistingContactData(control, contact);

        Bundle info = new Bundle();
        info.putString("gguid", contact.getGguid().idAsText);
        info.putString("phone_number", contact.getPreferredPhoneNumber());
        adapter.controlChanged(control, info);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only linked contact data can be replaced by contact selection
     * 
     * @param dataId
     *            - position
     * @param idAsText
     * @param contactText
     */
    public void replaceExistingContactData(int dataId, String idAsText, String contactText) {
        Control control = (Control) adapter.getItem(dataId);

        control.setValue(contactText);
        control.setGguid(new Gguid(idAsText));
    }

    /**
     * Only linked contact data can be replaced by contact selection except if it is the Add contact data button
     * 
     * @param contactORM
     */
    public void replaceExistingContactData(Control control, ContactORM contactORM) {
        control.setValue(contactORM.getText());
        control.setGguid(contactORM.getGguid());
    }
    
    /**
     * Together with the two checks below, this splits rows with data id 1 into editable contact
     * rows, the add button, and all remaining rows.
     */
    public boolean isContactEditData(Control control) {
        return control.getDataId() == 1
                && (control instanceof TwoRowsEditControl || control instanceof TitleValueControl);
    }

    public boolean isAddNewContactButton(Control control) {
        return control.getDataId() == 1
                && control instanceof AddMoreButtonControl;
    }

    public boolean isNotEditableContactData(Control control) {
        return control.getDataId() == 1
                && !isContactEditData(control)
                && !isAddNewContactButton(control);
    }

    /**
     * Inserts the chosen contact as a new editable row directly before the add button and queues a
     * link for it. The new row's item type follows the button's old type: a type 1 button yields a
     * type 2 row, and any other type yields 3. The button is then set to type 4.
     */
    private void appendContactToList(Control control, ContactORM contactORM) {
        List<Control> adapterControl = adapter.getControls();
        int oldType = control.getItemType();

        String idAsText = contactORM.getGguid().idAsText;
        final TwoRowsEditControl newData = new TwoRowsEditControl(
                contactIcon, contactORM.getText(), listContactType, idAsText,
                0, (oldType == 1 ? 2 : 3), false);

        control.setItemType(4);

        // If a removal is already queued for this id, this call cancels it instead of adding a
        // link. A link already queued for the id is kept unchanged.
        addLinkToProcessQueue(idAsText, false);

        // indexOf is taken on the live list, so the row lands immediately before the button and
        // pushes the button down by one.
        adapterControl.add(adapterControl.indexOf(control), newData);
    }

    /**
     * @return link processed successfully
     */
    public boolean processLinks() {
        // The &= operator does not short-circuit, so every queued call is still sent after an
        // earlier one returns false. An exception is printed, marks the result as failed, and the
        // loop moves on.
        boolean allLinkingSuccessfull = true;

        for (LinkData o : links.values()) {
            try {
                // A null first item was queued while the adapter was in new mode; it is resolved
                // to the contained object only now, at send time.
                GwObject item1 = o.getItem1() == null ? fragment
                        .getContainedObject() : o.getItem1();

                // For removals inside an appointment details fragment, the participant entry is
                // deleted first and the link is removed second; both results feed the overall
                // flag.
                if (o.isRemove()) {
                    if (fragment instanceof AppointmentDetailsFragment)
                        allLinkingSuccessfull &= serverCalls.deleteParticipantObject(
                                Binder.getCallingPid(),
                                item1.type.asText,
                                item1.gguid.idAsText,
                                "participant",
                                o.getItem2().gguid.idAsText);

                    allLinkingSuccessfull &= serverCalls.unlinkObjectsOnService(
                            Binder.getCallingPid(),
                            item1,
                            o.getItem2(),
                            o.getLinkAttribute());
                } else
                    allLinkingSuccessfull &= serverCalls.linkObjectsOnService(
                            Binder.getCallingPid(),
                            item1,
                            o.getItem2(),
                            o.getLinkAttribute());
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                allLinkingSuccessfull = false;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                allLinkingSuccessfull = false;
            } catch (IOException e) {
                e.printStackTrace();
                allLinkingSuccessfull = false;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                allLinkingSuccessfull = false;
            } catch (ServerException e) {
                e.printStackTrace();
                allLinkingSuccessfull = false;
            } catch (JSONException e) {
                e.printStackTrace();
                allLinkingSuccessfull = false;
            }
        }

        // The queue is emptied even when calls failed, so a second processLinks call does not
        // resend those changes.
        links.clear();
        return allLinkingSuccessfull;
    }

    public void clearLinks() {
        if (links != null)
            links.clear();
    }

    /**
     * Both shortcuts delegate to the three-argument form. The first uses the list's own link
     * attribute, and the second always queues a link rather than an unlink.
     */
    public void addLinkToProcessQueue(String linkIdAsText, boolean toDelete) {
        addLinkToProcessQueue(linkIdAsText, listLinkAttribute, toDelete);
    }

    public void addLinkToProcessQueue(String linkIdAsText, String linkAttribute) {
        addLinkToProcessQueue(linkIdAsText, linkAttribute, false);
    }

    /**
     * Keeps at most one change per contact id. A request with the opposite action cancels the
     * pending one, so adding and then removing the same contact leaves no entry. A request with
     * the same action is ignored, and the first entry and its attribute stay.
     */
    public void addLinkToProcessQueue(String linkIdAsText,
            String linkAttribute,
            boolean toDelete) {

        if (links.containsKey(linkIdAsText)) {
            LinkData d = links.get(linkIdAsText);
            if (d.isRemove() != toDelete)
                links.remove(linkIdAsText); // revert
        } else {
            // The second item is always typed as an address object, whatever the id refers to.
            GwObject item2 = new GwObject(new Gguid(linkIdAsText),
                    ObjectType.objectTypeAddress);
            // In new mode the first item stays null, and processLinks fills it in later.
            GwObject item1 = adapter.isNewMode() ? null : fragment
                    .getContainedObject();
            LinkData linkData = new LinkData(item1, item2, linkAttribute,
                    toDelete);
            links.put(linkIdAsText, linkData);
        }
    }

    /**
     * Builds the block and inserts it at the adapter's insert position. In view mode with no rows
     * the block stays empty; in edit mode with no rows it holds only the title and the add button.
     * calculateItemTypes runs on the block's own list before that list is merged into the
     * adapter's controls.
     */
    public void createAndAddLinkedContactBlock(Cursor cursor, String title) {
        List<Control> linkedContactBlock = new ArrayList<Control>();
        ControlBlock block = new ControlBlock(linkedContactBlock);
        // hasDataInCursor also moves the cursor to its first row, which createLinkedContactList
        // needs because it reads before advancing.
        boolean dataAvailable = hasDataInCursor(cursor);

        if (adapter.isEditMode() || dataAvailable)
            linkedContactBlock.add(new TitleControl(title));

        if (dataAvailable)
            linkedContactBlock.addAll(createLinkedContactList(cursor));

        // createAddNewContactButton calls hasDataInCursor again, which moves the cursor back to
        // its first row after the list was read.
        if (adapter.isEditMode())
            linkedContactBlock.add(createAddNewContactButton(cursor));

        block.calculateItemTypes();
        adapter.getControls()
                .addAll(getLinkedContactBlockInsertPosition(), linkedContactBlock);
    }

    /**
     * @return The index after last controls above linked contact block
     */
    private int getLinkedContactBlockInsertPosition() {
        int index = adapter.getLinkedContactListInsertPosition();
        if (index < 0)
            index = 0;
        return index;
    }

    /**
     * Add contact information to linked control list and set the type. Sort the list.
     */
    private ArrayList<TwoRowsControl> createLinkedContactList(Cursor cursor) {
        ArrayList<TwoRowsControl> linkedContactList = new ArrayList<TwoRowsControl>();

        // A do-while fits because the caller has already positioned the cursor on the first row.
        // The loop reads the current row and then stops when moveToNext returns false after the
        // last row.
        do {
            TwoRowsControl d = null;

            if (!adapter.isEditMode())
                d = createNotEditableContactData(cursor);
            else
                d = createEditableContactData(cursor);

            linkedContactList.add(d);
        } while (cursor.moveToNext());

        // Synchronize list order
        Collections.sort(linkedContactList);

        return linkedContactList;
    }

    /**
     * Null and closed cursors count as empty; otherwise moveToFirst both tests for rows and
     * rewinds the cursor.
     */
    private boolean hasDataInCursor(Cursor cursor) {
        return cursor != null && !cursor.isClosed() && cursor.moveToFirst();
    }

    /**
     * Edit-mode row for the current cursor row. Data id 1 and the list's link attribute make
     * isContactEditData recognise it, unless deletion is disabled.
     */
    private TwoRowsEditControl createEditableContactData(Cursor cursor) {
        String guid = CursorUtility.getString(cursor, Contact.GGUID.name);

        TwoRowsEditControl control = new TwoRowsEditControl(
                contactIcon,
                createContactNameString(cursor),
                subtextCreator == null ? listContactType : subtextCreator.getText(cursor),
                guid,
                0, 3,
                false);

        control.setDataId(1);
        control.setLinkAttribute(listLinkAttribute);
        if (disableDeleteFromList) {
            control.setDisableRemove(true);
            control.setDataId(-1);
        }

        return control;
    }

    private TwoRowsControl createNotEditableContactData(Cursor cursor) {
        String guid = CursorUtility.getString(cursor, Contact.GGUID.name);

        TwoRowsControl control = new TwoRowsControl(
                contactIcon,
                createContactNameString(cursor),
                subtextCreator == null ? listContactType : subtextCreator.getText(cursor),
                guid,
                0, guid != null, 3);

        // Gets data id 1 even though it cannot be edited, so isNotEditableContactData matches it.
        control.setDataId(1);
        return control;
    }

    private Control createAddNewContactButton(Cursor cursor) {
        Control control = new AddMoreButtonControl(listAddButtonText);
        // Type 4 when contact rows precede the button in the block, and type 1 when it stands
        // alone under the title; appendContactToList later turns a type 1 button into type 4.
        control.setItemType(hasDataInCursor(cursor) ? 4 : 1);
        control.setDataId(1);
        return control;
    }

    private String createContactNameString(Cursor cursor) {
        return mainTextCreator == null
                ? createDefaultNameString(cursor)
                : mainTextCreator.getText(cursor);
    }

    /**
     * Joins first name, last name and company, using each part only when it is present. First A,
     * last B and company C give "A B, C"; only last B and company C give "B, C"; only company C
     * gives "C"; all null give an empty string.
     */
    private String createDefaultNameString(Cursor cursor) {
        String lastName = CursorUtility.getString(cursor, Contact.NAME.name);
        String firstName = CursorUtility.getString(cursor, Contact.CHRISTIANNAME.name);
        String company = CursorUtility.getString(cursor, Contact.COMPNAME.name);

        // The result is assigned to firstName, but the right side is evaluated first, so every
        // null test still refers to the original first name.
        firstName = (firstName != null ? firstName : "") + // First name
                (lastName != null ? (firstName != null ? " " : "") + lastName : "") + // Last name
                ((company != null) && ((firstName != null) || (lastName != null)) ? ", " : "") + // Comma
                (company != null ? company : ""); // Company

        return firstName;
    }

    /**
     * Returns the live map, so callers that change it change the pending queue itself.
     */
    public HashMap<String, LinkData> getLinks() {
        return links;
    }

    public int getLinkProcessCount() {
        return links.size();
    }

    public void removeFromLinks(String key) {
        links.remove(key);
    }

    // --------- INNER CLASS ---------------------------------------------------

    public abstract static class TextCreator {
        /**
         * Produces one row text from the cursor's current row; it is called once per row while the
         * block is built.
         */
        public abstract String getText(Cursor cursor);
    }
}
