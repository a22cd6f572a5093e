/*
 * Shows one job record as a list of form fields and lets the user edit it, save it or cancel. A
 * CursorLoader keyed by the job's gguid fills a BaseDetailsAdapter, and detailsCursor keeps the
 * last cursor so that switching modes can rebind the same data. Edit, save and cancel are Command
 * objects that share a button lock from the base class. Saving checks the dates, writes through
 * the content resolver on a background thread and posts result messages to the handler, which
 * reports errors, leaves edit mode and reloads. Date fields are edited in a date-time dialog, and
 * selected_date marks the control waiting for its result.
 */
package de.fentaro.gwx5.fragment.details;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.activity.XRMBrowser;
import de.fentaro.gwx5.adapter.control.DateEditControl;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.wrapper.CommandWrapperClickListener;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.dialog.DateTimeSelectorDialogFragment;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.Job;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class JobDetailsFragment extends BaseDetailsFragment implements AdapterView.OnItemClickListener,
        DateTimeSelectorDialogFragment.OnDateSetListener {

    /**
     * Passes the record id to initFragment before the fragment is shown, because
     * handleCreateLoader and the save path later read gguid to build the job URI.
     */
    public static JobDetailsFragment newInstance(String gguid) {
        JobDetailsFragment newFragment = new JobDetailsFragment();
        newFragment.initFragment(gguid);

        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's view is the outer frame; this fragment's own layout is inflated
        // separately as v and added into its fragmentContent container just before returning.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        View v = inflater.inflate(R.layout.fragment_details, container, false);
        initButtons(v);
        editButton = (ImageButton) v.findViewById(R.id.btnEdit);
        saveButton = (ImageButton) v.findViewById(R.id.btnEditSave);
        cancelButton = (ImageButton) v.findViewById(R.id.btnEditCancel);

        ListView list = (ListView) v.findViewById(R.id.listDetails);
        list.setOnItemClickListener(this);

        // The placeholder footer is added first, so on phones the dossier button footer added
        // later sits below it.
        View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
        list.addFooterView(placeHolder);

        crashFixOnKitKatInit(inflater, container, list);

        // Phones hide the header and get a footer button that opens the drawer. Tablets wire the
        // edit, save and cancel buttons to Commands, and the edit button shows only when
        // hasEditPermission is true.
        if (isPhone) {
            v.findViewById(R.id.details_header).setVisibility(View.GONE);
            footer = inflater.inflate(R.layout.include_dossier_button, null);
            final TabController tabCtrlr = getParentTabController();
            Button btnOpenDossier = (Button) footer.findViewById(R.id.dossierOpen);
            btnOpenDossier.setTextColor(resources.getColor(R.color.white));
            btnOpenDossier.setText(R.string.dossier);
            btnOpenDossier.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    tabCtrlr.requestDrawerOpenWithAnimation();
                }
            });
            list.addFooterView(footer);
        } else {
            editButton.setVisibility(hasEditPermission() ? View.VISIBLE : View.GONE);
            // Each click runs its Command through CommandWrapperClickListener; the commands
            // themselves take and release the shared button lock.
            editButton.setOnClickListener(new CommandWrapperClickListener(createEditCommand()));
            saveButton.setOnClickListener(new CommandWrapperClickListener(createSaveCommand()));
            cancelButton.setOnClickListener(new CommandWrapperClickListener(createCancelCommand()));
        }

        // The adapter starts with no data; the cursor arrives later in processCursor, or never for
        // a new record.
        mAdapter = new BaseDetailsAdapter(getActivity(), getFormSchema(), null);
        mAdapter.setTypedAdapterListener(this);


        // mark the adapter as new mode if this is a new record
        if (newMode) {
            mAdapter.setNewMode(true);
        }

        list.setAdapter(mAdapter);


        // Runs once per fragment for an existing record. If the form schema is not loaded yet, the
        // additional-fields loader (handled by the base class) runs instead of the details loader.
        // The darkener stays on until checkHideLoader turns it off.
        if (!initialized && !newMode) {
            if (isFormSchemaLoaded()) {
                getLoaderManager().initLoader(Constants.LOADER_ID_DETAILS, null, this);
            } else {
                getLoaderManager().initLoader(Constants.LOADER_ID_ADDITIONAL_FIELDS, null, this);
            }
            initialized = true;
            setLoaderWithDarkenerOn(true);
        }

        // reload init metadata for empty list
        if (newMode) {
            // A new record has no cursor to load, so TASK_ID_START_NEW_MODE is posted once the
            // schema is ready; the handler's switch does not handle it, so it falls through to the
            // base handler.
            if (isFormSchemaLoaded()) {
                messageToUIThread(handler, Constants.TASK_ID_START_NEW_MODE, null);
            } else {
                getLoaderManager().initLoader(Constants.LOADER_ID_ADDITIONAL_FIELDS, null, this);
                setLoaderWithDarkenerOn(true);
            }
        }

        // Phones always start in read mode, and the navigation bar is set up after that mode is
        // applied.
        if (isPhone) {
            setEditMode(false);
            setupPhoneNavigationBar();
        }

        ((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
        return view;
    }

    @Override
    protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        Loader<Cursor> loader;
        switch (id) {
            case Constants.LOADER_ID_DETAILS:
                Uri URI = Uri.withAppendedPath(entities.job.getContentUri(), gguid);
                final CursorLoader cursorLoader = new CursorLoader(getActivity(), URI, null, Job.GGUID.name + " = ?",
                        new String[] { gguid }, null);
                loader = cursorLoader;
                break;
            default:
                loader = super.handleCreateLoader(id, args);
        }
        return loader;
    }

    @Override
    protected void processCursor(int loaderID, Cursor cursor) {
        switch (loaderID) {
            case Constants.LOADER_ID_DETAILS:
                detailsCursor = cursor;
                is_loaded = true;
                logCursorData(cursor);
                getHeaderInfo(cursor);
                checkNotesFieldEditable(cursor);
                mAdapter.setData(cursor);
                checkHideLoader();
                if (!isParallelEditingError() && !editMode)
                    checkDetailsIsWriteable(cursor);

                break;
            default:
                super.processCursor(loaderID, cursor);
        }
    }

    /**
     * Hides the darkener only after the details cursor has arrived; is_loaded is never reset in
     * this class.
     */
    private void checkHideLoader() {
        if (is_loaded) {
            setLoaderWithDarkenerOn(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        mAdapter.setData(null);
    }

    /**
     * Turns edit mode on/off.
     */
    @Override
    protected void onSetEditMode(boolean pEditMode) {
        editMode = pEditMode;

        crashFixOnKitKatOnSetEditMode(pEditMode);

        setButtons(pEditMode);

        final TabController tc;
        Layer layer;
        XrmLogger.logger().w("setEditMode:" + pEditMode);

        tc = getParentTabController();
        // On tablets, a null tab controller returns before the buttons or the adapter are updated.
        if (!isPhone) {
            // handle visibility
            if (tc == null)
                return;
            // Darkens the left and right panels of the top layer and hides the action bar while
            // editing. Any exception here, such as a missing layer, is logged, and the button
            // visibility below is still switched.
            try {
                layer = tc.getTopLayer();
                layer.getLeftPanel().setForcedDarkener(pEditMode);
                layer.getRightPanel().setForcedDarkener(pEditMode);
                ((XRMBrowser) getActivity()).hideActionBar(pEditMode);
            } catch (Exception e) {
                e.printStackTrace();
                XrmLogger.logger().e("No underlaying layer found!");
            }

            if (pEditMode) {
                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
            } else {
                editButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }
        } else {
            // On phones all three buttons, the dossier footer and the drawer are hidden while
            // editing. Read mode shows the footer and drawer again but does not show the buttons
            // here.
            if (pEditMode) {
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                footer.setVisibility(View.GONE);
                getLayer().setDrawerVisibility(View.GONE);
            } else {
                footer.setVisibility(View.VISIBLE);
                getLayer().setDrawerVisibility(View.VISIBLE);
            }
            setupPhoneNavigationBar();
        }

        mAdapter.setEditMode(pEditMode);
        mAdapter.setNewMode(newMode);
        mAdapter.setData(detailsCursor);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Reads the KEYWORD column from the first row; an empty cursor leaves the title and header
     * unchanged. On tablets an empty keyword becomes the unknown-job text, and on phones the layer
     * takes getFragmentTitle, which depends on the mode rather than the keyword.
     */
    private void getHeaderInfo(Cursor cursor) {
        TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);
        if (cursor.moveToFirst()) {
            fragmentTitle = CursorUtility.getString(cursor, Job.KEYWORD.name);
            if (!isPhone) {
                if (Utility.isEmpty(fragmentTitle)) {
                    fragmentTitle = getString(R.string.unknown_job);
                }
                if (getLayer() != null)
                    getLayer().setLayerName(fragmentTitle);
            } else {
                if (getLayer() != null)
                    getLayer().setLayerName(getFragmentTitle());
            }
            mainText.setText(R.string.details);
        }
    }

    /**
     * Each message is dropped without any handling when the controller reports the browser is not
     * running.
     */
    private BaseDetailsHandler handler = new BaseDetailsHandler() {

        @Override
        public void handleMessage(Message msg) {
            int error_code = 0;
            if (controller.isBrowserRunning()) {
                boolean fragmentChanged = false;
                switch (msg.what) {
                
                    // saving finished
                    case Constants.TASK_ID_CLOSE_EDIT:
                        // A null bundle means success: a save thread whose update returned exactly
                        // 1 row sends no bundle, so has_error stays false, edit mode ends and the
                        // details reload. For example, an update returning 0 rows arrives as
                        // KEY_SAVING_ERROR with code 0 and shows the not-saved text.
                        setSendToServerText(false);
                        boolean has_error = false;
                        try {
                            Bundle b = msg.getData();
                            setParallelEditingError(false);
                            if (b != null) {
                                if (b.containsKey("KEY_CREATING_ERROR") && b.getBoolean("KEY_CREATING_ERROR")) {
                                    has_error = true;
                                    if (b.containsKey("KEY_ERROR_CODE")) {
                                        error_code = b.getInt("KEY_ERROR_CODE");
                                    }
                                    // 200: no connection to the server
                                    showAlertDialog(getString(R.string.new_job),
                                            (error_code == 200) ? getString(R.string.error_cant_save_no_connection_to_server)
                                                    : getString(R.string.data_object_not_created));
                                } else if (b.containsKey("KEY_SAVING_ERROR") && b.getBoolean("KEY_SAVING_ERROR")) {
                                    has_error = true;
                                    error_code = b.getInt("KEY_ERROR_CODE"); 
                                    // 101: parallel editing on the server
                                    showAlertDialog(getString(R.string.jobs), 
                                            (error_code == 200) ? getString(R.string.error_cant_save_no_connection_to_server)
                                                    : ((error_code == 101) ? getString(R.string.server_error_parallel_editing)
                                                            : getString(R.string.data_object_not_saved)));
                                    if (error_code == 101) {
                                        setParallelEditingError(true);
                                    }
                                }
                            }

                            // On success the buttons are rebuilt for the whole view after leaving
                            // edit mode. On error the user stays in edit mode and only the
                            // darkener is removed.
                            if (!has_error) {
                                setEditMode(false);
                                initButtons(view);
                            } else {
                                setLoaderWithDarkenerOn(false);
                            }

                            // The reload is skipped only when a new record failed to be created,
                            // since there is no gguid to load. After a failed update the details
                            // are reloaded anyway, using the existing loader if there is one and
                            // creating it otherwise.
                            if (!(has_error && newMode)) {
                                // reload details
                                try {
                                    Loader<Cursor> loader = getLoaderManager().getLoader(Constants.LOADER_ID_DETAILS);
                                    if (loader != null) {
                                        loader.forceLoad();
                                    } else {
                                        getLoaderManager().initLoader(Constants.LOADER_ID_DETAILS, null,
                                                JobDetailsFragment.this);
                                    }
                                } catch (IllegalStateException e) {
                                    XrmLogger.logger().e("ERROR", e);
                                }
                                refreshCockpit();
                            }
                        } finally {
                            // The lock stays held only when the fragment is still in new mode and
                            // no error came back; in every other case it is freed here.
                            if (!newMode || has_error) {
                                freeButtonLock();
                            }       
                        }
                        break;

                    // A successful insert sends TASK_ID_END_NEW_MODE with KEY_OPEN and then
                    // TASK_ID_CLOSE_EDIT with the same bundle. This branch reloads the top layer
                    // with details, categories (using the current searchExp and -1) and dossier
                    // fragments for that gguid.
                    case Constants.TASK_ID_END_NEW_MODE:
                    case Constants.TASK_ID_OPEN_DETAILS:
                        try {
                            Bundle b = msg.getData();
                            if (b != null && b.containsKey("KEY_OPEN")) {
                                Gguid gguid = new Gguid(b.getString("KEY_OPEN"));
                                final TabController tabController = getParentTabController();
                                FragmentBase.theTopLayerOf(tabController).reload(FragmentFactory.details(gguid))
                                        .reload(FragmentFactory.categories(gguid, searchExp, -1))
                                        .reload(FragmentFactory.dossier(gguid));
                            }
                        } finally {
                            // fragmentChanged stays false in this branch, so the lock is released
                            // here after the reload.
                            if (!fragmentChanged) {
                                freeButtonLock();
                            }
                        }

                        break;
                    
                    // Every other id, including the start-new-mode message from onCreateView, is
                    // handled by the base handler.
                    default:
                        super.handleMessage(msg);

                }

            }
        };

    };

    /**
     * Controls cancel for a new record: when it was opened from the left panel, cancel does not
     * move back a layer and does release the button lock.
     */
    public void setOpenedFromLeft(boolean fromLeft) {
        newModeFromLeftPanel = fromLeft;
    }

    /**
     * Opens date chooser.
     */
    @Override
    public void openDatePickerDialogFor(DateEditControl date) {
        if (selected_date == null) {
            selected_date = date;
            DateTimeSelectorDialogFragment newFragment;
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            newFragment = DateTimeSelectorDialogFragment.newInstance(
                    (date.getTimeStamp() == 0) ? c.getTimeInMillis() : date.getTimeStamp(),
                    new GregorianCalendar(1900, Calendar.JANUARY, 1).getTimeInMillis(), new GregorianCalendar(2040, Calendar.DECEMBER, 31)
                            .getTimeInMillis(), false, false, false, DateTimeSelectorDialogFragment.Show.DATE_AND_TIME);
            newFragment.setOnDateSetListener(this);
            newFragment.showDialog(controller, fragmentManager);
        }
    }

    @Override
    public void onDateSet(long timeMillis) {
        String fn = selected_date.getField().getFieldName();
        if (fn.equals(Job.START_DT.name) || fn.equals(Job.END_DT.name)) {
            mAdapter.autoSetDateFieldFrom(fn, Job.START_DT.name, Job.END_DT.name, timeMillis, true, false);
        } else {
            selected_date.setTimeStamp(timeMillis);
            selected_date.refresh();
        }
        selected_date = null;
    }

    @Override
    public void onClearDate() {
        onDateSet(0);
    }

    @Override
    public void onCancelDate() {
        selected_date = null;
    }

    @Override
    public Command createCancelCommand() {
        return new Command() {

            @Override
            public void execute() {
                if (getButtonLock()) {
                    try {
                        // reset details in read mode
                        controller.hideKeyboard();
                        setEditMode(false);

                        // go back to the previous layer if the new entity was opened from a list
                        if (newMode && !newModeFromLeftPanel) {

                            TabController tc = getParentTabController();
                            if (tc != null) {
                                if (tc.getCurrentLayerPosition() > 0) {
                                    tc.showPreviousLayer();
                                }
                            } else {
                                return;
                            }
                        }
                    } finally {
                        // For a new record opened from a list, the lock is not released on cancel.
                        if (!newMode || newModeFromLeftPanel) {
                            freeButtonLock();
                        }
                    }
                }
            }
        };
    }

    @Override
    public Command createSaveCommand() {
        return new Command() {

            @Override
            public void execute() {
                if (getButtonLock()) {
                    boolean threadStarted = false;
                    try {
                        if (editMode) {
                            if (isOnline()) {
                                controller.hideKeyboard();
                                final ContentValues values = mAdapter.getContentValues();
                                boolean wrongDate = false;

                                // The date check runs only when both START_DT and END_DT are in
                                // the values. An empty or missing string counts as 0, and
                                // putDuration is called with these numbers before validation. For
                                // example, a start of 10:00 and an end of 09:00 on the same day
                                // gives startDate > endDate, so nothing is saved.
                                if (values.containsKey(Job.START_DT.name)
                                        && values.containsKey(Job.END_DT.name)) {

                                    Calendar startCal = null;
                                    Calendar endCal = null;

                                    if (values.containsKey(Job.START_DT.name)) {
                                        String date = values.getAsString(Job.START_DT.name);
                                        if (date != null && !date.equals("")) {
                                            startCal = DateConverter.getCalendarFromString(date, false);
                                        }
                                    }

                                    if (values.containsKey(Job.END_DT.name)) {
                                        String date = values.getAsString(Job.END_DT.name);
                                        if (date != null && !date.equals("")) {
                                            endCal = DateConverter.getCalendarFromString(date, false);
                                        }
                                    }

                                    final long startDate = (startCal != null) ? startCal.getTimeInMillis() : 0;
                                    final long endDate = (endCal != null) ? endCal.getTimeInMillis() : 0;
                                    putDuration(values, startDate, endDate);

                                    if (startDate <= 0 || endDate <= 0 || startDate > endDate) {
                                        wrongDate = true;
                                    }

                                }

                                if (!wrongDate) {
                                    setLoaderWithDarkenerOn(true);
                                    // Save values
                                    new Thread() {

                                        public void run() {
                                            boolean handlerCalled = false;
                                            Bundle msg = null;
                                            try {
                                                // An insert counts as successful only when the
                                                // returned URI is non-null and its path is not under
                                                // the error-log URI. The new gguid is the last path
                                                // segment, so a URI ending in /job/ABC gives ABC.
                                                if (newMode) {
                                                    Uri newJobUri = contentResolver.insert(entities.job.getContentUri(),
                                                            values);
                                                    if (newJobUri != null
                                                            && !newJobUri.getPath().startsWith(
                                                                    entities.errorLog.getContentUri().getPath())) { // not in error
                                                        newMode = false;
                                                        String uri = newJobUri.toString();
                                                        gguid = uri.substring(uri.lastIndexOf('/') + 1);
                                                        doImplicitLinking(uri);
                                                        msg = new Bundle();
                                                        msg.putString("KEY_OPEN", gguid);
                                                        messageToUIThread(handler, Constants.TASK_ID_END_NEW_MODE, msg);
                                                        handlerCalled = true;
                                                    } else {
                                                        msg = new Bundle();
                                                        msg.putBoolean("KEY_CREATING_ERROR", true);
                                                        // A failed insert always carries KEY_CREATING_ERROR.
                                                        // An error code of timeout or connect is turned into
                                                        // 200, which the handler shows as no connection to
                                                        // the server.
                                                        if (newJobUri != null) {
                                                            String error_code = getInsertErrorCode(newJobUri);
                                                            XrmLogger.logger().e(
                                                                    "INSERT ERROR CODE: " + error_code);
                                                            if (error_code.equals("timeout")
                                                                    || error_code.equals("connect")) {
                                                                msg.putInt("KEY_ERROR_CODE", 200);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // An update must change exactly 1 row; any other
                                                    // count is passed on as KEY_ERROR_CODE, and the
                                                    // handler treats 101 as parallel editing.
                                                    values.put(Job.GGUID.name, gguid);
                                                    int error_code = contentResolver.update(
                                                            Uri.withAppendedPath(entities.job.getContentUri(), gguid),
                                                            values, null, null);
                                                    if (error_code != 1) {
                                                        msg = new Bundle();
                                                        msg.putBoolean("KEY_SAVING_ERROR", true);
                                                        msg.putInt("KEY_ERROR_CODE", error_code);
                                                    }
                                                }
                                                messageToUIThread(handler, Constants.TASK_ID_CLOSE_EDIT, msg);
                                                handlerCalled = true;
                                            } finally {
                                                // If insert or update throws before a message is
                                                // posted, this releases the lock, because no handler
                                                // call will do it.
                                                if (!handlerCalled) {
                                                    freeButtonLock();
                                                }
                                            }
                                        };
                                    }.start();
                                    setSendToServerText(true);
                                    threadStarted = true;
                                } else {
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    Fragment prev = fragmentManager.findFragmentByTag("dialog");
                                    if (prev != null) {
                                        fragmentTransaction.remove(prev);
                                    }
                                    fragmentTransaction.addToBackStack(null);
                                    String title;
                                    // The dialog title depends on newMode, and the message always
                                    // says the end date comes before the start date.
                                    if (newMode)
                                        title = getString(R.string.data_object_not_created);
                                    else
                                        title = getString(R.string.data_object_not_saved);

                                    showWrongDateDialog(title);
                                }
                            } else {
                                showNoConnectionAlertDialog();
                            }
                        }
                    } finally {
                        if (!threadStarted) {
                            freeButtonLock();
                        }
                    }

                }
            }
        };
    }

    private void showWrongDateDialog(String title) {
        showAlertDialog(title, getString(R.string.end_date_prevents_start_date));
    }

    @Override
    public String getFragmentTitle() {
        String s = null;
        try {
            s = getString(newMode ? R.string.new_job : R.string.job);
        } catch (IllegalStateException ignore) {
            // fragment is not attached to any context..
        }
        return s;
    }
    
    @Override
    protected ProviderEntity getProviderEntity() {
        return entities.job;
    }
    
    @Override
    protected FormSchema instantiateFormSchema() {
        return null;
    }
    
    @Override
    protected int getNewRecordTitleResId() {
        return R.string.new_job;
    }
    
    @Override
    protected String getLoaderText() {
        return send_data_to_server ? getString(R.string.send_data_to_server) : super.getLoaderText();
    }
    
    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_jobs;
    }
}
