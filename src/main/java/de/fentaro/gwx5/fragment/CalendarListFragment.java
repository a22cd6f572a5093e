/*
 * Shows a seven-day list of appointments and holidays, for the current user or a chosen team
 * member, starting at actualDate. onCreateView calls setDate and starts either the live or the
 * cached appointment loader; processCursor then starts the matching holiday loader, fills the
 * adapter and scrolls to the selected item. Item clicks either reload the details and dossier
 * panels of the current layer (narrow layout) or open a new layer. The selection is carried
 * through saved state, arguments and the rebuild bundle, and prevSelectedGGUID lets onLoadError
 * roll back to the last item whose details loaded.
 */
package de.fentaro.gwx5.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.adapter.control.AppointmentControl;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.typed.CalendarListAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx5.interfaces.OnLoadErrorListener;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.layer.SaveToLayerCommand;
import de.fentaro.gwx5.notifier.Notifiable;
import de.fentaro.gwx5.provider.entity.Holiday;
import de.fentaro.gwx5.provider.entity.details.Appointment;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.TimeInterval;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * fragment implementation for appointment list
 * 
 */
public class CalendarListFragment extends FragmentBase implements View.OnClickListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>,
		OnLoadErrorListener {

	/**
	 * Looked up again in each onCreateView and set to null in onDestroyView; licensing decides
	 * whether it is shown, and exchangeSyncLicenseNotifier turns it visible later.
	 */
	protected ImageButton btnNewAppointment;

	/** flag if this fragment will repesent left side */
	private boolean leftFragment;
	/** actual date to be displayed */
	private Date actualDate;
	/** visible list component */
	private ListView list;
	/** adapter for the visible list */
	private CalendarListAdapter mAdapter;
	/** title text for the fragment */
	private TextView fragmentTitle;
	/** initial date */
	private Date initDate;
	/** initialized flag for the fragment */
	private boolean initialized;
	/** new mode flag for the fragment */
	private boolean newMode;
	/** selected global unique id */
	private String selectedGGUID;
	/** selected global unique id user */
	private String selectedUserGGUID;
	/** flag for holiday object */
	private boolean selectedIsHoliday;
	/**
	 * Last selection whose details fragment reported onLoadSuccess; onLoadError restores
	 * selectedGGUID and selectedIsHoliday from this pair.
	 */
	private String prevSelectedGGUID;
	private boolean prevSelectedIsHoliday;
	/** parameter for call */
	private ArrayList<ParticipantData> participants;
	/** flag if there is no data matching selection parameters */
	private boolean noDataFound;
	/**
	 * Projection shared by the live and cached holiday loaders; it carries the permission status
	 * instead of the whole-day and away columns of appointments.
	 */
	private static final String[] HOLIDAY_SELECT_COLUMNS = { "_id", Holiday.GGUID.name,
			Holiday.KEYWORD.name, Holiday.START_DT.name, Holiday.END_DT.name,
			Holiday.CASTWPERMISSIONSTATUS.name };

	/**
	 * Projection shared by the live and cached appointment loaders, sorted by START_DT in
	 * handleCreateLoader.
	 */
	private static final String[] APPOINTMENT_SELECT_COLUMNS = { "_id", Appointment.GGUID.name,
			Appointment.KEYWORD.name, Appointment.START_DT.name, Appointment.END_DT.name,
			Appointment.WHOLEDAY.name, Appointment.CASAWAY.name };

	/**
	 * static method for creating new instance of fragment
	 * 
	 * @param leftFragment This parameter indicates that the fragment will be displayed in narrow layout.
	 */
	public static CalendarListFragment newInstance(boolean leftFragment, String initDate, ArrayList<ParticipantData> participants, String selectedGGUID,
			boolean selectedIsHoliday, String selectedUserGGUID) {

		// initDate is a decimal string of epoch milliseconds; Long.parseLong throws
		// NumberFormatException for anything else, and a null leaves the key out so onCreate falls
		// back to today.
		CalendarListFragment newFragment = new CalendarListFragment();
		Bundle args = new Bundle();
		if (initDate != null) {
			XrmLogger.logger().d(DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(initDate)));
			args.putLong("selected_date", Long.parseLong(initDate));
		}

		if (participants != null) {
			args.putSerializable("selected_participants", participants);
		}

		if (selectedGGUID != null) {
			// The holiday flag is stored only together with a GGUID; without one, onCreate reads
			// false from the missing key.
			args.putString("selected_gguid", selectedGGUID);
			args.putBoolean("selected_is_holiday", selectedIsHoliday);
		}

		args.putBoolean("left_fragment", leftFragment);

		// Stored even when null, so getString returns null later and handleCreateLoader uses the
		// current user's GGUID.
		args.putString("selected_user_gguid", selectedUserGGUID);
		newFragment.setArguments(args);
		// Marked active before it is attached; onItemClick, onClick and onLoadError do nothing but
		// log or release the lock while active is false.
		newFragment.setActive(true);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		// Reset on every creation so onCreateView runs the first setDate and loader start exactly
		// once per instance.
		initialized = false;

		if (savedInstanceState != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Recovering saved instance state");

			// There is a saved instance state, so it is a fragment restored til now saved data concerning us
			Long initDateMillis = savedInstanceState.getLong("selected_date");
			// getLong returns a primitive that is boxed here, so the value is never null; a
			// missing key yields 0 and is skipped by the > 0 test. The saved value is actualDate
			// as written by onSaveInstanceState.
			if (initDateMillis != null && initDateMillis > 0L) {
				this.initDate = new Date(initDateMillis);
			}
			leftFragment = savedInstanceState.getBoolean("left_fragment", false);
			selectedGGUID = savedInstanceState.getString("selected_gguid");
			participants = (ArrayList<ParticipantData>) savedInstanceState.getSerializable("selected_participants");
			selectedIsHoliday = savedInstanceState.getBoolean("selected_is_holiday");
			selectedUserGGUID = savedInstanceState.getString("selected_user_gguid");
		}

		// Arguments are read after the saved state, so a value present in both comes from the
		// arguments, except a saved date, which is kept. onRestoreAtRebuild writes the selection there so it wins on the next
		// onCreate. A missing or zero date falls back to the start of today.
		if (getArguments() != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Processing arguments");

			// Defaults to 0 when newInstance got no date, which leads to the start of today below.
			Long initDateMillis = getArguments().getLong("selected_date", 0L);
			if (this.initDate != null) {
				// keeps the week restored from the saved state
			} else if (initDateMillis > 0L) {
				this.initDate = DateConverter.startOfDay(new Date(initDateMillis));
			} else {
				this.initDate = DateConverter.startOfDay(new Date());
			}
			leftFragment = getArguments().getBoolean("left_fragment", false);
			selectedGGUID = getArguments().getString("selected_gguid");

			participants = (ArrayList<ParticipantData>) getArguments().getSerializable("selected_participants");
			selectedIsHoliday = getArguments().getBoolean("selected_is_holiday");
			selectedUserGGUID = getArguments().getString("selected_user_gguid");
		}

		// Seeds the rollback pair with the starting selection, so a details load error before any
		// success restores this item.
		this.prevSelectedGGUID = this.selectedGGUID;
		this.prevSelectedIsHoliday = this.selectedIsHoliday;
		XrmLogger.logger().d(
				Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"Initial parameters - left:" + leftFragment + " date:" + initDate + " sGGUID:" + selectedGGUID + " sUserGGUID:"
						+ selectedUserGGUID);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// actualDate is still null when the view was never created; the key is then omitted and
		// onCreate derives the date from the arguments again.
		if (actualDate != null) {
			outState.putLong("selected_date", actualDate.getTime());
		}
		outState.putBoolean("left_fragment", leftFragment);
		outState.putString("selected_gguid", selectedGGUID);
		outState.putBoolean("selected_is_holiday", selectedIsHoliday);
		outState.putString("selected_user_gguid", selectedUserGGUID);
		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "left:" + leftFragment + " date:" + actualDate + " sGGUID:" + selectedGGUID);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		if (savedInstanceState != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Saved instance state is not null");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		if (savedInstanceState != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Saved instance state is not null");
		}

		// The narrow layout is used when this list is the left panel next to details and dossier.
		View v = inflater.inflate(leftFragment ? R.layout.layout_list_narrow : R.layout.layout_list_wide, container, false);
		removeDarkenerFrom(v);

		fragmentTitle = (TextView) v.findViewById(R.id.textFragmentName);

		mAdapter = new CalendarListAdapter(getActivity(), selectedGGUID);

		list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setAdapter(mAdapter);

		// With the Exchange connect appointment license the button is always hidden and gets no
		// listener. Otherwise it is hidden only while the sync license is flagged as licensed but
		// not yet loaded, and the license notifier shows it once the check reports.
		if (!controller.getUserProfile().isExchangeConnectAppointmentLicensed()) {
			// New appointment button
			btnNewAppointment = (ImageButton) v.findViewById(R.id.btnNew);

			// Proove license
			if (!(XRMApplication.getAppController().getUserProfile().isExchangeSyncLicenseLoaded())
					&& XRMApplication.getAppController().getUserProfile().isExchangeSyncLicensed()) {
				btnNewAppointment.setVisibility(View.GONE);

			} else {
				btnNewAppointment.setVisibility(View.VISIBLE);
			}

			btnNewAppointment.setOnClickListener(this);
		} else {
			btnNewAppointment = (ImageButton) v.findViewById(R.id.btnNew);
			btnNewAppointment.setVisibility(View.GONE);
		}

		// In new mode the title is blanked and no query is started.
		if (!newMode) {
			if (!initialized) {
				// Runs while initialized is still false, so setDate only sets the date and title
				// and does not restart a loader; the loader is chosen below instead.
				setDate(initDate);
				if (selectedGGUID != null) {
					// A preset selection, as in a layer opened from another list, reads from the
					// cache URIs; without one the live query runs behind the darkener.
					getLoaderManager().initLoader(Constants.LOADER_ID_CALENDAR_LIST_FROM_CACHE, null, this);
				} else {
					getLoaderManager().initLoader(Constants.LOADER_ID_CALENDAR_LIST, null, this);
					setLoaderWithDarkenerOn(true);
				}
				// On later onCreateView calls for the same instance neither the date nor the
				// loaders are set here.
				initialized = true;
			}
		} else {
			fragmentTitle.setText(" ");
		}

		// Clears the empty-list state until processCursor reports the row count.
		setNoDataFound(false);

		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);

		// Matched by the unsubscribe in onDestroyView, so deliver only runs while the view and
		// button exist.
		XRMApplication.getAppController().getUserProfile().licenseCheck.subscribe(exchangeSyncLicenseNotifier);

		return view;

	}

	/**
	 * Shows the access error dialog only while controller.isBrowserRunning(); any other message id
	 * is ignored. onLoadError posts TASK_ID_DISPLAY_ERROR here through messageToUIThread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (controller.isBrowserRunning()) {
				switch (msg.what) {
				case Constants.TASK_ID_DISPLAY_ERROR:
					String title = getString(R.string.cant_access_dialog_title);
					String message = getString(R.string.cant_access_dialog_message);
					showAlertDialog(title, message);
					break;
				}
			}
		}
	};

	/**
	 * Called by the license check; it only ever makes the button visible, never hides it.
	 */
	private Notifiable exchangeSyncLicenseNotifier = new Notifiable() {
		@Override
		public void deliver() {
			if (btnNewAppointment.getVisibility() != View.VISIBLE) {
				btnNewAppointment.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Clicks are ignored while the loading darkener is shown or the event lock cannot be
		// taken; every path inside releases the lock, including the early return below.
		if (!hasDarkener() && controller.getEventLock(2)) {

			if (active) {
				XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "");

				TabController tabController = getParentTabController();
				if (tabController == null) {
					controller.freeEventLock();
					return;
				}

				Control control = (Control) mAdapter.getItem(position);
				boolean is_holiday = false;

				// Only TwoRowsControl rows update the selection; a flag of 1 marks a holiday. For
				// other rows the previous selectedGGUID is kept.
				if (control instanceof TwoRowsControl) {
					TwoRowsControl trd = (TwoRowsControl) control;
					is_holiday = trd.getFlag() == 1 ? true : false;
					selectedGGUID = trd.getGguid();
					selectedIsHoliday = is_holiday;
				}

				mAdapter.setSelectedGGUID(selectedGGUID);

				Gguid newGguid = new Gguid(selectedGGUID);

				// Narrow layout: the current layer switches object type and reloads details and
				// dossier for the clicked item, and the id is written to all layers under
				// "selectedGguid", the key onRestoreAtRebuild reads.
				if (leftFragment) {
					layerOf(this)
							.set(is_holiday ? ObjectType.objectTypeHoliday : ObjectType.objectTypeAppointment)
							.reload(
									FragmentFactory.details(newGguid, is_holiday, 1, ((AppointmentControl) control).getStartDate(),
											((AppointmentControl) control).getEndDate()))
							.reload(FragmentFactory.dossier(newGguid));
				saveToAllLayers(new SaveToLayerCommand<String>("selectedGguid", newGguid.idAsText));
				} else {
					// Wide layout: opens a new layer with details, a new list for the same week
					// with this item preselected, and the dossier.
					LayerBuilder.aNewLayer(tabController, context).with(is_holiday ? ObjectType.objectTypeHoliday : ObjectType.objectTypeAppointment).with(
							FragmentFactory.details(newGguid, is_holiday, 1, ((AppointmentControl) control).getStartDate(), ((AppointmentControl) control).getEndDate()))
							.with(FragmentFactory.calendarList(actualDate, newGguid, is_holiday, participants, Gguid.optionalGguid(selectedUserGGUID))).with(FragmentFactory.dossier(newGguid))
							.build().create().open();
					// The new layer's list now holds the selection, so this list drops its own
					// highlight.
					selectedGGUID = null;
					mAdapter.setSelectedGGUID(null);
				}
			} else {
				XrmLogger.logger().e("event not handled because the fragment is not active");
			}
			controller.freeEventLock();
		}
	}

	/**
	 * Used by onLoadError in the narrow layout to put the details and dossier of the restored item
	 * into the top layer's middle and right panels. The details tag is built from the tab
	 * controller hash and the current layer position.
	 */
	private void replaceFragmentsForAnotherItem(TabController tabController, Gguid gguid, boolean is_holiday) {
		Layer layer = tabController.getTopLayer();
		FragmentBase terminDetailsFragment = AppointmentDetailsFragment.newInstance(false, gguid.idAsText, null, is_holiday, null, this, null, null);
		terminDetailsFragment.setFragmentTagFromId("_tcHash" + tabController.hashCode() + "_layer" + tabController.getCurrentLayerPosition());
		layer.setMiddlePanel(terminDetailsFragment);

		FragmentBase dossierFragment = DossierFragment.newInstance(false, null, is_holiday ? "HOLIDAY" : "APPOINTMENT", gguid.idAsText, 1, -1, null);
		layer.setRightPanel(dossierFragment);

		layer.replace(false, true, true);
		// Keeps every layer's "selectedGguid" in step with the restored item.
		saveToAllLayers(new SaveToLayerCommand<String>("selectedGguid", gguid.idAsText));

	}

	@Override
	public void onClick(View v) {

		// Opens a new appointment layer; offline it only shows the no-connection alert, and the
		// lock is released on every path.
		if (controller.getEventLock(2)) {

			if (isOnline()) {
				if (active) {
					XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "New button");

					TabController tabController = getParentTabController();
					if (tabController == null) {
						controller.freeEventLock();
						return;
					}

					Calendar cal = Calendar.getInstance();
					XrmLogger.logger().d("actual time: " + cal.getTimeInMillis());

					// The new appointment starts with the current user as its only participant.
					ArrayList<ParticipantData> onlyMe = new ArrayList<ParticipantData>();
					onlyMe.add(controller.getUserProfile().getUserAsParticipantData());

					/* sets the next nearest hour in the current day */
					Calendar interval = new GregorianCalendar();
					// In the current week the start is exactly one hour after now. In any other
					// week it is actualDate plus eight hours; with actualDate at 00:00 from
					// startOfDay that gives 08:00 on the first shown day. setFirstDayOfWeek has no
					// effect on add.
					if (isCurrentWeek()) {
						interval.setTime(new Date(System.currentTimeMillis() + TimeInterval.HOUR.getMilliseconds()));
					}

					else { // set the start hour of the selected date to 8.00 o clock
						interval.setTime(actualDate);
						interval.setFirstDayOfWeek(Calendar.MONDAY);
						interval.add(Calendar.HOUR_OF_DAY, 8);
					}
					long startDateMS = interval.getTimeInMillis();

					// The new appointment is given TimeInterval.HALF_HOUR as its length.
					LayerBuilder.aNewLayer(tabController, context).with(ObjectType.objectTypeAppointment).with(FragmentFactory.appointmentNewDetails(new Date(startDateMS), onlyMe, TimeInterval.HALF_HOUR))
							.name(FragmentFactory.newEntity()).build().create().open();
				}
			} else {
				showNoConnectionAlertDialog();
			}
			controller.freeEventLock();
		}
	}

	/**
	 * checks whether the actual date lies in the current week
	 */
	private boolean isCurrentWeek() {
		/* sets the next nearest hour in the current day */
		Calendar interval = new GregorianCalendar();
		// Uses now plus one hour, the same reference time onClick uses for the current-week start.
		interval.setTime(new Date(System.currentTimeMillis() + TimeInterval.HOUR.getMilliseconds()));

		// WEEK_OF_YEAR follows the default locale's first day of week here, since this calendar
		// sets none.
		int currentWeek = interval.get(Calendar.WEEK_OF_YEAR);
		long currentMillis = interval.getTimeInMillis();

		interval.setTime(actualDate);

		int selectedWeek = interval.get(Calendar.WEEK_OF_YEAR);

		// The millisecond check stops a match on the same week number in another year: equal week
		// numbers a year apart differ by far more than seven days.
		return selectedWeek == currentWeek
				&& Math.abs(currentMillis - actualDate.getTime()) < 7L * 24L * TimeInterval.HOUR.getMilliseconds();

	}

	/*
	 * (non-Javadoc)
	 * @see de.fentaro.gwx5.fragment.FragmentBase#handleCreateLoader(int, android.os.Bundle)
	 */
	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {

		long time = System.currentTimeMillis();
		CursorLoader cursorLoader = null;
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		// The window runs from actualDate itself to the end of the day six days later, seven days
		// in all; for actualDate at Monday 00:00 it ends at Sunday's end of day.
		Calendar interval = new GregorianCalendar();
		interval.setFirstDayOfWeek(Calendar.MONDAY);
		interval.setTime(actualDate);

		long startDateMS = interval.getTimeInMillis();
		String startDateString = DateConverter.getStringFromCalendar(interval);
		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Start date string: " + startDateString + " ms:" + startDateMS);

		interval.setTime(DateConverter.endOfDay(actualDate));
		interval.add(Calendar.DAY_OF_YEAR, 6);

		long endDateMS = interval.getTimeInMillis();
		String endDateString = DateConverter.getStringFromCalendar(interval);
		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "End date string: " + endDateString + " ms:" + endDateMS);

		String team_filter;
		// A null or empty selected user falls back to the logged-in user's GGUID.
		if (selectedUserGGUID == null || selectedUserGGUID.isEmpty()) {
			team_filter = controller.getUserProfile().getGGUID();
		} else {
			team_filter = selectedUserGGUID;
		}

		// Each query keeps rows that overlap the window (end at or after its start and start at or
		// before its end), so entries spanning its edges are included. Unknown ids return null.
		switch (id) {
		case Constants.LOADER_ID_CALENDAR_LIST:

			cursorLoader = new CursorLoader(getActivity(), entities.appointment.getContentUri(), APPOINTMENT_SELECT_COLUMNS, Appointment.END_DT.name + " >= ? AND "
					+ Appointment.START_DT.name + " <= ? AND " + Appointment.TEAM_FILTER.name + " = ?",
					new String[] { Long.valueOf(startDateMS).toString(), Long.valueOf(endDateMS).toString(), team_filter }, Appointment.START_DT.name);
			break;

		// Same query as the live list but against the cache URI, used when the fragment starts
		// with a preset selection.
		case Constants.LOADER_ID_CALENDAR_LIST_FROM_CACHE:
			cursorLoader = new CursorLoader(getActivity(), entities.appointment.getContentUriCache(), APPOINTMENT_SELECT_COLUMNS, Appointment.END_DT.name
					+ " >= ? AND " + Appointment.START_DT.name + " <= ? AND " + Appointment.TEAM_FILTER.name + " = ?",
					new String[] { Long.valueOf(startDateMS).toString(), Long.valueOf(endDateMS).toString(), team_filter }, Appointment.START_DT.name);
			break;

		case Constants.LOADER_ID_HOLIDAY_LIST:

			cursorLoader = new CursorLoader(getActivity(), entities.holiday.getContentUri(), HOLIDAY_SELECT_COLUMNS, Holiday.END_DT.name + " >= ? AND "
					+ Holiday.START_DT.name + " <= ? AND " + Holiday.TEAM_FILTER.name + " = ?", new String[] { Long.valueOf(startDateMS).toString(),
					Long.valueOf(endDateMS).toString(), team_filter }, Holiday.START_DT.name);
			break;

		case Constants.LOADER_ID_HOLIDAY_LIST_FROM_CACHE:
			cursorLoader = new CursorLoader(getActivity(), entities.holiday.getContentUriCache(), HOLIDAY_SELECT_COLUMNS, Holiday.END_DT.name + " >= ? AND "
					+ Holiday.START_DT.name + " <= ? AND " + Holiday.TEAM_FILTER.name + " = ?", new String[] { Long.valueOf(startDateMS).toString(),
					Long.valueOf(endDateMS).toString(), team_filter }, Holiday.START_DT.name);
			break;
		}

		// Creation time is logged only when running on the main thread.
		if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
			XrmLogger.logger().d(Configuration.LOGGING_UI_TIME, "UI:" + (System.currentTimeMillis() - time) + " ms");
		}

		return cursorLoader;
	}

	/*
	 * (non-Javadoc)
	 * @see de.fentaro.gwx5.fragment.FragmentBase#processCursor(int, android.database.Cursor)
	 */
	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		// Any delivered cursor clears the connection error and the loading darkener.
		setConnectionError(false);
		setLoaderWithDarkenerOn(false);
		XrmLogger.logger().d(
				Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"Id:" + loaderID + " cursor row count:" + cursor.getCount() + " thread:" + Thread.currentThread().getName());

		if (loaderID == Constants.LOADER_ID_CALENDAR_LIST) {

			noDataFound = cursor.getCount() == 0 ? true : false;
			setNoDataFound(noDataFound);
			// restartLoader makes the live holiday query follow each week change, since setDate
			// restarts only the appointment loader.
			getLoaderManager().restartLoader(Constants.LOADER_ID_HOLIDAY_LIST, null, this);
			mAdapter.setData(cursor);

		} else if (loaderID == Constants.LOADER_ID_CALENDAR_LIST_FROM_CACHE) {

			noDataFound = cursor.getCount() == 0 ? true : false;
			setNoDataFound(noDataFound);
			// initLoader reuses an existing cached holiday loader instead of querying again.
			getLoaderManager().initLoader(Constants.LOADER_ID_HOLIDAY_LIST_FROM_CACHE, null, this);
			mAdapter.setData(cursor);

		} else {
			mAdapter.setHolidayControls(cursor);
			// The empty state stays on only when both appointments and holidays are empty; a
			// non-empty appointment result is never overridden by holidays. The early return skips
			// scrolling for holiday results.
			if(noDataFound) {
			
			noDataFound = cursor.getCount() == 0 ? true : false;
			setNoDataFound(noDataFound);
			}
			return;
		}
		
		if (selectedGGUID != null) {

			final int position = mAdapter.getPositionForGguid(selectedGGUID);
			if (position >= 0) {
				// Posted so it runs after the list has laid out the new data; the null check
				// covers a view destroyed in between. An offset of half the height puts the
				// selected row's top at the list's middle.
				list.post(new Runnable() {
					@Override
					public void run() {
						if (list != null) {
							list.setSelectionFromTop(position, list.getHeight() / 2);
						}
					}
				});
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		// Drops the adapter's cursor when a loader is reset.
		mAdapter.setData(null);
	}

	/**
	 * sets the actual date and make a list query on the adapter
	 * 
	 * @param date next date to be set
	 */
	public void setDate(Date date) {

		actualDate = date;

		//set title
		fragmentTitle.setText(XRMDateFormatter.getDate("'" + getString(R.string.week) + "' ww yyyy", date));

		// Before onCreateView finishes, the loader is started there; afterwards every date change
		// restarts the live appointment loader, even when the first load used the cache.
		if (initialized) {
			setLoaderWithDarkenerOn(true);
			getLoaderManager().restartLoader(Constants.LOADER_ID_CALENDAR_LIST, null, this);
		}
		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "set date: " + DateFormat.getDateInstance().format(date));
	}

		@Override
		public void onLoadSuccess(FragmentBase source, int loader) {
			// A successful details load confirms the current selection as the rollback point.
			if(source instanceof AppointmentDetailsFragment){
		prevSelectedGGUID = selectedGGUID;
		prevSelectedIsHoliday = selectedIsHoliday;
			}
			
	}


	@Override
	public void onLoadError(FragmentBase source, int loader) {
			
		// Only details-load failures are handled: the error dialog is posted, then, if the event
		// lock is free, the selection rolls back to prevSelectedGGUID and, in the narrow layout,
		// the panels are rebuilt for it. Otherwise only the dialog is posted.
		if( source instanceof AppointmentDetailsFragment ) {
			
			messageToUIThread(handler, Constants.TASK_ID_DISPLAY_ERROR, null);
			
			if (controller.getEventLock(2)) {
				if (active) {
					
					TabController tc = this.getParentTabController();
					if (tc == null) {
						controller.freeEventLock();
						return;
					}
					
					if (prevSelectedGGUID != null) {
						selectedGGUID = prevSelectedGGUID;
						selectedIsHoliday = prevSelectedIsHoliday;

						mAdapter.setSelectedGGUID(selectedGGUID);
						if (leftFragment) {
							replaceFragmentsForAnotherItem(tc, new Gguid(selectedGGUID), selectedIsHoliday);
						}

					}
				} else {
					XrmLogger.logger().e("event not handled because the fragment is not active");
				}
				controller.freeEventLock();
			}
		}
		
	}

	/**
	 * Start-of-day date taken from the arguments, or the date restored from saved state.
	 */
	public Date getInitDate() {
		return initDate;
	}

	@Override
	protected Layer getNewEntityLayer(TabController tc, GwObject gwObject) {
		// This fragment does not build new-entity layers; calling it throws Defect.
		throw new Defect();
	}
	
	@Override
	public void onDestroyView() {
		
		// Unsubscribes before the button reference is cleared, so the notifier cannot reach a null
		// button afterwards.
		XRMApplication.getAppController().getUserProfile().licenseCheck.unsubscribe(exchangeSyncLicenseNotifier);
		
		super.onDestroyView();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, this.getFragmentTag());
	
		// Cleared so no views outlive this view; the scroll runnable in processCursor checks list
		// for null.
		fragmentTitle = null;
		list = null;
		btnNewAppointment = null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see de.fentaro.gwx5.fragment.FragmentBase#onSaveForRebuild(android.os.Bundle)
	 */
	@Override
	public void onSaveForRebuild(Bundle saveDataForRebuild) {
		super.onSaveForRebuild(saveDataForRebuild);

		// Uses the same key that saveToAllLayers writes from onItemClick.
		saveDataForRebuild.putString("selectedGguid", selectedGGUID);
	}

	/*
	 * (non-Javadoc)
	 * @see de.fentaro.gwx5.fragment.FragmentBase#onRestoreAtRebuild(android.os.Bundle)
	 */
	@Override
	public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
		super.onRestoreAtRebuild(saveDataForRebuild);
		
		// Copies the stored selection into the arguments so the next onCreate takes it over the
		// saved state. getArguments is expected non-null here, as newInstance always sets
		// arguments.
		if (saveDataForRebuild.containsKey("selectedGguid")) {
		selectedGGUID = saveDataForRebuild.getString("selectedGguid");
			
		Bundle args = getArguments();
		args.putString("selected_gguid", selectedGGUID);
		setArguments(args);
		
		}
	}

	

	/* (non-Javadoc)
	 * @see de.fentaro.gwx5.fragment.FragmentBase#getTabIconResourceId()
	 */
	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_calendar;
	}

	@Override
	protected void clearAdapters() {
		// Clears the adapter and notifies the list so rows disappear at once.
		mAdapter.clearData();
		mAdapter.notifyDataSetChanged();
	}
	
	/*
	 * (non-Javadoc)
	 * @see de.fentaro.gwx5.fragment.FragmentBase#hideButtons()
	 */
	@Override
	protected void hideButtons () {
		super.hideButtons();
		// Also hides the new-appointment button beyond what the base class hides.
		hideButton (btnNewAppointment);
	}

}
