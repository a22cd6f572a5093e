/*
 * Shows one appointment or holiday entry as a list of form rows, lets the user create, edit, leave
 * or delete it, and manages its participants, access rights and linked contacts. Loading starts in
 * init(), which starts one loader; processCursor then starts the next loader from each result, for
 * example details, then the participant list, then permissions, then linked contacts.
 * checkHideLoader merges the details and participant cursors into the adapter once both are ready.
 * Saving, leaving and deleting run on background threads that call the ContentResolver and post
 * TASK_ID messages to the handler, which does the UI work. Access-right changes go into tempRights
 * while editing and are copied into rights after a save. Button and event locks block repeated
 * clicks, and every code path must release the lock it took.
 */
package de.fentaro.gwx5.fragment.details;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.SmartDesignProduct;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.activity.XRMBrowser;
import de.fentaro.gwx5.adapter.control.AddMoreButtonControl;
import de.fentaro.gwx5.adapter.control.ButtonControl;
import de.fentaro.gwx5.adapter.control.CheckboxControl;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.DateEditControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.control.TwoRowsEditControl;
import de.fentaro.gwx5.adapter.typed.AppointmentDetailsAdapter;
import de.fentaro.gwx5.adapter.typed.TypedAdapter;
import de.fentaro.gwx5.cache.ThumbnailLoader;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.CommandWithEventLock;
import de.fentaro.gwx5.command.NullCommand;
import de.fentaro.gwx5.command.wrapper.CommandWrapperClickListener;
import de.fentaro.gwx5.command.wrapper.EventLockWrapperCommand;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.field.RadioGroupField;
import de.fentaro.gwx5.fragment.CalendarListFragment;
import de.fentaro.gwx5.fragment.CockpitFragment;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.dialog.DateTimeSelectorDialogFragment;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.fragment.dialog.ParticipantDialogFragment;
import de.fentaro.gwx5.fragment.dialog.flexible.FlexibleDialog;
import de.fentaro.gwx5.fragment.dialog.flexible.MessageDialog;
import de.fentaro.gwx5.interfaces.OnLoadErrorListener;
import de.fentaro.gwx5.interfaces.ParticipantDialogFragmentListener;
import de.fentaro.gwx5.interfaces.TypedAdapterListener;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.notifier.Notifiable;
import de.fentaro.gwx5.notifier.NullNotifiable;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.ServerProvider;
import de.fentaro.gwx5.provider.entity.ExternalOwner;
import de.fentaro.gwx5.provider.entity.Holiday;
import de.fentaro.gwx5.provider.entity.Participant;
import de.fentaro.gwx5.provider.entity.Permission;
import de.fentaro.gwx5.provider.entity.Schema;
import de.fentaro.gwx5.provider.entity.Ugr;
import de.fentaro.gwx5.provider.entity.details.Appointment;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Contact;
import de.fentaro.gwx5.util.ContactPrefillData;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.Graphics;
import de.fentaro.gwx5.util.LinkData;
import de.fentaro.gwx5.util.LinkedContactHelper;
import de.fentaro.gwx5.util.TimeInterval;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Besides showing details, this fragment is the adapter's listener for checkbox and date rows, the
 * participant dialog's listener and the date picker's listener. The adapter, the handler and the
 * loaders all report back through the methods below.
 */
public class AppointmentDetailsFragment extends BaseDetailsFragment implements AdapterView.OnItemClickListener,
		TypedAdapterListener, ParticipantDialogFragmentListener, DateTimeSelectorDialogFragment.OnDateSetListener,
		LinkedContactHelper.LinkedContactListHelperFragment {

	/**
	 * Bundle key for the list of ParticipantData passed to newInstance. It holds a whole
	 * ArrayList, not a single GGUID, and the value is read back into initialParticipants.
	 */
	private static final String ENTRY_SELECTED_PARTICIPANT_GGUID = "selected_participant_gguid";
	protected static final String ENTRY_START_DATE = "start_date";
	protected static final String ENTRY_IS_HOLIDAY = "is_holiday";
	/**
	 * Used by the shorter newInstance overload and passed on to the adapter as the default
	 * appointment length.
	 */
	public static final TimeInterval DEFAULT_INTERVAL = TimeInterval.HALF_HOUR;

	/**
	 * Set by the leave and delete threads while their provider call runs and reported through
	 * isDeleteMode(). It is reset only when the call did not return 1.
	 */
	private boolean deleteMode = false;
	/**
	 * This flag and the next one choose the progress text in getLoaderText. handleCreateLoader
	 * sets them and the matching process method clears them.
	 */
	private boolean loading_participants = false;
	private boolean loading_linked_contacts = false;
	private OnLoadErrorListener loadErrorListener;
	private boolean isDossier = false;
	/**
	 * Last participant or external-owner cursor. checkHideLoader merges it after detailsCursor.
	 */
	private Cursor participant_cursor;
	private Cursor linkedToCursor;
	private Cursor merged_cursor;
	/**
	 * Address-record GGUID of the participant row last tapped in onItemClick. It decides whether a
	 * contact layer can be opened.
	 */
	private Gguid selectedParticipantGguidOfAddressRecord;
	/**
	 * Special GGUID value meaning that no record exists yet. onCreate compares it
	 * case-insensitively and switches to new mode.
	 */
	public static final String NEW_APPOINTMENT = "NEW_APPOINTMENT";
	private boolean leftFragment;
	private String selectedParticipantGGUID;
	public ArrayList<ParticipantData> initialParticipants;
	/**
	 * Committed access rights, keyed by participant GGUID. amINotParticipant and
	 * isLastParticipantWithEditRight read this map. setRights always replaces it with a copy, so
	 * later edits to the source map do not leak in.
	 */
	private Map<Gguid, ParticipantData> rights = new HashMap<Gguid, ParticipantData>();
	private MessageDialog dialog;
	private TimeInterval defaultInterval;
	private ContactPrefillData prefillableContact;
	private long originalStartTime;
	private long originalEndTime;
	/**
	 * Working copy of rights during editing. onSetEditMode and the participant dialog replace it,
	 * and the adapter changes it through putIntoTempRights and removeFromTempRights. It stays null
	 * until one of those runs.
	 */
	private Map<Gguid, ParticipantData> tempRights;
	protected TextView titleTextView;
	private boolean isHoliday;
	/**
	 * Start time from the arguments, in milliseconds. A value of 0 means none was given, and only
	 * values above 0 are passed to the adapter.
	 */
	private long newAppointmentStart;
	private AppointmentDetailsAdapter mAdapter;
	/**
	 * Read from the details cursor. It decides whether the external-owner loaders or the
	 * participant loaders run, and which permission choices the form offers.
	 */
	private boolean isSyncRecord;
	/**
	 * Start date is needed for reloading proper calendar list
	 */
	private long startDate;
	/**
	 * Together with startDate, this sets the time window for the calendar-list query. Both are
	 * filled from the details cursor only for sync records.
	 */
	private long endDate;
	private Notifiable exchangeSyncLicenseNotifier = new NullNotifiable();
	private boolean isSelfExternalOwnerDecline=false;
	/**
	 * Set when the participant stage is done or not needed, as for holidays and new records.
	 * checkHideLoader waits for it.
	 */
	private boolean isParticipantLoaded;
	private LinkedContactHelper linkedContactHelper;

	/**
	 * Set by the save thread when links were queued. refreshDependantFragments reads and clears
	 * it, so a cockpit left panel refreshes only after such a save.
	 */
	private boolean linkedContactListModified = false;

	/**
	 * Handles the messages posted by loader callbacks, the adapter and the background threads. A
	 * message is dropped when the controller reports that the browser is not running.
	 */
	private BaseDetailsHandler handler = new BaseDetailsHandler() {
		public void handleMessage(Message msg) {
			if (!controller.isBrowserRunning()) {
				return;
			}
			switch (msg.what) {
			// Result of the saveEdit thread. A bundle containing KEY_ERROR_MSG means the save
			// failed: an alert is shown and edit mode stays on. Otherwise edit mode ends and the
			// buttons are rebuilt.
			case Constants.TASK_ID_CLOSE_EDIT:
				setSendToServerText(false);
				boolean has_error = false;
				try {
					Bundle b = msg.getData();
					if (b != null && b.containsKey(KEY_ERROR_MSG)) {
						has_error = true;
						String error_msg = b.getString(KEY_ERROR_MSG);
						setLoaderWithDarkenerOn(false);
						showAlertDialog(getString(newMode ? R.string.new_appointment : R.string.appointment),
								error_msg);
					} else {
						setEditMode(false);
						initButtons(view);
					}

					// After a success editMode is false, so the record is reloaded. After an error
					// the form stays in edit mode, and data is reloaded only for a
					// parallel-editing error so the user gets the server's current version.
					if (!editMode || !has_error || isParallelEditingError()) {
						reloadAppointmentData();
					} else {
						setLoaderWithDarkenerOn(false);
					}
				} finally {
					// The button lock is kept only when the save succeeded while newMode is still
					// set. Every failure releases it.
					if (!newMode || has_error) {
						freeButtonLock();
					}
				}
				break;
			// Result of the delete or leave thread. msg.obj carries the provider's return code,
			// and the value 100 selects the no-writing-permission text. When showAlertDialog
			// returns false, a close-fragment message is posted instead.
			case Constants.TASK_ID_COULDNT_DELETE:
			case Constants.TASK_ID_COULDNT_LEAVE:
				setLoaderWithDarkenerOn(false);
				boolean info = showAlertDialog(
						getString(msg.what == Constants.TASK_ID_COULDNT_DELETE ? R.string.appointment_not_deleted
								: R.string.appointment_not_leaved),
						getString((msg.obj != null && msg.obj instanceof Integer && (Integer) msg.obj == 100) ? R.string.server_error_permission_denied_no_writing_permission
								: R.string.error));
				if (!info) {
					messageToUIThread(AppointmentDetailsFragment.this.handler, Constants.TASK_ID_CLOSE_FRAGMENT, null);
				}
				break;
			// Posted once the form schema is available for a new record. It enters edit mode, sets
			// the new-record title and fills the participant block, with the current user added
			// when no participants were preselected.
			case Constants.TASK_ID_START_NEW_MODE:
				setEditMode(true);
				setLoaderWithDarkenerOn(false);
				if (newMode) {
					TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);
					int resid = getNewRecordTitleResId();
					if (resid > 0) {
						mainText.setText(getString(resid));
					}
					initParticipants();
				}
				break;
			// msg.obj is the list of possible participants. Those whose GGUID matches a row
			// already in the adapter's participant block are passed as preselected, in the
			// adapter's order. Nothing happens when the list is null, but an empty list still
			// opens the dialog.
			case Constants.TASK_ID_DISPLAY_PARTICIPANTS_DIALOG:
				ArrayList<ParticipantData> participants = (ArrayList<ParticipantData>) msg.obj;
				if (participants != null) {
					ArrayList<ParticipantData> selected = new ArrayList<ParticipantData>();
					for (TwoRowsControl p : mAdapter.getParticipants()) {
						for (ParticipantData pd : participants) {
							if (pd.getGguid().equals(p.getGguid())) {
								selected.add(pd);
								break;
							}
						}
					}
					ParticipantDialogFragment dialog = ParticipantDialogFragment.newInstance(
							1, participants, selected, 0, true,
							AppointmentDetailsFragment.this);

					dialog.makeCurrentUserFirst();
					dialog.showDialog(controller, fragmentManager);
				}
				break;
			case Constants.TASK_ID_REFRESH_ADAPTER:
				mAdapter.notifyDataSetChanged();
				break;
			case Constants.TASK_ID_ADDRESSID_ACQUIRED_FROM_PARTICIPANTID:
				openContactDetails((Gguid) msg.obj, false);
				break;
			case Constants.TASK_ID_CLOSE_FRAGMENT:
				// Needs the event lock and closes the fragment only when the top layer is above
				// position 0. The first layer of a tab is never closed here.
				if (controller.getEventLock(2)) {
					if (getParentTabController().getCurrentLayerPosition() > 0) {
						closeFragment();
					}
					controller.freeEventLock();
				}
				break;
			// Posted by the save thread after a new record is inserted. By then gguid already
			// holds the server's new ID. Clearing initialized lets init() start the loaders again
			// for that ID, and the top layer is replaced by a details, calendar and dossier layer
			// for the week that contains startDate.
			case Constants.TASK_ID_END_NEW_MODE:
				boolean fragmentChanged = false;
				try {
					AppointmentDetailsFragment.this.newMode = false;
					if (!isPhone && titleTextView != null) {
						AppointmentDetailsFragment.this.setEditMode(false);
					}
					initialized = false;
					AppointmentDetailsFragment.this.init();
					TabController tabController = getParentTabController();
					if (tabController != null) {
						Gguid gguid = new Gguid(AppointmentDetailsFragment.this.gguid);
						Gguid userGguid = Gguid.optionalGguid("");
						Date date = new Date(DateConverter.startOfTheWeekTimestamp(startDate));
						theTopLayerOf(tabController).replaceWith(
								LayerBuilder.aNewLayer(tabController, context)
										.with(ObjectType.objectTypeAppointment)
										.with(FragmentFactory.details(gguid, isHoliday))
										.with(FragmentFactory.calendarList(date, gguid, isHoliday, initialParticipants,
												userGguid)).with(FragmentFactory.dossier(gguid)));
						fragmentChanged = true;
					}
				} finally {
					// newMode was cleared at the start of this case, so the button lock is freed
					// exactly when no tab controller was found and the layer was not replaced.
					if (!newMode && !fragmentChanged) {
						freeButtonLock();
					}
				}
				break;
			case Constants.TASK_ID_LEAVE_APPOINTMENT:
				setDarkenerOn(true);
				leaveAppointment();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
	/**
	 * Current user's GGUID, read once from the user profile in onCreateView. It is used to find
	 * the user in participant lists, external-owner rows and the rights map.
	 */
	private String self_gguid;

	/**
	 * Makes sure initialParticipants exists and contains at least the current user, then replaces
	 * the adapter's participant block with it. For example, a new appointment opened with no
	 * preselection gets exactly one participant row, for the current user.
	 */
	private void initParticipants() {
		if (initialParticipants == null) {
			initialParticipants = new ArrayList<ParticipantData>();
		}
		addCurrentUserToInitialsParticipantGguid();
		addParticipants(initialParticipants);
	}

	private void addCurrentUserToInitialsParticipantGguid() {
		if (initialParticipants.isEmpty()) {
			initialParticipants.add(controller.getUserProfile().getUserAsParticipantData());
		}
	}

	/**
	 * Same as the full overload, using DEFAULT_INTERVAL as the default appointment length.
	 */
	public static AppointmentDetailsFragment newInstance(boolean left, String appointmentGGUID,
			ArrayList<ParticipantData> selectedParticipantGGUID, boolean is_holiday, String startDate,
			OnLoadErrorListener loadErrorListener, Long originalStartTime, Long originalEndTime) {
		return newInstance(left, appointmentGGUID, selectedParticipantGGUID, is_holiday,
				startDate, loadErrorListener, originalStartTime, originalEndTime, DEFAULT_INTERVAL);
	}

	/**
	 * Only the Bundle arguments survive when the framework recreates the fragment.
	 * loadErrorListener, the original times and defaultInterval are set on the instance directly.
	 * startDate must be a decimal number string, because Long.parseLong throws
	 * NumberFormatException otherwise.
	 */
	public static AppointmentDetailsFragment newInstance(boolean left, String appointmentGGUID,
			ArrayList<ParticipantData> selectedParticipantGGUID, boolean is_holiday, String startDate,
			OnLoadErrorListener loadErrorListener, Long originalStartTime, Long originalEndTime,
			TimeInterval defaultInterval) {
		AppointmentDetailsFragment f = new AppointmentDetailsFragment();
		Bundle args = new Bundle();
		if (appointmentGGUID != null) {
			args.putString("ENTRY_GGUID", appointmentGGUID);
		}
		if (selectedParticipantGGUID != null) {
			args.putSerializable(ENTRY_SELECTED_PARTICIPANT_GGUID, selectedParticipantGGUID);
		}
		args.putBoolean("left_fragment", left);
		args.putBoolean(ENTRY_IS_HOLIDAY, is_holiday);
		if (startDate != null) {
			args.putLong(ENTRY_START_DATE, Long.parseLong(startDate));
		}

		f.setArguments(args);
		f.loadErrorListener = loadErrorListener;
		if (originalStartTime != null) {
			f.originalStartTime = originalStartTime;
		}
		if (originalEndTime != null) {
			f.originalEndTime = originalEndTime;
		}
		f.defaultInterval = defaultInterval;
		f.setActive(true);
		return f;
	}

	/**
	 * Arguments are read after the saved state, so when both are present the arguments win for
	 * participants, side, holiday flag and start time. A gguid equal to NEW_APPOINTMENT turns on
	 * new mode and grants edit permission before any data is loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		if (savedInstanceState != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Recovering saved instance state");
			initialParticipants = (ArrayList<ParticipantData>) savedInstanceState
					.getSerializable(ENTRY_SELECTED_PARTICIPANT_GGUID);
			leftFragment = savedInstanceState.getBoolean("left_fragment", false);
			isHoliday = savedInstanceState.getBoolean(ENTRY_IS_HOLIDAY, false);
			newAppointmentStart = savedInstanceState.getLong(ENTRY_START_DATE, 0);
		}
		if (getArguments() != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Processing arguments");
			initialParticipants = (ArrayList<ParticipantData>) getArguments().getSerializable(
					ENTRY_SELECTED_PARTICIPANT_GGUID);
			leftFragment = getArguments().getBoolean("left_fragment", false);
			isHoliday = getArguments().getBoolean(ENTRY_IS_HOLIDAY, false);
			newAppointmentStart = getArguments().getLong(ENTRY_START_DATE, 0);
		}
		if (gguid.equalsIgnoreCase(NEW_APPOINTMENT)) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "New appointment");
			newMode = true;
			setEditPermission(true);
		}
		XrmLogger.logger().d(
				Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"Initial parameters - left:" + leftFragment + " appointmentGGUID:" + gguid
						+ " selectedParticipantGGUID:" + initialParticipants + " newAppointmentStart"
						+ newAppointmentStart);
	}

	/**
	 * The start time is not written here, because onCreate reads it again from the arguments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(ENTRY_SELECTED_PARTICIPANT_GGUID, initialParticipants);
		outState.putBoolean("left_fragment", leftFragment);
		outState.putBoolean(ENTRY_IS_HOLIDAY, isHoliday);
		XrmLogger.logger().d(
				Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"left:" + leftFragment + " appointmentGGUID:" + gguid + " selectedParticipantGGUID:"
						+ initialParticipants);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

	}

	@Override
	protected TypedAdapter getAdapterMember() {
		return mAdapter;
	}

	/**
	 * super.onCreateView supplies the outer view, and the inflated details layout is added into
	 * its fragmentContent container at the end. Phones hide the header and the edit buttons and
	 * add a dossier footer. Tablets wire the edit, save and cancel commands, and a left-side
	 * fragment never shows save or cancel.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		long time = System.currentTimeMillis();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		View v = inflater.inflate(R.layout.fragment_details, container, false);

		initButtons(v);

		editButton = (ImageButton) v.findViewById(R.id.btnEdit);
		saveButton = (ImageButton) v.findViewById(R.id.btnEditSave);
		cancelButton = (ImageButton) v.findViewById(R.id.btnEditCancel);

		list = (ListView) v.findViewById(R.id.listDetails);
		list.setOnItemClickListener(this);

		FragmentBase.SwipeGestureListener gestureListener = new FragmentBase.SwipeGestureListener(getActivity());
		list.setOnTouchListener(gestureListener);

		final TabController tabCtrlr;
		View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);
		crashFixOnKitKatInit(inflater, container, list);
		if (isPhone) {
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			footer = inflater.inflate(R.layout.include_dossier_button, null);
			tabCtrlr = getParentTabController();
			Button btnOpenDossier = (Button) footer.findViewById(R.id.dossierOpen);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			layoutParams.setMargins(0, 0, 0, (int) Graphics.convertPixelsToDp(40));
			btnOpenDossier.setLayoutParams(layoutParams);
			btnOpenDossier.setTextColor(resources.getColor(R.color.white));
			btnOpenDossier.setText(R.string.dossier);
			btnOpenDossier.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// tabCtrlr was captured when the view was built, so the button opens the
					// drawer of that tab controller.
					tabCtrlr.requestDrawerOpenWithAnimation();
				}
			});
			list.addFooterView(footer);
		} else {
			editButton.setOnClickListener(new CommandWrapperClickListener(createEditCommand()));
			saveButton.setOnClickListener(new CommandWrapperClickListener(createSaveCommand()));
			cancelButton.setOnClickListener(new CommandWrapperClickListener(createCancelCommand()));
			titleTextView = (TextView) v.findViewById(R.id.textFragmentName);
			titleTextView.setText(R.string.details);
			editButton.setVisibility(View.GONE);
			if (leftFragment) {
				cancelButton.setVisibility(View.GONE);
				saveButton.setVisibility(View.GONE);
			} else {
				editButton.setEnabled(false);
			}
		}
		// The adapter gets this fragment's handler so its rows can post TASK_ID messages back,
		// such as the participant dialog request.
		mAdapter = new AppointmentDetailsAdapter(getActivity(), getFormSchema(), gguid, handler, defaultInterval);

		mAdapter.setFragment(this);
		if (newAppointmentStart > 0) {
			mAdapter.setStartDt(newAppointmentStart);
		}
		mAdapter.setTypedAdapterListener(this);
		// A new record starts with no cursor data. When the user has the exchange-sync license the
		// record is marked as a sync record, and the permission field is switched to the
		// sync-record choices before the first rows are built.
		if (newMode) {
			mAdapter.setNewMode(true);
			if (exchangeSyncLicensed()) {
				mAdapter.setIsSyncRecord(true);
			}
			updatePermissionFieldInSchema();
			mAdapter.setData(null);
		}
		if(self_gguid == null) {
			self_gguid = controller.getUserProfile().getGGUID();
		}
		mAdapter.setSelfGguid(self_gguid);
		list.setAdapter(mAdapter);

		// The helper must exist before init(), because reloadAppointmentData and the
		// linked-contacts loader depend on it.
		setLinkedContactHelper();

		init();

		// If the schema is already loaded, new mode can start at once. Otherwise processCursor
		// posts the same message when the schema cursor arrives.
		if (newMode && isFormSchemaLoaded()) {
			messageToUIThread(handler, Constants.TASK_ID_START_NEW_MODE, null);
		}
		setNoDataFound(false);

		if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
			XrmLogger.logger().d(Configuration.LOGGING_UI_TIME, "UI: " + (System.currentTimeMillis() - time) + " ms");
		}
		if (isPhone) {
			setEditMode(false);
			setupPhoneNavigationBar();
		}
		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
		// Paired with the unsubscribe in onDestroyView, so the notifier is registered only while
		// the view exists.
		XRMApplication.getAppController().getUserProfile().licenseCheck.subscribe(exchangeSyncLicenseNotifier);
		return view;
	}

	/**
	 * Creates the helper that builds and saves the adapter's linked-contacts block. It shares the
	 * provider entities and uses the participant icon for its rows.
	 */
	private void setLinkedContactHelper() {
		linkedContactHelper = new LinkedContactHelper(this, entities);
		linkedContactHelper.setContactIcon(getResources().getDrawable(R.drawable.participant_user));
		linkedContactHelper.setListContactType("");
		linkedContactHelper.setListLinkAttribute("");
		linkedContactHelper.setListAddButtonText(getString(R.string.general_add_button_text));
	}

	private LinkedContactHelper.TextCreator getExternalParticipantsSubtextCreator() {
		return new LinkedContactHelper.TextCreator() {
			@Override
			public String getText(Cursor cursor) {
				String isOrg = CursorUtility.getString(cursor, Contact.ISORGANISATION.name);
				return isOrg == null || !isOrg.equalsIgnoreCase("true") ? CursorUtility.getString(
						cursor, Contact.COMPNAME.name) : CursorUtility.getString(cursor, Contact.TOWN1.name);
			}
		};
	}

	private LinkedContactHelper.TextCreator getExternalParticipantsMaintextCreator() {
		return new LinkedContactHelper.TextCreator() {
			@Override
			public String getText(Cursor cursor) {
				String isOrg = CursorUtility.getString(cursor, Contact.ISORGANISATION.name);
				String s = "";
				if (isOrg != null && isOrg.equalsIgnoreCase("true")) {
					s = CursorUtility.getString(cursor, Contact.COMPNAME.name);
				} else {
					String name = CursorUtility.getString(cursor, Contact.NAME.name);
					String christianname = CursorUtility.getString(cursor, Contact.CHRISTIANNAME.name);
					if (Utility.isNotEmpty(christianname)) {
						s += christianname + " ";
					}
					if (Utility.isNotEmpty(name)) {
						s += name;
					}
				}
				return s;
			}
		};
	}

	@Override
	public boolean hasEditPermission() {
		return super.hasEditPermission();
	}

	@Override
	protected boolean isDeleteMode() {
		return deleteMode;
	}

	@Override
	protected int getNewRecordTitleResId() {
		return R.string.new_appointment;
	}

	/**
	 * Runs only once until initialized is cleared, as TASK_ID_END_NEW_MODE does. An existing
	 * record starts its initial loader. A new record loads only the schema data, and only if the
	 * schema is still missing. getLoaderManager throws IllegalStateException when the fragment is
	 * not attached, and that error is only logged.
	 */
	private void init() {
		try {
			if (!initialized) {
				if (!newMode) {
					startInitialLoader();
					setLoaderWithDarkenerOn(true);
				} else if (!isFormSchemaLoaded()) {
					getLoaderManager().initLoader(Constants.LOADER_ID_ADDITIONAL_FIELDS, null, this);
					setLoaderWithDarkenerOn(true);
				}
				initialized = true;
			}
		} catch (IllegalStateException e) {
			XrmLogger.logger().e("ERROR", e);
		}
	}

	private void startInitialLoader() {
		getLoaderManager().initLoader(getInitialLoaderId(), null, this);
	}

	/**
	 * Picks the first loader. A missing form schema comes first, then a licensed non-holiday
	 * record, and every other case uses the third ID.
	 */
	private int getInitialLoaderId() {
		int loaderId;
		if (formSchemaNotLoaded()) {
			loaderId = 16;
		} else if (exchangeSyncLicensed() && !isHoliday) {
			loaderId = 72;
		} else {
			if (recreatedFromLayer) {
			}
			loaderId = 19;
		}
		return loaderId;
	}

	private boolean exchangeSyncLicensed() {
		return controller.getUserProfile().isExchangeSyncLicensed();
	}

	/**
	 * Clearing the links first lets the linked-contacts block be rebuilt from the reloaded cursor.
	 * initLoader reuses an existing loader with the same ID, while restartLoader always runs the
	 * details query again. The dossier is not reloaded after a parallel-editing error.
	 */
	private void reloadAppointmentData() {
		linkedContactHelper.clearLinks();
		if (exchangeSyncLicensed() && !isHoliday) {
			getLoaderManager().initLoader(Constants.LOADER_ID_PRE_EXTERNALOWNER_LIST, null, this);
		} else {
			getLoaderManager().restartLoader(Constants.LOADER_ID_DETAILS, null, this);
		}
		if (!isParallelEditingError()) {
			recreateDossierFragment();
		}
	}

	private void recreateDossierFragment() {
		theTopLayerOf(getParentTabController()).reload(FragmentFactory.dossier(new Gguid(gguid)));
	}

	/**
	 * Builds a CursorLoader from the URI, projection, selection and arguments chosen per loader
	 * ID. The linked-contacts case returns the helper's own loader, and unknown IDs go to the base
	 * class. The loading flags set here only change the progress text until the matching process
	 * method clears them.
	 */
	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
		long time = System.currentTimeMillis();
		Uri uri;
		boolean fromCache = false;
		String[] selection = null;
		String where = null;
		String[] whereArgs = null;
		switch (id) {
		case Constants.LOADER_ID_SCHEMA:
			uri = Uri.withAppendedPath(entities.schema.getContentUri(), getProviderEntity().getDataObjectType());
			where = Schema.DATA_OBJECT.name + "=?";
			whereArgs = new String[] { getProviderEntity().getDataObjectType() };
			break;

		// Overlap query: it matches every appointment that ends at or after startDate and starts
		// at or before endDate, for the current user's team filter. For example, a 10:00 to 11:00
		// window matches an appointment from 9:30 to 10:15 but not one from 11:05 to 12:00.
		case Constants.LOADER_ID_CALENDAR_LIST:
			uri = entities.appointment.getContentUri();
			selection = APPOINTMENT_SELECT_COLUMNS;
			where = Appointment.END_DT.name + " >= ? AND " + Appointment.START_DT.name + " <= ? AND "
					+ Appointment.TEAM_FILTER.name + " = ?";
			String team_filter = controller.getUserProfile().getGGUID();
			whereArgs = new String[] { ((Long) startDate).toString(), ((Long) endDate).toString(), team_filter };
			break;

		case Constants.LOADER_ID_LINKED_CONTACTS_LIST:
			loading_linked_contacts = true;
			refreshLoaderText();
			return linkedContactHelper.createCursorLoaderToList();

		// Participant rows of address type are excluded, so only user, group and resource rows
		// come back. The _cache variants below append "_cache" to the same path and use the same
		// filter.
		case Constants.LOADER_ID_PARTICIPANT_LIST:
			loading_participants = true;
			refreshLoaderText();
			Uri appointmentURI = getContentUri();
			uri = Uri.withAppendedPath(appointmentURI, entities.participant.getDataObjectType());
			selection = PARTICIPANT_LIST_SELECT_COLUMNS;
			where = Participant.PARENTGGUID.name + " = ? AND " + Participant.TYPE.name + " <> ?";
			whereArgs = new String[] { gguid, Participant.PARTICIPANT_TYPE_ADDRESS };
			break;

		case Constants.LOADER_ID_UGR_LIST:
			uri = entities.ugr.getContentUri();
			selection = new String[] { Ugr.GGUID.name, Ugr.DISPLAYNAME.name, Ugr.DESCRIPTION.name, Ugr.USERTYPE.name,
					Ugr.MEMBERS.name };
			break;

		case Constants.LOADER_ID_PARTICIPANT_LIST_FROM_CACHE:
			loading_participants = true;
			refreshLoaderText();
			appointmentURI = getContentUri();
			uri = Uri.withAppendedPath(appointmentURI, entities.participant.getDataObjectType() + "_cache");
			selection = PARTICIPANT_LIST_SELECT_COLUMNS;
			where = Participant.PARENTGGUID.name + " = ? AND " + Participant.TYPE.name + " <> ?";
			whereArgs = new String[] { gguid, Participant.PARTICIPANT_TYPE_ADDRESS };
			break;

		case Constants.LOADER_ID_EXTERNALOWNER_LIST:
			loading_participants = true;
			refreshLoaderText();
			appointmentURI = getContentUri();
			uri = Uri.withAppendedPath(appointmentURI, entities.externalOwner.getDataObjectType());
			selection = EXTERNALOWNER_LIST_SELECT_COLUMNS;
			where = Participant.PARENTGGUID.name + " = ? AND " + Participant.TYPE.name + " <> ?";
			whereArgs = new String[] { gguid, Participant.PARTICIPANT_TYPE_ADDRESS };
			break;

		// Same query as the external-owner list, but it does not set loading_participants. Its
		// result is only a step before the details load.
		case Constants.LOADER_ID_PRE_EXTERNALOWNER_LIST:
			refreshLoaderText();
			appointmentURI = getContentUri();
			uri = Uri.withAppendedPath(appointmentURI, entities.externalOwner.getDataObjectType());
			selection = EXTERNALOWNER_LIST_SELECT_COLUMNS;
			where = Participant.PARENTGGUID.name + " = ? AND " + Participant.TYPE.name + " <> ?";
			whereArgs = new String[] { gguid, Participant.PARTICIPANT_TYPE_ADDRESS };
			break;

		case Constants.LOADER_ID_EXTERNALOWNER_LIST_FROM_CACHE:
			loading_participants = true;
			refreshLoaderText();
			appointmentURI = getContentUri();
			uri = Uri.withAppendedPath(appointmentURI, entities.externalOwner.getDataObjectType() + "_cache");
			selection = EXTERNALOWNER_LIST_SELECT_COLUMNS;
			where = Participant.PARENTGGUID.name + " = ? AND " + Participant.TYPE.name + " <> ?";
			whereArgs = new String[] { gguid, Participant.PARTICIPANT_TYPE_ADDRESS };
			break;

		// Falls through on purpose: the cached case only sets fromCache and then builds the same
		// GGUID and team-filter query as the live details loader.
		case Constants.LOADER_ID_CACHED_DETAILS:
			fromCache = true;
		case Constants.LOADER_ID_DETAILS:
			uri = getDetailsUri(fromCache);
			selection = null;
			where = Appointment.GGUID.name + " = ? AND " + Appointment.TEAM_FILTER.name + " = ?";
			team_filter = controller.getUserProfile().getGGUID();
			whereArgs = new String[] { gguid, team_filter };
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "LOADER_ID_APPOINTMENT URI:" + uri);
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "TEAM FILTER: " + team_filter);
			break;

		default:
			return super.handleCreateLoader(id, args);
		}

		Loader<Cursor> loader = new CursorLoader(getActivity(), uri, selection, where, whereArgs, null);
		if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
			XrmLogger.logger().d(Configuration.LOGGING_UI_TIME, "UI: " + (System.currentTimeMillis() - time) + " ms");
		}
		return loader;
	}

	/**
	 * Cached details are addressed under the entity's cache content URI. Live details use the
	 * normal content URI plus gguid.
	 */
	private Uri getDetailsUri(boolean fromCache) {
		Uri uri;
		if (fromCache) {
			uri = Uri.withAppendedPath(getProviderEntity().getContentUriCache(), gguid);
		} else {
			uri = getContentUri();
		}
		return uri;
	}

	private Uri getContentUri() {
		return Uri.withAppendedPath(getContentBaseUri(), gguid);
	}

	private Uri getContentBaseUri() {
		return getProviderEntity().getContentUri();
	}

	/**
	 * Only a failure of the live details loader reaches the listener. The listener is then
	 * cleared, and processDetails clears it after a success, so it gets at most one callback of
	 * either kind.
	 */
	@Override
	protected void handleCursorError(int loaderId, Cursor cursor) {
		if (loaderId == Constants.LOADER_ID_DETAILS && loadErrorListener != null) {
			loadErrorListener.onLoadError(this, loaderId);
			loadErrorListener = null;
		}
		super.handleCursorError(loaderId, cursor);
	}

	/**
	 * Each result starts the next loader. Non-sync records go details, participants, permissions,
	 * linked contacts. Sync records go details, external owners, calendar list, linked contacts.
	 * Holidays stop after details. The linked-contacts result is where checkHideLoader finally
	 * fills the adapter.
	 */
	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		boolean fromCache;
		switch (loaderID) {
		case Constants.LOADER_ID_DETAILS:
		case Constants.LOADER_ID_CACHED_DETAILS:
			processDetails(cursor);
			if (!isHoliday) {
				// A fragment shown on the left or rebuilt from a layer reads participants from the
				// cache. A fresh right-hand fragment queries the live lists.
				if (leftFragment || recreatedFromLayer) {
					if (isSyncRecord) {
						getLoaderManager().restartLoader(Constants.LOADER_ID_EXTERNALOWNER_LIST_FROM_CACHE, null, this);
					} else {
						getLoaderManager().restartLoader(Constants.LOADER_ID_PARTICIPANT_LIST_FROM_CACHE, null, this);
					}
				} else {
					if (isSyncRecord) {
						getLoaderManager().restartLoader(Constants.LOADER_ID_EXTERNALOWNER_LIST, null, this);
					} else {
						getLoaderManager().restartLoader(Constants.LOADER_ID_PARTICIPANT_LIST, null, this);
					}
				}
			} else {
				checkHideLoader();
			}
			break;

		case Constants.LOADER_ID_PARTICIPANT_LIST:
		case Constants.LOADER_ID_PARTICIPANT_LIST_FROM_CACHE:
			fromCache = loaderID == Constants.LOADER_ID_PARTICIPANT_LIST_FROM_CACHE;
			processParticipantList(cursor);
			if (fromCache) {
				getLoaderManager().restartLoader(Constants.LOADER_ID_PERMISSION_FROM_CACHE, null, this);
			} else {
				getLoaderManager().restartLoader(Constants.LOADER_ID_PERMISSION, null, this);
			}
			break;

		// After the schema, an existing record continues with the details, first going through the
		// external-owner step when licensed and not a holiday. A new record instead posts
		// TASK_ID_START_NEW_MODE.
		case Constants.LOADER_ID_SCHEMA:
			processSchema(cursor);
			if (!newMode) {
				if (exchangeSyncLicensed() && !isHoliday) {
					getLoaderManager().initLoader(Constants.LOADER_ID_PRE_EXTERNALOWNER_LIST, null, this);
				} else {
					getLoaderManager().restartLoader(Constants.LOADER_ID_DETAILS, null, this);
				}
			} else {
				messageToUIThread(handler, Constants.TASK_ID_START_NEW_MODE, null);
			}
			break;

		case Constants.LOADER_ID_PERMISSION_FROM_CACHE:
		case Constants.LOADER_ID_PERMISSION:
			prepareAndSetPermissionArray(cursor);
			getLoaderManager().restartLoader(Constants.LOADER_ID_LINKED_CONTACTS_LIST, null, this);
			break;

		case Constants.LOADER_ID_LINKED_CONTACTS_LIST:
			checkHideLoader();
			processLinkedContactList(cursor);
			break;

		case Constants.LOADER_ID_UGR_LIST:
			processUgrList(cursor);
			break;

		case Constants.LOADER_ID_CALENDAR_LIST:
			processCalendarList(cursor);
			getLoaderManager().restartLoader(Constants.LOADER_ID_LINKED_CONTACTS_LIST, null, this);
			break;

		case Constants.LOADER_ID_EXTERNALOWNER_LIST_FROM_CACHE:
		case Constants.LOADER_ID_EXTERNALOWNER_LIST:
			processExternalOwnerList(cursor);
			getLoaderManager().restartLoader(Constants.LOADER_ID_CALENDAR_LIST, null, this);
			break;
		// This step only stores the external-owner cursor and then always starts the live details
		// loader.
		case Constants.LOADER_ID_PRE_EXTERNALOWNER_LIST:
			processPreExternalOwnerList(cursor);
			getLoaderManager().restartLoader(Constants.LOADER_ID_DETAILS, null, this);
			break;
		default:
			super.processCursor(loaderID, cursor);
		}
	}

	/**
	 * Editing stays allowed only if this appointment's own GGUID appears among the calendar-window
	 * results. A null or empty cursor disables editing: phones drop the edit permission and
	 * rebuild the navigation bar, and tablets hide the edit button.
	 */
	private void processCalendarList(Cursor cursor) {
		boolean needToDisableEdit = true;
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String appointmentGGUID = CursorUtility.getString(cursor, Appointment.GGUID.name);

				if (appointmentGGUID.equals(gguid)) {
					needToDisableEdit = false;
				}
			} while (cursor.moveToNext());
		}
		if (needToDisableEdit) {
			if (isPhone) {
				setEditPermission(false);
				setupPhoneNavigationBar();
			} else {
				editButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Turns every user, group or resource row into a ParticipantData, with missing type and member
	 * counts read as 0. The list is handed to the handler, which opens the participant dialog even
	 * when the list is empty.
	 */
	private void processUgrList(Cursor cursor) {
		ArrayList<ParticipantData> participants = new ArrayList<ParticipantData>();
		if (cursor != null) {
			int dataCount = cursor.getCount();
			if (cursor.moveToFirst() && dataCount > 0) {
				do {
					String domainName = CursorUtility.getString(cursor, Ugr.DOMAINNAME.name);
					String heading = CursorUtility.getString(cursor, Ugr.DISPLAYNAME.name);
					String subtext = CursorUtility.getString(cursor, Ugr.DESCRIPTION.name);
					String gguid = CursorUtility.getString(cursor, Ugr.GGUID.name);
					int user_type = CursorUtility.getInt(cursor, Ugr.USERTYPE.name, 0);
					int members = CursorUtility.getInt(cursor, Ugr.MEMBERS.name, 0);
					Gguid gguidOfAddressRecord = CursorUtility.getGguid(cursor, Ugr.GGUIDOFADDRESSRECORD.name);
					participants.add(new ParticipantData(gguid, domainName, heading, subtext, user_type, members,
							gguidOfAddressRecord));
				} while (cursor.moveToNext());
			}
		}
		messageToUIThread(handler, Constants.TASK_ID_DISPLAY_PARTICIPANTS_DIALOG, participants);
	}

	/**
	 * Holidays have no participant stage, so they are marked as loaded right away. isSyncRecord is
	 * read before updatePermissionFieldInSchema so the permission choices match the record. The
	 * write check runs only outside edit mode, for non-holidays, and when no parallel-editing
	 * error is pending.
	 */
	private void processDetails(Cursor cursor) {
		if(isHoliday) {
			isParticipantLoaded = true;
		}
		if (loadErrorListener != null) {
			loadErrorListener.onLoadSuccess(this, 19);
			loadErrorListener = null;
		}
		getHeaderInfo(cursor);
		if(!isHoliday) {
			checkNotesFieldEditable(cursor);
		}
		is_loaded = true;
		detailsCursor = cursor;
		isSyncRecord = CursorUtility.getBoolean(cursor, Appointment.ISSYNCRECORD.name);
		updatePermissionFieldInSchema();
		if (isSyncRecord) {
			startDate = CursorUtility.getLong(cursor, Appointment.START_DT.name);
			endDate = CursorUtility.getLong(cursor, Appointment.END_DT.name);
		}
		if (!isParallelEditingError() && !isHoliday) {
			if (!editMode) {
				checkDetailsIsWriteable(cursor);
			}
		}
	}

	/**
	 * Holidays and new records never load participants, so the schema step marks them as loaded
	 * and checkHideLoader does not wait for them.
	 */
	private void processSchema(Cursor cursor) {
		if(isHoliday || newMode) {
			isParticipantLoaded = true;
		}
		loadSchemaFromCursor(cursor);
		addPreparedFieldCategoriesToProviderEntity();
	}

	/**
	 * onlySelf stays true unless some row has a non-empty GGUID that is neither the current user
	 * nor a resource. For example, rows for the user and a meeting room give true, while rows for
	 * the user and a colleague give false.
	 */
	private void processParticipantList(Cursor cursor) {
		loading_participants = false;
		isParticipantLoaded = true;
		participant_cursor = cursor;
		boolean hasMore = false;
		boolean hasSelf = false;
		if (participant_cursor != null) {
			if (participant_cursor.moveToFirst()) {
				do {
					String gguid = CursorUtility.getString(cursor, Participant.PARTICIPANT_GGUID.name);
					String type = CursorUtility.getString(cursor, Participant.TYPE.name);
					if(Utility.isNotEmpty(gguid)) {
						if(!gguid.equals(self_gguid) && !isResource(type)) {
							hasMore = true;
						} else if (gguid.equals(self_gguid)) {
							hasSelf = true;
						} else if (hasMore && hasSelf) {
							break;
						}
					}
				} while (participant_cursor.moveToNext());
			}
		}
		mAdapter.setOnlySelf(hasMore ? false : true);
	}

	/**
	 * Also tells the adapter who the organizer is: any row whose invitation status equals the
	 * organizer type. Unlike the participant list, any non-empty GGUID other than the user's sets
	 * hasMore, whatever its type.
	 */
	private void processExternalOwnerList(Cursor cursor) {
		loading_participants = false;
		isParticipantLoaded = true;
		participant_cursor = cursor;
		boolean hasMore = false;
		boolean hasSelf = false;
		if (participant_cursor != null) {
			if (participant_cursor.moveToFirst()) {
				do {
					String gguid = CursorUtility.getString(cursor, ExternalOwner.GUID.name);
					String invitationStatus=CursorUtility.getString(cursor,ExternalOwner.INVITATIONSTATUS.name);
					if(invitationStatus.equalsIgnoreCase(ExternalOwner.INVITATIONSTATUS_TYPE_ORGANIZER)) {
						mAdapter.setOrganizator(gguid);
					}
					if(Utility.isNotEmpty(gguid)) {
						if(!gguid.equals(self_gguid)) {
							hasMore = true;
						} else if (gguid.equals(self_gguid)) {
							hasSelf = true;
						} else if (hasMore && hasSelf) {
							break;
						}
					}
				} while (participant_cursor.moveToNext());
			}
		}
		mAdapter.setOnlySelf(hasMore ? false : true);
	}

	/**
	 * The cursor is kept in linkedToCursor so onSetEditMode can rebuild the block later. Sync
	 * records never show a linked-contacts block.
	 */
	private void processLinkedContactList(Cursor cursor) {
		loading_linked_contacts = false;
		linkedToCursor = cursor;
		if(!mAdapter.getIsSyncRecord()) {
			linkedContactHelper.createAndAddLinkedContactBlock(cursor, getString(R.string.linked_contacts));
		}
		mAdapter.notifyDataSetChanged();
	}

	private void processPreExternalOwnerList(Cursor cursor) {
		participant_cursor = cursor;
		if (participant_cursor != null) {
			if (participant_cursor.moveToFirst()) {
				do {
					String gguid = CursorUtility.getString(cursor, ExternalOwner.GUID.name);
					String invitationStatus=CursorUtility.getString(cursor,ExternalOwner.INVITATIONSTATUS.name);
					if(Utility.isNotEmpty(gguid)) {
						if(gguid.equals(self_gguid) && invitationStatus.equalsIgnoreCase(ExternalOwner.INVITATIONSTATUS_TYPE_DECLINE)) {
						}
					}
				} while (participant_cursor.moveToNext());
			}
		}
	}

	/**
	 * Builds one entry per permission row, keyed by the right-owner GGUID. A later row with the
	 * same key replaces an earlier one, and an empty cursor gives an empty map. The cursor must
	 * not be null. The adapter and the fragment's committed rights both receive this map.
	 */
	protected void prepareAndSetPermissionArray(Cursor cursor) {
		cursor.moveToFirst();
		XrmLogger.logger().d(cursor.getCount() + "");
		for (String col : cursor.getColumnNames()) {
			XrmLogger.logger().d(col);
		}
		Map<Gguid, ParticipantData> rights = new HashMap<Gguid, ParticipantData>();
		if (cursor.moveToFirst()) do {
			String gguidString = CursorUtility.getString(cursor, Permission.RIGHTOWNERGGUID.name);
			ParticipantData participant = new ParticipantData(CursorUtility.getString(cursor,
					Permission.RIGHTOWNERGGUID.name), CursorUtility.getString(cursor, Ugr.DOMAINNAME.name, ""),
					CursorUtility.getString(cursor, Ugr.DISPLAYNAME.name, ""), CursorUtility.getString(cursor,
							Ugr.DESCRIPTION.name, ""), CursorUtility.getInt(cursor, Ugr.USERTYPE.name,
							0), CursorUtility.getInt(cursor, Ugr.MEMBERS.name, 0),
					CursorUtility.getGguid(cursor, Ugr.GGUIDOFADDRESSRECORD.name)).withAccessRight(
					CursorUtility.getInt(cursor, Permission.ACCESSRIGHT.name));
			rights.put(new Gguid(gguidString), participant);
		} while (cursor.moveToNext());

		mAdapter.setRights(rights);
		setRights(rights);
	}

	/**
	 * Copies the map so that edits to tempRights do not change rights until a save commits them.
	 */
	private void setTempRights(Map<Gguid, ParticipantData> rights) {
		tempRights = new HashMap<Gguid, ParticipantData>(rights);
	}

	/**
	 * Waits until the details are loaded and participants are done, and neither cursor has been
	 * closed. A null cursor counts as usable. MergeCursor lists the details rows first and then
	 * the participant rows, so 1 details row and 3 participants give 4 rows.
	 */
	private void checkHideLoader() {
		if (is_loaded
				&& isParticipantLoaded
				&& (detailsCursor != null ? !detailsCursor.isClosed() : true)
				&& (participant_cursor != null ? !participant_cursor.isClosed() : true)) {
			merged_cursor = new MergeCursor(new Cursor[] { detailsCursor, participant_cursor });
			mAdapter.setNewMode(false);
			mAdapter.setData(merged_cursor);
			refreshDependantFragments();
			setLoaderWithDarkenerOn(false);
		}
	}

	/**
	 * A calendar-list left panel is always rebuilt so it shows the current data. A cockpit panel
	 * is refreshed only when the last save changed linked contacts, and the flag is cleared after
	 * that.
	 */
	private void refreshDependantFragments() {
		if (!isParallelEditingError()) {
			if (layer.getLeftPanel() instanceof CalendarListFragment) {
				refreshLeftCalendarList();
			} else if (layer.getLeftPanel() instanceof CockpitFragment) {
				if (linkedContactListModified) {
					linkedContactListModified = false;
					layer.getLeftPanel().refresh();
				}
			}
		}
	}

	/**
	 * Replaces the left panel with a new calendar list for the week containing the adapter's start
	 * date, with this appointment selected.
	 */
	private void refreshLeftCalendarList() {
		CalendarListFragment leftPanel = (CalendarListFragment) layer.getLeftPanel();
		layer.setLeftPanel(CalendarListFragment.newInstance(true,
				"" + DateConverter.startOfTheWeekTimestamp(mAdapter.getStartDt()), initialParticipants, gguid,
				isHoliday, null));
		layer.replace(true, false, false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		mAdapter.setData(null);
	}

	/**
	 * Every click needs the event lock, and the lock is freed at the end. Nothing is handled when
	 * the user's group list is null. The row type decides the action: add a linked contact, jump
	 * to a read-only contact, open a participant's address record, open the participant dialog, or
	 * start leaving or deleting.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (controller.getEventLock(2)) {
			ArrayList<ParticipantData> userList = controller.getUserProfile().getUgrList();

			if (userList != null) {
				Control control = (Control) mAdapter.getItem(position);
				if (control != null) {
					if (linkedContactHelper.isAddNewContactButton(control)) {
						linkedContactHelper.handleAddContactToListClick(view, position);
					} else if (linkedContactHelper.isNotEditableContactData(control)) {
						// TASK_ID_JUMP_TO_CONTACT is not handled in this handler's switch, so it
						// goes to the base handler with the contact GGUID in the bundle.
						Message message = Message.obtain();
						Bundle bundle;
						bundle = new Bundle();
						TwoRowsControl trd = (TwoRowsControl) view.getTag();
						String gguid = trd.getGguid();
						message.setTarget(handler);
						message.what = Constants.TASK_ID_JUMP_TO_CONTACT;
						bundle.putString("openingContact", gguid);
						bundle.putString("openingContact", gguid);
						message.setData(bundle);
						message.sendToTarget();
					} else if (control instanceof TwoRowsControl) {
						TwoRowsControl trd = (TwoRowsControl) control;
						if (trd.isClickable()) {
							boolean found = false;
							for (ParticipantData pd : controller.getUserProfile().getUgrList()) {
								if (trd.getGguid().equals(pd.getGguid())) {
									found = true;
									break;
								}
							}
							if (!found) {
								if (controller.getUserProfile().getGGUID().equals(trd.getGguid())) {
								}
							}
							selectedParticipantGGUID = (trd).getGguid();
							selectedParticipantGguidOfAddressRecord = (trd).getGguidOfAddressRecord();
							XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING,
									"gguid:" + selectedParticipantGGUID);
							mAdapter.setSelectedGGUID(selectedParticipantGGUID);
							mAdapter.notifyDataSetChanged();
							// A participant row opens a contact layer only when it carries an
							// address-record GGUID. Otherwise the no-contact dialog is shown.
							if (selectedParticipantGGUID != null && !selectedParticipantGGUID.equalsIgnoreCase("")) {
								if (Utility.isNotEmpty(selectedParticipantGguidOfAddressRecord.idAsText)) {
									messageToUIThread(handler, Constants.TASK_ID_ADDRESSID_ACQUIRED_FROM_PARTICIPANTID, selectedParticipantGguidOfAddressRecord);
								} else {
									showNoContactDialog();
								}
							}
						}

					} else if (control instanceof AddMoreButtonControl) {
						messageToUIThread(handler, Constants.TASK_ID_DISPLAY_PARTICIPANTS_DIALOG, controller.getUserProfile()
								.getUgrList());
					} else if (control instanceof ButtonControl) {
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						Fragment prev = fragmentManager.findFragmentByTag("dialog");
						if (prev != null) {
							fragmentTransaction.remove(prev);
						}
						fragmentTransaction.addToBackStack(null);
						// Choosing between delete and leave: a non-sync record where the user is
						// the only person, or is not in the rights map, can only be deleted. A
						// sync record can be deleted by its organizer and only left by others. Any
						// other non-sync record offers both choices.
						boolean onlySelf = mAdapter.getOnlySelf();
						if (!mAdapter.getIsSyncRecord() && (onlySelf || amINotParticipant())) {
							showDeleteDialog();
						} else {
							if(mAdapter.getIsSyncRecord()) {
								if(mAdapter.getOrganizator().equals(self_gguid)) {
									showDeleteDialog();
								} else {
									showLeaveDialog(getString(R.string.appointment_leave_question));
								}
							} else {
								showLeaveOrDeleteDialog();
							}
						}
					}
				}
			}
			controller.freeEventLock();
		}
	}

	/**
	 * Membership is judged by the committed rights map, not by the rows currently shown in the
	 * adapter.
	 */
	private boolean amINotParticipant() {
		return !rights.containsKey(new Gguid(self_gguid));
	}

	/**
	 * Tablets name the layer after the keyword, or use a fallback text when it is empty. Phones
	 * use the fragment title. Nothing changes when the cursor has no rows.
	 */
	private void getHeaderInfo(Cursor cursor) {
		TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);
		if (cursor.moveToFirst()) {
			String appointmentName = CursorUtility.getString(cursor, Appointment.KEYWORD.name);
			if (!isPhone) {
				if (Utility.isEmpty(appointmentName)) {
					appointmentName = getString(R.string.unknown_appointment);
				}
				if (getLayer() != null) {
					getLayer().setLayerName(appointmentName);
				}
			} else if (getLayer() != null) {
				getLayer().setLayerName(getFragmentTitle());
			}
			mainText.setText(R.string.details);
		}
	}

	/**
	 * Opens a new address layer with details, categories and dossier. Only when that happens are
	 * the preselected participants and the adapter selection cleared.
	 */
	private void openContactDetails(Gguid gguid, boolean is_organisation) {
		TabController tabController = getParentTabController();
		if (tabController != null) {
			LayerBuilder.aNewLayer(tabController, context).with(ObjectType.objectTypeAddress).with(FragmentFactory.details(gguid))
					.with(FragmentFactory.categories(gguid, "", -1)).with(FragmentFactory.dossier(gguid)).build()
					.create().open();
			initialParticipants = null;
			mAdapter.setSelectedGGUID(null);
		}
	}

	/**
	 * Called when edit mode starts and when it ends. Both times, rights is copied into tempRights,
	 * so a cancel discards participant-right changes. Tablets with the connect-appointment license
	 * never show the edit button. Other tablets darken both panels and hide the action bar while
	 * editing.
	 */
	@Override
	protected void onSetEditMode(boolean editMode) {
		crashFixOnKitKatOnSetEditMode(editMode);
		this.editMode = editMode;
		setTempRights(rights);
		setButtons(editMode);
		TabController tc = getParentTabController();
		if (!isPhone) {
			if (tc == null) {
				return;
			}
			if (controller.getUserProfile().isExchangeConnectAppointmentLicensed()) {
				editButton.setVisibility(View.GONE);
			} else {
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
					editButton.setVisibility(View.GONE);
					saveButton.setVisibility(View.VISIBLE);
					cancelButton.setVisibility(View.VISIBLE);
				} else {
					editButton.setVisibility(View.VISIBLE);
					saveButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.GONE);
				}
			}
		} else {
			// On phones, long clicks, the dossier footer and the drawer are turned off while
			// editing and turned back on afterwards.
			this.enableLongClick = !editMode;
			if (editMode) {
				saveButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
				if (footer != null) {
					footer.setVisibility(View.GONE);
				}
				getLayer().setDrawerVisibility(View.GONE);

			} else {
				if (footer != null) {
					footer.setVisibility(View.VISIBLE);
				}
				getLayer().setDrawerVisibility(View.VISIBLE);
			}
		}
		mAdapter.setEditMode(editMode);
		// The adapter is rebuilt from the merged cursor, or from nothing in new mode, so leaving
		// edit mode throws away unsaved row changes.
		mAdapter.setData(newMode ? null : merged_cursor);
		// A prefilled contact becomes a one-row cursor with its name and GGUID, so the
		// linked-contacts block shows it. Its GGUID is queued as a link that is saved with the
		// record. The field is then cleared, so the prefill is used only once.
		if (prefillableContact != null) {
			String[] columns = new String[] { "_id", Contact.NAME.name, Contact.CHRISTIANNAME.name,
					Contact.COMPNAME.name, Contact.GGUID.name };
			String[] values = new String[] { "1", prefillableContact.visibleName, "", "", prefillableContact.gguid };
			MatrixCursor matrixCursor = new MatrixCursor(columns);
			matrixCursor.addRow(values);
			linkedToCursor = matrixCursor;
			linkedContactHelper.addLinkToProcessQueue(prefillableContact.gguid, false);
			prefillableContact = null;
		}
		if(!mAdapter.getIsSyncRecord()) {
			linkedContactHelper.createAndAddLinkedContactBlock(linkedToCursor, getString(R.string.linked_contacts));
		}
		mAdapter.notifyDataSetChanged();
		if (!isPhone) {
			titleTextView.setText(newMode ? R.string.new_appointment : R.string.details);
			if (newMode) {
				mAdapter.setOnlySelf(true);
			}
		} else {
			setupPhoneNavigationBar();
		}
	}

	/**
	 * Reads the adapter's values and parses start and end into milliseconds. Whole-day records
	 * have both values written back in the formatter's other format. The save runs only when both
	 * times are above 0 and start is not after end. For example, 10:00 to 9:00 shows an alert,
	 * while 10:00 to 10:00 is saved.
	 */
	private void saveEdit() {
		boolean threadStarted = false;
		try {
			controller.hideKeyboard();
			final ContentValues values = mAdapter.getContentValues();
			boolean wholeDay = mAdapter.isWholeday();
			long startDate = 0;
			long endDate = 0;
			if (values.containsKey(Appointment.START_DT.name) && values.containsKey(Appointment.END_DT.name)) {
				Calendar startCal = DateConverter
						.getCalendarFromString(values.getAsString(Appointment.START_DT.name));
				Calendar endCal = DateConverter.getCalendarFromString(values.getAsString(Appointment.END_DT.name));
				if (startCal != null) {
					startDate = startCal.getTimeInMillis();
				} else {
					startDate = 0;
				}
				if (endCal != null) {
					endDate = endCal.getTimeInMillis();
				} else {
					endDate = 0;
				}
				if (wholeDay) {
					values.remove(Appointment.START_DT.name);
					values.remove(Appointment.END_DT.name);
					String startDateString = DateConverter.getTimestampInGenWorldFormat(false, startDate);
					String endDateString = DateConverter.getTimestampInGenWorldFormat(false, endDate);
					values.put(Appointment.START_DT.name, startDateString);
					values.put(Appointment.END_DT.name, endDateString);
				}
			}
			// From here on the thread owns the button lock. The handler releases it after
			// TASK_ID_CLOSE_EDIT, or the thread's finally block releases it if no message was
			// posted.
			if (startDate > 0 && endDate > 0 && startDate <= endDate) {
				setLoaderWithDarkenerOn(true);
				final long startTimestamp = startDate;
				final long endTimestamp = endDate;
				putDuration(values, startTimestamp, endTimestamp);
				new Thread() {
					@Override
					public void run() {
						boolean handlerCalled = false;
						try {
							if (linkedContactHelper.getLinkProcessCount() > 0) {
								linkedContactListModified = true;
							}
							boolean has_error = false;
							int error_code = 1;
							setParallelEditingError(false);
							// An insert fails when it returns null or a URI under the error-log
							// path. The error texts "timeout" and "connect" are mapped to code
							// 200, which selects the no-connection message.
							if (newMode) {
								Uri newUri = contentResolver.insert(entities.appointment.getContentUri(), values);
								if (newUri == null
										|| newUri.getPath().startsWith(entities.errorLog.getContentUri().getPath())) {
									has_error = true;
									if (newUri != null) {
										String errorStr = getInsertErrorCode(newUri);
										XrmLogger.logger().e("INSERT ERROR CODE: " + errorStr);
										if (errorStr != null && (errorStr.equals("timeout") || errorStr.equals("connect"))) {
											error_code = 200;
										}
									}
								} else {
									// The new record's ID is the last path segment of the returned
									// URI; for a URI ending in "/ABC", gguid becomes "ABC". Links
									// are saved only after gguid holds that ID.
									String uri = newUri.toString();
									gguid = uri.substring(uri.lastIndexOf('/') + 1);
									doImplicitLinking(uri);
									linkedContactHelper.processLinks();

									AppointmentDetailsFragment.this.startDate = DateConverter
											.getCalendarFromString(values.getAsString(Appointment.START_DT.name))
											.getTimeInMillis();
									messageToUIThread(handler, Constants.TASK_ID_END_NEW_MODE, null);
									handlerCalled = true;
								}
							} else {
								// An update sends the adapter's ETag and the GGUID with the
								// values. update must report exactly 1 changed row, and any other
								// return value is kept as the error code.
								values.put(ProviderEntity.ETAG.name, mAdapter.getETag());
								values.put(Appointment.GGUID.name, gguid);
								if (exchangeSyncLicensed()) {
									values.put(Appointment.ISSYNCRECORD.name, mAdapter.getIsSyncRecord());
								}
								error_code = contentResolver.update(
										Uri.withAppendedPath(entities.appointment.getContentUri(), gguid), values,
										null, null);
								if (error_code != 1) {
									has_error = true;
								} else {
									// For licensed users the provider may assign the record a new
									// ID after an update, and gguid follows it when that ID is not
									// the null GGUID.
									if (exchangeSyncLicensed()
											&& !entities.appointment.getObjectsNewGgguid().equals(Gguid.nullGguid)) {
										gguid = entities.appointment.getObjectsNewGgguid().idAsText;
									}
									linkedContactHelper.processLinks();
								}
							}
							Bundle msg = new Bundle();
							if (has_error) {
								// Error text chosen by code: 200 means no connection, a failed
								// insert means not created, 100 means not enough rights to change
								// owners, 101 means parallel editing, and anything else means not
								// saved. Code 101 also sets the parallel-editing flag that the
								// handler checks.
								msg.putString(
										KEY_ERROR_MSG,
										getString(error_code == 200 ? R.string.error_cant_save_no_connection_to_server
												: newMode ? R.string.data_object_not_created : error_code == 100 ? R.string.server_error_permission_denied_not_enough_rights_to_change_owners
														: error_code == 101 ? R.string.server_error_parallel_editing
																: R.string.data_object_not_saved));
								if (error_code == 101) {
									setParallelEditingError(true);
								}
							}

							// tempRights becomes the committed rights whether the save succeeded
							// or not.
							setRights(tempRights);
							messageToUIThread(handler, Constants.TASK_ID_CLOSE_EDIT, msg);
							handlerCalled = true;
						} finally {
							if (!handlerCalled) {
								freeButtonLock();
							}
						}
					}
				}.start();
				setSendToServerText(true);
				threadStarted = true;
			} else {
				showAlertDialog(
						getString(newMode ? R.string.data_object_not_created : R.string.data_object_not_saved),
						getString(R.string.end_date_prevents_start_date));
			}
		} finally {
			if (!threadStarted) {
				freeButtonLock();
			}
		}
	}

	/**
	 * Stores a copy, so the caller's map and rights are independent afterwards.
	 */
	private void setRights(Map<Gguid, ParticipantData> tempRights) {
		this.rights = new HashMap<Gguid, ParticipantData>(tempRights);
	}

	private static final String[] HOLIDAY_SELECT_COLUMNS = new String[] { "_id", Holiday.GGUID.name,
		Holiday.KEYWORD.name, Holiday.START_DT.name, Holiday.END_DT.name, Holiday.CASTWPERMISSIONSTATUS.name,
		};

	private static final String[] CAMPUS_APPOINTMENT_SELECT_COLUMNS = new String[] { "_id",
		Appointment.GGUID.name, Appointment.KEYWORD.name, Appointment.START_DT.name, Appointment.END_DT.name,
		Appointment.FOREIGNEDITPERMISSION.name, Appointment.ETAG.name, Appointment.WHOLEDAY.name, Appointment.RWTH_ROOM.name };

	/**
	 * Projection for the calendar-list query. processCalendarList reads only the GGUID column from
	 * it.
	 */
	private static final String[] APPOINTMENT_SELECT_COLUMNS = new String[] { "_id",
		Appointment.GGUID.name, Appointment.KEYWORD.name, Appointment.CATEGORY.name, Appointment.START_DT.name, Appointment.END_DT.name, Appointment.ETAG.name,
		Appointment.GISDESCRIPTION.name, Appointment.CASAWAY.name, Appointment.WHOLEDAY.name,
		Appointment.NOTES.name, Appointment.NOTES2.name, Appointment.FOREIGNEDITPERMISSION.name,
		Appointment.GWNOTESFORMAT.name };

	/**
	 * Bundle key for the save error message. Its mere presence tells the handler that the save
	 * failed.
	 */
	public static final String KEY_ERROR_MSG = "errorSavingApp";

	/**
	 * Projections for participant and external-owner rows. Both start with _id and include the
	 * type and display name.
	 */
	private static final String[] PARTICIPANT_LIST_SELECT_COLUMNS = new String[] { "_id",
		Participant.PARTICIPANT_GGUID.name, Participant.TYPE.name, Participant.DISPLAYNAME.name,
		Participant.DESCRIPTION.name };

	private static final String[] EXTERNALOWNER_LIST_SELECT_COLUMNS = new String[] { "_id",
		ExternalOwner.GUID.name, ExternalOwner.TYPE.name, ExternalOwner.DISPLAYNAME.name,
		ExternalOwner.INVITATIONSTATUS.name };

	/**
	 * Runs on a background thread and removes only the current user's row. A sync record deletes
	 * the user's external-owner row and then updates the appointment with the adapter's values,
	 * ETag and sync flag. A non-sync record deletes only the participant row. Success needs both
	 * calls to return 1, and then the fragment closes.
	 */
	public void leaveAppointment() {
		new Thread() {
			public void run() {
				deleteMode = true;
				int error_code_delete = 0;
				int error_code_update = 1;
				try {
					if(mAdapter.getIsSyncRecord()) {
						error_code_delete = contentResolver
								.delete(Uri.withAppendedPath(Uri.withAppendedPath(
										Uri.withAppendedPath(
												Uri.withAppendedPath(ServerProvider.CONTENT_URI,
												entities.appointment.getDataObjectType()), gguid),
										entities.externalOwner.getDataObjectType()),self_gguid),
										ExternalOwner.PARENTGGUID.name+ "= ? AND " + ExternalOwner.GUID.name + " = ?" , new String[] {gguid,self_gguid});
						ContentValues values = mAdapter.getContentValues();
						values.put(ProviderEntity.ETAG.name, mAdapter.getETag());
						values.put(Appointment.GGUID.name, gguid);
						values.put(Appointment.ISSYNCRECORD.name, mAdapter.getIsSyncRecord());
						error_code_update = contentResolver.update(
								Uri.withAppendedPath(entities.appointment.getContentUri(), gguid), values, null, null);
					} else {
						error_code_delete = contentResolver
								.delete(Uri.withAppendedPath(Uri.withAppendedPath(
										Uri.withAppendedPath(
												Uri.withAppendedPath(ServerProvider.CONTENT_URI,
														entities.appointment.getDataObjectType()), gguid),
												entities.participant.getDataObjectType()),self_gguid),
												Participant.PARENTGGUID.name+ "= ? AND " + Participant.PARTICIPANT_GGUID.name + " = ?" , new String[] {gguid,self_gguid});
					}
					if(error_code_delete == 1 && error_code_update == 1) {
						messageToUIThread(handler, Constants.TASK_ID_CLOSE_FRAGMENT, null);
					} else {
						messageToUIThread(handler, Constants.TASK_ID_COULDNT_LEAVE, error_code_delete);
					}
				} finally {
					if (error_code_delete != 1) {
						deleteMode = false;
					}
				}
			}
		}.start();
	}

	/**
	 * Deletes the whole record on a background thread, passing the GGUID and the adapter's ETag as
	 * selection arguments. A return value of 1 closes the fragment. Any other value is sent with
	 * TASK_ID_COULDNT_DELETE, and 100 selects the permission-denied text.
	 */
	public void deleteAppointment() {
		new Thread() {
			public void run() {
				deleteMode = true;
				int error_code = 0;
				try {
					error_code = contentResolver.delete(
							Uri.withAppendedPath(entities.appointment.getContentUri(), gguid), Appointment.GGUID
									+ "=?", new String[] { gguid, mAdapter.getETag() });
					if (error_code == 1) {
						messageToUIThread(handler, Constants.TASK_ID_CLOSE_FRAGMENT, null);
					} else {
						messageToUIThread(handler, Constants.TASK_ID_COULDNT_DELETE, error_code);
					}
				} finally {
					if (error_code != 1) {
						deleteMode = false;
					}
				}
			}
		}.start();
	}

	/**
	 * selected_date works as a guard: while a picker is open, further requests are ignored until
	 * onDateSet or onCancelDate clears it. Whole-day normal fields show a date-only picker within
	 * fixed lower and upper bounds.
	 */
	@Override
	public void openDatePickerDialogFor(DateEditControl date) {
		if (selected_date == null) {
			selected_date = date;
			long startCalendarMillis = new GregorianCalendar(1983, 1, 31).getTimeInMillis();
			long endCalendarMillis = new GregorianCalendar(2040, 7, 29).getTimeInMillis();
			DateTimeSelectorDialogFragment newFragment = DateTimeSelectorDialogFragment.newInstance(date.getTimeStamp(),
					startCalendarMillis, endCalendarMillis, false, mAdapter.isWholeday()
							&& date.getField().isNormalField(), false,
					(mAdapter.isWholeday() && date.getField().isNormalField()) ? DateTimeSelectorDialogFragment.Show.DATE_ONLY
							: DateTimeSelectorDialogFragment.Show.DATE_AND_TIME);
			newFragment.setOnDateSetListener(this);
			newFragment.showDialog(controller, fragmentManager);
		}
	}

	/**
	 * For whole-day records a chosen start moves to the start of its day and a chosen end to the
	 * end of its day; an end picked at 14:30 becomes the end of that date. Start and end go
	 * through the adapter's paired setter, and other date fields are set directly.
	 */
	@Override
	public void onDateSet(long timeMillis) {
		long time = timeMillis;
		if (selected_date.isWholeDay()
				&& selected_date.getField().getFieldName().equalsIgnoreCase(Appointment.START_DT.name)) {
			time = DateConverter.startOfDay(time);
		}

		if (selected_date.isWholeDay()
				&& selected_date.getField().getFieldName().equalsIgnoreCase(Appointment.END_DT.name)) {
			time = DateConverter.endOfDay(time);
		}
		String fn = selected_date.getField().getFieldName();
		if (fn.equals(Appointment.START_DT.name) || fn.equals(Appointment.END_DT.name)) {
			mAdapter.autoSetDateFieldFrom(fn, Appointment.START_DT.name, Appointment.END_DT.name, time, true, false);
		} else {
			selected_date.setTimeStamp(time);
			selected_date.refresh();
		}
		selected_date = null;
	}

	@Override
	public void onCancelDate() {
		selected_date = null;
	}

	/**
	 * Clearing sends a timestamp of 0 through the same path as a chosen date.
	 */
	@Override
	public void onClearDate() {
		onDateSet(0);
	}

	/**
	 * For existing records, current participants that are not in the user's group list are
	 * appended to selected so the dialog does not drop them; this changes the list passed in. Each
	 * selected entry becomes an edit row and gets an access right from saveRightsToMap.
	 */
	@Override
	public void onOkParticipantDialog(ArrayList<ParticipantData> selected, int position, int dialogType,
			boolean hasMultiselect) {
		ArrayList<TwoRowsControl> participants = new ArrayList<TwoRowsControl>();
		Map<Gguid, ParticipantData> tempRightsForDialog = new HashMap<Gguid, ParticipantData>();
		HashMap<String, LinkData> links = linkedContactHelper.getLinks();
		if (!newMode) {

			ArrayList<ParticipantData> ugr_list = controller.getUserProfile().getUgrList();
			for (TwoRowsControl p : mAdapter.getParticipants()) {
				boolean found = false;
				for (ParticipantData pd : ugr_list) {
					if (pd.getGguid().equals(p.getGguid())) {
						found = true;
						break;
					}
				}
				if (!found) {
					selected.add(new ParticipantData(p.getGguid(), p.getDomainName(), p.getTitle(), p.getSubtext(), p
							.getFlag(), 1, p.getGguidOfAddressRecord()));
				}
			}
		}
		for (ParticipantData d : selected) {
			TwoRowsControl td = new TwoRowsEditControl(ThumbnailLoader.addBackground(context,
					AppointmentDetailsAdapter.PARTICIPANT_ICON_RESID[d.getType()]), d.getMaintext(), d.getSubtext(),
					d.getGguid(), d.getType(), participants.isEmpty() ? 2 : 3,
					ObjectType.objectTypeAppointment).withGguidOfAddressRecord(d.getGguidOfAddressRecord());
			td.setDataId(0);
			participants.add(td);

			saveRightsToMap(tempRightsForDialog, td);
		}
		// && binds tighter than ||, so the choice is accepted when it is non-empty and not all
		// resources, or whenever sync-record permissions apply. An existing record must also keep
		// some non-resource participant with edit rights.
		if (!participants.isEmpty() && !onlyResource(participants) || needSyncRecordPermissions()) {

			if (!newMode && !hasParticipantWithEditRight(tempRightsForDialog)) {
				showCanNotRemoveDialog();
			} else {
				mAdapter.replaceParticipantsBlock(participants, true);
				mAdapter.notifyDataSetChanged();
				setTempRights(tempRightsForDialog);
			}
		} else {
			if (newMode) {
				showCanNotRemoveDialog();
			} else {
				showDeleteDialog();
			}
		}
		// Links already marked for removal are dropped from the queue for every participant that
		// was just selected.
		for (TwoRowsControl participant : participants) {
			String gguid = participant.getGguid();
			if(links.containsKey(gguid) && links.get(gguid).isRemove()) {
				linkedContactHelper.removeFromLinks(gguid);
			}
		}
	}

	/**
	 * Flag 2 marks a resource row, the same test isResource(TwoRowsControl) uses. An empty list
	 * also returns true.
	 */
	private boolean onlyResource(ArrayList<TwoRowsControl> participants) {
		for(TwoRowsControl participant : participants) {
			if(participant.getFlag()!=2) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onDismissParticipantDialog() {
	}

	/**
	 * isResource(Gguid) looks only at the adapter's current participant block, so a GGUID that is
	 * not yet in that block counts as a non-resource here.
	 */
	public boolean hasParticipantWithEditRight(Map<Gguid, ParticipantData> map) {
		for(Map.Entry<Gguid,ParticipantData> entry : map.entrySet()) {
			Gguid gguid = entry.getKey();
			int accessRight = entry.getValue().getAccessRight();
			if(!isResource(gguid) && accessRight >= ProviderEntity.RIGHTS_EDIT) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts the non-resource editors in the committed rights and returns false as soon as a
	 * second one appears. For example, one editor plus one read-only user gives true, two editors
	 * give false, and no editors at all gives true.
	 */
	public boolean isLastParticipantWithEditRight() {
		int counter = 0;
		for(Map.Entry<Gguid,ParticipantData> entry : rights.entrySet()) {
			Gguid gguid = entry.getKey();
			int accessRight = entry.getValue().getAccessRight();
			if(!isResource(gguid) && accessRight >= ProviderEntity.RIGHTS_EDIT) {
				counter++;
				if(counter > 1) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	protected void clearAdapters() {
		mAdapter.clearData();
	}

	public boolean isSelfExternalOwnerDecline() {
		return isSelfExternalOwnerDecline;
	}

	public ArrayList<ParticipantData> getInitialParticipants() {
		return initialParticipants;
	}

	public boolean isResource(TwoRowsControl data){
		return data.getFlag() == 2;
	}

	public boolean isResource(String type){
		return type.equalsIgnoreCase(Participant.PARTICIPANT_TYPE_RESOURCE);
	}

	/**
	 * Case-insensitive match against the adapter's participant rows. An unknown GGUID or a null
	 * list counts as not a resource.
	 */
	public boolean isResource(Gguid gguid){
		boolean result = false;
		ArrayList<TwoRowsControl> participants = mAdapter.getParticipants();
		if(participants != null){
			for (TwoRowsControl data : participants) {
				if(data.getGguid().equalsIgnoreCase(gguid.idAsText)) {
					result = isResource(data);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Both buttons run commands wrapped in the event lock, and the X button and cancel do nothing.
	 */
	public void showLeaveOrDeleteDialog() {
		MessageDialog dialog = new MessageDialog();

		dialog.addXButtonToTop();
		dialog.setCancelCommand(new NullCommand());
		dialog.addButton(getString(R.string.appointment_leave), createLeaveCommand());
		dialog.addButton(getString(R.string.appointment_delete), createDeleteCommand());
		dialog.addCancelButton();
		dialog.setTitle(getString(R.string.are_you_sure));
		dialog.setMessage(getString(R.string.appointment_leave_or_delete_question));
		dialog.setButtonsOrientation(FlexibleDialog.Orientation.VERTICAL);
		dialog.show(fragmentManager);
	}

	/**
	 * A non-sync record cannot be left by its last non-resource editor, who gets the cannot-remove
	 * dialog instead. Sync records skip this check.
	 */
	private Command createLeaveCommand() {
		Command command = new Command() {

			@Override
			public void execute() {
				if(!isSyncRecord && isLastParticipantWithEditRight()) {
					showCanNotRemoveDialog();
				} else {
					setDarkenerOn(true);
					leaveAppointment();
				}
			}
		};
		return new EventLockWrapperCommand(command, controller);
	}

	private Command createDeleteCommand() {
		Command command = new Command() {

			@Override
			public void execute() {
				setDarkenerOn(true);
				deleteAppointment();
			}
		};
		return new EventLockWrapperCommand(command, controller);
	}

	/**
	 * This dialog and the next two are stored in the dialog field. The leave-or-delete dialog
	 * above uses a local variable.
	 */
	public void showDeleteDialog() {
		dialog = new MessageDialog();
		dialog.addXButtonToTop();
		dialog.addButton(getString(R.string.appointment_delete),createDeleteCommand());
		dialog.addCancelButton();
		dialog.setCancelCommand(new NullCommand());
		dialog.setTitle(getString(R.string.are_you_sure));
		dialog.setMessage(getString(R.string.appointment_last_participant_delete_appointment_question));
		dialog.show(fragmentManager);
	}

	public void showLeaveDialog(String message) {
		dialog = new MessageDialog();
		dialog.addXButtonToTop();
		dialog.addButton(getString(R.string.appointment_leave),createLeaveCommand());
		dialog.addCancelButton();
		dialog.setCancelCommand(new NullCommand());
		dialog.setTitle(getString(R.string.are_you_sure));
		dialog.setMessage(message);
		dialog.show(fragmentManager);
	}

	public void showCanNotRemoveDialog() {
		dialog = new MessageDialog();
		dialog.addXButtonToTop();
		dialog.setCancelCommand(new NullCommand());
		dialog.addOkButton(new NullCommand());
		dialog.setTitle(getString(R.string.cant_access_dialog_title));
		dialog.setMessage(getString(R.string.appointment_at_least_one_participant));
		dialog.show(fragmentManager);
	}

	/**
	 * Only the normal whole-day field changes the adapter's whole-day state. Other checkboxes are
	 * ignored.
	 */
	@Override
	public void onCheckboxChange(CheckboxControl cdata, boolean checked) {
		if (cdata.getField().getFieldName().equals(Appointment.WHOLEDAY.name) && cdata.getField().isNormalField()) {
			boolean value = checked;
			mAdapter.setWholeDay(value);
		}

	}

	/**
	 * Used by the next onSetEditMode call, which adds this contact to the linked contacts and then
	 * clears it.
	 */
	public void setPrefillableContact(ContactPrefillData contactData) {
		this.prefillableContact = contactData;
	}

	public void setOriginalStartTime(long timestamp) {
		this.originalStartTime = timestamp;

	}

	public void setOriginalEndTime(long timestamp) {
		this.originalEndTime = timestamp;
	}

	/**
	 * Needs the button lock. A new record on a tablet closes the fragment, and in every other case
	 * the layer is told to finish its own work. The button lock is kept in new mode and released
	 * otherwise.
	 */
	@Override
	public Command createCancelCommand() {
		return new Command() {

			public void execute() {
				if (getButtonLock()) {
					try {
						controller.hideKeyboard();
						setEditMode(false);
						if (newMode && !isPhone) {
							closeFragment();
						} else {
							navigationController.forceLayerToDoAdditionalThings();
						}
						controller.freeEventLock();
					} finally {
						if (!newMode) {
							freeButtonLock();
						}
					}
				}
			}
		};
	}

	/**
	 * Saving needs the button lock, edit mode, a connection and the event lock. Without
	 * participants, and when sync permissions do not apply, it asks to delete (existing record) or
	 * refuses (new record). threadStarted is set as soon as saveEdit is called, because saveEdit
	 * frees the button lock itself on every path where it does not start its thread.
	 */
	@Override
	public Command createSaveCommand() {
		return new Command() {

			public void execute() {
				if (getButtonLock()) {
					boolean threadStarted = false;
					try {
						if (editMode) {
							if (isOnline()) {
								if (controller.getEventLock(2)) {
									try {
										if (!needSyncRecordPermissions() && mAdapter.getParticipants().isEmpty()) {
											if (newMode) {
												showCanNotRemoveDialog();
											} else {
												showDeleteDialog();
											}
										} else {
											saveEdit();
											threadStarted = true;
										}
									} finally {
										controller.freeEventLock();
									}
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

	/**
	 * && binds tighter, so this is true for any sync record and for a new record of a licensed
	 * user.
	 */
	private boolean needSyncRecordPermissions() {
		return isSyncRecord || newMode && exchangeSyncLicensed();
	}

	/**
	 * Edit mode starts only when online. Otherwise the no-connection alert is shown.
	 */
	@Override
	public Command createEditCommand() {
		return new CommandWithEventLock(controller) {

			@Override
			public void executePreventBrowserEvent() {
				if (isOnline()) {
					setEditMode(true);
				} else {
					showNoConnectionAlertDialog();
				}
			}
		};
	}

	/**
	 * getString throws IllegalStateException while the fragment is not attached. In that case the
	 * title is null.
	 */
	@Override
	public String getFragmentTitle() {
		String s = null;
		try {
			s = isDossier ? super.getFragmentTitle() : getString(newMode ? R.string.new_appointment
					: R.string.appointment);
		} catch (IllegalStateException ise) {
		}
		return s;
	}

	public void setIsDossier(boolean isDossier) {
		this.isDossier = isDossier;
	}

	/**
	 * Unsubscribes the license notifier and restores the action bar. titleTextView is set to null
	 * so that a later TASK_ID_END_NEW_MODE skips the tablet edit-mode reset.
	 */
	@Override
	public void onDestroyView() {
		XRMApplication.getAppController().getUserProfile().licenseCheck.unsubscribe(exchangeSyncLicenseNotifier);
		super.onDestroyView();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, getFragmentTag());
		((XRMBrowser) getActivity()).hideActionBar(false);
		titleTextView = null;
	}

	/**
	 * Holiday entries use the holiday entity, which changes the content URIs and the schema object
	 * type used by the loaders.
	 */
	@Override
	protected ProviderEntity getProviderEntity() {
		return isHoliday ? entities.holiday : entities.appointment;
	}

	/**
	 * Five field categories. Only the first differs by product, adding a mandatory category field
	 * when SmartDesignProduct.HAS_APPOINTMENT_CATEGORY is set. The permission radio group takes
	 * its choice arrays from needSyncRecordPermissions when the schema is built, and
	 * updatePermissionFieldInSchema refreshes them later.
	 */
	@Override
	protected FormSchema instantiateFormSchema() {
		return new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(Arrays.asList(new FieldCategory[] {
				new FieldCategory(R.string.appointment_details, SmartDesignProduct.HAS_APPOINTMENT_CATEGORY ? Arrays.asList(new Field[] {
				new Field(Appointment.KEYWORD, 16, true, true),
				new Field(Appointment.CATEGORY, 0, true, true).setMandatory(true),
				new Field(Appointment.GISDESCRIPTION, 16, true, true),
				new Field(Appointment.CASAWAY, 8, true, true),
				new Field(Holiday.CASTWPERMISSIONSTATUS, 16, false, false) })
				: Arrays.asList(new Field[] {
				new Field(Appointment.KEYWORD, 16, true, true),
						new Field(Appointment.GISDESCRIPTION, 16, true, true),
						new Field(Appointment.CASAWAY, 8, true, true),
						new Field(Holiday.CASTWPERMISSIONSTATUS, 16, false, false) }), null),
				new FieldCategory(R.string.date_and_time, Arrays
						.asList(new Field[] { new Field(Appointment.START_DT, 5, true, true),
								new Field(Appointment.END_DT, 5, true, true),
								new Field(Appointment.WHOLEDAY, 8, true, true) }), null),
				new FieldCategory(R.string.keywords, Arrays.asList(new Field[] { new Field(
						Appointment.NOTES.name, 1, true, true, false, true) }), null),
				new FieldCategory(R.string.permission, Arrays.asList(new Field[] { new RadioGroupField(
						Appointment.FOREIGNEDITPERMISSION, true, true, getPermissionValueArrayResId(),
						getPermissionTitleArrayResId()) }), null),
				new FieldCategory(R.string.cform_cat_notizen, Arrays.asList(new Field[] { new Field(
						Appointment.NOTES2, 1, true, true, false, true) }), null) })));
	}

	private int getPermissionTitleArrayResId() {
		return needSyncRecordPermissions() ? R.array.permissions_private_and_read_strings_array
				: R.array.permissions_strings_array;
	}

	private int getPermissionValueArrayResId() {
		return needSyncRecordPermissions() ? R.array.permissions_private_and_read_array : R.array.permissions_array;
	}

	/**
	 * Fills the permission field's choices again from needSyncRecordPermissions, so a sync record
	 * offers the private and read-only choices. The schema must contain that field as a
	 * RadioGroupField, and the adapter receives the updated schema.
	 */
	private void updatePermissionFieldInSchema() {
		FormSchema schema = getFormSchema();
		RadioGroupField foreignEditField = (RadioGroupField) schema.getFieldByName(Appointment.FOREIGNEDITPERMISSION.name);
		foreignEditField.setValueArrayResId(getPermissionValueArrayResId());
		foreignEditField.setTitleArrayResId(getPermissionTitleArrayResId());
		mAdapter.setFormSchema(getFormSchema());
	}

	/**
	 * Adds the factory's common items at indices 0, 1 and 4 after the base items, skipping any
	 * index for which it returns null.
	 */
	@Override
	public void populateViewModeMoreOverflow() {
		super.populateViewModeMoreOverflow();
		MoreOverFlowItemFactory itemFactory = new MoreOverFlowItemFactory();
		DialogListItem actualItem = itemFactory.getCommonItem(0);
		if (actualItem != null) {
			moreOverflowItems.add(actualItem);
		}
		actualItem = itemFactory.getCommonItem(1);
		if (actualItem != null) {
			moreOverflowItems.add(actualItem);
		}
		actualItem = itemFactory.getCommonItem(4);
		if (actualItem != null) {
			moreOverflowItems.add(actualItem);
		}
	}

	@Override
	public LinkedContactHelper.LinkedContactListHelperAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * The progress text follows a fixed order: participants first, then linked contacts, then
	 * sending to the server, and finally the base text.
	 */
	@Override
	protected String getLoaderText() {
		return (loading_participants ? getString(R.string.loading_linked_participants)
				: (loading_linked_contacts ? getString(R.string.loading_linked_contacts)
						: (send_data_to_server ? getString(R.string.send_data_to_server) : super.getLoaderText())));
	}

	/**
	 * Null entries are skipped, and the new rows replace the adapter's whole participant block. A
	 * null list leaves the block unchanged.
	 */
	public void addParticipants(ArrayList<ParticipantData> participants) {
		if (participants != null) {
			controller.getUserProfile().getUgrList();
			ArrayList<TwoRowsControl> arrayList = new ArrayList<TwoRowsControl>();
			for (ParticipantData pd : participants) {
				if (pd != null) {
					TwoRowsControl td = new TwoRowsEditControl(ThumbnailLoader.addBackground(context,
							AppointmentDetailsAdapter.PARTICIPANT_ICON_RESID[pd.getType()]), pd.getMaintext(),
							pd.getSubtext(), pd.getGguid(), pd.getType(), arrayList.isEmpty() ? 2 : 3,
							ObjectType.objectTypeAppointment)
							.withGguidOfAddressRecord(pd.getGguidOfAddressRecord());
					td.setDataId(0);
					arrayList.add(td);
				}
			}
			mAdapter.replaceParticipantsBlock(arrayList, true);
			mAdapter.notifyDataSetChanged();
		}
	}

	private ParticipantData find(ParticipantData p, ArrayList<ParticipantData> ugr) {
		if (ugr != null) {
			for (ParticipantData pd : ugr) {
				if (pd.getGguid().equals(p.getGguid())) {
					return pd;
				}
			}
		}
		return null;
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_appointments;
	}

	/**
	 * tempRights must have been set by onSetEditMode or the participant dialog before this and
	 * removeFromTempRights are called.
	 */
	public void putIntoTempRights(TwoRowsEditControl data) {
		saveRightsToMap(tempRights, data);
	}

	public void removeFromTempRights(TwoRowsEditControl data) {
		Gguid gguid = new Gguid(data.getGguid());
		tempRights.remove(gguid);
	}

	/**
	 * Builds a ParticipantData from the row with the member count 0 and the access right from
	 * getAccessRight, replacing any entry with the same GGUID.
	 */
	private void saveRightsToMap(Map<Gguid, ParticipantData> tempRightsForDialog, TwoRowsControl data) {
		Gguid gguid = new Gguid(data.getGguid());
		int type = data.getFlag();
		ParticipantData participant = new ParticipantData(data.getGguid(), data.getDomainName(), data
				.getTitle(), data.getSubtext(), type, 0, data.getGguidOfAddressRecord()).withAccessRight(getAccessRight(gguid, type));
		tempRightsForDialog.put(gguid, participant);
	}

	/**
	 * Keeps a committed right where one exists. A new participant gets read rights when its type
	 * is 2, the resource flag, and full rights otherwise. For example, adding a new colleague
	 * gives full rights and adding a new meeting room gives read rights.
	 */
	private int getAccessRight(Gguid gguid, int type) {
		return rights.containsKey(gguid) ? ((int) rights.get(gguid).getAccessRight())
				: type == 2 ? ProviderEntity.RIGHTS_READ : ProviderEntity.RIGHTS_FULL;
	}

	public Map<Gguid, ParticipantData> getTempRights() {
		return tempRights;
	}

	@Override
	protected ObjectType getGwObjectType() {
		return ObjectType.objectTypeAppointment;
	}

	/**
	 * A missing notes-format column is read as 0. Only for format 0 does the adapter also learn
	 * whether the server meets the version passed to Utility.checkServerVersion.
	 */
	@Override
	protected void checkNotesFieldEditable(Cursor cursor) {
		int format = CursorUtility.getInt(cursor, BaseDetailsEntity.GWNOTESFORMAT.name, 0);
		mAdapter.setGWNOTESFORMATIsZero(format == 0);
		if (format == 0) {
			mAdapter.setIsServerVersionAppropriate(Utility.checkServerVersion(getActivity(), 13, 0, 8));
		}
	}
}
