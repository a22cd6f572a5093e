/*
 * Shows one day's cockpit entries (appointments, holidays, addresses, tasks, jobs, opportunities,
 * phone calls) in a list, loaded with a CursorLoader from the cockpit content provider through
 * either its cache URI or its live URI. newInstance stores page, date, selected GGUID and pane
 * side in the arguments. onCreate reads them back, onCreateView picks the layout from the side,
 * and onViewCreated sets the date title and starts the loader. A loaded cursor goes into
 * CockpitCursorAdapter, and the selected row is scrolled to the middle of the list. A click maps
 * the row's flag to an object type and either reloads details and dossier in the current layer
 * (left pane) or opens a new layer (right pane).
 */
package de.fentaro.gwx5.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.typed.CockpitCursorAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.provider.entity.Cockpit;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import roboguice.inject.InjectView;

public class CockpitFragment extends FragmentBase implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Projection for both loaders; it includes "_id" alongside the cockpit columns the adapter
	 * reads.
	 */
	private static final String[] SELECT_COLUMNS = { "_id", Cockpit.GGUID.name, Cockpit.KEYWORD.name,
			Cockpit.START_DT.name, Cockpit.END_DT.name, Cockpit.SUBTITLE.name, Cockpit.TYPE.name,
			Cockpit.WHOLEDAY.name, Cockpit.PRIORITY.name, Cockpit.IS_COMPANY.name, Cockpit.CASTWPERMISSIONSTATUS.name };

	@InjectView(R.id.list)
	protected ListView list;

	protected CockpitCursorAdapter mAdapter;

	@InjectView(R.id.textFragmentName)
	protected TextView fragmentTitle;

	@InjectView(R.id.progressMiddle)
	protected ProgressBar progressbar;

	/**
	 * Start date taken from the arguments or saved state; only used to seed actualDate through
	 * setDate in onViewCreated.
	 */
	private Date initDate;
	/**
	 * Day currently shown; the loader query is built from it and it is written to the saved state.
	 * It stays null until setDate runs.
	 */
	private Date actualDate;

	private int page;
	/**
	 * GGUID of the highlighted row; when non-null at first load, the cache loader is used instead
	 * of the live one.
	 */
	private String selectedGGUID;
	protected boolean leftFragment; // selected = left = part of multipane,
									// deselected = right = part of singlepane

	private boolean viewCreated;
	/**
	 * True once a loader has been started for the current view; cleared in onCreate and
	 * onDestroyView, and the refresh button ignores clicks while it is false.
	 */
	private boolean initialized;

	/**
	 * @param leftFragment
	 *            stands for left part in the SplitPane, when fragment is not part of splitpane, it stands for right
	 *            part (when activity is on front). This value is decisive for what layout should fragment have.
	 */
	public static CockpitFragment newInstance(boolean leftFragment, long selectedDate, String selectedGGUID, int page) {
		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"Initial parameters - left:" + leftFragment + " date:" + selectedDate + " sGGUID:" + selectedGGUID
						+ " page:" + page);

		CockpitFragment newFragment = new CockpitFragment();
		setNewInstancedata(leftFragment, selectedDate, selectedGGUID, page, newFragment);

		return newFragment;
	}

	/**
	 * The "selected_gguid" key is only stored when non-null, so a later getString for it returns
	 * null. The fragment is also marked active before it is attached.
	 */
	protected static void setNewInstancedata(boolean leftFragment, long selectedDate, String selectedGGUID, int page,
			CockpitFragment newFragment) {
		Bundle args = new Bundle();
		args.putInt("page", page);
		args.putLong("selected_date", selectedDate);
		if (selectedGGUID != null) {
			args.putString("selected_gguid", selectedGGUID);
		}
		args.putBoolean("left_fragment", leftFragment);
		newFragment.setArguments(args);

		newFragment.setActive(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "onCreate");

		initialized = false;

		if (savedInstanceState != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
					"Recovering saved instance state - " + getFragmentTag());
			page = savedInstanceState.getInt("page", 0);

			// getLong returns 0 for a missing key, so the > 0 test leaves initDate unset when no
			// date was saved.
			Long initDateMillis = savedInstanceState.getLong("selected_date");
			if (initDateMillis != null && initDateMillis > 0) {
				initDate = new Date(initDateMillis);
			}

			leftFragment = savedInstanceState.getBoolean("left_fragment", false);
			selectedGGUID = savedInstanceState
					.getString("selected_gguid");
		}

		// Arguments are read after the saved state, so when both exist the argument values
		// overwrite page, date, side and GGUID. Here the date is cut to start of day, and a
		// missing or 0 date falls back to today.
		if (getArguments() != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Processing arguments");
			page = getArguments().getInt("page", 0);

			Long initDateMillis = getArguments().getLong("selected_date", 0);
			if (initDateMillis > 0) {
				initDate = DateConverter.startOfDay(new Date(initDateMillis));
			} else {
				initDate = DateConverter.startOfDay(new Date());
			}

			leftFragment = getArguments().getBoolean("left_fragment", false);
			selectedGGUID = getArguments().getString("selected_gguid");
		}

		XrmLogger.logger().d(
				Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"Initial parameters - left:" + leftFragment + " date:" + initDate + " sGGUID:" + selectedGGUID);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("page", page);
		// actualDate is null until setDate has run; the key is then omitted.
		if (actualDate != null)
			outState.putLong("selected_date", actualDate.getTime());

		outState.putBoolean("left_fragment", leftFragment);
		outState.putString("selected_gguid", selectedGGUID);

		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"left:" + leftFragment + " date:" + actualDate + " sGGUID:" + selectedGGUID);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		if (savedInstanceState != null) {
			XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,
					"Saved instance state is not null - " + getFragmentTag());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, getFragmentTag());
		if (savedInstanceState != null) {
			XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,
					"Saved instance state is not null" + getFragmentTag());
		}

		// The narrow layout serves the left part of a split pane, the wide one the single-pane or
		// right side.
		View v = inflater.inflate(leftFragment ? R.layout.layout_list_narrow : R.layout.layout_list_wide,
				container, false);

		removeDarkenerFrom(v);
		messageView = null;
		messageTextView = null;

		mAdapter = new CockpitCursorAdapter(getActivity(), selectedGGUID);

		// The refresh button only exists on the right pane of a non-phone layout. A click is
		// ignored before the loader is started and while the progress bar is showing. Otherwise it
		// reloads this list and also refreshes every CockpitPagerFragment panel of the same layer.
		if (!leftFragment && !isPhone) {
			final ImageButton btnRefresh = (ImageButton) v.findViewById(R.id.btnRefresh);
			btnRefresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (initialized && (progressbar == null || progressbar.getVisibility() != View.VISIBLE)) {
						refresh();
						for (FragmentBase fragment : getLayer().getPanels()) {
							if ((fragment != null) && (fragment instanceof CockpitPagerFragment)) {
								((CockpitPagerFragment) fragment).refresh(true);
							}
						}
					}
				}
			});
			btnRefresh.setVisibility(View.VISIBLE);
		}

		setNoDataFound(false);
		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
		return view;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		list.setOnItemClickListener(this);
		list.setAdapter(mAdapter);

		// Title, date and loader start run once per view; onDestroyView clears viewCreated and
		// initialized so a recreated view starts them again.
		if (!viewCreated) {

			setDate(initDate);

			makeHeaderTextClickable();

			if (!initialized) {
				// With a selected GGUID the list is read from the cache URI without the loading
				// overlay; otherwise the live URI is loaded with the darkener shown until
				// actualizeData hides it.
				if (selectedGGUID != null) {
					getLoaderManager().initLoader(Constants.LOADER_ID_COCKPIT_LIST_FROM_CACHE, null, this);
				} else {
					setLoaderWithDarkenerOn(true);
					getLoaderManager().initLoader(Constants.LOADER_ID_COCKPIT_LIST, null, this);
				}
				initialized = true;
			}
			mAdapter.setSelectedGGUID(selectedGGUID);

			viewCreated = true;
		}

		if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
			long time = System.currentTimeMillis();
			XrmLogger.logger().d(Configuration.LOGGING_UI_TIME, "UI: " + (System.currentTimeMillis() - time) + " ms");
		}
	}

	private void makeHeaderTextClickable() {
		fragmentTitle.setSingleLine(false);
		fragmentTitle.setLines(1);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, getFragmentTag());

		// Both loader ids are destroyed because either may have been started. The injected views
		// are nulled, which is why the posted runnable in actualizeData checks list for null.
		getLoaderManager().destroyLoader(Constants.LOADER_ID_COCKPIT_LIST);
		getLoaderManager().destroyLoader(Constants.LOADER_ID_COCKPIT_LIST_FROM_CACHE);
		initialized = false;
		viewCreated = false;
		fragmentTitle = null;
		progressbar = null;
		list = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Clicks are dropped while the darkener is visible or event lock 2 is held. Once the lock
		// is taken, every path frees it, including the early return when there is no parent tab
		// controller.
		if (!hasDarkener()) {
			if (controller.getEventLock(2)) {
				long time = System.currentTimeMillis();

				if (active) {
					XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "");

					TabController tabController = getParentTabController();
					if (tabController == null) {
						controller.freeEventLock();
						return;
					}

					Control control = (Control) mAdapter.getItem(position);

					if (control instanceof TwoRowsControl) {
						final TwoRowsControl trd = (TwoRowsControl) control;
						final int flag = trd.getFlag();

						selectedGGUID = trd.getGguid();
						Gguid gguid = new Gguid(trd.getGguid());

						mAdapter.setSelectedGGUID(selectedGGUID);

						// Left pane: the current layer is reloaded and the row stays highlighted.
						// Right pane: a new layer opens and the selection is cleared so no row
						// stays highlighted here.
						if (leftFragment) {
							replaceClickedItemOnNewLayer(gguid, flag);
						} else {
							openClickedItemOnNewLayer(gguid, flag);
							selectedGGUID = null;
							mAdapter.setSelectedGGUID(selectedGGUID);
						}
					}
				} else {
					XrmLogger.logger().e("event not handled because the fragment is not active");
				}

				if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
					XrmLogger.logger().d(Configuration.LOGGING_UI_TIME,
							"UI: " + (System.currentTimeMillis() - time) + " ms");
				}

				controller.freeEventLock();
			}
		}
	}

	/**
	 * holiday is true only for flag 1. The new layer gets details, a cockpit for the same
	 * actualDate, and a dossier, all for the clicked GGUID; an unknown flag opens nothing.
	 */
	private void openClickedItemOnNewLayer(Gguid gguid, final int flag) {
		TabController tabController = getParentTabController();
		boolean holiday = true;
		ObjectType gwObjectType = getObjectTypeFor(flag);

		if (flag != 1) {
			holiday = false;
		}

		if (gwObjectType != null) {
			LayerBuilder.aNewLayer(tabController, context).with(gwObjectType)
					.with(FragmentFactory.details(gguid, holiday))
					.with(FragmentFactory.cockpit(gguid, actualDate)).with(FragmentFactory.dossier(gguid)).build()
					.create().open();
		}
	}

	private void replaceClickedItemOnNewLayer(Gguid gguid, final int flag) {
		boolean holiday = true;
		ObjectType gwObjectType = getObjectTypeFor(flag);

		if (flag != 1) {
			holiday = false;
		}

		if (gwObjectType != null) {
			// Sets the object type of this fragment's own layer and reloads only its details and
			// dossier panels, so this cockpit list itself is not rebuilt.
			layerOf(this).set(gwObjectType).reload(FragmentFactory.details(gguid, holiday))
					.reload(FragmentFactory.dossier(gguid));
		}
	}

	/**
	 * Maps adapter flags 0 to 6 to object types as commented per case; any other flag returns
	 * null, and both callers then do nothing.
	 */
	private ObjectType getObjectTypeFor(final int flag) {
		ObjectType gwObjectType = null;

		switch (flag) {
		case 0: // event
			gwObjectType = ObjectType.objectTypeAppointment;
			break;

		case 1: // event holiday
			gwObjectType = ObjectType.objectTypeHoliday;
			break;

		case 2: // address
			gwObjectType = ObjectType.objectTypeAddress;
			break;

		case 3: // task
			gwObjectType = ObjectType.objectTypeTask;
			break;

		case 4: // job
			gwObjectType = ObjectType.objectTypeJob;
			break;

		case 5: // opportunity
			gwObjectType = ObjectType.objectTypeOpportunity;
			break;

		case 6: // phonecall
			gwObjectType = ObjectType.objectTypePhonecall;
			break;

		default:
			break;

		}
		return gwObjectType;
	}

	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
		long time = System.currentTimeMillis();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "page:" + page);
		Uri uri = null;

		// The range starts at actualDate as given (start of day when it came from the arguments)
		// and ends at DateConverter.endOfDay of the same date.
		Calendar interval = new GregorianCalendar();
		interval.setTime(actualDate);

		long startDateMS = interval.getTimeInMillis();
		String startDateString = DateConverter.getStringFromCalendar(interval);
		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"Start date string: " + startDateString + " ms:" + startDateMS);

		interval.setTime(DateConverter.endOfDay(actualDate));

		long endDateMS = interval.getTimeInMillis();
		String endDateString = DateConverter.getStringFromCalendar(interval);
		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"End date string: " + endDateString + " ms:" + endDateMS);

		String team_filter = controller.getUserProfile().getGGUID();

		// An id other than the two cockpit loaders leaves uri null.
		switch (id) {
		case Constants.LOADER_ID_COCKPIT_LIST_FROM_CACHE:
			uri = entities.cockpit.getContentUriCache();
			break;

		case Constants.LOADER_ID_COCKPIT_LIST:
			uri = entities.cockpit.getContentUri();
			break;
		}

		// Rows match when they overlap the day or are of type 3, belong to the current user's team
		// filter, and have CONTACT_START 0 or equal to the start millis. For a day from 1000 to
		// 1999 ms, an entry 500..1500 matches (1500 > 1000, 500 <= 1999), while 2000..3000 does
		// not (2000 > 1999). Results sort by type, then by keyword for type 2 and start date
		// otherwise, with localized collation.
		CursorLoader cursorLoader = new CursorLoader(getActivity(), uri,
				SELECT_COLUMNS,
				"((" + Cockpit.END_DT.name + " > ? AND " + Cockpit.START_DT.name + " <= ? ) OR " + Cockpit.TYPE.name
						+ " = 3)" + " AND " + Cockpit.TEAM_FILTER.name + " = ?"
						+ " AND (" + Cockpit.CONTACT_START.name + "=0 OR " + Cockpit.CONTACT_START.name + "="
						+ startDateMS + ")", new String[] { Long.valueOf(startDateMS).toString(),
						Long.valueOf(endDateMS).toString(), team_filter }, Cockpit.TYPE.name
						+ // sort order
						", case when " + Cockpit.TYPE.name + " = 2 then "
						+ Cockpit.KEYWORD.name + " else " + Cockpit.START_DT.name + " end COLLATE LOCALIZED");

		if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
			XrmLogger.logger().d(Configuration.LOGGING_UI_TIME, "UI: " + (System.currentTimeMillis() - time) + " ms");
		}

		return cursorLoader;
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		actualizeData(loaderID, cursor);
	}

	private void actualizeData(int loaderID, Cursor cursor) {
		// A null cursor is treated as a connection error; in both branches the loading overlay is
		// removed.
		if (cursor == null) {
			XrmLogger.logger().e("cursor is null!");
			setConnectionError(true);
			setLoaderWithDarkenerOn(false);
		} else {
			setConnectionError(false);
			setLoaderWithDarkenerOn(false);

			XrmLogger.logger().d(
					Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
					"page:" + page + " loader Id:" + loaderID + " cursor row count:" + cursor.getCount());

			setNoDataFound(cursor.getCount() == 0 ? true : false);
			logCursorData(cursor);

			mAdapter.setData(cursor);
			if (selectedGGUID != null) {
				// A negative position means the GGUID is not in the new data. The post defers
				// scrolling until the list is laid out, and an offset of half the height puts the
				// row's top at the vertical middle, e.g. 400 px for an 800 px list.
				final int position = mAdapter.getPositionForGguid(selectedGGUID);
				if (position >= 0) {
					/* Make item vertically centered */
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
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		// Drops the adapter's reference to the cursor that the loader is about to release.
		mAdapter.setData(null);
	}

	/**
	 * Only updates actualDate and the title; it starts no load, so the new day is used by the next
	 * loader creation or restart. fragmentTitle must be injected, i.e. the view must exist.
	 */
	public void setDate(Date date) {
		actualDate = date;
		fragmentTitle.setText(XRMDateFormatter.getDate("EEEE', 'd. MMMM yyyy", date));
		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"set date: " + DateFormat.getDateInstance().format(date));
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		if (mAdapter != null) {
		}
	}

	@Override
	public void refresh() {
		setLoaderWithDarkenerOn(true);
		// An existing live loader is forced to reload. With none and no loader started yet, it is
		// initialized; otherwise it is restarted. The cache loader is not reloaded here.
		Loader loaderCockpit = getLoaderManager().getLoader(Constants.LOADER_ID_COCKPIT_LIST);

		if (loaderCockpit != null) {
			loaderCockpit.forceLoad();
		} else if (!initialized) {
			getLoaderManager().initLoader(Constants.LOADER_ID_COCKPIT_LIST, null, this);
		} else {
			getLoaderManager().restartLoader(Constants.LOADER_ID_COCKPIT_LIST, null, this);
		}

	}

	@Override
	protected String getLoaderText() {
		return getString(R.string.loading_with_param_singular, getFragmentTitle());
	}

	@Override
	protected Layer getNewEntityLayer(TabController tabController, GwObject linkTo) {
		// Always throws Defect.
		throw new Defect();
	}

	@Override
	public void onSaveForRebuild(Bundle saveDataForRebuild) {
		super.onSaveForRebuild(saveDataForRebuild);

		// Uses the key "selectedGguid", separate from the "selected_gguid" argument key.
		saveDataForRebuild.putString("selectedGguid", selectedGGUID);
	}

	@Override
	public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
		super.onRestoreAtRebuild(saveDataForRebuild);

		if (saveDataForRebuild.containsKey("selectedGguid")) {
			selectedGGUID = saveDataForRebuild.getString("selectedGguid");
			Bundle args = getArguments();
			// Writes the restored GGUID back into the arguments so the next onCreate, which lets
			// arguments win over saved state, keeps the selection. It relies on the arguments set
			// by setNewInstancedata being present.
			args.putString("selected_gguid", selectedGGUID);
			setArguments(args);
		}
	}

	@Override
	protected void clearAdapters() {
		mAdapter.clearData();
	}

	@Override
	protected void setNoDataFound(boolean on) {
		// Message views are checked before each use because onCreateView sets both fields to null.
		checkMessageViews();
		if (on) {
			Locale.getDefault().getDisplayLanguage().toLowerCase();
			messageTextView.setText(R.string.no_data_found_language_specific);
			messageView.setVisibility(View.VISIBLE);
		} else {
			messageView.setVisibility(View.GONE);
		}
	}

}
