/*
 * Shows one calendar page of displayed_days day columns starting at initDate, for the current user
 * or for a list of selected participants, and fills it from content-provider queries. Loading runs
 * as a chain. The appointment result for one participant starts the holiday and phone call
 * loaders. After the last result of that chain, selectedParticipantsCounter advances and the
 * appointment loader restarts for the next participant, so the blocks of all participants collect
 * in the same two layouts. Tapping a block opens a detail layer, and for confidential or personal
 * items the participants are loaded first. A double tap or long press on the empty grid opens a
 * new appointment at the touched day and hour.
 */
package de.fentaro.gwx5.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.Preferences;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.SmartDesignProduct;
import de.fentaro.gwx5.UserProfile;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.activity.Login;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.fragment.dialog.ParticipantDialogFragment;
import de.fentaro.gwx5.interfaces.ParticipantDialogFragmentListener;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.provider.entity.Holiday;
import de.fentaro.gwx5.provider.entity.Participant;
import de.fentaro.gwx5.provider.entity.PhonecallInCalendar;
import de.fentaro.gwx5.provider.entity.Ugr;
import de.fentaro.gwx5.provider.entity.details.Appointment;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.TimeInterval;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.gwx5.widget.calendar.BlockView;
import de.fentaro.gwx5.widget.calendar.DayHeaderView;
import de.fentaro.gwx5.widget.calendar.TimeRulerView;
import de.fentaro.gwx5.widget.calendar.weekly.WeeklyAllDayBlocksLayout;
import de.fentaro.gwx5.widget.calendar.weekly.WeeklyBlocksLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fragment that handles the user's calendar layer.
 */
public class CalendarFragment extends FragmentBase implements GestureDetector.OnGestureListener, View.OnTouchListener, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ParticipantDialogFragmentListener {

	/**
	 * Used both as a Bundle key from onClick to handleCreateLoader and as the alias of the
	 * constant column in the participant query, so processCursor can read the holiday flag back
	 * from each participant row.
	 */
	private static final String IS_HOLIDAY = "IS_HOLIDAY";

	// 24 hours
	private static final long ONE_DAY_IN_MILLIS = 86400000L;
	/**
	 * 60 * 60 * 1000; determineStartTime adds this once per touched hour to the start of the
	 * touched day.
	 */
	private static final long ONE_HOUR_IN_MILLIS = 3600000L;

	/**
	 * Projection of the holiday loader; processCursor reads these values back by column name
	 * through CursorUtility.
	 */
	private static final String[] HOLIDAY_SELECT_COLUMNS =
			new String[] { "_id", Holiday.GGUID.name, Holiday.KEYWORD.name, Holiday.START_DT.name,
					Holiday.END_DT.name, Holiday.TEAM_FILTER.name, Holiday.CASTWPERMISSIONSTATUS.name };

	/**
	 * Projection of the appointment loader. WHOLEDAY and CASAWAY are read as strings and compared
	 * to "true", and FOREIGNEDITPERMISSION is read as an int where 0 marks a confidential block
	 * and -1 a personal one.
	 */
	private static final String[] APPOINTMENT_SELECT_COLUMNS =
		new String[] { "_id", Appointment.GGUID.name, Appointment.KEYWORD.name, Appointment.START_DT.name,
				Appointment.END_DT.name, Appointment.GISDESCRIPTION.name, Appointment.FOREIGNEDITPERMISSION.name, Appointment.WHOLEDAY.name, Appointment.CASAWAY.name,
				Appointment.TEAM_FILTER.name };

	// The layout holding the appointment views
	private WeeklyBlocksLayout appointments;

	/**
	 * Receives whole-day and multi-day appointments, all holidays and multi-day phone calls;
	 * setDate gives it the start millis of the first displayed day.
	 */
	private WeeklyAllDayBlocksLayout allDayAppointments;

	/**
	 * Collapsed label shown in place of the all-day area while allDayVisible is false and the area
	 * has blocks; a click on it asks CalendarPagerFragment to expand the area again.
	 */
	private TextView allDayClosed;

	// internal state
	/** The actual initial selected date on the actual layer */
	private Date actualDate;
	/** the initialized date to the actual displayed week*/
	private Date initDate;

	/**
	 * null means the page shows the own calendar; otherwise each entry is loaded in turn, indexed
	 * by selectedParticipantsCounter.
	 */
	private ArrayList<ParticipantData> selectedParticipants = null;
	private int[] colors = null;

	/**
	 * Index into selectedParticipants of the participant whose rows are loading. refresh resets it
	 * to 0 and processCursor increments it. The layouts are cleared only while it is 0, so blocks
	 * of earlier participants stay on the page.
	 */
	private int selectedParticipantsCounter = 0;
	/**
	 * Filled in onClick from the pager's selected participants and handed to the opened layer;
	 * stays null while the pager has no selection.
	 */
	private String selectedUserGGUID = null;
	/**
	 * When the participant loader confirms the user's right, processCursor passes these two values
	 * to openObjectOnNewLayer as the detail time range.
	 */
	private long selectedStartDate, selectedEndDate; // the tapped block's times for loader 3; 0 (no range) until a block is tapped

	/** The names of the selected participants */
	private String selectedName;

	/** Whether the user may view the details of an appointment, by appointment GGUID */
	private Map<String, Boolean> hasViewDetailsRight = new ConcurrentHashMap<String, Boolean>();

	/** The gesture detector class listeners */
	private GestureDetector mGestureDetector;
	/**
	 * Created only together with mGestureDetector in onCreate. Its doubleTapEnabled flag allows
	 * one new-appointment request until setActive sets it back to true.
	 */
	private MyDoubleTapListener doubleTapListener;

	//we have to know we should refresh the date
	private boolean refreshNeeded;

	/**
	 * Formats the day-of-month text in the day headers; setDateFormat picks the phone or tablet
	 * pattern.
	 */
	private SimpleDateFormat dayHeaderDateFormat;

	// the number of days shown in the actual week view
	private int displayed_days;

	// the days' header of the calendar layer
	private LinearLayout daysHeader;

	// the scrollview where the whole calendar layout inside
	private ScrollView scroll;

	/**
	 * Vertical offset that processCursor scrolls back to after each result; onActivityCreated
	 * reads it from a dimension resource.
	 */
	private int scrollY;

	// the loader progressbar
	private ProgressBar progressbar;

	/**
	 * Whether the all-day area is expanded. It comes from newInstance, is kept in the saved state
	 * and is changed through setAllDayVisible.
	 */
	private boolean allDayVisible;

	/**
	 * Set by startTeamCalendar and cleared by onDismissParticipantDialog, so only one participant
	 * dialog is requested until the shown one is dismissed.
	 */
	private boolean isParticipantDialogCalled;

	/**
	 * Tells the UGR branch of processCursor to build a participant list and post the dialog
	 * message; it is cleared when used, so later UGR results are ignored.
	 */
	private boolean displayParticipantsDialog;

	/**
	 * List last shown in the participant dialog; onOkParticipantDialog passes it to the tab
	 * controller so the next page offers the same list.
	 */
	private ArrayList<ParticipantData> allParticipants;

	// the dialog and the callback interface
	private ParticipantDialogFragment participantDialog;

	/**
	 * Tablet only: the entry of the dialog's participant list whose GGUID equals the user's own.
	 * The handler finds it and onOkParticipantDialog resets its color type.
	 */
	private ParticipantData currentUserParticipantData;

	/**
	 * Makes onCreateView run setDate and initLoader only on the first view creation; later views
	 * reload through refreshNeeded instead.
	 */
	private boolean initialized;

	/**
	 * Created with no Looper argument, so it is bound to the Looper of the thread that builds the
	 * fragment. It receives the messages that messageToUIThread posts from startTeamCalendar, the
	 * UGR branch and the double-tap listener.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (controller.isBrowserRunning()) { // stop processing if the app is going to be closed
				switch (msg.what) {
				// msg.obj is the list of participants offered in the dialog; it is kept in
				// allParticipants for onOkParticipantDialog.
				case Constants.TASK_ID_DISPLAY_PARTICIPANTS_DIALOG:
					ArrayList<ParticipantData> participants = (ArrayList<ParticipantData>) msg.obj;
					allParticipants = participants;

					// Passed to newInstance while still empty; only the tablet branch below adds
					// entries to it.
					ArrayList<ParticipantData> selected = new ArrayList<ParticipantData>();

					// The two calls differ only in the boolean argument, which is true on tablet.
					if (isPhone) {
						participantDialog = ParticipantDialogFragment.newInstance(2, participants, selected, 0, false, CalendarFragment.this);
					}
					else {
						participantDialog = ParticipantDialogFragment.newInstance(2, participants, selected, 0, true, CalendarFragment.this);
					}
					
					/* 
					 * Tablet (isPhone = false):
					 * Participant dialog opened from the calendar. 
					 * The default selected participant is the user himself! 
					 */
					if (!isPhone) {
						// First get the user's participant data
						currentUserParticipantData = null;
						// The participant list can be null here, so the search for the user's own
						// entry is skipped then; if several entries match, the last one is kept.
						if (participants != null) {
							UserProfile up = controller.getUserProfile();
							for (ParticipantData p : participants) {
								if (p.getGguid().equals(up.getGGUID())) {
									currentUserParticipantData = p;
								}
							}
						}

						// Restores an earlier selection by matching GGUIDs. The entries added are
						// the objects from the new participant list, not the old selected ones.
						if (selectedParticipants != null) {
							for (ParticipantData participantData : selectedParticipants) {
								for (ParticipantData pd : participants) {
									if (pd.getGguid().equals(participantData.getGguid())) {
										selected.add(pd);
										break;
									}
								}
							}
						} else if (currentUserParticipantData != null) {
							// With no earlier selection the user alone is preselected and gets the
							// ONLY_ME color type.
							currentUserParticipantData.setColorType(BlockView.AppointmentType.ONLY_ME);

							// the current user is selected by default
							selected.add(currentUserParticipantData);
						}
						participantDialog.makeCurrentUserFirst();
					}
					participantDialog.showDialog(controller, fragmentManager);
					break;
				// msg.obj is the boxed start time from determineStartTime; the new appointment is
				// opened with a one-hour interval.
				case Constants.TASK_ID_OPEN_NEW_APPOINTMENT:
					TabController tabController = getParentTabController();
					long time = (Long)msg.obj;
					openNewAppointmentLayer(tabController, context, selectedParticipants, time, TimeInterval.HOUR);
					break;
				}
			}
		}

	};

	/**
	 * The Bundle keys written here are read back in onCreate. A value of 0 or below for initDate
	 * makes onCreate use today.
	 */
	public static CalendarFragment newInstance(long initDate, ArrayList<ParticipantData> participants, String selectedName, int displayed_days, boolean allDayVisible) {
		CalendarFragment newFragment = new CalendarFragment();
		Bundle args = new Bundle();
		args.putLong("selected_date", initDate);

		if (participants != null) {
			args.putSerializable("selected_participants", participants);
		}
		// Keys for null values are left out, so onCreate gets null back for them, and null
		// participants mean the own calendar.
		if (selectedName != null) {
			args.putString("selected_name", selectedName);
		}
		args.putInt("displayed_days", displayed_days);
		args.putBoolean("allday_visible", allDayVisible);
		newFragment.setArguments(args);

		// Fields are also set directly, so getDisplayedDays and the all-day state are correct
		// before onCreate has run.
		newFragment.hasViewDetailsRight = new ConcurrentHashMap<String, Boolean>();
		newFragment.displayed_days = displayed_days;
		newFragment.allDayVisible = allDayVisible;

		// we have to set the active immediately
		// because this may be a member fragment in a swipe view that may become active as second fragment
		// without onCreateView() be called...
		newFragment.setActive(true);
		return newFragment;
	}

	/**
	 * No layout here, only handling the data and assignments
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "onCreate");

		initialized = false;

		// Saved state is read first and the arguments after it, so for every key present in both,
		// the argument value is what remains.
		if (savedInstanceState != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Recovering saved instance state");
			// getLong returns 0 when the key is absent, so the greater-than-zero check also covers
			// a missing date.
			Long initDateMillis = savedInstanceState.getLong("selected_date");
			if (initDateMillis != null && initDateMillis > 0L) {
				initDate = new Date(initDateMillis);
			}
			selectedParticipants = (ArrayList<ParticipantData>)savedInstanceState.getSerializable("selected_participants");
			selectedName = savedInstanceState.getString("selected_name");
			displayed_days = savedInstanceState.getInt("displayed_days");
			allDayVisible = savedInstanceState.getBoolean("allday_visible");
		}

		if (getArguments() != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Processing arguments");

			// Normalized to the start of the day, because setDate and the column math in
			// processCursor count whole days from this value.
			Long initDateMillis = getArguments().getLong("selected_date", 0L);
			if (initDateMillis > 0L) {
				initDate = DateConverter.startOfDay(new Date(initDateMillis));
			}
			else {
				XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Init date is today!");
				initDate = DateConverter.startOfDay(new Date());
			}
			selectedParticipants = (ArrayList<ParticipantData>)getArguments().getSerializable("selected_participants");
			selectedName = getArguments().getString("selected_name");
			displayed_days = getArguments().getInt("displayed_days");
			allDayVisible = getArguments().getBoolean("allday_visible");
		}

		// Covers the case where neither saved state nor arguments supplied a usable date.
		if (initDate == null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Init date is null! it is set to today");
			initDate = DateConverter.startOfDay(new Date());
		}

		// the gesture listener for creating new appointments is only added
		// depending on the license state or the create permission for appointments
		if ((selectedParticipants == null || !isPhone)  // tablet || other user's calendar
				&& (XRMApplication.getAppController().getUserProfile().isExchangeSyncLicenseLoaded()
						|| !XRMApplication.getAppController().getUserProfile().isExchangeSyncLicensed()
						|| entities.appointment.hasCreatePermission())) {
			// The detector exists only under the condition above. Without it onTouch returns
			// false, so double tap and long press do nothing on this page.
			doubleTapListener = new MyDoubleTapListener();
			mGestureDetector = new GestureDetector(getActivity(), this);
			mGestureDetector.setOnDoubleTapListener(doubleTapListener);
			mGestureDetector.setIsLongpressEnabled(true);
		}
		// Must run after isPhone is known, because the header pattern depends on it.
		setDateFormat();

		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Initial parameters - date:"
				+ initDate + " sGGUID:" + selectedParticipants + " colors:" + colors);
	}

	/**
	 * Picks the phone or tablet header date pattern from DayHeaderView.
	 */
	private void setDateFormat() {
		if(isPhone) {
			dayHeaderDateFormat = DayHeaderView.PHONE_DATE_FORMAT;
		} else {
			dayHeaderDateFormat = DayHeaderView.TABLET_DATE_FORMAT;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// actualDate stays null until setDate has run; in that case the date key is left out.
		if (actualDate != null) {
			outState.putLong("selected_date", actualDate.getTime());
		}		
		outState.putSerializable("selected_participants", selectedParticipants);
		outState.putString("selected_name", selectedName);
		outState.putInt("displayed_days", displayed_days);
		outState.putBoolean("allday_visible", allDayVisible);

		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "date:" + actualDate
				+ " sGGUID:" + selectedParticipants + " colors:" + colors);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		if (savedInstanceState != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Saved instance state is not null");
		}

		// Starting scroll offset, in pixels, that processCursor applies after each loaded result.
		scrollY = (int) resources.getDimension(R.dimen.scroll_init_position);
	}

	// Inflating the whole calendar layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		if (savedInstanceState != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Saved instance state is not null");
		}

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_calendar, container, false);
		this.view = view;
		// Cleared so that setLoaderWithDarkenerOn and processCursor look the progress bar up again
		// in this new view.
		progressbar = null;

		scroll = (ScrollView) view.findViewById(R.id.calendar_scrollview);
		daysHeader = (LinearLayout) view.findViewById(R.id.include_days_header);

		// Indexed with 0 as Monday, because the column offsets below are counted from
		// Calendar.MONDAY.
		String[] weekday_titles = resources.getStringArray(R.array.week_day_names);

		// Column offset of the first displayed day. Example: a Wednesday gives DAY_OF_WEEK 4 minus
		// MONDAY 2 = 2, and a Sunday gives 1 - 2 = -1, which wraps to 6.
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(initDate.getTime());
		// create days header
		int firstColumn = cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
		if (firstColumn < 0) {
			firstColumn += 7;
		}

		for (int i = 1; i <= displayed_days; i++) {
			// Example: displayed_days 3 starting on a Saturday (firstColumn 5) gives title indexes
			// 5, 6 and 0, so Saturday, Sunday, Monday.
			int header_i = (i-1+firstColumn)%7;
			DayHeaderView dhv = new DayHeaderView(getActivity().getBaseContext(), weekday_titles[header_i], i);

			// Width 0 with equal weight 3 gives every header the same share of the row.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
			dhv.setLayoutParams(params);
			// Several columns on a phone leave too little width for the normal header font.
			if(isPhone && displayed_days>1) {
				dhv.setSmallerFonts();
			}

			// Appended after any children already in the header. setDate walks all children and
			// fills the DayHeaderView ones in this order.
			daysHeader.addView(dhv);
		}

		// The time ruler has to know the column count
		((TimeRulerView) view.findViewById(R.id.fullDayRuler)).setColumns(displayed_days);
		((TimeRulerView) view.findViewById(R.id.ruler)).setColumns(displayed_days);

		// set up the full day area
		allDayClosed = (TextView) view.findViewById(R.id.calendar_fullday_closed);
		// A click on the collapsed label expands the all-day area through onClick.
		allDayClosed.setOnClickListener(this);

		allDayAppointments = (WeeklyAllDayBlocksLayout) view.findViewById(R.id.fullDayAppointments);
		allDayAppointments.setColumns(displayed_days);
		allDayAppointments.setIsPhone(isPhone);
		// Runs after setColumns and setIsPhone so the layout's own children are built for the
		// right column count.
		allDayAppointments.ensureChildren();

		// A click on the expanded all-day area collapses it through onClick.
		allDayAppointments.setOnClickListener(this);
		// Needs allDayClosed and allDayAppointments, so it must follow their lookup.
		refreshAllDayVisible();

		appointments = (WeeklyBlocksLayout) view.findViewById(R.id.appointments);
		appointments.setColumns(displayed_days);
		appointments.ensureChildren();

		// Only the grid gets the touch listener; blocks use their own click listener, and onTouch
		// ignores BlockView sources.
		appointments.setOnTouchListener(this);

		// setDate must run before initLoader, because handleCreateLoader reads actualDate to build
		// the query range.
		if (!initialized) {
			// first refresh the start day here
			setDate(initDate);
			// Prepare the loader.  Either re-connect with an existing one,
			// or start a new one.
			getLoaderManager().initLoader(Constants.LOADER_ID_CALENDAR_LIST, null, this);
			// Only the local progress bar is shown; the base darkener is not forced on first load.
			setLoaderWithDarkenerOn(true, false);
			initialized = true;
		}

		// Set in onDestroyView: a recreated view starts with empty layouts, so the data is loaded
		// again.
		if(this.refreshNeeded) {
			refresh();
			refreshNeeded = false;
		}

		this.view = view;
		return view;
	}

	/**
	 * Applies the stored allDayVisible flag to the current views.
	 */
	public void refreshAllDayVisible() {
		setAllDayVisible(allDayVisible);
	}

	/**
	 * Expanding always shows the area. Collapsing shows the label only when there is something to
	 * hide.
	 */
	public void setAllDayVisible(boolean allDayVisible) {
		this.allDayVisible = allDayVisible;
		if(allDayVisible) {
			allDayClosed.setVisibility(View.GONE);
			allDayAppointments.setVisibility(View.VISIBLE);
		}
		else {
			// One child of the layout is not counted. Example: 4 children give the label text with
			// "(3)"; 1 child gives 0, so the area stays visible and the label stays hidden even
			// though the flag is false.
			int children = allDayAppointments.getChildCount()-1;
			if(children > 0) {
				allDayClosed.setText(getString(R.string.tap_to_open_allday_apps)+" ("+children+")");
				allDayClosed.setVisibility(View.VISIBLE);
				allDayAppointments.setVisibility(View.GONE);
			}
			else {
				allDayClosed.setVisibility(View.GONE);
				allDayAppointments.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Drops the view references so destroyed views are not kept; onCreateView assigns them
		// again.
		super.onDestroyView();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, getFragmentTag());

		/*
		 * On destroy of view we set true the refreshNeeded flag
		 */
		refreshNeeded = true;

		appointments = null;
		allDayAppointments = null;
		allDayClosed = null;
		scroll = null;
		daysHeader = null;
		progressbar = null;
	}


	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		// Every loader id shares one date range and one team filter, built from actualDate,
		// displayed_days and the current participant.
		CursorLoader cursorLoader = null;
		long startDateMS;
		long endDateMS;

		/* create start and end Date for the last selected day and make a query with it*/
		Calendar interval = new GregorianCalendar();
		// Setting the first day of the week does not change getTimeInMillis, so startDateMS is
		// simply actualDate in milliseconds.
		interval.setFirstDayOfWeek(Calendar.MONDAY);
		interval.setTime(actualDate);

		startDateMS = interval.getTimeInMillis();
		String startDateString = DateConverter.getStringFromCalendar(interval);
		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Start date string: " + startDateString + " ms:" + startDateMS);

		// End of range: end of the first day plus displayed_days - 1 days. Example: actualDate
		// Monday 00:00 with 3 days gives the end of Wednesday.
		interval.setTime(DateConverter.endOfDay(actualDate));
		interval.add(Calendar.DATE, displayed_days-1);
		endDateMS = interval.getTimeInMillis();

		String endDateString = DateConverter.getStringFromCalendar(interval);
		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "End date string: " + endDateString + " ms:" + endDateMS);
		// Filter value is the GGUID of the participant at selectedParticipantsCounter, or the
		// user's own GGUID when no participants are selected.
		String team_filter;
		if(selectedParticipants != null && selectedParticipants.get(selectedParticipantsCounter) != null) {
			team_filter = selectedParticipants.get(selectedParticipantsCounter).getGguid();
		}
		else {
			team_filter = controller.getUserProfile().getGGUID();
		}

		switch(id) {
		// END >= start AND START <= end selects every appointment that overlaps the range,
		// including ones that began before the first shown day; rows come sorted by start.
		case Constants.LOADER_ID_CALENDAR_LIST: {
			cursorLoader = new CursorLoader(getActivity(), entities.appointment.getContentUri(), APPOINTMENT_SELECT_COLUMNS,
					Appointment.END_DT.name + " >= ? AND " + Appointment.START_DT.name + " <= ? AND " + Appointment.TEAM_FILTER.name + " = ?",
					new String[] { Long.valueOf(startDateMS).toString(), Long.valueOf(endDateMS).toString(), team_filter }, Appointment.START_DT.name);
			break;
		}
		// args must carry the GGUID and the IS_HOLIDAY flag put into the Bundle by onClick. The
		// query path is the object URI of the holiday or appointment, followed by the participant
		// type.
		case Constants.LOADER_ID_PARTICIPANT_LIST: {
			// the participants of an appointment or holiday
			String appointmentGGUID = args.getString(Appointment.GGUID.name);
			boolean is_holiday = args.getBoolean(IS_HOLIDAY); // this must be in the bundle!
			Uri appointmentURI = Uri.withAppendedPath(is_holiday ? 
					entities.holiday.getContentUri() : entities.appointment.getContentUri(), appointmentGGUID);
			Uri participantURI = Uri.withAppendedPath(appointmentURI, 
					(entities.participant).getDataObjectType());

			// the holiday flag is passed through as a constant column
			cursorLoader = new CursorLoader(getActivity(), participantURI,
					new String[] { Participant.PARENTGGUID.name, Participant.PARTICIPANT_GGUID.name,
							(is_holiday ? "1" : "0") + " AS " + IS_HOLIDAY }, Participant.PARENTGGUID.name+" = ?", new String[] {appointmentGGUID}, null);
			break;
		}
		// Unfiltered list of all UGR rows; only read while displayParticipantsDialog is set.
		case Constants.LOADER_ID_UGR_LIST: {
			cursorLoader = new CursorLoader(getActivity(), entities.ugr.getContentUri(),
					new String[] {Ugr.GGUID.name, Ugr.DISPLAYNAME.name, Ugr.DESCRIPTION.name, Ugr.USERTYPE.name, Ugr.MEMBERS.name},
					null, null, null);
			break;
		}
		// Same overlap rule and team filter as the appointment query.
		case Constants.LOADER_ID_HOLIDAY_LIST: {
			cursorLoader = new CursorLoader(getActivity(), entities.holiday.getContentUri(), HOLIDAY_SELECT_COLUMNS,
					Holiday.END_DT.name + " >= ? AND " + Holiday.START_DT.name + " <= ? AND "
							+ Holiday.TEAM_FILTER.name + " = ?",
					new String[] { Long.valueOf(startDateMS).toString(), Long.valueOf(endDateMS).toString(), team_filter }, Holiday.START_DT.name);
			break;
		}
		// Same overlap rule, on the phone call in calendar content.
		case Constants.LOADER_ID_PHONECALL_LIST: {
			cursorLoader = new CursorLoader(getActivity(), entities.phonecallInCalendar.getContentUri(), entities.phonecallInCalendar.getFieldNamesShortWithId(),
					PhonecallInCalendar.END_DT.name + " >= ? AND " + PhonecallInCalendar.START_DT.name + " <= ? AND "
							+ PhonecallInCalendar.TEAM_FILTER.name + " = ?",
					new String[] { Long.valueOf(startDateMS).toString(), Long.valueOf(endDateMS).toString(), team_filter }, PhonecallInCalendar.START_DT.name);
			break;
		}
		}
		// Any id not matched in the switch leaves cursorLoader null.
		return cursorLoader;
	}

	/**
	 * Errors from every other loader go to the base handling. For the participant loader, the
	 * codes "unknown", "not-found" and "access-denied" are not passed on, so the tap on that block
	 * shows no error.
	 */
	@Override
	protected void handleCursorError(int loaderId, Cursor cursor) {
		/*
		 *	Errors of the participant loader for a missing, deleted or
		 *	 inaccessible object are ignored.
		 */
		if (loaderId != Constants.LOADER_ID_PARTICIPANT_LIST
				|| (!getErrorCode(cursor).equals("unknown")
					&& !getErrorCode(cursor).equals("not-found")
					&& !getErrorCode(cursor).equals("access-denied"))) {
			super.handleCursorError(loaderId, cursor);
		}
	}

	/**
	 * Runs for every finished loader. The first appointment result of a pass clears the layouts.
	 * An empty result still starts the holiday and phone call loaders, and rows are turned into
	 * blocks per loader id. After that the next participant's load is started and the scroll
	 * offset is restored. The progress bar is hidden once no loader is running.
	 */
	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		try {
			logCursorData(cursor);

			// Clears only for the first participant, so later participants' rows add to the blocks
			// already on the page.
			if (selectedParticipantsCounter == 0 && (loaderID == Constants.LOADER_ID_CALENDAR_LIST || loaderID == Constants.LOADER_ID_CALENDAR_LIST_FROM_CACHE)) {
				appointments.removeAllBlocks();
				allDayAppointments.removeAllBlocks();
			}

			// With no rows there is nothing to draw, but the holiday and phone call parts of the
			// chain must still run for this participant.
			if (!cursor.moveToFirst()) {
				if(SmartDesignProduct.HAS_HOLIDAY) {
					if(loaderID == Constants.LOADER_ID_CALENDAR_LIST_FROM_CACHE) {
						getLoaderManager().restartLoader(Constants.LOADER_ID_HOLIDAY_LIST_FROM_CACHE, null, this);
					}
					else if(loaderID == Constants.LOADER_ID_CALENDAR_LIST) {
						getLoaderManager().restartLoader(Constants.LOADER_ID_HOLIDAY_LIST, null, this);
					}
				}
				// Same rule as in handleCreateLoader, so phone calls are only considered when the
				// calendar being loaded is the user's own.
				String team_filter;
				if(selectedParticipants != null && selectedParticipants.get(selectedParticipantsCounter) != null) {
					team_filter = selectedParticipants.get(selectedParticipantsCounter).getGguid();
				}
				else {
					team_filter = controller.getUserProfile().getGGUID();
				}
				Preferences pref = Preferences.getInstance(context);
				// The preference defaults to false when it was never set.
				if((Boolean)pref.getPreference(Login.getUniquePrefKey("SETTING_SHOW_PHONE_CALLS_IN_CALENDAR"), false) 
						&& team_filter.equals(controller.getUserProfile().getGGUID())) {

					if(loaderID == Constants.LOADER_ID_CALENDAR_LIST_FROM_CACHE) {
						getLoaderManager().initLoader(Constants.LOADER_ID_PHONECALL_LIST_FROM_CACHE, null, this);
					}
					else if(loaderID == Constants.LOADER_ID_CALENDAR_LIST) {
						getLoaderManager().initLoader(Constants.LOADER_ID_PHONECALL_LIST, null, this);
					}
				}
			}
			else {
			switch (loaderID) {
				// All rows share one parent GGUID because of the query's selection. Its
				// participant GGUIDs go into a set; the right is cached for later taps, and when
				// the user is among them the object opens at once.
				case Constants.LOADER_ID_PARTICIPANT_LIST: {
					// decide whether the user is a participant and may view the details
					if (cursor != null && cursor.moveToFirst()) {
						HashSet<String> participants = new HashSet<String>();
						String appointmentGguid;
						boolean is_holiday;
						do {
							appointmentGguid = CursorUtility.getString(cursor, Participant.PARENTGGUID.name);
							// The constant IS_HOLIDAY column carries 1 or 0 from
							// handleCreateLoader.
							is_holiday = CursorUtility.getInt(cursor, IS_HOLIDAY, 0) == 1 ? true : false;

							String gguid = CursorUtility.getString(cursor, Participant.PARTICIPANT_GGUID.name);

							participants.add(gguid);
						}
						while(cursor.moveToNext());
						// Holds the parent GGUID of the last row read.
						if(appointmentGguid!=null) {
							if(!participants.contains(controller.getUserProfile().getGGUID())) {
								hasViewDetailsRight.put(appointmentGguid, false);
							}
							else {
								hasViewDetailsRight.put(appointmentGguid, true);
								TabController tabController = getParentTabController();

								ObjectType gwObjectType;
								if (is_holiday) {
									gwObjectType = ObjectType.objectTypeHoliday;
								}
								else {
									gwObjectType = ObjectType.objectTypeAppointment;
								}
								// The user GGUID handed on is the own one with no selection, else
								// the participant at the counter; the time range comes from the
								// stored tapped block.
								openObjectOnNewLayer(tabController, actualDate, appointmentGguid, selectedParticipants == null ? controller.getUserProfile().getGGUID() :  selectedParticipants.get(selectedParticipantsCounter).getGguid(),
										is_holiday, selectedStartDate, selectedEndDate, gwObjectType);
							}
						}
						else {
							hasViewDetailsRight.put(appointmentGguid, false);
						}
					}

					// Destroyed so the result is not delivered again and the next tap starts a new
					// load.
					getLoaderManager().destroyLoader(loaderID);
					break;
				}
				// Hides the progress bar and turns every holiday row with both times into a block
				// in the all-day area. A holiday already shown for an earlier participant is not
				// added again.
				case Constants.LOADER_ID_HOLIDAY_LIST_FROM_CACHE:
				case Constants.LOADER_ID_HOLIDAY_LIST: {
					if(progressbar == null) {
						progressbar = (ProgressBar) view.findViewById(R.id.progressMiddle);
					}
					progressbar.setVisibility(View.GONE);

					XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "HOLIDAY cursor row count:" + cursor.getCount());

					do {
						/* get all the items from the cursor */
						String holidayName = CursorUtility.getString(cursor, Holiday.KEYWORD.name);
						String holidayGGUID = CursorUtility.getString(cursor, Holiday.GGUID.name);
						String startTimeString = CursorUtility.getString(cursor, Holiday.START_DT.name);
						String endTimeString = CursorUtility.getString(cursor, Holiday.END_DT.name);
						String teamFilter = CursorUtility.getString(cursor, Holiday.TEAM_FILTER.name);
						String castWPermissionStatus = CursorUtility.getString(cursor, Holiday.CASTWPERMISSIONSTATUS.name);
						
						if (Utility.isNotEmpty(startTimeString) && Utility.isNotEmpty(endTimeString)) {
							long startTimeLong = Long.parseLong(startTimeString);
							long endTimeLong = Long.parseLong(endTimeString);

							/* create a new package with the item data */
							BlockView newBlock = new BlockView(getActivity());
							newBlock.setHoliday(true);
							newBlock.setApproved(castWPermissionStatus.equals("2")); // 2 - approved
							
							newBlock.setAppointmentId(holidayGGUID);
							newBlock.setObjectType(ObjectType.objectTypeHoliday);
							// The title gets the formatted permission status appended to the
							// keyword.
							newBlock.setTitle(holidayName + Utility.formatCastWPermissionStatus(castWPermissionStatus, false));
							newBlock.setLocation(null); // no location
							newBlock.setStartTime(startTimeLong);
							newBlock.setEndTime(endTimeLong);
							// Holidays get column 0 rather than a computed column.
							newBlock.setColumn(0);
							newBlock.setTeamFilter(teamFilter);
							newBlock.setAppointmentType(getAppointmentType());
							newBlock.populate();
							newBlock.setOnClickListener(this);

							// The same holiday can arrive once per selected participant. The first
							// row creates the block; later rows pass their team filter to it and
							// switch it to WITH_OTHERS, recoloring only when the type changes.
							boolean isEquals = false;
							for(int i=0;i<allDayAppointments.getChildCount();i++){
								if(allDayAppointments.getChildAt(i) instanceof BlockView
										&& ((BlockView)allDayAppointments.getChildAt(i)).getBlockId().equals(newBlock.getBlockId())){
									isEquals = true;
									((BlockView)allDayAppointments.getChildAt(i)).setTeamFilter(teamFilter);
									if(((BlockView)allDayAppointments.getChildAt(i)).getAppointmentType() != BlockView.AppointmentType.WITH_OTHERS){
										((BlockView)allDayAppointments.getChildAt(i)).setAppointmentType(BlockView.AppointmentType.WITH_OTHERS);
										((BlockView)allDayAppointments.getChildAt(i)).applyColorScheme();
									}
								}

							}
							if(!isEquals) {
								allDayAppointments.addBlock(newBlock);
							}
						}
					} while (cursor.moveToNext());
					// The collapsed label count must follow the new block count.
					refreshAllDayVisible();
					break;
				}
				case Constants.LOADER_ID_CALENDAR_LIST_FROM_CACHE:
				// Turns every appointment row into a block, placed by weekday column in the grid
				// or the all-day area, then starts the holiday and phone call loaders for the same
				// participant.
				case Constants.LOADER_ID_CALENDAR_LIST: {
					XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "CALENDAR_LIST cursor row count:" + cursor.getCount());

					Calendar interval = new GregorianCalendar();
					interval.setFirstDayOfWeek(Calendar.MONDAY);

					do {
						/* get all the items from the cursor */
						String appointmentGGUID = CursorUtility.getString(cursor, Appointment.GGUID.name);
						String teamFilter = CursorUtility.getString(cursor, Appointment.TEAM_FILTER.name);
						// Looks only in the grid: a timed appointment already drawn for an earlier
						// participant gets this row's team filter and WITH_OTHERS, and no new
						// block is created.
						boolean isEquals = false;
						int i;
						for(i=0;i<appointments.getChildCount();i++){
							if(appointments.getChildAt(i) instanceof BlockView
									&& ((BlockView)appointments.getChildAt(i)).getBlockId().equals(appointmentGGUID)){
								isEquals = true;
								((BlockView)appointments.getChildAt(i)).setTeamFilter(teamFilter);
								if(((BlockView)appointments.getChildAt(i)).getAppointmentType() != BlockView.AppointmentType.WITH_OTHERS){
									((BlockView)appointments.getChildAt(i)).setAppointmentType(BlockView.AppointmentType.WITH_OTHERS);
									((BlockView)appointments.getChildAt(i)).applyColorScheme();
								}
							}
						}
						if(!isEquals){
							String appointmentName = CursorUtility.getString(cursor, Appointment.KEYWORD.name);
							String appointmentLocation = CursorUtility.getString(cursor, Appointment.GISDESCRIPTION.name);
							String startTimeString = CursorUtility.getString(cursor, Appointment.START_DT.name);
							String endTimeString = CursorUtility.getString(cursor, Appointment.END_DT.name);
							String wholeDayString = CursorUtility.getString(cursor, Appointment.WHOLEDAY.name);
							String casAwayString = CursorUtility.getString(cursor, Appointment.CASAWAY.name);
							int foreignEditPermission = CursorUtility.getInt(cursor, Appointment.FOREIGNEDITPERMISSION.name);

							// Any value other than a case-insensitive "true", including null,
							// counts as false.
							boolean wholeDay = wholeDayString != null && wholeDayString.equalsIgnoreCase("true") ? true : false;
							boolean casAway = casAwayString != null && casAwayString.equalsIgnoreCase("true") ? true : false;

							// Rows lacking a start or end time are skipped.
							if (Utility.isNotEmpty(startTimeString) && Utility.isNotEmpty(endTimeString)) {
								long startTimeLong = Long.parseLong(startTimeString);
								long endTimeLong = Long.parseLong(endTimeString);

								// determine the starting column number (day closer to the selected date) of this item
								interval.setTimeInMillis(startTimeLong);
								// Column from the weekday, with Monday as 0; only the weekday
								// counts, not the date.
								int startColumn = interval.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
								if (startColumn < 0) {
									startColumn += 7;
								}

								boolean multiDay;

								// Determine the last column number
								interval.setTimeInMillis(endTimeLong);
								int endColumn = interval.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
								if (endColumn < 0) {
									endColumn += 7;
								}

								// determine the displayed actual column of the start and end, by display days
								interval.setTimeInMillis(actualDate.getTime());
								int firstColumn = interval.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
								if (firstColumn < 0) {
									firstColumn += 7;
								}

								// Columns relative to the first shown day. Example: an appointment
								// on Thursday (3) with actualDate on Tuesday (1) lands in column
								// 2; one on Monday gives -1, which wraps to 6.
								startColumn = startColumn - firstColumn;
								endColumn = endColumn - firstColumn;

								if(startColumn < 0) {
									startColumn = startColumn + 7;
								}
								if(endColumn < 0) {
									endColumn = endColumn + 7;
								}

								// multiday is false, except if the items are at different columns or last more than 24 hours
								multiDay = startColumn == endColumn && (endTimeLong-startTimeLong) <= ONE_DAY_IN_MILLIS ? false : true;

								// Appointments are never holidays here; holiday blocks come from
								// the holiday loader.
								boolean holiday = false;
								// 0 marks a confidential block and -1 a personal one; onClick
								// checks both flags before opening details.
								boolean confidential = foreignEditPermission == 0? true : false;
								boolean personally = foreignEditPermission == -1? true : false;

								/* create a new package with the item data */
								BlockView newBlock = new BlockView(getActivity());
								newBlock.setWholeDay(wholeDay);
								newBlock.setMultiDay(multiDay);
								newBlock.setCasAway(casAway);
								newBlock.setHoliday(holiday);
								newBlock.setConfidential(confidential);
								newBlock.setPersonally(personally);
								
								newBlock.setAppointmentId(appointmentGGUID);
								newBlock.setObjectType(ObjectType.objectTypeAppointment);
								newBlock.setTitle(appointmentName);
								newBlock.setLocation(appointmentLocation);
								newBlock.setStartTime(startTimeLong);
								newBlock.setEndTime(endTimeLong);
								newBlock.setColumn(startColumn);
								newBlock.setTeamFilter(teamFilter);
								newBlock.setAppointmentType(getAppointmentType());
								newBlock.populate();
								newBlock.setOnClickListener(this);

								// Whole-day and multi-day blocks go to the all-day area with their
								// own duplicate check, since the grid check above does not see
								// that area.
								if(wholeDay || multiDay) {
									boolean isEqualsAllDay = false;
									for(i=0;i<allDayAppointments.getChildCount();i++){
										if(allDayAppointments.getChildAt(i) instanceof BlockView
												&& ((BlockView)allDayAppointments.getChildAt(i)).getBlockId().equals(newBlock.getBlockId())){
											isEqualsAllDay = true;
											((BlockView)allDayAppointments.getChildAt(i)).setTeamFilter(teamFilter);
											if(((BlockView)allDayAppointments.getChildAt(i)).getAppointmentType() != BlockView.AppointmentType.WITH_OTHERS){
												((BlockView)allDayAppointments.getChildAt(i)).setAppointmentType(BlockView.AppointmentType.WITH_OTHERS);
												((BlockView)allDayAppointments.getChildAt(i)).applyColorScheme();
											}
										}

									}
									if(!isEqualsAllDay) {
										allDayAppointments.addBlock(newBlock);
									}
								}
								else {
									appointments.addBlock(newBlock);
								}
							}
						}
					} while (cursor.moveToNext());
					// restartLoader rather than initLoader, because the holiday query must run
					// again for the participant now at the counter.
					if(SmartDesignProduct.HAS_HOLIDAY) {
						if(loaderID == Constants.LOADER_ID_CALENDAR_LIST_FROM_CACHE) {
							getLoaderManager().restartLoader(Constants.LOADER_ID_HOLIDAY_LIST_FROM_CACHE, null, this);
						}
						else if(loaderID == Constants.LOADER_ID_CALENDAR_LIST) {
							getLoaderManager().restartLoader(Constants.LOADER_ID_HOLIDAY_LIST, null, this);
						}
					}
					// Phone calls are only added when the calendar loaded in this pass is the
					// user's own.
					String team_filter;
					if(selectedParticipants != null && selectedParticipants.get(selectedParticipantsCounter) != null) {
						team_filter = selectedParticipants.get(selectedParticipantsCounter).getGguid();
					}
					else {
						team_filter = controller.getUserProfile().getGGUID();
					}
					Preferences pref = Preferences.getInstance(context);
					if((Boolean)pref.getPreference(Login.getUniquePrefKey("SETTING_SHOW_PHONE_CALLS_IN_CALENDAR"), false) 
							&& team_filter.equals(controller.getUserProfile().getGGUID())) {

						if(loaderID == Constants.LOADER_ID_CALENDAR_LIST_FROM_CACHE) {
							getLoaderManager().restartLoader(Constants.LOADER_ID_PHONECALL_LIST_FROM_CACHE, null, this);
						}
						else if(loaderID == Constants.LOADER_ID_CALENDAR_LIST) {
							getLoaderManager().restartLoader(Constants.LOADER_ID_PHONECALL_LIST, null, this);
						}
					}
					// The collapsed label count must follow the new block count.
					refreshAllDayVisible();
					break;
				}

				// Builds the dialog's participant list only when startTeamCalendar asked for it.
				case Constants.LOADER_ID_UGR_LIST: {
					if(displayParticipantsDialog) {
						/*
						 * Take the participants from the list
						 */
						displayParticipantsDialog = false;
						ArrayList<ParticipantData> participants;
						participants = new ArrayList<ParticipantData>();
						String self_gguid = controller.getUserProfile().getGGUID();
						String domainName, heading, subtext, gguid;
						int user_type, members;
						Gguid gguidOfAddressRecord;
						do {
							domainName = CursorUtility.getString(cursor, Ugr.DOMAINNAME.name);
							heading = CursorUtility.getString(cursor, Ugr.DISPLAYNAME.name);
							subtext = CursorUtility.getString(cursor, Ugr.DESCRIPTION.name);
							gguid = CursorUtility.getString(cursor, Ugr.GGUID.name);
							user_type = CursorUtility.getInt(cursor, Ugr.USERTYPE.name, 0);
							members = CursorUtility.getInt(cursor, Ugr.MEMBERS.name, 0);

							gguidOfAddressRecord = CursorUtility.getGguid(cursor, Ugr.GGUIDOFADDRESSRECORD.name);

							// The user's own entry is left out of the list offered in the dialog.
							if(!gguid.equals(self_gguid)) {
								participants.add(new ParticipantData(gguid, domainName, heading, subtext, user_type, members, gguidOfAddressRecord));
							}
						} while (cursor.moveToNext());
						// The dialog is shown from the handler, not directly from this callback.
						messageToUIThread(handler, Constants.TASK_ID_DISPLAY_PARTICIPANTS_DIALOG, participants);
					}
					break;
				}

				// Hides the progress bar and adds each phone call row through processPhonecallRow.
				case Constants.LOADER_ID_PHONECALL_LIST_FROM_CACHE:
				case Constants.LOADER_ID_PHONECALL_LIST: {
					if(progressbar == null) {
						progressbar = (ProgressBar) view.findViewById(R.id.progressMiddle);
					}
					progressbar.setVisibility(View.GONE);

					XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "PHONECALL cursor row count:" + cursor.getCount());

					do {
						/* Add the phone call entry to the appointments layout */
						processPhonecallRow(cursor);
					} while (cursor.moveToNext());
					refreshAllDayVisible();
					break;
				}
			}
			}
			// load the calendar of the next selected participant, one after another
			if( (SmartDesignProduct.HAS_HOLIDAY ? loaderID == Constants.LOADER_ID_HOLIDAY_LIST : loaderID == Constants.LOADER_ID_CALENDAR_LIST)
					&& selectedParticipants != null && selectedParticipantsCounter < selectedParticipants.size()-1) {
				selectedParticipantsCounter++;
				getLoaderManager().restartLoader(Constants.LOADER_ID_CALENDAR_LIST, null, this);	
			}

			// Brings the grid back to the stored offset once blocks have been added.
			scroll.scrollTo(0, scrollY);
		}
		finally {
			//hide the progress bar at the end of the list
			if(runningLoaderCount()==0) {
				// Only the last running loader switches the progress bar and darkener off.
				setLoaderWithDarkenerOn(false, false);
			}
		}
	}

	/**
	 * Parses out the information for a single phone call entry and places it
	 * into the appropriate <code>BlockView</code> layout.
	 */
	private void processPhonecallRow(Cursor cursor) {
		// Phone call blocks always carry the user's own team filter and the PHONE_CALL type,
		// because they are only loaded for the own calendar.
		String phonecallName = CursorUtility.getString(cursor, PhonecallInCalendar.KEYWORD.name);
		String phonecallGGUID = CursorUtility.getString(cursor, PhonecallInCalendar.GGUID.name);
		String startTimeString = CursorUtility.getString(cursor, PhonecallInCalendar.START_DT.name);
		CursorUtility.getString(cursor, PhonecallInCalendar.DURATION.name);
		String endTimeString = CursorUtility.getString(cursor, PhonecallInCalendar.END_DT.name);

		// Only the start time is checked for emptiness before both times are parsed.
		if (!Utility.isEmpty(startTimeString)) {
			long startTimeLong = Long.parseLong(startTimeString);
			long endTimeLong = Long.parseLong(endTimeString);

			Calendar interval = new GregorianCalendar();
			interval.setFirstDayOfWeek(Calendar.MONDAY);

			// determine the starting column number (day closer to the selected date) of this item
			interval.setTimeInMillis(startTimeLong);
			// Same weekday-to-column mapping as the appointment branch, relative to actualDate.
			int startColumn = interval.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
			if (startColumn < 0) {
				startColumn += 7;
			}

			boolean multiDay;

			// Determine the last column number
			interval.setTimeInMillis(endTimeLong);
			int endColumn = interval.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
			if (endColumn < 0) {
				endColumn += 7;
			}

			// determine the displayed actual column of the start and end, by display days
			interval.setTimeInMillis(actualDate.getTime());
			int firstColumn = interval.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
			if (firstColumn < 0) {
				firstColumn += 7;
			}

			startColumn = startColumn - firstColumn;
			endColumn = endColumn - firstColumn;

			if(startColumn < 0) {
				startColumn = startColumn + 7;
			}
			if(endColumn < 0) {
				endColumn = endColumn + 7;
			}


			// multiday is false, except if the items are at different columns or last more than 24 hours
			multiDay = startColumn == endColumn && (endTimeLong-startTimeLong) <= ONE_DAY_IN_MILLIS ? false : true;

			/* create a new package with the item data */
			BlockView newBlock = new BlockView(getActivity());
			// Phone calls have no whole-day flag; only the multi-day test picks the all-day area.
			newBlock.setHoliday(false);
			newBlock.setMultiDay(multiDay);
			newBlock.setColumn(startColumn);

			newBlock.setAppointmentId(phonecallGGUID);
			newBlock.setObjectType(ObjectType.objectTypePhonecall);
			newBlock.setTitle(phonecallName);
			newBlock.setLocation(null); // no location
			newBlock.setStartTime(startTimeLong);
			newBlock.setEndTime(endTimeLong);

			newBlock.setTeamFilter(controller.getUserProfile().getGGUID());
			newBlock.setAppointmentType(BlockView.AppointmentType.PHONE_CALL);
			newBlock.populate();
			newBlock.setOnClickListener(this);

			// No duplicate check is made here, unlike for appointments and holidays.
			if(multiDay) {
				allDayAppointments.addBlock(newBlock);
			}
			else {
				appointments.addBlock(newBlock);
			}
		}
	}	

	/**
	 * Tablet with a selection uses the color type of the participant at the counter; a phone or
	 * the own calendar always uses ONLY_ME.
	 */
	private BlockView.AppointmentType getAppointmentType() {
		BlockView.AppointmentType type;
		if(selectedParticipants != null && !isPhone) {
			// multiselect view
			type = selectedParticipants.get(selectedParticipantsCounter).getColorType();
		}
		else { 
			// only one participant
			type = BlockView.AppointmentType.ONLY_ME;
		}
		return type;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Nothing is released here; the blocks already built stay in the layouts.
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
	}

	/**
	 * Stores the first shown day, marks today's column when today is in range, and writes dates
	 * into the day headers.
	 */
	public void setDate(Date date) {
		actualDate = date;
		Date today = new Date();
		int todayColumn = -1;
		Calendar cal = new GregorianCalendar();

		/*	if today is within the displayed days, highlight today's column
		 */
		long today_milis = today.getTime();
		long date_milis = date.getTime();
		// Today is in range when it lies within displayed_days * 24h from the date. Example: date
		// Monday 00:00, 5 days, now Wednesday 10:00 gives 58h / 24h = 2, plus 1 = 3.
		if(date_milis<=today_milis 
				&& today_milis<=date_milis+ONE_DAY_IN_MILLIS*displayed_days) {
			// The +1 makes the value match the header child index i it is compared with below.
			todayColumn = (int) ((today_milis - date_milis) / ONE_DAY_IN_MILLIS)+1;
			appointments.setTodayColumn(todayColumn);
		}

		cal.setTime(date);

		/* the all day area starts at the beginning of the first displayed day */
		allDayAppointments.setStartMillis(DateConverter.startOfDay(actualDate).getTime());
		// Each DayHeaderView gets the next date and advances cal by one day. Any other child is
		// treated as a TextView and gets the year and short month name of the date.
		int childCount = daysHeader.getChildCount();
		for(int i=0; i<childCount; i++) {
			View child = daysHeader.getChildAt(i);
			if(child instanceof DayHeaderView) {
				DayHeaderView c = (DayHeaderView)child;
				c.setDayOfMonth(dayHeaderDateFormat.format(cal.getTime()));
				cal.add(Calendar.DATE, 1);
				c.setTodayHeader(i == todayColumn);
			}
			else {
				((TextView)child).setText(cal.get(Calendar.YEAR)+" "+XRMDateFormatter.getDate("MMM", date));
			}
		}

		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "set date: " + DateFormat.getDateInstance().format(date));
	}

	/**
	 * Sets the fragment's active state. The fragment holding data have to know their first state to be active 
	 * when they become viewable at the first fling*/
	@Override
	public void setActive(boolean active) {
		// Each activation allows one more double-tap request.
		super.setActive(active);
		if(doubleTapListener!=null) {
			doubleTapListener.doubleTapEnabled = true;
		}
		// Hiding and showing the all-day area again forces it to lay out anew.
		if(isPhone && active) {
			/* After a fling without scrolling with the finger the allday baselayout may remain half seen on the views */ 
			if(allDayAppointments != null && allDayVisible) {
				allDayAppointments.setVisibility(View.GONE);
				allDayAppointments.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns the week of year of a given date
	 * @param date The date
	 * @return The week of the year as an int from 1 to 53
	 */
	private int getWeekOfYear(Date date) {
		// Week number with Monday as the first day of the week.
		Calendar cal = new GregorianCalendar();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setTime(date);

		// The default calendar considers a week to start on Sunday
		// and our weeks start on Monday
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			cal.add(Calendar.DATE, -1);
		}

		return cal.get(Calendar.WEEK_OF_YEAR);
	}

	// Dialog interface implementations
	@Override
	public void onOkParticipantDialog(ArrayList<ParticipantData> selected, int position, int dialogType,	boolean hasMultiselect) {
		// Turns the dialog result into a calendar page change. An empty selection, or only the
		// user, goes back to the own calendar. Otherwise the user is moved last, a title is built
		// and the new selection is requested.
		TabController tc;
		tc = getParentTabController();
		StringBuilder strBuilder;
		boolean firstIteration = true;

		boolean iAmParticipant = false;

		// A null, empty or user-only selection switches back only on tablet and only while this
		// page shows a selection; on a phone nothing happens.
		if ((selected == null || selected.isEmpty()) || (selected.size() == 1 && amIThisParticipant(selected.get(0)))) {
			// nobody or only the current user was selected: switch back to the own calendar
			if(!isPhone && tc != null && selectedParticipants != null) {
				ArrayList<ParticipantData> participants = new ArrayList<ParticipantData>();
				currentUserParticipantData.setColorType(BlockView.AppointmentType.ONLY_ME);
				currentUserParticipantData.setInitColorType(BlockView.AppointmentType.ONLY_ME);
				participants.add(currentUserParticipantData);
				/**
				 * Calendar should be opened with only the current user selected
				 */
				tc.requestCalendarFragmentChange(getActualTime(), null, null, getString(R.string.my_calendar), displayed_days);				
			}
		}
		else {
			if(tc!=null) {
				strBuilder = new StringBuilder();

				// move the current user to the end of the list
				ParticipantData userParticipantData = controller.getUserProfile().getUserAsParticipantData();
				// Relies on ParticipantData equality. The user is moved to the end only when
				// others are selected too, so the own calendar comes last in the title.
				if(selected.contains(userParticipantData) && selected.size()!=1) {
					ParticipantData userParticipantData1 = selected.get(selected.indexOf(userParticipantData));
					selected.remove(userParticipantData1);
					selected.add(userParticipantData1);
				}

				// On a phone each entry overwrites the layer name, so the last one wins. On a
				// tablet the title is the calendar label, then the names joined by ", ", with the
				// my_calendar text last when the user is selected.
				for (ParticipantData p : selected) {
					if(isPhone) {
						getLayer().setLayerName(p.getMaintext());
					}
					else {
						if(amIThisParticipant(p)) {
							strBuilder.append(resources.getString(R.string.my_calendar));
							iAmParticipant = true;
						}
						else {
							if(firstIteration && !isPhone) {
								strBuilder.append(resources.getString(R.string.calendar)+": ");
								firstIteration = false;
							}
							strBuilder.append(p.getMaintext()+", ");
						}
					}
				}
				//If I was not selected, just delete the ", " at the end of the string
				if(!isPhone && !iAmParticipant) {
					int strBuilderLength = strBuilder.toString().length();
					strBuilder.delete(strBuilderLength-2, strBuilderLength);
				}
				// Passes the reordered selection, so the new page loads participants in that
				// order.
				tc.requestCalendarFragmentChange(getActualTime(), allParticipants, selected, strBuilder.toString(), displayed_days);
			}  
		}
	}

	/**
	 * Compared by GGUID with the user profile.
	 */
	protected boolean amIThisParticipant(ParticipantData p) {
		return p.getGguid().equals(controller.getUserProfile().getGGUID());
	}

	/**
	 * With forceDarkener only the base darkener is switched. Otherwise the local progress bar is
	 * switched, and the base darkener is switched off together with it.
	 */
	protected void setLoaderWithDarkenerOn(boolean on, boolean forceDarkener) {
		if(forceDarkener) {
			super.setLoaderWithDarkenerOn(on);
		}
		else {
			if(progressbar == null) {
				progressbar = (ProgressBar) view.findViewById(R.id.progressMiddle);
			}
			if(on) {
				progressbar.setVisibility(View.VISIBLE);
			}
			else {
				progressbar.setVisibility(View.GONE);
				super.setLoaderWithDarkenerOn(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks count only when the controller's event lock is obtained; it is freed below
		// whether or not the fragment is active.
		if (controller.getEventLock(2)) {
			if (active) {
				XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "view: " + v);
				TabController tabController = getParentTabController();
				// A block click opens that block's object; any other view here is the all-day area
				// or its collapsed label.
				if (tabController != null && v instanceof BlockView) {
					BlockView block = (BlockView)v;
					String selectedGGUID = block.getBlockId();
					boolean is_holiday = block.isHoliday();
					XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "sUG: " + selectedUserGGUID);

					FragmentBase fragment = tabController.getTopLayer().getLeftPanel();
					// Opening needs the top layer's left panel to be CalendarPagerFragment, which
					// holds the selected participants.
					if (fragment instanceof CalendarPagerFragment) {
						/*	Confidential or personal appointments may only be opened
						 *	 if the user is one of their participants.
						 */
						boolean has_right = true;
						// Confidential or personal items open only when the cached right says so.
						// Otherwise the participant loader starts with the block's times stored,
						// and processCursor opens the object once the user is found among the
						// participants.
						if (block.isConfidential() || block.isPersonally()) {
							XrmLogger.logger().w("isConfidential():"+block.isConfidential()+"   isPersonally():"+block.isPersonally());
							if (hasViewDetailsRight.containsKey(selectedGGUID)) {
								// already known, no new loader is needed
								has_right = (boolean) hasViewDetailsRight.get(selectedGGUID);
								XrmLogger.logger().w("hasViewDetailsRight.get(selectedGGUID):"+String.valueOf(hasViewDetailsRight.get(selectedGGUID)));
							} else {
								// otherwise load the participants; the object is opened when they arrive
								Bundle bundle = new Bundle();
								bundle.putString(Appointment.GGUID.name, selectedGGUID);
								bundle.putBoolean(IS_HOLIDAY, is_holiday);
								selectedStartDate = block.getStartTime();
								selectedEndDate = block.getEndTime();
								getLoaderManager().restartLoader(Constants.LOADER_ID_PARTICIPANT_LIST, bundle, this);
								has_right = false;
							}
						}
						// Example: a normal block, or a cached true right, opens at once; a cached
						// false right does nothing.
						if(has_right){
							//Synchronise selectedParticipants with CalendarPagerFragment
							CalendarPagerFragment pager = (CalendarPagerFragment)tabController.getTopLayer().getLeftPanel();
							// The GGUID is taken at selectedParticipantsCounter from the pager's
							// list.
							if (pager.getSelectedParticipants() != null) {
								selectedUserGGUID = pager.getSelectedParticipants().get(selectedParticipantsCounter).getGguid();
								XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "left fragment sUG: " + selectedUserGGUID);
							}
							openObjectOnNewLayer(tabController, actualDate, selectedGGUID, selectedUserGGUID, is_holiday, block.getStartTime(), block.getEndTime(), block.getObjectType());
						}
					} else {
						XrmLogger.logger().e("ERROR - top left fragment is not instance of CalendarPagerFragment!");
					}
				}
				else if (tabController != null && getLayer() != null) {
					// Clicking the expanded area collapses it, and clicking the label expands it,
					// through the pager so every page follows.
					FragmentBase fragment = getLayer().getLeftPanel();
					if (fragment != null && fragment instanceof CalendarPagerFragment) {
						if(v == allDayAppointments) {
							((CalendarPagerFragment)fragment).setAllDayVisible(false);
						} else if(v == allDayClosed) {
							((CalendarPagerFragment)fragment).setAllDayVisible(true);
						}
					}
				}
			}
			else {
				XrmLogger.logger().w("the fragment is not active!");
			}
			controller.freeEventLock();
		}
	}

	/**
	 * Builds a new layer with details, calendar list and dossier fragments for the object. The
	 * user GGUID goes through optionalGguid because it can be null.
	 */
	private void openObjectOnNewLayer(TabController tabController, Date date, String gguidStr, String userGguidStr, boolean is_holiday, long startTimestamp, long endTimestamp, ObjectType gwObjectType) {
		Gguid gguid = new Gguid(gguidStr);
		Gguid userGguid = Gguid.optionalGguid(userGguidStr);

		LayerBuilder.aNewLayer(tabController, context)
			.with(gwObjectType).with(FragmentFactory
					.details(gguid, is_holiday, 1, Long.valueOf(startTimestamp), Long.valueOf(endTimestamp)))
				.with(FragmentFactory.calendarList(date, gguid, is_holiday, selectedParticipants, userGguid))
				.with(FragmentFactory.dossier(gguid)).build().create().open();
	}

	@Override
	public void refresh() {
		// Reloads from initDate, not from actualDate, and starts the participant chain from the
		// first entry.
		setDate(initDate);
		selectedParticipantsCounter = 0;
		getLoaderManager().restartLoader(Constants.LOADER_ID_CALENDAR_LIST, null, this);
		// Forces the base darkener on, unlike the first load in onCreateView.
		setLoaderWithDarkenerOn(true, true);
	}

	@Override
	public void onDismissParticipantDialog() {
		isParticipantDialogCalled = false;
	}

	public void startTeamCalendar(ArrayList<ParticipantData> participants) {
		// Skipped while a dialog is already requested or any loader runs. On a phone the list
		// comes from the user profile, on a tablet from the caller.
		if(!isParticipantDialogCalled && runningLoaderCount()==0) {
			isParticipantDialogCalled = true;
			displayParticipantsDialog = true;
			if(isPhone) {
				messageToUIThread(handler, Constants.TASK_ID_DISPLAY_PARTICIPANTS_DIALOG, controller.getUserProfile().getUgrListSelfExcluded());
			}
			else {
				messageToUIThread(handler, Constants.TASK_ID_DISPLAY_PARTICIPANTS_DIALOG, participants);
			}
		}
	}

	public ParticipantDialogFragment getParticipantDialog() {
		return participantDialog;
	}

	public Date getActualDate() {
		return actualDate;
	}

	@Override
	protected String getLoaderText() {
		return getString(R.string.loading_data);
	}


	/**
	 * This fragment offers no generic new-entity layer; new appointments are opened through the
	 * handler.
	 */
	@Override
	protected Layer getNewEntityLayer(TabController tabController, GwObject linkTo) {
		// no entity assigned to openNewEntityOnNewLayer(), just an exception thrown
		throw new Defect();
	}

	// OnTouchListener implementation
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Blocks are left out so their click handling is not consumed, and without a detector
		// nothing is consumed.
		return !(v instanceof BlockView) && mGestureDetector != null && mGestureDetector.onTouchEvent(event);
	}

	// OnGestureListener implementations
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true makes onTouch report the down event as handled, so the grid keeps
		// receiving the rest of the gesture that double-tap and long-press detection need.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// A long press behaves exactly like a double tap.
		doubleTapListener.onDoubleTap(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	// end of OnGestureListener implementations

	// trigger the openNewAppointmentLayer() call
	private class MyDoubleTapListener implements GestureDetector.OnDoubleTapListener {
		/**
		 * Set false after one request and back to true by setActive, so repeated taps do not open
		 * several new layers.
		 */
		public boolean doubleTapEnabled = true;

		@Override
		public boolean onDoubleTap(MotionEvent event) {
    		// Offline, only the no-connection alert is shown.
    		if(isOnline()) {
    			XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "onDoubleTap, double tap disabled? " + doubleTapEnabled);
    			if(!controller.getUserProfile().isExchangeConnectAppointmentLicensed()
    					&& (XRMApplication.getAppController().getUserProfile().isExchangeSyncLicenseLoaded()
    							|| !XRMApplication.getAppController().getUserProfile().isExchangeSyncLicensed())) {
    				// Only the first tap since the last activation is turned into a start time and
    				// posted.
    				if(doubleTapEnabled) {
    					doubleTapEnabled = false;
    					long time = determineStartTime(event);
    					messageToUIThread(handler, Constants.TASK_ID_OPEN_NEW_APPOINTMENT, new Long(time));
    				}
    			}
    		}
    		else {
    			showNoConnectionAlertDialog();
    		}
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			return false;
		}
	}

	/**
	 * Calculates the start time for a new appointment 
	 * based on a touched position determines the start time for a new appointment,
	 * which is used to init date picker
	 * @param event
	 * @return date
	 */
	private long determineStartTime(MotionEvent event) {
		// Example: view width 1000, ruler 100 and 3 days give 300 px per day; x = 550 gives 450 /
		// 300 = 1, so the second shown day.
		float x = event.getX();
		float y = event.getY();
		int width = this.getView().getWidth();
		int rulerWidth = appointments.getRulerWidth();

		// Number of day
		int day = (int) (x - rulerWidth) / ((width - appointments.getRulerWidth()) / displayed_days);
		// Adds whole days to the start of actualDate, then whole hours from getTouchedHour.
		long startTime = DateConverter.startOfDay(actualDate).getTime();
		startTime += ONE_DAY_IN_MILLIS * day;

		// Number of hour
		int hours = getTouchedHour((int)x, (int)y);

		// Updated startTime with the touched hour
		startTime += ONE_HOUR_IN_MILLIS * hours;

		XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "day:"+day+" hours:"+hours);
		return startTime;
	}
	/**
	 * calculates the touched hour; the hours before 8 and after 17 are drawn with half height
	 * @param x
	 * @param y
	 * @return the touched hour of the day
	 */
	private int getTouchedHour(int x, int y) {
		// Hours 0 to 7 and from 17 on are half height, hours 8 to 16 full height. Example with
		// hourHeight 60: y = 400 leaves 160 past 240, giving 8 + 2 = 10; y = 900 leaves 660 past
		// 240, which is above 540, giving 17 + 120 / 30 = 21.
		int returnValue = 0;
		int hourHeight = appointments.getHourHeight();
		if(y > 8*(hourHeight/2)) {
			int i = y - 8*(hourHeight/2);
			returnValue+=8;
			if(i > 9*hourHeight) {
				returnValue += 9;
				i = i - 9*hourHeight;
				returnValue += i / (hourHeight/2);
			}
			else {
				returnValue += i / hourHeight;
			}
		}
		else {
			returnValue = y / (hourHeight/2);
		}
		XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "tapHours:"+returnValue);

		return returnValue;
	}

	/**
	 * Fades out the appointment blocks not belonging to the given participant
	 * and draws a shadow on the ones belonging to it.
	 * @param gguid  The participant whose appointments are highlighted
	 * @param isFadeOut  true to fade out, false to restore
	 */
	public void fadeOutAppointments(String gguid, final boolean isFadeOut) {
		// Covers both layouts. Blocks whose team filter contains the GGUID get a shadow, and the
		// others are animated to half alpha, or back to full alpha on restore. On restore, shadows
		// are cleared too. All animations start together.
		ArrayList<Animator> animators = new ArrayList<Animator>();

		int i;
		for (i = 0; i < appointments.getChildCount(); i++) {
			View v = appointments.getChildAt(i);
			if (v instanceof BlockView) {
				boolean teamFilterIsEquals = false;
				for (String s : ((BlockView) v).getTeamFilter()) {
					if(s.equals(gguid)) {
						((BlockView)v).setDrawShadow(true);
						((BlockView)v).invalidate();
						teamFilterIsEquals = true;
						break;
					}
				}
				if(!teamFilterIsEquals) {
					if (isFadeOut) {
						ObjectAnimator animator = ObjectAnimator.ofFloat(v, "alpha", 0.5f);
						animator.setDuration(context.getResources().getInteger(R.integer.animation_duration_short));
						animators.add(animator);
					}
					else {
						ObjectAnimator animator = ObjectAnimator.ofFloat(v, "alpha", 1f);
						animator.setDuration(context.getResources().getInteger(R.integer.animation_duration_short));
						animators.add(animator);
					}
				}

				if (!isFadeOut && ((BlockView) v).isDrawShadow()) {
					((BlockView) v).setDrawShadow(false);
					((BlockView) v).invalidate();
				}
			}
		}

		for (i = 0; i < allDayAppointments.getChildCount(); i++) {
			View v = allDayAppointments.getChildAt(i);
			if (v instanceof BlockView) {
				boolean teamFilterIsEquals = false;
				for (String s : ((BlockView) v).getTeamFilter()) {
					if(s.equals(gguid)) {
						((BlockView)v).setDrawShadow(true);
						((BlockView)v).invalidate();
						teamFilterIsEquals = true;
						break;
					}
				}
				// In the all-day area a non-matching block also loses any shadow before its fade.
				if(!teamFilterIsEquals) {
					((BlockView)v).setDrawShadow(false);
					if (isFadeOut) {
						ObjectAnimator animator = ObjectAnimator.ofFloat(v, "alpha", 0.5f);
						animator.setDuration(context.getResources().getInteger(R.integer.animation_duration_short));
						animators.add(animator);
					}
					else {
						ObjectAnimator animator = ObjectAnimator.ofFloat(v, "alpha", 1f);
						animator.setDuration(context.getResources().getInteger(R.integer.animation_duration_short));
						animators.add(animator);
					}
				}

				if (!isFadeOut && ((BlockView) v).isDrawShadow()) {
					((BlockView) v).setDrawShadow(false);
					((BlockView) v).invalidate();
				}
			}
		}

		AnimatorSet animSetXY = new AnimatorSet();
		animSetXY.playTogether(animators);
		animSetXY.start();
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_calendar;
	}

	public int getDisplayedDays() {
		return displayed_days;
	}

	/**
	 * Setting the first day of the week does not change the millis, so this equals actualDate in
	 * milliseconds.
	 */
	public long getActualTime() {
		Calendar interval = new GregorianCalendar();
		interval.setFirstDayOfWeek(Calendar.MONDAY);
		interval.setTime(actualDate);

		return interval.getTimeInMillis();
	}

	/**
	 * The duration string is a number of days. Example: "0.5" adds 0.5 * 86,400,000 = 43,200,000
	 * ms.
	 */
	protected long calculateEndTime(long startTime, String durationString) {
        Float duration = Float.parseFloat(durationString);
        return (long)(startTime + (duration * 8.64E07)); // Multiply with the number of milliseconds in one day.
	}
	
	@Override
	protected void hideButtons() {
		// The buttons belong to the pager in the left panel, so hiding is delegated there.
		FragmentBase fragment = getLayer().getLeftPanel();
		if(fragment!=null && fragment instanceof CalendarPagerFragment) {
			(fragment).hideButtons();
		}
	}
}
