/*
 * Shows one project record as an editable list of form fields and saves the edits back through a
 * content provider. A CursorLoader fetches the row by gguid and fills the adapter. The edit, save
 * and cancel commands switch between view and edit mode. Saving checks the start and end dates,
 * then inserts or updates the row on a worker thread and posts the result to a UI-thread handler.
 * That handler shows any error, releases the shared button lock, and either reloads the details or
 * reopens the layers for a newly created project.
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
import de.fentaro.gwx5.adapter.control.ColleagueControl;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.DateEditControl;
import de.fentaro.gwx5.adapter.typed.details.ProjectDetailsAdapter;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.wrapper.CommandWrapperClickListener;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.dialog.DateTimeSelectorDialogFragment;
import de.fentaro.gwx5.fragment.dialog.ParticipantDialogFragment;
import de.fentaro.gwx5.interfaces.ParticipantDialogFragmentListener;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.Project;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Acts as the click listener for its own details list, as the date dialog's callback target and as
 * the participant dialog's listener, so all three dialogs report back into this instance's adapter
 * and fields.
 */
public class ProjectDetailsFragment extends BaseDetailsFragment implements
																 AdapterView.OnItemClickListener,
																 DateTimeSelectorDialogFragment.OnDateSetListener,
																 ParticipantDialogFragmentListener {

	/**
	 * Records which colleague field the pending participant dialog is for. onItemClick sets these
	 * and onOkParticipantDialog reads them, and at most one is true after an owner or deputy tap.
	 */
	private boolean isProjectOwnerSelected = false;
	private boolean isDeputySelected = false;

	/**
	 * Runs on the UI thread and handles messages posted by the save thread and by onItemClick, so
	 * view and loader work never happens on the worker thread.
	 */
	private BaseDetailsFragment.BaseDetailsHandler handler = new BaseDetailsFragment.BaseDetailsHandler() {
        @Override
        public void handleMessage(Message msg) {
            // When the browser is not running, every message is dropped here, including its
            // button-lock release.
            if (controller.isBrowserRunning()) {
                switch (msg.what) {
                // The save thread posts this after every update and after a failed insert. A null
                // bundle, or one carrying only KEY_OPEN, counts as success.
                case Constants.TASK_ID_CLOSE_EDIT: { // data saved
                    setSendToServerText(false);
                    boolean has_error = false;
                    try {
                        Bundle b = msg.getData();
                        setParallelEditingError(false);
                        if (b != null) {
                            if (b.containsKey("KEY_CREATING_ERROR") && b.getBoolean("KEY_CREATING_ERROR")) {
                                has_error = true;
                                // A creation error without KEY_ERROR_CODE falls back to 0 and
                                // shows the generic "not created" text. Only 200, set by the save
                                // thread for timeout or connect failures, selects the
                                // no-connection text.
                                int error_code = b.containsKey("KEY_ERROR_CODE") ? b.getInt("KEY_ERROR_CODE") : 0;
                                showAlertDialog(getString(R.string.new_project),
                                        error_code == 200
                                                ? getString(R.string.error_cant_save_no_connection_to_server)
                                                : getString(R.string.data_object_not_created));
                            } else if (b.containsKey("KEY_SAVING_ERROR") && b.getBoolean("KEY_SAVING_ERROR")) {
                                has_error = true;
                                // For updates the code is the row count returned by the provider.
                                // For example, 0 rows yields the generic "not saved" text, while
                                // 101 selects the parallel-editing text and 200 the no-connection
                                // text.
                                int error_code = b.getInt("KEY_ERROR_CODE");
                                showAlertDialog(getString(R.string.project),
                                        error_code == 200
                                                ? getString(R.string.error_cant_save_no_connection_to_server)
                                                : error_code == 101
                                                        ? getString(R.string.server_error_parallel_editing)
                                                        : getString(R.string.data_object_not_saved));
                                // Marking the parallel-editing error makes processCursor skip
                                // checkDetailsIsWriteable when the reload below delivers the row.
                                if (error_code == 101) {
                                    setParallelEditingError(true);
                                }
                            }
                        }

                        // On success the form returns to view mode. On error it stays editable
                        // with only the overlay removed, so the user can correct the data and save
                        // again.
                        if (!has_error) {
                            setEditMode(false);
                            initButtons(view);
                        } else {
                            setLoaderWithDarkenerOn(false);
                        }

                        // The reload is skipped only when an insert failed: newMode is still true
                        // and no row was stored for the loader to fetch.
                        if (!has_error || !newMode) {
                            try {
                                // Reuses the existing details loader when there is one and creates
                                // it otherwise. The catch keeps a LoaderManager failure, for
                                // example while the fragment is detached, from escaping the
                                // handler.
                                Loader<Cursor> loader = getLoaderManager().getLoader(Constants.LOADER_ID_DETAILS);
                                if (loader != null) {
                                    loader.forceLoad();
                                } else {
                                    getLoaderManager().initLoader(Constants.LOADER_ID_DETAILS, null, ProjectDetailsFragment.this);
                                }
                            } catch (IllegalStateException e) {
                                XrmLogger.logger().e("ERROR", e);
                            }
                            refreshCockpit();
                        }
                    } finally {
                        // The lock stays held only when the fragment is still in new mode and no
                        // error occurred. In every other case it is released here.
                        if (!newMode || has_error)
                            freeButtonLock();
                    }
                    break;
                }
                case Constants.TASK_ID_DISPLAY_PARTICIPANTS_DIALOG: { // ask for participant
                    // msg.obj is the user profile's list posted by onItemClick. The user's choice
                    // comes back through onOkParticipantDialog.
                    ArrayList<ParticipantData> participants = (ArrayList<ParticipantData>) msg.obj;
                    ParticipantDialogFragment dialog = ParticipantDialogFragment.newInstance(3, participants,
                            null, 0, false, ProjectDetailsFragment.this);
                    dialog.showDialog(controller, fragmentManager);
                    break;
                }
                // END_NEW_MODE is posted by the save thread after a successful insert, with
                // KEY_OPEN holding the new gguid. The top layer then reloads its details,
                // categories and dossier fragments for that gguid, in that order.
                case Constants.TASK_ID_END_NEW_MODE:
                case Constants.TASK_ID_OPEN_DETAILS: { // open the saved project
                    boolean fragmentChanged = false;
                    try {
                        Bundle b = msg.getData();
                        if (b != null && b.containsKey("KEY_OPEN")) {
                            Gguid gguid = new Gguid(b.getString("KEY_OPEN"));
                            TabController tabController = getParentTabController();
                            FragmentBase.theTopLayerOf(tabController)
                                    .reload(FragmentFactory.details(gguid))
                                    .reload(FragmentFactory.categories(gguid, searchExp, -1))
                                    .reload(FragmentFactory.dossier(gguid));
                        }
                    } finally {
                        // Releases the button lock taken by the save command, even if the layer
                        // reload threw.
                        if (!fragmentChanged)
                            freeButtonLock();
                    }
                    break;
                }
                // Anything not handled here goes to the base handler, including
                // TASK_ID_START_NEW_MODE posted from onCreateView.
                default:
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    };

	/**
	 * Creates the fragment and hands the record's gguid to initFragment before returning it.
	 */
	public static ProjectDetailsFragment newInstance(String gguid) {
		final ProjectDetailsFragment newFragment =
				new ProjectDetailsFragment();
		newFragment.initFragment(gguid);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The base class supplies the outer view. The details layout inflated below is added into
		// its fragmentContent container at the end of this method.
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		final View v = inflater.inflate(R.layout.fragment_details, container, false);

		initButtons(v);
        editButton = ((ImageButton) v.findViewById(R.id.btnEdit));
        saveButton = ((ImageButton) v.findViewById(R.id.btnEditSave));
        cancelButton = ((ImageButton) v.findViewById(R.id.btnEditCancel));

        ListView list = (ListView) v.findViewById(R.id.listDetails);
        list.setOnItemClickListener(this);

		// The placeholder footer is added first, so on phones it sits above the dossier footer in
		// the list.
		View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);

		crashFixOnKitKatInit(inflater, container, list);

        if (isPhone) {
            v.findViewById(R.id.details_header).setVisibility(View.GONE);
            // footer is kept in a field because onSetEditMode hides it in edit mode and shows it
            // again afterwards.
            footer = inflater.inflate(R.layout.include_dossier_button, null);
            final TabController tabCtrlr = getParentTabController();
            Button btnOpenDossier = (Button) footer.findViewById(R.id.dossierOpen);

            btnOpenDossier.setTextColor(resources.getColor(R.color.white));
            btnOpenDossier.setText(R.string.dossier);
            btnOpenDossier.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // The phone's dossier button opens the tab controller's drawer instead
                            // of switching fragments.
                            tabCtrlr.requestDrawerOpenWithAnimation();
                        }
                    }
            );

            list.addFooterView(footer);
        } else {
            // Tablets wire the edit, save and cancel commands directly. The edit button is only
            // visible when hasEditPermission allows it.
            editButton.setVisibility(hasEditPermission() ? View.VISIBLE : View.GONE);
            editButton.setOnClickListener(new CommandWrapperClickListener(createEditCommand()));
            saveButton.setOnClickListener(new CommandWrapperClickListener(createSaveCommand()));
            cancelButton.setOnClickListener(new CommandWrapperClickListener(createCancelCommand()));
        }

        // The adapter starts without a cursor. Rows arrive later through processCursor once the
        // details loader finishes.
        mAdapter = new ProjectDetailsAdapter(getActivity(), getFormSchema(), null);
        mAdapter.setTypedAdapterListener(this);

        if (newMode) {
            mAdapter.setNewMode(true);
        }

		list.setAdapter(mAdapter);

		// load the project data, or the form schema first if it isn't loaded yet
		if (!initialized && !newMode) {
            // initialized prevents a recreated view from starting this loader again. The overlay
            // switched on here is turned off by checkHideLoader once the details cursor has
            // arrived.
            getLoaderManager().initLoader(isFormSchemaLoaded() ? 19 : 16, null, this);
			initialized = true;
			setLoaderWithDarkenerOn(true);
		}

        // For a new mode, get the form schema if we haven't already.
        if (newMode) {
            // With the schema already available, new mode starts through the handler. Otherwise
            // the additional-fields loader runs first and the overlay covers the form meanwhile.
            if (isFormSchemaLoaded()) {
                messageToUIThread(handler, Constants.TASK_ID_START_NEW_MODE, null);
            } else {
                getLoaderManager().initLoader(Constants.LOADER_ID_ADDITIONAL_FIELDS, null, this);
                setLoaderWithDarkenerOn(true);
            }
        }

        // Phones always start in view mode and build their navigation bar from that state.
        if (isPhone) {
            setEditMode(false);
            setupPhoneNavigationBar();
        }

        ViewGroup topContent = (ViewGroup) view.findViewById(R.id.fragmentContent);
        topContent.addView(v);

		return view;
	}

    @Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		Loader<Cursor> loader = null;
		switch (id) {
		case Constants.LOADER_ID_DETAILS:
			// The gguid is both appended to the project content URI and passed as the GGUID
			// selection argument.
			Uri URI = Uri.withAppendedPath(entities.project.getContentUri(), gguid);
			loader =
					new CursorLoader(getActivity(), URI, null, Project.GGUID.name + " = ?",
							new String[] { gguid }, null);
			break;
		default:
			// Every other loader id, such as the form-schema loaders, is created by the base
			// class.
			loader = super.handleCreateLoader(id, args);
			break;
		}
		return loader;
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		switch (loaderID) {
		case Constants.LOADER_ID_DETAILS:
			// The cursor is kept in detailsCursor because onSetEditMode hands it to the adapter
			// again on every mode change.
			detailsCursor = cursor;
			is_loaded = true;
			logCursorData(cursor);
			getHeaderInfo(cursor);
            checkNotesFieldEditable(cursor);
			mAdapter.setData(cursor);
			checkHideLoader();
			// The writeable check is skipped while editing or after a parallel-editing error, so a
			// reload triggered by a failed save does not change the form's state.
			if (!isParallelEditingError() && !editMode)
				checkDetailsIsWriteable(cursor);
			break;
		default:
			super.processCursor(loaderID, cursor);
			break;
		}
	}
	
	/**
	 * is_loaded is only set by the details case of processCursor, so an overlay raised while the
	 * form schema loads stays visible until the project row has arrived.
	 */
	private void checkHideLoader() {
		if (is_loaded == true) setLoaderWithDarkenerOn(false);
	}

    @Override
	public void onLoaderReset(Loader<Cursor> loader) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		// Clears the adapter's data so it stops showing the old cursor once the loader releases
		// it.
		mAdapter.setData(null);
	}

    @Override
	protected void onSetEditMode(boolean editMode) {
		// Applies the mode to the layer, the buttons and the adapter. On tablets it also darkens
		// both side panels of the top layer and hides the action bar while editing.
		crashFixOnKitKatOnSetEditMode(editMode);

		this.editMode = editMode;

		XrmLogger.logger().w("editMode:" + editMode);

        setButtons(editMode);

        TabController tc = getParentTabController();

        if (!isPhone) {
            // Without a tab controller, the method returns before the button visibility and the
            // adapter are updated.
            if (tc == null) return;
            // Any failure here, such as a missing layer or panel, is only logged, and the buttons
            // below are still switched.
            try {
                Layer layer = tc.getTopLayer();
                layer.getLeftPanel().setForcedDarkener(editMode);
                layer.getRightPanel().setForcedDarkener(editMode);
                ((XRMBrowser) getActivity()).hideActionBar(editMode);
            } catch (Exception e) {
                e.printStackTrace();
                XrmLogger.logger().e("No underlaying layer found!");
            }
            if (editMode) {
                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
            } else {
                editButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }
        } else {
            // In edit mode, phones hide all three buttons, the dossier footer and the drawer.
            // Leaving edit mode only restores the footer and drawer, and the navigation bar then
            // provides the actions.
            if (editMode) {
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

		mAdapter.setEditMode(editMode);
		mAdapter.setNewMode(newMode);

		//set cursor data @mode change
		mAdapter.setData(detailsCursor);

		mAdapter.notifyDataSetChanged();
	}

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Event lock 2 stops a second tap from opening another participant dialog. It is released
		// once the tap has been handled.
		if (controller.getEventLock(2)) {
			// Only proceeds when the user profile has a list, and that same list is passed to the
			// participant dialog.
			ArrayList<ParticipantData> userList = controller.getUserProfile().getUgrList();
			if (userList != null) {
                Control control = (Control)mAdapter.getItem(position);

				// colleague, controller dialog
				if (control instanceof ColleagueControl) {
					// The dialog is posted, not shown directly. Because this click also runs on
					// the UI thread, the flags below are set before the handler opens the dialog.
					messageToUIThread(handler, Constants.TASK_ID_DISPLAY_PARTICIPANTS_DIALOG, controller
							.getUserProfile().getUgrList());
					// For a colleague field that is neither the normal owner field nor the normal
					// deputy field, the dialog still opens but both flags keep their previous
					// values.
					if (control.getField().getFieldName().equals(Project.PROJECTOWNER.name)
							&& control.getField().isNormalField()) {
						isProjectOwnerSelected = true;
						isDeputySelected = false;
					}
					if (control.getField().getFieldName().equals(Project.DEPUTY.name)
							&& control.getField().isNormalField()) {
						isProjectOwnerSelected = false;
						isDeputySelected = true;
					}
				}
			}
			// The event lock is released as soon as the tap is handled, before the posted dialog
			// appears.
			controller.freeEventLock();
		}
	}

	private void getHeaderInfo(Cursor cursor) {
		TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);

		// An empty cursor leaves the title, layer name and header text unchanged.
		if (cursor.moveToFirst()) {
			this.fragmentTitle =
					CursorUtility.getString(cursor, Project.KEYWORD.name);

            // Tablets name the layer after the project's keyword, or the unknown-project text when
            // it is empty. Phones use getFragmentTitle, which is the "new project" or "project"
            // text.
            if (!isPhone) {
                if (Utility.isEmpty(fragmentTitle)) {
                    fragmentTitle = getString(R.string.unknown_project);
                }
                if (getLayer() != null) {
                    getLayer().setLayerName(fragmentTitle);
                }
            } else {
                if (getLayer() != null) {
                    getLayer().setLayerName(getFragmentTitle());
                }
            }

            mainText.setText(R.string.details);
		}
	}

	public void setOpenedFromLeft(boolean fromLeft) {
		// Read by the cancel command: when true, cancelling a new record keeps the current layer
		// instead of stepping back one.
		this.newModeFromLeftPanel = fromLeft;
	}

	/* ---------------------------------------------------------------------- */
	/* DatePickerDialog */
	/* ---------------------------------------------------------------------- */

	@Override
	public void openDatePickerDialogFor(DateEditControl date) {
		// A non-null selected_date means a picker is already open, so a second request is ignored
		// until onDateSet or onCancelDate clears it.
		if (selected_date == null) {
			selected_date = date;
			// Builds today at local midnight as the default. For example, a call at 14:37 yields
			// today 00:00:00.000, which is used when the control's timestamp is 0.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);

			// Selection is limited to 1900-01-01 through 2040-12-31. Normal fields pick only a
			// date, and other fields pick a date and time.
			DateTimeSelectorDialogFragment newFragment =
				DateTimeSelectorDialogFragment.newInstance((date.getTimeStamp() == 0 ? c
					.getTimeInMillis() : date.getTimeStamp()),
					new GregorianCalendar(1900, Calendar.JANUARY, 1).getTimeInMillis(),
					new GregorianCalendar(2040, Calendar.DECEMBER, 31).getTimeInMillis(),
					false,
					date.getField().isNormalField(),
					false,
					(date.getField().isNormalField()) ? DateTimeSelectorDialogFragment.Show.DATE_ONLY
						: DateTimeSelectorDialogFragment.Show.DATE_AND_TIME);
			newFragment.setOnDateSetListener(this);
            newFragment.showDialog(controller, fragmentManager);
		}
	}

	@Override
	public void onDateSet(long timeMillis) {
		// Start and end dates go through the adapter's autoSetDateFieldFrom, which receives both
		// field names. Any other date field gets the timestamp directly and is redrawn.
		String fn = selected_date.getField().getFieldName();

        boolean startEndDateChange = fn.equals(Project.STARTDATE.name) || fn.equals(Project.ENDDATE.name);
        if (startEndDateChange) {
			mAdapter.autoSetDateFieldFrom(fn, Project.STARTDATE.name, Project.ENDDATE.name, timeMillis, true,
					false);
		} else {
			selected_date.setTimeStamp(timeMillis);
			selected_date.refresh();
		}
		// Clearing the selection allows the next openDatePickerDialogFor call to open a dialog.
		selected_date = null;
	}

	@Override
	public void onClearDate() {
		// Clearing reuses onDateSet with 0. For an ordinary date field this stores timestamp 0,
		// and the next picker for it then opens on today.
		onDateSet(0);
	}
	
	@Override
	public void onCancelDate() {
		selected_date = null;
	}

	/* ---------------------------------------------------------------------- */
	/* ParticipantDialog */
	/* ---------------------------------------------------------------------- */

	@Override
	public void onDismissParticipantDialog() {
	}

	@Override
	public void onOkParticipantDialog(ArrayList<ParticipantData> selected, int position, int dialogType,
										 boolean hasMultiselect) {
		// Only the first selected participant is used. If neither flag is set, the choice is
		// ignored.
		if (selected != null && !selected.isEmpty()) {
            ParticipantData sp = selected.iterator().next();
            if (isProjectOwnerSelected)
                mAdapter.refreshColleague(sp.getMaintext(), Project.PROJECTOWNER.name);
            else if (isDeputySelected)
                mAdapter.refreshColleague(sp.getMaintext(), Project.DEPUTY.name);
		}
	}

    @Override
	public Command createCancelCommand() {
        // The cancel command leaves edit mode without saving. A new record that was not opened
        // from the left panel also steps back one layer, but only when the tab controller is past
        // its first layer.
        return new Command()
        {
            @Override
            public void execute() {
                if (getButtonLock()) {
                    try {
                        controller.hideKeyboard();
                        setEditMode(false);

                        if (newMode && !newModeFromLeftPanel) {
                            final TabController tc = getParentTabController();
                            if (tc != null) {
                                if (tc.getCurrentLayerPosition() > 0)
                                    tc.showPreviousLayer();
                            }
                        }
                    } finally {
                        // In new mode the button lock is not released here.
                        if (!newMode)
                            freeButtonLock();
                    }
                }
            }
        };
    }

    /**
     * Create a Save button command.
     *
     * @return the save button command.
     */
	@Override
	public Command createSaveCommand() {
        // The save command reads the adapter's values, requires both dates with start not after
        // end, and hands the write to a worker thread. Lock release then moves to that thread or
        // its handler messages.
        return new Command()
        {
            @Override
            public void execute() {
                if (getButtonLock()) {
                    boolean threadStarted = false;
                    try {
                        // Outside edit mode the command does nothing except release the lock in
                        // the finally block.
                        if (editMode) {
                            if (isOnline()) {
                                controller.hideKeyboard();
                                final ContentValues values = mAdapter.getContentValues();

                                Calendar startCal = null;
                                Calendar endCal = null;

                                if (values.containsKey(Project.STARTDATE.name)) {
                                    String date = values.getAsString(Project.STARTDATE.name);

                                    if (date != null && !date.equals("")) {
                                        startCal = DateConverter.getCalendarFromString(date, false);
                                    }
                                }

                                if (values.containsKey(Project.ENDDATE.name)) {
                                    String date = values.getAsString(Project.ENDDATE.name);

                                    if (date != null && !date.equals("")) {
                                        endCal = DateConverter.getCalendarFromString(date, false);
                                    }
                                }

                                // A missing or empty date becomes 0 and fails the check below, so
                                // both dates are required. For example, start 10 March with end 9
                                // March shows the wrong-date dialog, while equal dates pass.
                                long startDate = ((startCal != null) ? startCal.getTimeInMillis() : 0);
                                long endDate = ((endCal != null) ? endCal.getTimeInMillis() : 0);

                                if (startDate > 0 && endDate > 0 && startDate <= endDate) {
                                    setLoaderWithDarkenerOn(true);

                                    // The parsed dates are written back into the values as
                                    // DateConverter timestamp strings before the values are sent
                                    // to the provider.
                                    String startDateString = DateConverter.getTimestampInGenWorldFormat(true, startDate);
                                    String endDateString = DateConverter.getTimestampInGenWorldFormat(true, endDate);

                                    values.put(Project.STARTDATE.name, startDateString);
                                    values.put(Project.ENDDATE.name, endDateString);

                                    // The worker performs the blocking insert or update. It never
                                    // touches views and reports back only through messages to
                                    // handler.
                                    Thread t = new Thread() {
                                        @Override
                                        public void run() {
                                            boolean handlerCalled = false;
                                            try {
                                                Bundle msg = null;
                                                if (newMode) { // insert new project
                                                    Uri newProjectUri = contentResolver.insert(entities.project.getContentUri(), values);

                                                    // An insert counts as failed when the provider
                                                    // returns null or a URI whose path begins with the
                                                    // error-log entity's path.
                                                    if (newProjectUri == null || newProjectUri.getPath().startsWith(entities.errorLog.getContentUri().getPath())) { // error -> show alert dialog
                                                        msg = new Bundle();
                                                        msg.putBoolean("KEY_CREATING_ERROR", true);

                                                        if (newProjectUri != null) {
                                                            String error_code = getInsertErrorCode(newProjectUri);

                                                            XrmLogger.logger().e("INSERT ERROR CODE: " + error_code);
                                                            if (error_code.equals("timeout") || error_code.equals("connect")){	// if is timeout or connect error, sets 200 to the error code, which will be catched by the message handler
                                                                msg.putInt("KEY_ERROR_CODE", 200);
                                                            }
                                                        }
                                                    } else { // newProjectUri != null: success, continue, set edit path
                                                        // newMode is cleared on this worker thread, and the
                                                        // new gguid is the URI's last segment. For example,
                                                        // a URI ending in "/ABC" yields "ABC".
                                                        newMode = false;

                                                        final String uri = newProjectUri.toString();
                                                        gguid = uri.substring(uri.lastIndexOf('/') + 1);
                                                        new Gguid(gguid);

                                                        doImplicitLinking(uri);

                                                        msg = new Bundle();
                                                        msg.putString("KEY_OPEN", gguid);
                                                        // The same bundle is posted again as CLOSE_EDIT
                                                        // below. It carries no error keys, so the handler
                                                        // treats that message as a successful save.
                                                        messageToUIThread(handler, Constants.TASK_ID_END_NEW_MODE, msg);
                                                        handlerCalled = true;
                                                    }
                                                } else { // old mode
                                                    // An update must report exactly one changed row. Any
                                                    // other count is forwarded as the error code.
                                                    values.put(Project.GGUID.name, gguid);

                                                    int error_code = contentResolver.update(Uri.withAppendedPath(entities.project.getContentUri(), gguid), values, null, null);
                                                    if (error_code != 1) {
                                                        msg = new Bundle();
                                                        msg.putBoolean("KEY_SAVING_ERROR", true);
                                                        msg.putInt("KEY_ERROR_CODE", error_code);
                                                    }
                                                }
                                                messageToUIThread(handler, Constants.TASK_ID_CLOSE_EDIT, msg);
                                                handlerCalled = true;
                                            } finally {
                                                // If the worker throws before posting, the lock is
                                                // released here so the buttons do not stay blocked.
                                                if (!handlerCalled)
                                                    freeButtonLock();
                                            }
                                        }
                                    };
                                    t.start();
                                    // threadStarted keeps the finally block from releasing the
                                    // lock, which the worker or handler releases instead.
                                    setSendToServerText(true);
                                    threadStarted = true;
                                } else {
                                    final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    final Fragment prev = fragmentManager.findFragmentByTag("dialog");
                                    if (prev != null) {
                                        fragmentTransaction.remove(prev);
                                    }
                                    fragmentTransaction.addToBackStack(null);

                                    // The dialog title depends on whether a new project was being
                                    // created or an existing one saved.
                                    final String title;
                                    if (newMode) {
                                        title = getString(R.string.data_object_not_created);
                                    } else {
                                        title = getString(R.string.data_object_not_saved);
                                    }

                                    showWrongDateDialog(title);
                                }
                            } else {	// no connection to server
                                // When offline, only an alert is shown. The finally block still
                                // releases the lock.
                                showNoConnectionAlertDialog();
                            }
                        }
                    } finally {
                        if (!threadStarted)
                            freeButtonLock();
                    }
                }
            }
        };
    }

    private void showWrongDateDialog(String titel) {
        showAlertDialog(titel, getString(R.string.end_date_prevents_start_date));
    }

    @Override
    public String getFragmentTitle() {
        String s = null;
        try {
        s = getString(newMode ? R.string.new_project : R.string.project);
        } catch (IllegalStateException e) {
        }
        return s;
    }

    @Override
    protected ProviderEntity getProviderEntity() {
        return entities.project;
    }

    @Override
    protected int getNewRecordTitleResId() {
        return R.string.new_project;
    }

    @Override
    protected FormSchema instantiateFormSchema() {
        return null;
    }

    @Override
    public void populateViewModeMoreOverflow() {
        super.populateViewModeMoreOverflow();

        MoreOverFlowItemFactory itemFactory = new MoreOverFlowItemFactory();

        moreOverflowItems.add(itemFactory.getCommonItem(2));
        moreOverflowItems.add(itemFactory.getCommonItem(0));
        moreOverflowItems.add(itemFactory.getCommonItem(1));
        moreOverflowItems.add(itemFactory.getCommonItem(4));
    }

    @Override
    protected String getLoaderText() {
        // Shows the sending text while send_data_to_server is set, and the base text otherwise.
        // The save command and handler switch this through setSendToServerText.
        return send_data_to_server ? getString(R.string.send_data_to_server) : super.getLoaderText();
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_projects;
    }
}
