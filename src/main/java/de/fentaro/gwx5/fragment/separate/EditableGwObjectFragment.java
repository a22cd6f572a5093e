/*
 * Base class for edit screens: it runs the save of the edited object and routes the date-picker
 * and participant-picker dialogs back into the adapter's controls. A save starts from a composite
 * command: the adapter's before-save command runs first, then an asynchronous command calls
 * save(). save() checks the network and the button lock, validates and completes the adapter's
 * ContentValues, then runs the subclass's doSave on a new thread. Results return as handler
 * messages to onHandleMessage, which either reloads the top layer in view mode or goes back a
 * layer. The button lock is shared across these steps and is released on each exit path.
 */
package de.fentaro.gwx5.fragment.separate;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.adapter.control.CheckboxControl;
import de.fentaro.gwx5.adapter.control.ColleagueControl;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.DateEditControl;
import de.fentaro.gwx5.adapter.control.DurationEditControl;
import de.fentaro.gwx5.adapter.control.UserWithDomainControl;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.CommandWithEventLock;
import de.fentaro.gwx5.command.CompositeCommand;
import de.fentaro.gwx5.command.wrapper.CommandWrapperClickListener;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.fragment.dialog.DateTimeSelectorDialogFragment;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.fragment.dialog.ParticipantDialogFragment;
import de.fentaro.gwx5.interfaces.ParticipantDialogFragmentListener;
import de.fentaro.gwx5.interfaces.TypedAdapterListener;
import de.fentaro.gwx5.layer.SaveToLayerCommand;
import de.fentaro.gwx5.orm.entities.DummyEntityORM;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Project;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.LinkedContactHelper;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Super-class for all edit fragment...
 */
public abstract class EditableGwObjectFragment extends GwObjectFragment implements TypedAdapterListener, DateTimeSelectorDialogFragment.OnDateSetListener, LinkedContactHelper.LinkedContactListHelperFragment,
        ParticipantDialogFragmentListener {
    /**
     * The control whose picker dialog is currently open. While it is non-null,
     * openDatePickerDialogFor ignores further requests, so a second dialog cannot redirect the
     * result; onDateSet and onCancelDate reset it to null.
     */
    protected DateEditControl dateFieldToUpdate = null;
    /**
     * Bundle keys written by sendSaveErrorMessage and read by handleSaveError.
     */
    protected static final String KEY_ERROR_CODE = "KEY_ERROR_CODE";
    protected static final String KEY_SAVE_ERROR = "KEY_SAVE_ERROR";


    /**
     * Dispatches save results and participant-dialog requests, then passes every message on to the
     * superclass as well. The participants case has no break and falls into default, which only
     * breaks.
     */
    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case Constants.TASK_ID_SAVE_SUCCESS:
                handleSaveSuccess(msg);
                break;
            case Constants.TASK_ID_SAVE_ERROR:
                handleSaveError(msg);
                break;
            case Constants.TASK_ID_DISPLAY_PARTICIPANTS_DIALOG:
                displayParticipantsDialog(msg);
            default:
                break;
        }
        super.onHandleMessage(msg);
    }

    /**
     * The lock is released before navigating because createShowPreviousLayerCommand only acts when
     * getButtonLock() returns true. The finally block releases it again if navigation throws. When
     * the parent is the DummyEntityORM placeholder, the edit screen turns into the view screen;
     * otherwise the previous layer is told where to scroll and is shown.
     */
    private void handleSaveSuccess(final Message msg) {
        try {
            freeButtonLock();
            if (dontHaveParent()) {
                switchToViewMode(msg);
            }
            else {
                tellOpportunityDetailsToScrollToPositions();
                goBackToPreviousLayer();
            }
        }
        finally {
            freeButtonLock();
        }
    }

    /**
     * The subclass extracts the saved object's Gguid from the success message. The top layer then
     * gets the object type and freshly built details, categories and dossier fragments for that
     * Gguid.
     */
    private void switchToViewMode(final Message msg) {
        final Gguid gguid = getGguidForViewAfterSave(msg);
        TabController tabController = getParentTabController();
        theTopLayerOf(tabController)
            .set(gwObjectType)
            .reload(FragmentFactory.details(gguid))
            .reload(FragmentFactory.categories(gguid, searchExp, -1))
            .reload(FragmentFactory.dossier(gguid));
    }

    /**
     * Marks every layer so its dossier reloads when reopened, then pops back one layer.
     */
    private void goBackToPreviousLayer() {
        forceDossierRefreshOnAllLayers();
        Command command = createShowPreviousLayerCommand();
        command.execute();
    }

    /**
     * Resets the loader text and, when the error flag is set, restores the save buttons so the
     * user can retry, then shows an alert. Error code 200 gives the no-connection text. Code 101
     * gives the parallel-editing text and reloads the detail data. Any other code, such as the 0
     * sent for unexpected exceptions, keeps the subclass's default message. The darkener is
     * cleared and the lock released only when the message carries a bundle.
     */
    private void handleSaveError(final Message msg) {
        setSendToServerText(false);
        Bundle b = msg.getData();
        if (b != null) {
            try {
                if (b.getBoolean(KEY_SAVE_ERROR, false)) {
                    int errorCode = b.getInt(KEY_ERROR_CODE, 0);
                    String alertMessage = getDefaultSaveErrorMessage();
                    populateTopButtons();
                    if (errorCode == 200) {
                        alertMessage = getString(R.string.error_cant_save_no_connection_to_server);
                    }
                    else {
                        if (errorCode == 101) {
                            alertMessage = getString(R.string.server_error_parallel_editing);
                            startLoadDetail();
                        }
                    }
                    showAlertDialog(getSaveErrorDialogTitle(), alertMessage);
                }
                setLoaderWithDarkenerOn(false);
            }
            finally {
                freeButtonLock();
            }
        }
    }

    /**
     * On tablets the save and cancel image buttons are wired; on phones the save entry goes into
     * the overflow menu.
     */
    private void populateTopButtons() {
        if (!isPhone) {
            bindListenerToButtons();
        }
        else {
            populateMoreOverflow();
        }
    }

    /**
     * The dialog type arrives boxed in msg.obj and the list position in the bundle; without a
     * "position" key or a user/group list nothing is shown. In multi-select mode the adapter's
     * current rights, sorted, are passed as the preselection; otherwise no preselection is passed.
     */
    private void displayParticipantsDialog(final Message msg) {
        final Bundle b = msg.getData();
        final int dialogType = (Integer) msg.obj;
        if (b != null && b.containsKey("position")) {
            final int position = b.getInt("position");
            final ArrayList<ParticipantData> ugrlist = controller.getUserProfile().getUgrList();
            if (ugrlist != null) {
                boolean hasMultiselect = b.getBoolean("has_multiselect", false);
                final ParticipantDialogFragment dialog = ParticipantDialogFragment.newInstance(dialogType, ugrlist, hasMultiselect ? convertParticipantMapToArrayList(adapter.getRights()) : null, 0, hasMultiselect, this, position);
                dialog.makeCurrentUserFirst();
                dialog.showDialog(controller, fragmentManager);
            }
        }
    }

    /**
     * Builds a new command pair on each call. Because the adapter's before-save command is added
     * first, the composite runs it before the asynchronous save.
     */
    public Command createSaveCommand() {
        Command saveCommand = new Command() {
            {
                asynchron();
            }

            @Override
            public void execute() {
                EditableGwObjectFragment.this.save();
            }
        };
        CompositeCommand compositeCommand = new CompositeCommand();
        compositeCommand.addCommand(adapter.createBeforeSaveCommand());
        compositeCommand.addCommand(saveCommand);
        return compositeCommand;
    }

    /**
     * When offline, the user gets an alert and a SaveException restores the buttons and frees the
     * lock. If getButtonLock() returns false, nothing is saved. Any RuntimeException frees the
     * lock and is rethrown.
     */
    private void save() {
        try {
            if (!isOnline()) {
                showNoConnectionAlertDialog();
                throw new SaveException();
            }
            if (getButtonLock()) {
                saveInButtonLock();
            }
        }
        catch (SaveException e) {
            populateTopButtons();
            freeButtonLock();
        }
        catch(RuntimeException e) {
            freeButtonLock();
            throw e;
        }
    }

    /**
     * Hides the keyboard before reading the field values from the adapter. If validation fails,
     * the alert has already been shown by checkBeforeSave and only the lock is released; otherwise
     * the loader is shown and the save continues on a new thread.
     */
    private void saveInButtonLock() throws SaveException {
        controller.hideKeyboard();
        final ContentValues values = adapter.getContentValues();

        if (checkBeforeSave(values)) {
            prepareBeforeSave(values);
            setLoaderWithDarkenerOn(true);
            startSaveThread(values);
        }
        else {
            freeButtonLock();
        }
    }

    /**
     * Only object types that ask for a date check are tested. A failed check shows the subclass's
     * "not saved" title with the end-before-start message.
     */
    private boolean checkBeforeSave(final ContentValues values) {
        final boolean gwObjectTypeCanStartSave;
        if (gwObjectType.needCheckDates() && !checkDates(values)) {
            final String label = getString(getNotSavedErrorTitleId());
            showAlertDialog(label , getString(R.string.end_date_prevents_start_date));
            gwObjectTypeCanStartSave = false;
        }
        else {
            gwObjectTypeCanStartSave = true;
        }
        return gwObjectTypeCanStartSave;
    }

    /**
     * Subclasses may override this to adjust the values; the base version only fills in a duration
     * when the object type requests it.
     */
    protected void prepareBeforeSave(final ContentValues values) {
        if(gwObjectType.needAutoFillDuration()) {
            calcAndPutDuration(values);
        }
    }

    /**
     * The duration is written only when both dates are present.
     */
    private void calcAndPutDuration(final ContentValues values) {
        final DatesParser dates = new DatesParser(values);
        if (!dates.isInvalid()) {
            putDuration(values, dates.startDate, dates.endDate);
        }
    }

    /**
     * A missing start or end date counts as valid. Otherwise the start must be strictly earlier: a
     * start of 10:00 and an end of 10:00 on the same day returns false.
     */
    private boolean checkDates(ContentValues values) {
        final DatesParser dates = new DatesParser(values);
        return dates.isInvalid() ? true : dates.startDate < dates.endDate;
    }
    
    /**
     * The worker thread first runs the type's before-save hook. If the type then asks to stop, its
     * error code is sent and doSave is skipped. Unexpected exceptions are logged, reported with
     * code 0, and release the lock; a successful save leaves the lock for handleSaveSuccess. The
     * loader text switches to "sending" on the calling thread right after the thread starts.
     */
    private void startSaveThread(final ContentValues values) throws SaveException {
        new Thread() {
            @Override
            public void run() {
                    try {
                        beforeDoSave(values);
                        if (gwObjectType.stopSavingProcess()) {
                            sendSaveErrorMessage(gwObjectType.getSaveErrorCode());
                        }
                        else {
                            doSave(values);
                            afterDoSave(values);
                        }
                    }
                    catch(final Exception e) {
                        XrmLogger.logger().e("", e);
                        // doSave reports its own error before it throws SaveException.
                        if (!(e instanceof SaveException)) {
                            sendSaveErrorMessage(0);
                        }
                        freeButtonLock();
                    }
            }
        }.start();
        setSendToServerText(true);
    }

    /**
     * Runs on the save thread and delegates to the object type with the adapter, content resolver
     * and values.
     */
    private void beforeDoSave(ContentValues values) {
        gwObjectType.beforeDoSave(adapter, contentResolver, values);
    }

    /**
     * Runs on the save thread only after doSave returns without throwing.
     */
    private void afterDoSave(ContentValues values) {
        gwObjectType.afterDoSave(adapter, contentResolver, values);
    }

    /**
     * Posts the error flag and code through the fragment's message path, where onHandleMessage
     * passes them to handleSaveError.
     */
    private void sendSaveErrorMessage(final int errorCode) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_SAVE_ERROR, true);
        bundle.putInt(KEY_ERROR_CODE, errorCode);
        sendMessageToFragment(Constants.TASK_ID_SAVE_ERROR, bundle);
    }

    /**
     * Registers this fragment as the adapter's listener so item clicks and date requests come back
     * here. It also sets the current user's display name, builds the save entry points, sets up
     * the linked-contact helper and puts the layer into edit mode.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter.setTypedAdapterListener(this);
        adapter.setCurrentUser(controller.getUserProfile().getDisplayName());
        populateTopButtons();
        setLinkedContactHelper();
        getLayer().setEditMode();
    }

    /**
     * The buttons are wired only on tablets. Each button gets a command created once at binding
     * time.
     */
    private void bindListenerToButtons() {
        ImageButton cmdSave = (ImageButton) getView().findViewById(R.id.btnEditSave);
        ImageButton cmdCancel = (ImageButton) getView().findViewById(R.id.btnEditCancel);
        if (!isPhone) {
            cmdSave.setOnClickListener(new CommandWrapperClickListener(createSaveCommand()));
            cmdSave.setVisibility(View.VISIBLE);
            cmdCancel.setOnClickListener(new CommandWrapperClickListener(createCancelCommand()));
            cmdCancel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the Save entry after the superclass's overflow items.
     */
    @Override
    protected void populateMoreOverflow() {
        super.populateMoreOverflow();
        moreOverflowItems.add(new DialogListItem(R.string.save, R.drawable.toolbar_save, createSaveCommand(), MOREOVERFLOW_WEIGHT_EDIT_SAVE));
    }

    @Override
    public Drawable getLeftButtonDrawable() {
        return resources.getDrawable(R.drawable.toolbar_x);
    }

    /**
     * On the navigation bar, the left button shows an X and cancels editing.
     */
    @Override
    public Command createNavigationBarLeftCommand() {
        return createCancelCommand();
    }

    // Switches the loader text between the sending text and the default text.
    protected void setSendToServerText(final boolean isSendToServer) {
        if (isSendToServer) {
            loaderText = getString(R.string.send_data_to_server);
        }
        else {
            loaderText = getDefaultLoaderText();
        }
        refreshLoaderText();
    }

    /**
     * Duration controls get a time-only picker, whole-day dates a date-only picker, and other
     * dates date and time. The picker is limited to 1900-2040, and it offers deletion only when
     * the object type allows clearing a date.
     */
    @Override
    public void openDatePickerDialogFor(DateEditControl date) {
        final DateTimeSelectorDialogFragment.Show show;
        if (date instanceof DurationEditControl) {
            show = DateTimeSelectorDialogFragment.Show.TIME_ONLY;
        }
        else {
            if (date.isWholeDay()) {
                show = DateTimeSelectorDialogFragment.Show.DATE_ONLY;
            }
            else {
                show = DateTimeSelectorDialogFragment.Show.DATE_AND_TIME;
            }
        }
        if (dateFieldToUpdate == null) {
            dateFieldToUpdate = date;
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // The bounds are 1 Jan 1900 and 31 Dec 2040. A stored timestamp of 0 means
            // the field is empty, so the picker opens at today's midnight.
            DateTimeSelectorDialogFragment newFragment = DateTimeSelectorDialogFragment.newInstance(date.getTimeStamp() == 0 ? c.getTimeInMillis() : date.getTimeStamp(), new GregorianCalendar(1900, Calendar.JANUARY, 1).getTimeInMillis(),
                    new GregorianCalendar(2040, Calendar.DECEMBER, 31).getTimeInMillis(), false, false, gwObjectType.canDeleteDate(), show);
            newFragment.setOnDateSetListener(this);
            newFragment.showDialog(controller, fragmentManager);
        }
    }

    @Override
    public void onCheckboxChange(CheckboxControl cdata, boolean b) {
    }

    /**
     * Contact rows are handled by the linked-contact helper. Then a control with data id 8 opens
     * the multi-select dialog of type 1, a colleague control opens the single-select type 3, and a
     * user-with-domain control opens the single-select type 4. The participant checks still run
     * after the contact helper has handled the click.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
        final Control control = (Control) view.getTag();
        if (control != null) {
            if (linkedContactHelper != null && (linkedContactHelper.isAddNewContactButton(control) || linkedContactHelper.isContactEditData(control))) {
                linkedContactHelper.handleAddContactToListClick(view, position);
            }
            if (control.getDataId() == 8) {
                sendMessageToParticipantDialog(position, 1, true);
            }
            else {
                if (control instanceof ColleagueControl) {
                    sendMessageToParticipantDialog(position, 3, false);
                }
                else {
                    if (control instanceof UserWithDomainControl) {
                        sendMessageToParticipantDialog(position, 4, false);
                    }
                }
            }
        }
    }

    /**
     * The dialog is not opened directly: the request goes through the handler and is shown by
     * displayParticipantsDialog. Nothing is sent when the handler is null.
     */
    private void sendMessageToParticipantDialog(final int position, final int dialogType, final boolean hasMultiselect) {
        final Message message = Message.obtain();
        final Bundle bundle = new Bundle();
        message.setTarget(handler);
        message.what = Constants.TASK_ID_DISPLAY_PARTICIPANTS_DIALOG;
        message.obj = dialogType;
        bundle.putInt("position", position);
        bundle.putBoolean("has_multiselect", hasMultiselect);
        message.setData(bundle);
        if (message.getTarget() != null) {
            message.sendToTarget();
        }
    }

    /**
     * Must follow openDatePickerDialogFor, because it reads dateFieldToUpdate. When the adapter
     * has an end-date field, the adapter sets the value and adjusts its pair: the start/end names
     * match the edited field, or stay null for other fields. Otherwise the control is updated
     * directly. The target is always cleared afterwards.
     */
    @Override
    public void onDateSet(long newDateValue) {
        String fieldName = dateFieldToUpdate.getField().getFieldName();
        boolean hasEndDate = adapter.getNoTitleDataByFieldName(BaseDetailsEntity.END_DT.name) != null || adapter.getNoTitleDataByFieldName(Project.ENDDATE.name) != null;
        if (hasEndDate) {
            String startDate = null, endDate = null;
            if (fieldName.equals(BaseDetailsEntity.START_DT.name) || fieldName.equals(BaseDetailsEntity.END_DT.name)) {
                startDate = BaseDetailsEntity.START_DT.name;
                endDate = BaseDetailsEntity.END_DT.name;
            }
            else {
                if (fieldName.equals(Project.STARTDATE.name) || fieldName.equals(Project.ENDDATE.name)) {
                    startDate = Project.STARTDATE.name;
                    endDate = Project.ENDDATE.name;
                }
            }
            adapter.autoSetDateFieldFrom(fieldName, startDate, endDate, newDateValue, true, false);
        }
        else {
            dateFieldToUpdate.setTimeStamp(newDateValue);
            dateFieldToUpdate.refresh();
        }
        dateFieldToUpdate = null;
    }

    @Override
    public void onCancelDate() {
        dateFieldToUpdate = null;
    }

    /**
     * Clearing stores timestamp 0, which the picker and DatesParser treat as an empty date.
     */
    @Override
    public void onClearDate() {
        onDateSet(0);
    }

    @Override
    public LinkedContactHelper.LinkedContactListHelperAdapter getAdapter() {
        return adapter;
    }

    /**
     * Also hides the edit-specific save and cancel buttons.
     */
    @Override
    protected void hideButtons() {
        super.hideButtons();
        ImageButton cmdSave = (ImageButton) getView().findViewById(R.id.btnEditSave);
        ImageButton cmdCancel = (ImageButton) getView().findViewById(R.id.btnEditCancel);
        hideButton(cmdSave);
        hideButton(cmdCancel);
    }

    //Participants dialog

    @Override
    public void onDismissParticipantDialog() {
    }

    /**
     * Multi-select replaces the adapter's rights with the selection and rebuilds the participants
     * block. Single-select writes the first selected participant's text into the control at the
     * position and stores its Gguid on the control and in selectedParticipant, or uses
     * Gguid.nullGguid when it has none. For type 4 with a Gguid, the person is also added to the
     * rights with full access. An empty selection clears the control's text.
     */
    @Override
    public void onOkParticipantDialog(final ArrayList<ParticipantData> selected, final int position, final int dialogType, final boolean hasMultiselect) {
        if (hasMultiselect) {
            adapter.setRightsWithCheck(convertParticipantArrayListToMap(selected));
            adapter.replaceParticipantsBlock();
            adapter.notifyDataSetChanged();
        }
        else {
            if (selected != null && !selected.isEmpty()) {

                final ParticipantData sp = selected.iterator().next();
                final String fullname = sp.getMaintext(dialogType == 4);
                final Control old = (Control) adapter.getItem(position);
                old.setValue(fullname);
                if (sp.getGguid() != null){
                    old.setGguid(new Gguid(sp.getGguid()));
                    saveSelectedParticipant(new Gguid(sp.getGguid()));
                }
                else {
                    old.setGguid(Gguid.nullGguid);
                }
                if (dialogType == 4 && sp.getGguid() != null) {
                    adapter.addToRights(sp.withAccessRight(ProviderEntity.RIGHTS_FULL));
                    adapter.replaceParticipantsBlock();
                }
            }
            else{
                ((Control)adapter.getItem(position)).setValue("");
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The result is sorted by ParticipantData's natural order, so the preselection order does not
     * depend on HashMap iteration.
     */
    private ArrayList<ParticipantData> convertParticipantMapToArrayList(final Map<Gguid, ParticipantData> selected) {
        ArrayList<ParticipantData> rights = new ArrayList<ParticipantData>();
        for (Gguid gguid : selected.keySet()) {
            rights.add(selected.get(gguid));
        }
        Collections.sort(rights);
        return rights;
    }

    /**
     * Keys are the participants' Gguids; a duplicate Gguid keeps the last entry.
     */
    private Map<Gguid, ParticipantData> convertParticipantArrayListToMap(ArrayList<ParticipantData> selected) {
        Map<Gguid, ParticipantData> rights = new HashMap<Gguid, ParticipantData>();
        for (ParticipantData pd : selected) {
            rights.put(new Gguid(pd.getGguid()), pd);
        }
        return rights;
    }

    private void saveSelectedParticipant(final Gguid gguid) {
        selectedParticipant = gguid;
    }

    public void setPersonInCharge(String gguid, String name) {
        this.personInChargeGguid = gguid;
        this.personInChargeName = name;
    }

    public String getPersonInChargeGguid() {
        return this.personInChargeGguid;
    }

    public String getPersonInChargeName() {
        return this.personInChargeName;
    }

    /**
     * A DummyEntityORM parent is the placeholder for an object edited without a parent. It decides
     * whether a successful save switches to view mode or goes back a layer.
     */
    @Override
    protected boolean dontHaveParent() {
        return parent instanceof DummyEntityORM;
    }

    @Override
    protected boolean hasParent() {
        return !dontHaveParent();
    }

    /**
     * Acts only when the button lock is obtained and a layer exists below the current one
     * (position above 0).
     */
    protected Command createShowPreviousLayerCommand() {
        return new CommandWithEventLock(controller) {
            @Override
            public void executePreventBrowserEvent() {
                if (EditableGwObjectFragment.this.getButtonLock()) {
                    EditableGwObjectFragment.this.controller.hideKeyboard();
                    TabController tabController = EditableGwObjectFragment.this.getParentTabController();
                    if (tabController != null && tabController.getCurrentLayerPosition() > 0) {
                        tabController.showPreviousLayer();
                    }
                }
            }
        };
    }


    /**
     * Stores this object's Gguid under "ScrollToPositions" for the previous layer to read.
     */
    protected void tellOpportunityDetailsToScrollToPositions() {
        saveToPreviousLayer(new SaveToLayerCommand<Gguid>("ScrollToPositions", gguid));
    }


    protected void forceDossierRefreshOnAllLayers() {
        saveToAllLayers(new SaveToLayerCommand<Boolean>("forceReloadAtReopen", true));
    }

    /**
     * Applied only on KitKat and later: scrolling hides the keyboard, and the list gets a footer
     * spacer.
     */
    @Override
    protected void crashFixOnKitKat(ListView container, ListView list) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideKeyboardOnScroll(list);
            addSpacerToListFooter(container, list);
        }
    }

    /**
     * Every scroll-state change hides the keyboard from the focused window, and a touch scroll
     * also clears the focus.
     */
    private void hideKeyboardOnScroll(final ListView list) {
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                InputMethodManager inputManager = (InputMethodManager) XRMApplication.getAppContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getActivity().getWindow().getCurrentFocus() != null){
                    inputManager.hideSoftInputFromWindow(
                            getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
                }
                if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    View currentFocus = getActivity().getCurrentFocus();
                    if (currentFocus != null) currentFocus.clearFocus();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * The spacer is half of the longer screen side on phones and half of the shorter side on
     * tablets. A 1080x1920 phone gets 960, and a 1600x2560 tablet gets 800.
     */
    private void addSpacerToListFooter(ViewGroup container, ListView list) {
        TextView spacer = (TextView) LayoutInflater.from(context).inflate(R.layout.list_item_spacer, container, false);
        final int halfScreenHeight;
        if (isPhone) {
            halfScreenHeight = Math.max(XRMApplication.screenWidth, XRMApplication.screenHeight)/2;
            }
        else {
            halfScreenHeight = Math.min(XRMApplication.screenWidth, XRMApplication.screenHeight)/2;
        }
        spacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, halfScreenHeight));
        list.addFooterView(spacer);
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    /**
     * Runs the subclass's cancel command immediately.
     */
    @Override
    public void cancelEditMode() {
        createCancelCommand().execute();
    }

    /**
     * Reads the object type's start and end date fields from the values. A missing or empty field
     * yields 0, and isInvalid is true when either date is 0.
     */
    private class DatesParser {
        final private long startDate;
        final private long endDate;

        public DatesParser(final ContentValues values) {
            startDate = getDateFrom(values, gwObjectType.getStartDateFieldName());
            endDate = getDateFrom(values, gwObjectType.getEndDateFieldName());
        }

        private long getDateFrom(final ContentValues values, final String dateFieldName) {
            if (values.containsKey(dateFieldName)) {
                final String date = values.getAsString(dateFieldName);
                if (Utility.isNotEmpty(date)) {
                    return DateConverter.getCalendarFromString(date, false).getTimeInMillis();
                }
            }
            return 0L;
        }

        public boolean isInvalid() {
            return startDate== 0L || endDate== 0L;
        }
    }

    /**
     * Called on the save thread with the checked and completed values.
     */
    protected abstract void doSave(final ContentValues values);

    protected abstract String getDefaultSaveErrorMessage();

    /**
     * Receives the success message and returns the Gguid whose view is shown after saving.
     */
    protected abstract Gguid getGguidForViewAfterSave(final Message msg);

    protected abstract Command createCancelCommand();

    protected abstract String getSaveErrorDialogTitle();

    /**
     * String resource used as the alert title when the date check fails.
     */
    protected abstract int getNotSavedErrorTitleId();
}
