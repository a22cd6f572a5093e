/*
 * Shows a calendar as a ViewPager whose CalendarViewPagerAdapter supplies CalendarFragment pages
 * of either one day or seven days. Above the pager sit a toolbar and, on tablets, five participant
 * image slots. Start date, participants and day count arrive through init's argument bundle or
 * saved state and are read in onCreate; onCreateView then builds the adapter, buttons and pager.
 * Page changes and the adapter's time callback both go through updateTitle, which keeps
 * currentTimeMillis in step with the visible page. On phones the orientation decides the day
 * count, and setPager swaps in a fresh pager and adapter whenever that count changes.
 */
package de.fentaro.gwx5.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.adapter.CalendarViewPagerAdapter;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.CommandWithEventLock;
import de.fentaro.gwx5.command.wrapper.CommandWrapperClickListener;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx5.fragment.dialog.DateTimeSelectorDialogFragment;
import de.fentaro.gwx5.fragment.dialog.ParticipantDialogFragment;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.notifier.Notifiable;
import de.fentaro.gwx5.provider.entity.HackEntity;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.Compatibility;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.TimeInterval;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.gwx5.widget.calendar.BlockView;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import roboguice.RoboGuice;

public class CalendarPagerFragment extends PagerFragmentBase implements
		CalendarViewPagerAdapter.OnFragmentTimeListener,
		DateTimeSelectorDialogFragment.OnDateSetListener {

	/**
	 * Sentinel for displayed_days; onCreate replaces it with 1 for a phone in portrait and 7 in
	 * every other case.
	 */
	public static final int DISPLAYED_DAYS_NOT_INITIALIZED = -1;
	/**
	 * Start of the page in view: start of day in day view, or the week start in week view.
	 * setPager, setDate and updateTitle rewrite it, and the new-appointment command compares it
	 * against today.
	 */
	private long currentTimeMillis;
	private int[] colors;
	/**
	 * Anchor date for the adapter's middle page; getPositionOfDate measures page distances from
	 * it, so it must be reset whenever a new adapter is built around a new time.
	 */
	private Calendar currentDate;
	private ArrayList<ParticipantData> selectedParticipants;
	private String origFragmentTitle;

	/**
	 * Handed to every adapter that is created, so a pager rebuilt by setPager keeps the all-day
	 * setting; it defaults to true when missing from arguments or saved state.
	 */
	private boolean allDayVisible;
	private ImageButton btnMyCalendar;
	private TextView fragmentTitle;
	private ImageButton btnNewAppointment;
	private ImageButton btnRefresh;
	private ImageButton btnDatePicker;
	private ImageButton btnTeamCalendar;
	private ImageView btnParticipantCalendar1;
	private ImageView btnParticipantCalendar2;
	private ImageView btnParticipantCalendar3;
	private ImageView btnParticipantCalendar4;
	private ImageView btnParticipantCalendar5;

	/**
	 * Filled lazily from the user profile by getUgrList when neither arguments nor saved state
	 * supplied it.
	 */
	private ArrayList<ParticipantData> allParticipants;
	private String selectedName;
	private static final int PAGING_OFFSCREEN_LIMIT = 1;
	/**
	 * currentOri is updated by onConfigurationChanged; refreshOrientation acts only while lastOri
	 * differs from it and then brings lastOri level, so one rotation triggers one rebuild.
	 */
	private int lastOri;
	private int currentOri;
	/**
	 * 1 means day view and 7 means week view. It also forms part of each page fragment's tag in
	 * getFragment, so pages built for another count are not found.
	 */
	private int displayed_days;
	private Button btnDayOrWeek;
	/**
	 * The date requested on creation; onSaveInstanceState writes this value, not
	 * currentTimeMillis, under "selected_date".
	 */
	private long initTimeMillis;
	/**
	 * Day-view time remembered when switching to week view, so that switching back can return to
	 * that day; 0 means none is remembered.
	 */
	private long lastOneDayTimeMillis;

	private final static String ONSAVE_CURRENT_TIME = "currentTime";

	private final static String ONSAVE_DISPLAYED_DAYS = "displayedDays";

	/**
	 * Maps each participant image view's id to its participant so the shared touch listener can
	 * tell which participant was pressed.
	 */
	private HashMap<Integer, ParticipantData> hash;
	private final boolean swipeDownToRemoveParticipantFeature = false;
	private ArrayList<ImageView> btnParticipantCalendars;

	/**
	 * Runs the delayed title update in onPageSelected and is passed to the contact image download.
	 */
	private final Handler handler = new Handler();

	/**
	 * Loads a participant's contact image off the UI thread and puts it on the given image view;
	 * any exception gives a null image, leaving the placeholder set by initializeParticipant.
	 */
	private final class ParticipantImageDownloadAsyncTask extends
			AsyncTask<Gguid, Void, Drawable> {

		private final ImageView participantButton;

		private ParticipantImageDownloadAsyncTask(ImageView participantButton) {
			this.participantButton = participantButton;
		}

		@Override
		protected Drawable doInBackground(Gguid... params) {
			Drawable participantImage;

			try {
				// Only the first Gguid passed to execute is used.
				final Gguid participantGguidOfAddressRecord = params[0];
				participantImage = downloadImageFor(participantGguidOfAddressRecord);
			} catch (Exception e) {
				e.printStackTrace();
				participantImage = null;
			}

			return participantImage;
		}

		@Override
		public void onPostExecute(Drawable participantImage) {
			if (participantImage != null) {
				participantButton.setImageDrawable(participantImage);
			}

		}

		protected Drawable downloadImageFor(
				final Gguid participantGguidOfAddressRecord) throws Exception,
				IOException, URISyntaxException, ServerException {
			// A null address-record Gguid yields no image without calling HackEntity.
			return participantGguidOfAddressRecord == null ? null
					: HackEntity.getInstance().getContactImage(context,
							participantGguidOfAddressRecord.idAsText,
							handler);
		}
	}

	/**
	 * Subscribed to the license check in onCreateView and unsubscribed in onDestroyView. On
	 * tablets it reveals the new-appointment button that onCreateView hid while the Exchange sync
	 * license was not yet loaded.
	 */
	private Notifiable exchangeSyncLicenseNotifier = new Notifiable() {

		@Override
		public void deliver() {

			if (!isPhone && btnNewAppointment != null) {
				if (btnNewAppointment.getVisibility() != View.VISIBLE) {
					btnNewAppointment.setVisibility(View.VISIBLE);
				}
			}

		}
	};

	/**
	 * Orientation requested on phones while the fragment is active; otherwise portrait is
	 * requested.
	 */
	private final int screenOrientationSensor;

	/**
	 * Builds the fragment through the RoboGuice injector; the overload without a context uses the
	 * plain constructor.
	 */
	public static CalendarPagerFragment newInstance(Context context) {
		return RoboGuice.getInjector(context).getInstance(
				CalendarPagerFragment.class);
	}

	public static CalendarPagerFragment newInstance() {
		return new CalendarPagerFragment();
	}

	public CalendarPagerFragment() {
		super();
		this.screenOrientationSensor = Compatibility.getOrientationSensor();
	}

	/**
	 * Passes the sentinel so onCreate picks the day count from device type and orientation.
	 */
	public void init(String initTimeMillis,
			ArrayList<ParticipantData> allParticipants,
			ArrayList<ParticipantData> selectedParticipants, String selectedName) {
		init(initTimeMillis, allParticipants, selectedParticipants,
				selectedName, DISPLAYED_DAYS_NOT_INITIALIZED);
	}

	/**
	 * Packs the start date, participants, name and day count into the argument bundle that
	 * onCreate reads. A null time string means the start of today; a non-numeric string makes
	 * Long.parseLong throw NumberFormatException. Null lists and name are left out of the bundle.
	 */
	public void init(String initTimeMillis,
			ArrayList<ParticipantData> allParticipants,
			ArrayList<ParticipantData> selectedParticipants,
			String selectedName, int displayed_days) {
		XrmLogger.logger().d(
				Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"Initial parameters - initTimeMillis:" + initTimeMillis
						+ " sGGUID:" + selectedParticipants);

		Bundle args = new Bundle();
		if (initTimeMillis != null) {
			args.putLong("selected_date", Long.parseLong(initTimeMillis));
		} else {
			args.putLong("selected_date", DateConverter.startOfDay(new Date())
					.getTime());
		}
		if (selectedParticipants != null) {
			args.putSerializable("selected_participants", selectedParticipants);
		}
		if (allParticipants != null) {
			args.putSerializable("all_participants", allParticipants);
		}
		if (selectedName != null) {
			args.putString("selected_name", selectedName);
		}
		args.putInt("displayed_days", displayed_days);
		setArguments(args);
		setActive(true);
	}

	/**
	 * Saved state is read first and arguments second, so when both exist the argument values win.
	 * Missing "displayed_days" reads as 0, which is neither day nor week view.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		if (savedInstanceState != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
					"Recovering saved instance state");
			initTimeMillis = savedInstanceState.getLong("selected_date");
			allParticipants = (ArrayList<ParticipantData>) savedInstanceState
					.getSerializable("all_participants");
			selectedParticipants = (ArrayList<ParticipantData>) savedInstanceState
					.getSerializable("selected_participants");
			selectedName = savedInstanceState.getString("selected_name");
			allDayVisible = savedInstanceState.getBoolean("allday_visible",
					true);
			displayed_days = savedInstanceState.getInt("displayed_days");
		}

		if (getArguments() != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
					"Processing arguments");
			initTimeMillis = getArguments().getLong("selected_date", 0);
			allParticipants = (ArrayList<ParticipantData>) getArguments()
					.getSerializable("all_participants");
			selectedParticipants = (ArrayList<ParticipantData>) getArguments()
					.getSerializable("selected_participants");
			selectedName = getArguments().getString("selected_name");
			allDayVisible = getArguments().getBoolean("allday_visible", true);
			displayed_days = getArguments().getInt("displayed_days");
		}

		currentDate = new GregorianCalendar();
		currentDate.setFirstDayOfWeek(Calendar.MONDAY);

		currentOri = resources.getConfiguration().orientation;
		lastOri = currentOri;

		// Example: a phone in portrait gets 1 day; a phone in landscape or any tablet gets 7.
		if (displayed_days == DISPLAYED_DAYS_NOT_INITIALIZED) {
			displayed_days = isPhone
					&& currentOri == android.content.res.Configuration.ORIENTATION_PORTRAIT ? 1 : 7;
		}
		lastOneDayTimeMillis = 0;
		// Normalizes the start time to the page unit, which the position arithmetic in
		// getPositionOfDate relies on.
		if (isWeekView()) {
			currentTimeMillis = DateConverter
					.convertToWeekStartMillis(initTimeMillis);
		} else {
			currentTimeMillis = DateConverter.startOfDay(new Date(initTimeMillis))
					.getTime();
		}
		currentDate.setTimeInMillis(currentTimeMillis);

		XrmLogger.logger().d(
				Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"Initial parameters - timeMillis:" + initTimeMillis + " sGGUID:"
						+ selectedParticipants + " colors:" + colors);
	}

	/**
	 * Saves the original requested date rather than the page being viewed; the day count is not
	 * saved here but through onSaveForRebuild.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("selected_date", initTimeMillis);
		outState.putSerializable("all_participants", allParticipants);
		outState.putSerializable("selected_participants", selectedParticipants);
		outState.putString("selected_name", selectedName);
		outState.putBoolean("allday_visible", allDayVisible);

		XrmLogger.logger().d(
				Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"timeMillis:" + initTimeMillis + " sGGUID:" + selectedParticipants
						+ " colors:" + colors);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
	}

	/**
	 * The adapter learns the new page at once. The title and the page's active flag are updated
	 * 500 ms later, using the position field as it stands when the Runnable runs rather than the
	 * argument.
	 */
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		if (pagerAdapter != null) {
			((CalendarViewPagerAdapter) pagerAdapter)
					.setCurrentPage(position);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Fragment f = getFragment(CalendarPagerFragment.this.position);
					if (f != null) {
						updateTitle(((CalendarFragment) f).getActualDate()
								.getTime());
						((CalendarFragment) f).setActive(true);
					}
				}
			}, 500);
		}
	}

	/**
	 * Applies only on phones after an orientation change: landscape or any non-portrait
	 * orientation gives week view, portrait gives day view. The pager is rebuilt, and the day
	 * navigation buttons are hidden in week view.
	 */
	private void refreshOrientation() {
		if (!isPhone || lastOri == currentOri) {
			return;
		}
		lastOri = currentOri;
		displayed_days = (currentOri != android.content.res.Configuration.ORIENTATION_PORTRAIT) ? 7
				: 1;
		setPager();
		view.findViewById(R.id.calendar_buttons).setVisibility(
				isWeekView() ? View.GONE : View.VISIBLE);
	}

	// Replaces the pager and its adapter after the number of displayed days changed.
	private void setPager() {
		// Without an adapter the view has not been built yet, so there is nothing to replace.
		PagerAdapter oldPagerAdapter = pagerAdapter;
		if (oldPagerAdapter == null) {
			return;
		}
		// Example: in day view on a Wednesday, switching to week keeps Wednesday in
		// lastOneDayTimeMillis and moves to that week's Monday. Switching back while still in that
		// week returns to Wednesday; from another week it returns to the start of the day being
		// viewed.
		if (isWeekView()) {
			lastOneDayTimeMillis = currentTimeMillis;
			currentTimeMillis = DateConverter
					.convertToWeekStartMillis(currentTimeMillis);
		} else {
			if (lastOneDayTimeMillis > 0
					&& DateConverter.convertToWeekStartMillis(currentTimeMillis) == DateConverter
							.convertToWeekStartMillis(lastOneDayTimeMillis)) {
				currentTimeMillis = lastOneDayTimeMillis;
			} else {
				currentTimeMillis = DateConverter.startOfDay(new Date(currentTimeMillis))
						.getTime();
			}
		}
		currentDate.setTimeInMillis(currentTimeMillis);

		pagerAdapter = new CalendarViewPagerAdapter(getActivity(),
				currentTimeMillis, selectedParticipants, selectedName, layer,
				displayed_days, allDayVisible);
		((CalendarViewPagerAdapter) pagerAdapter).setOnFragmentTimeListener(this);
		((CalendarViewPagerAdapter) pagerAdapter).disableReuse();
		// currentDate was just set to currentTimeMillis, so this yields the adapter's middle page.
		position = getPositionOfDate(currentTimeMillis);

		ViewPager pager = new ViewPager(getActivity());
		pager.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// The new pager takes the old pager's id so the fragment tags built in getFragment keep
		// the same pager part.
		pager.setId(this.pager.getId());
		pager.setOnPageChangeListener(this);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(position);
		ViewGroup fragmentContainer = (ViewGroup) view
				.findViewById(R.id.fragment_pager);
		// The old pager leaves the container before the new one goes in at index 0, and the old
		// adapter is cleaned up only after the swap.
		fragmentContainer.removeView(this.pager);
		fragmentContainer.addView(pager, 0);
		this.pager = pager;
		((CalendarViewPagerAdapter) oldPagerAdapter).cleanUp();
	}

	/**
	 * Reacts only on phones when the orientation really changed. A participant dialog is dismissed
	 * when turning to landscape, and an inactive fragment defers the rebuild until setActive(true)
	 * calls refreshOrientation.
	 */
	public void onConfigurationChanged(
			android.content.res.Configuration newConfig) {
		if (newConfig.orientation != lastOri && isPhone) {
			currentOri = newConfig.orientation;

			ParticipantDialogFragment f = null;
			if (null != getFragment(position)) {
				f = ((CalendarFragment) getFragment(position))
						.getParticipantDialog();
			}
			if (currentOri == android.content.res.Configuration.ORIENTATION_LANDSCAPE && f != null) {
				f.dismiss();
			}

			if (active) {
				refreshOrientation();
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * On phones an active fragment may follow the sensor and catches up on any missed rotation; an
	 * inactive one forces portrait. Nothing happens before an activity is attached.
	 */
	public void setActive(boolean active) {
		super.setActive(active);

		if (isPhone) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.setRequestedOrientation(active ? screenOrientationSensor
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				if (active) {
					refreshOrientation();
				}
			}
		}
	}

	/**
	 * Phones recompute the day count from the current orientation, which overrides the value from
	 * arguments. An existing calendar adapter is kept; otherwise one is built around
	 * currentTimeMillis.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (isPhone) {
			getActivity().setRequestedOrientation(screenOrientationSensor);
			displayed_days = (resources.getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) ? 1
					: 7;
		}

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		if (pagerAdapter == null
				|| !(pagerAdapter instanceof CalendarViewPagerAdapter)) {
			pagerAdapter = new CalendarViewPagerAdapter(getActivity(),
					currentTimeMillis, selectedParticipants, selectedName,
					layer, displayed_days, allDayVisible);
			((CalendarViewPagerAdapter) pagerAdapter).setOnFragmentTimeListener(this);
		}

		View v = inflater.inflate(R.layout.fragment_calendar_pager, null,
				false);

		btnMyCalendar = (ImageButton) v
				.findViewById(R.id.calendar_my_calendar_btn);
		fragmentTitle = (TextView) v.findViewById(R.id.textFragmentName);
		btnRefresh = (ImageButton) v.findViewById(R.id.calendar_refresh_btn);
		btnDayOrWeek = (Button) v.findViewById(R.id.calendar_day_or_week_btn);
		btnDatePicker = (ImageButton) v
				.findViewById(R.id.calendar_date_picker_btn);
		btnTeamCalendar = (ImageButton) v
				.findViewById(R.id.calendar_team_btn);
		btnParticipantCalendar1 = (ImageView) v
				.findViewById(R.id.calendar_participant_image1);
		btnParticipantCalendar2 = (ImageView) v
				.findViewById(R.id.calendar_participant_image2);
		btnParticipantCalendar3 = (ImageView) v
				.findViewById(R.id.calendar_participant_image3);
		btnParticipantCalendar4 = (ImageView) v
				.findViewById(R.id.calendar_participant_image4);
		btnParticipantCalendar5 = (ImageView) v
				.findViewById(R.id.calendar_participant_image5);

		// Participants are assigned to image slots in list order; each slot's id is recorded in
		// hash for the touch listener.
		if (selectedParticipants != null && !isPhone) {

			btnParticipantCalendars = new ArrayList<ImageView>();
			btnParticipantCalendars.add(btnParticipantCalendar1);
			btnParticipantCalendars.add(btnParticipantCalendar2);
			btnParticipantCalendars.add(btnParticipantCalendar3);
			btnParticipantCalendars.add(btnParticipantCalendar4);
			btnParticipantCalendars.add(btnParticipantCalendar5);
			hash = new HashMap<Integer, ParticipantData>();

			for (int i = 0; i < selectedParticipants.size(); i++) {
				ParticipantData participant = selectedParticipants.get(i);
				ImageView participantButton = btnParticipantCalendars.get(i);
				hash.put(participantButton.getId(), participant);
				initializeParticipant(participant, participantButton);
			}

		}

		if (isPhone) {
			setupPhoneNavigationBar();
			btnMyCalendar.setVisibility(View.GONE);
			btnDayOrWeek.setVisibility(View.GONE);
		} else {

			// The my-calendar button is wired unless the selection is null or holds only the user.
			if (selectedParticipants != null
					&& ((selectedParticipants.size() != 1) || (!selectedParticipants
							.contains(controller.getUserProfile()
									.getUserAsParticipantData())))) {
				btnMyCalendar.setOnClickListener(new CommandWrapperClickListener(
						createMyCalendarCommand()));
			} else {
				btnMyCalendar.setVisibility(View.GONE);
			}

			if (hasRightToModifyAppointments()) {
				btnNewAppointment = (ImageButton) v
						.findViewById(R.id.calendar_add_btn);

				// The add button is hidden only while the Exchange sync license is not loaded yet,
				// the user holds it, and appointment create permission is missing;
				// exchangeSyncLicenseNotifier shows it later.
				if (!XRMApplication.getAppController()
						.getUserProfile().isExchangeSyncLicenseLoaded()
						&& XRMApplication.getAppController()
								.getUserProfile().isExchangeSyncLicensed()
						&& !entities.appointment.hasCreatePermission()) {
					btnNewAppointment.setVisibility(View.GONE);
				} else {
					btnNewAppointment.setVisibility(View.VISIBLE);
				}

				btnNewAppointment
						.setOnClickListener(new CommandWrapperClickListener(
								createNewButtonCommand()));
			}
		}

		// Phones in week view hide the day navigation buttons.
		v.findViewById(R.id.calendar_buttons).setVisibility(
				isWeekView() && isPhone ? View.GONE : View.VISIBLE);

		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRefreshClick();
			}
		});
		btnDayOrWeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDayOrWeekClick();
			}
		});
		btnDatePicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDatePicker();
			}
		});
		btnTeamCalendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTeamClick();
			}
		});

		setDayWeekButtonText();

		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);

		// The pager is set up only after the calendar content view has been added to the
		// fragment's layout.
		setupPager();

		// Subscribing here pairs with the unsubscribe in onDestroyView, so the notifier lives only
		// as long as the buttons it changes.
		XRMApplication.getAppController().getUserProfile()
				.licenseCheck.subscribe(exchangeSyncLicenseNotifier);

		return view;
	}

	/**
	 * The button names the view it switches to: "week" while in day view, "day" otherwise.
	 */
	protected void setDayWeekButtonText() {
		if (isDayView()) {

			btnDayOrWeek.setText(resources.getString(R.string.week));

		} else {

			btnDayOrWeek.setText(resources.getString(R.string.day));
		}

	}

	/**
	 * Any count other than 1 or 7 is neither day view nor week view.
	 */
	protected boolean isDayView() {
		return displayed_days == 1;
	}

	protected boolean isWeekView() {
		return displayed_days == 7;
	}

	/**
	 * Makes the slot visible with a placeholder chosen by type (0 user, 2 resource, any other
	 * value group), starts the contact image download, and draws a 4-pixel border in the
	 * participant's color over a grey fill.
	 */
	protected void initializeParticipant(final ParticipantData participant,
			ImageView participantButton) {
		participantButton.setVisibility(View.VISIBLE);
		if (participant.getType() == 0) {
			participantButton.setImageDrawable(getResources().getDrawable(
					R.drawable.colleague_select_user_placeholder));
		} else if (participant.getType() == 2) {
			participantButton.setImageDrawable(getResources().getDrawable(
					R.drawable.colleague_select_resource_placeholder));
		} else {
			participantButton.setImageDrawable(getResources().getDrawable(
					R.drawable.colleague_select_group_placeholder));
		}

		final Gguid participantGguidOfAddressRecord = participant
				.getGguidOfAddressRecord();
		new ParticipantImageDownloadAsyncTask(participantButton)
				.execute(participantGguidOfAddressRecord);

		int color = TypeToColor(participant.getColorType());
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(resources.getColor(R.color.grey221));
		gd.setCornerRadius(3f);
		gd.setStroke(4, color);
		participantButton.setBackgroundDrawable(gd);
		// While a participant image is pressed, the other participants' appointments are faded out.
		participantButton.setOnTouchListener(new View.OnTouchListener() {
			float downYValue;
			float currentYValue;
			float isSwipeDown = 60f;

			@Override
			public boolean onTouch(View touchedView, MotionEvent event) {

				boolean handled = false;
				// hash holds the id of each slot filled in onCreateView, which is how the
				// participant is found here.
				final ParticipantData participantData = hash
						.get(touchedView.getId());
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// ACTION_DOWN fades out the appointments and shows the pressed participant's
					// name. ACTION_UP or ACTION_CANCEL restores both, taking the title from
					// origFragmentTitle.
					downYValue = event.getY();

					((CalendarViewPagerAdapter) pagerAdapter)
							.fadeOutAppointments(participantData.getGguid(),
									true, position);
					// The user's own slot shows the my-calendar title; any other slot shows that
					// participant's main text.
					if (participantData.getGguid().equals(
							controller.getUserProfile().getGGUID())) {
						fragmentTitle.setText(getString(R.string.my_calendar));
					} else {
						fragmentTitle.setText(getString(
								R.string.someones_calendar,
								participantData.getMaintext()));
					}
					handled = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					currentYValue = event.getY();
					fragmentTitle.setText(origFragmentTitle);
					((CalendarViewPagerAdapter) pagerAdapter)
							.fadeOutAppointments(participantData.getGguid(),
									false, position);
					handled = true;
					break;
				}
				return handled;
			}
		});
	}

	/**
	 * Tags look like "CalendarFragment_pagerID" + pager id + "_" + position + "_" + day count; for
	 * example, pager id 5, position 10 and week view give "CalendarFragment_pagerID5_10_7".
	 * Without a pager the result is null.
	 */
	@Override
	public Fragment getFragment(int position) {
		return pager != null ? fragmentManager
				.findFragmentByTag(CalendarFragment.class.getSimpleName()
						+ "_pagerID" + pager.getId() + "_" + position + "_"
						+ displayed_days) : null;
	}

	/**
	 * The date picker's result arrives here and moves the pager.
	 */
	@Override
	public void onDateSet(long timeMillis) {
		setDate(timeMillis);
	}

	@Override
	public void onClearDate() {
	}

	@Override
	public void onCancelDate() {
		// no op
	}

	/**
	 * Normalizes the chosen time to the page unit (start of day, or the week start) before turning
	 * it into a pager position, then updates the title.
	 */
	public void setDate(long selectedTimeMillis) {
		long time;
		if (isDayView()) {
			time = DateConverter.startOfDay(new Date(selectedTimeMillis)).getTime();
		} else {
			time = DateConverter.convertToWeekStartMillis(selectedTimeMillis);
		}
		XrmLogger
				.logger()
				.d(Configuration.LOGGING_EVENT_HANDLING,
						"Start Calendar pager setDate: "
								+ XRMDateFormatter.getDate(
										"yyyy. MMMM d. HH:mm", new Date(time)));
		pager.setCurrentItem(getPositionOfDate(time));
		updateTitle(time);
	}

	// The pager's middle page shows currentDate; pages are displayed_days apart.
	private int getPositionOfDate(long timeMillis) {
		// Daylight-saving shifts are corrected before dividing by whole days. For example, an
		// anchor at UTC+1 and a target at UTC+2 give diffHour 1, so the hour lost at
		// midnight-based times is added back and the quotient does not fall one page short. With a
		// 7-day page, a target two weeks after the anchor gives count/2 + 2. Integer division
		// truncates toward zero, so a target 3 days before a week anchor gives 0, the middle page.
		Calendar cal = new GregorianCalendar();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setTimeInMillis(timeMillis);
		int initOffSet = TimeZone.getDefault().getOffset(
				currentDate.getTimeInMillis());
		int targetOffSet = TimeZone.getDefault().getOffset(timeMillis);
		int diffHour = (int) ((targetOffSet - initOffSet) / TimeInterval.HOUR
				.getMilliseconds());
		cal.add(Calendar.HOUR_OF_DAY, diffHour);
		int diffFromInit = (int) ((cal.getTimeInMillis() - currentDate
				.getTimeInMillis()) / ((TimeInterval.DAY
				.getMilliseconds()) * displayed_days));
		XrmLogger.logger().d("Start diffWeekFromInit: " + diffFromInit);

		return pagerAdapter.getCount() / 2 + diffFromInit;
	}

	/**
	 * Stored so any adapter built later by setPager gets the same setting, and passed to the
	 * current adapter at once.
	 */
	public void setAllDayVisible(boolean allDayVisible) {
		this.allDayVisible = allDayVisible;
		((CalendarViewPagerAdapter) pagerAdapter)
				.setAllDayVisible(allDayVisible);
	}

	/**
	 * Offline use shows the no-connection dialog. When the page in view contains today, the layer
	 * opens with its default time; otherwise it opens at a fixed offset from the page start with
	 * the default interval.
	 */
	public Command createNewButtonCommand() {
		return new CommandWithEventLock(controller) {
			@Override
			public void executePreventBrowserEvent() {
				if (!isOnline()) {
					showNoConnectionAlertDialog();
					return;
				}
				if (navigationController.navigationDisabled) {
					return;
				}
				TabController tabController = getParentTabController();
				if (tabController != null) {
					boolean todayIsInCurrentPage = false;
					if (isWeekView()) {
						// Both sides are normalized the same way as currentTimeMillis, so the
						// equality works only because setPager and setDate keep that
						// normalization.
						if (currentTimeMillis == DateConverter
								.convertToWeekStartMillis(System
										.currentTimeMillis())) {
							todayIsInCurrentPage = true;
						}
					} else {
						if (currentTimeMillis == DateConverter.startOfDay(
								new Date(System.currentTimeMillis()))
								.getTime()) {
							todayIsInCurrentPage = true;
						}
					}
					if (todayIsInCurrentPage) {
						openNewAppointmentLayer(tabController, context,
								selectedParticipants);
					} else {
						// 8 hours after the start of the displayed page
						long time = currentTimeMillis + 28800000L;

						openNewAppointmentLayer(tabController, context,
								selectedParticipants, time,
								AppointmentDetailsFragment.DEFAULT_INTERVAL);
					}
				}
			}
		};
	}

	/**
	 * Asks the tab controller for a calendar with null participant arguments, keeping the current
	 * page's time and day count. Phones also rename the layer to "my calendar".
	 */
	public Command createMyCalendarCommand() {
		return new CommandWithEventLock(controller) {
			@Override
			public void executePreventBrowserEvent() {
				if (!navigationController.navigationDisabled) {
					TabController tabController = getParentTabController();
					if (tabController != null) {
						CalendarFragment calendarFragment = (CalendarFragment) getFragment(position);
						tabController
								.requestCalendarFragmentChange(
										calendarFragment.getActualTime(), null,
										null, null,
										calendarFragment.getDisplayedDays());
						if (isPhone) {
							getLayer().setLayerName(
									resources.getString(R.string.my_calendar));
						}
					}
				}
			}
		};
	}

	/**
	 * Toggles between 1 and 7 days; setPager then normalizes the time and rebuilds the pager.
	 */
	public void onDayOrWeekClick() {
		displayed_days = isDayView() ? 7 : 1;
		setDayWeekButtonText();
		setPager();
	}

	/**
	 * Navigation stays disabled while the picker is open; the chosen date comes back through
	 * onDateSet. The picker starts at the page in view and is bounded by the two fixed dates
	 * passed as minimum and maximum.
	 */
	public void openDatePicker() {
		if (controller.getEventLock(2)) {

			if (active) {
				XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "");
				if (!navigationController.navigationDisabled) {
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					fragmentTransaction.addToBackStack(null);
					navigationController.disableNavigation();
					navigationController.enableAddTab(false);
					long startCalendarMillis = new GregorianCalendar(1983, Calendar.FEBRUARY,
							31).getTimeInMillis();
					long endCalendarMillis = new GregorianCalendar(2040, Calendar.AUGUST,
							29).getTimeInMillis();
					DateTimeSelectorDialogFragment newFragment = DateTimeSelectorDialogFragment
							.newInstance(
									currentTimeMillis,
									startCalendarMillis,
									endCalendarMillis,
									false,
									true,
									false,
									DateTimeSelectorDialogFragment.Show.DATE_WITH_TODAY);

					newFragment.setOnDateSetListener(this);
					newFragment.show(fragmentTransaction, "weekPicker");
				}
			}
		} else {
			XrmLogger
					.logger()
					.e("event not handled because the fragment is not active");
		}
		controller.freeEventLock();
	}

	/**
	 * Reloads only the fragment of the current page, and only while online, active and with
	 * navigation enabled.
	 */
	public void onRefreshClick() {
		if (controller.getEventLock(2)) {

			if (active) {
				XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "");
				if (!isOnline()) {
					showNoConnectionAlertDialog();
				} else if (!navigationController.navigationDisabled) {
					((CalendarFragment) getFragment(position)).refresh();
				}
			}
		} else {
			XrmLogger
					.logger()
					.e("event not handled because the fragment is not active");
		}
		controller.freeEventLock();
	}

	/**
	 * Opens the team calendar on the current page only if the user profile reports a non-empty
	 * list; getUgrList supplies the participants.
	 */
	public void onTeamClick() {
		if (controller.getEventLock(2)) {
			if (active) {
				XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "");
				if (!isOnline()) {
					showNoConnectionAlertDialog();
				} else if (!navigationController.navigationDisabled
						&& controller.getUserProfile().isUgrListNotEmpty()) {
					((CalendarFragment) getFragment(position))
							.startTeamCalendar(getUgrList());
				}
			}
		} else {
			XrmLogger
					.logger()
					.e("event not handled because the fragment is not active");
		}
		controller.freeEventLock();
	}

	/**
	 * Adapter callback for a newly added page; routes its time through updateTitle like a page
	 * selection.
	 */
	@Override
	public void onFragmentAddedWithTime(long timeMillis) {
		XrmLogger
				.logger()
				.d(Configuration.LOGGING_EVENT_HANDLING, "time: " + timeMillis);
		updateTitle(timeMillis);
	}

	/**
	 * Sets currentTimeMillis to the start of the reported day. On tablets it writes "my calendar"
	 * or the selected name, then the calendar-week label and the date formatted with " ww". The
	 * text is kept in origFragmentTitle so releasing a participant image can restore it.
	 */
	private void updateTitle(long timeMillis) {
		currentTimeMillis = DateConverter.startOfDay(new Date(timeMillis))
				.getTime();
		XrmLogger.logger().d(
				Configuration.LOGGING_EVENT_HANDLING,
				" date: "
						+ XRMDateFormatter.getDate("yyyy. MMMM d. HH:mm",
								new Date(currentTimeMillis)));
		if (!isPhone) {
			String date = XRMDateFormatter.getDate(" ww", new Date(
					currentTimeMillis));
			if (isMyCalendar()) {
				fragmentTitle.setText(resources.getString(R.string.my_calendar)
						+ " - " + resources.getString(R.string.cw) + date);
			} else {
				fragmentTitle.setText(selectedName + " - "
						+ resources.getString(R.string.cw) + date);
			}
			origFragmentTitle = (String) fragmentTitle.getText();
		}
	}

	/**
	 * Releases the adapter's pages before the base class cleans up.
	 */
	@Override
	public void cleanUp() {
		((CalendarViewPagerAdapter) pagerAdapter).cleanUp();
		XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "");
		super.cleanUp();
	}

	public ArrayList<ParticipantData> getSelectedParticipants() {
		return selectedParticipants;
	}

	/**
	 * A long-click listener is offered only when there is no left button drawable.
	 */
	@Override
	public View.OnLongClickListener getNavigationBarLeftOnLongClickListener() {
		if (getLeftButtonDrawable() == null) {
			return super.getNavigationBarLeftOnLongClickListener();
		}
		return null;
	}

	public boolean isMyCalendar() {
		// Only a null selection makes this true by itself; otherwise the selection must hold just
		// the current user.
		return selectedParticipants == null
				|| (selectedParticipants.size() == 1 && selectedParticipants
						.get(0).getGguid().equals(controller.getUserProfile()
								.getGGUID()));
	}

	/**
	 * The user's own calendar gets the new-appointment action; any other selection gets a return
	 * to the own calendar.
	 */
	@Override
	public Command createNavigationBarRightCommand() {
		return isMyCalendar() ? createNewButtonCommand()
				: createMyCalendarCommand();
	}

	/**
	 * Other people's calendars show the calendar icon; the own calendar shows the add icon only
	 * when appointments may be modified, and no button otherwise.
	 */
	@Override
	public Drawable getRightButtonDrawable() {
		return isTeamCalendar() ? resources
				.getDrawable(R.drawable.toolbar_calendar)
				: hasRightToModifyAppointments() ? resources
						.getDrawable(R.drawable.toolbar_add) : null;
	}

	private boolean isTeamCalendar() {
		return !isMyCalendar();
	}

	/**
	 * Modifying appointments is allowed exactly when the user lacks the Exchange Connect
	 * appointment license.
	 */
	private boolean hasRightToModifyAppointments() {
		return !controller.getUserProfile()
				.isExchangeConnectAppointmentLicensed();
	}

	/**
	 * Maps the participant's color type to a header color resource; unlisted types get white, and
	 * a null type makes the enum switch throw NullPointerException.
	 */
	private int TypeToColor(BlockView.AppointmentType type) {
		int color;
		Resources res = context.getResources();
		switch (type) {
		case COLLEAGUE_1:
			color = res.getColor(R.color.calendar_appointment_colleague_1_header_bg);
			break;
		case COLLEAGUE_2:
			color = res.getColor(R.color.calendar_appointment_colleague_2_header_bg);
			break;
		case COLLEAGUE_3:
			color = res.getColor(R.color.calendar_appointment_colleague_3_header_bg);
			break;
		case COLLEAGUE_4:
			color = res.getColor(R.color.calendar_appointment_colleague_4_header_bg);
			break;
		case ONLY_ME:
			color = res.getColor(R.color.calendar_appointment_only_me_header_bg);
			break;
		default:
			color = Color.WHITE;
		}
		return color;
	}

	/**
	 * Throws Defect on every call; no new-entity layer is provided through this path.
	 */
	@Override
	protected Layer getNewEntityLayer(TabController tabController,
			GwObject linkTo) {
		throw new Defect();
	}

	/**
	 * Unsubscribing first keeps the license notifier from reaching the button reference that is
	 * cleared below. Phones go back to portrait once the view is gone.
	 */
	@Override
	public void onDestroyView() {
		XRMApplication.getAppController()
				.getUserProfile().licenseCheck.unsubscribe(exchangeSyncLicenseNotifier);

		super.onDestroyView();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,
				getFragmentTag());
		fragmentTitle = null;
		btnRefresh = null;
		btnNewAppointment = null;
		btnDatePicker = null;
		btnTeamCalendar = null;
		btnMyCalendar = null;
		if (isPhone) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	/**
	 * Keeps the page in view and the day count for rebuilding, unlike onSaveInstanceState, which
	 * keeps the original date.
	 */
	@Override
	public void onSaveForRebuild(Bundle saveDataForRebuild) {
		saveDataForRebuild.putLong(ONSAVE_CURRENT_TIME, currentTimeMillis);
		saveDataForRebuild.putInt(ONSAVE_DISPLAYED_DAYS, displayed_days);
	}

	/**
	 * Writes the saved values into the argument bundle, because onCreate reads arguments last and
	 * so these values win. A missing key leaves that argument as it was.
	 */
	@Override
	public void onRestoreAtRebuild(Bundle saveDataForRebuild) {

		if (saveDataForRebuild.containsKey(ONSAVE_CURRENT_TIME)) {
			Bundle args = getArguments();
			args.putLong("selected_date",
					saveDataForRebuild.getLong(ONSAVE_CURRENT_TIME));
			setArguments(args);
		}
		if (saveDataForRebuild.containsKey(ONSAVE_DISPLAYED_DAYS)) {
			Bundle args = getArguments();
			args.putInt("displayed_days",
					saveDataForRebuild.getInt(ONSAVE_DISPLAYED_DAYS));
			setArguments(args);
		}
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_calendar;
	}

	/**
	 * One page on each side of the visible page is kept alive.
	 */
	@Override
	protected int getPagingOffscreenLimit() {
		return PAGING_OFFSCREEN_LIMIT;
	}

	@Override
	protected void hideButtons() {
	}

	/**
	 * The first call fetches the list from the user profile and caches it in allParticipants;
	 * later calls return the same list.
	 */
	private ArrayList<ParticipantData> getUgrList() {
		if (allParticipants == null) {
			allParticipants = controller.getUserProfile().getUgrList();
		}
		return allParticipants;
	}
}
