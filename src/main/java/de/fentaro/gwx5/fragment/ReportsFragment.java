/*
 * Lists report categories from a content provider and opens a report's local file in an external
 * app, downloading it first when no usable file exists. onCreateView builds the list and adapter
 * and starts one loader: the provider URI when nothing is selected, the cache URI otherwise.
 * handleCreateLoader builds the CursorLoader, and processCursor swaps its cursor into the adapter
 * and toggles the no-data state. A tap or a refresh click calls download, which registers a
 * DownloadTask in the shared DownloadQueue and marks the row in the adapter. The task reports back
 * through onFinished or onError, which post messages to the Handler; it either restarts the cache
 * loader or shows an error dialog.
 */
package de.fentaro.gwx5.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.ReportsCursorAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.interfaces.DownloadEventListener;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.entity.category.ReportCategory;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.DownloadQueue;
import de.fentaro.gwx5.util.ExternalAppHandler;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lint's HandlerLeak check is silenced for the anonymous Handler below, which holds a reference to
 * this fragment.
 */
@SuppressLint("HandlerLeak")
public class ReportsFragment extends FragmentBase implements
		DownloadEventListener, View.OnClickListener, AdapterView.OnItemClickListener {

	public String viewID = null;
	/**
	 * Projection shared by both loaders; "_id" is included because a CursorAdapter needs a column
	 * of that name.
	 */
	private static final String[] SELECT_COLUMNS = new String[] { "_id",
			ReportCategory.VIEWID.name, ReportCategory.VIEWNAME.name,
			ReportCategory.VIEWTYPE.name, ReportCategory.VIEWURI.name,
			ReportCategory.PUBLICVIEW.name, ReportCategory.DELETABLE.name,
			ReportCategory.SYSTEMDEFAULT.name,
			ReportCategory.SERVER_SORT_ORDER.name };

	private ReportsCursorAdapter adapter;

	/**
	 * While true, onError shows no error dialog; onResume clears it.
	 */
	private boolean blockStartIntents = false;
	/**
	 * Process-wide singleton that maps a gguid to its DownloadTask; onFinished reads the MIME type
	 * from it and onDestroy calls cancelAll on it.
	 */
	private DownloadQueue downloadQueue = DownloadQueue.getInstance();

	/**
	 * -1 until a row is tapped; the value survives recreation through the saved state.
	 */
	public int selectedPosition = -1;

	// SELECTED ITEM
	private String selectedItem;

	// LAYOUT
	protected ListView list;
	/**
	 * Last cursor handed to the adapter, set by processCursor whether or not it is empty.
	 */
	Cursor catResults;
	public InputMethodManager inputMethodManager;

	private String selectedViewID;

	private boolean leftFragment;

	/**
	 * Reset in onCreate, so a view recreated without a new onCreate does not start its loader
	 * again.
	 */
	private boolean initialized;

	/**
	 * Builds the fragment from arguments that onCreate reads back when there is no saved state;
	 * null view ID or item keys are left out, so getString returns null for them later.
	 */
	public static ReportsFragment newInstance(boolean left,
			String selectedviewid, String searchExpression,
			String selectedItem, int selectedPosition) {
		ReportsFragment newFragment = new ReportsFragment();
		XrmLogger.logger().d(
				Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"selectedViewId:" + selectedviewid);

		Bundle args = new Bundle();
		if (selectedviewid != null)
			args.putString("selected_viewid", selectedviewid);
		if (selectedItem != null)
			args.putString("selected_gguid", selectedItem);
		// A null search expression is stored as "" so onCreate never reads back null from the
		// arguments.
		args.putString("search_expression",
				searchExpression == null ? "" : searchExpression);
		args.putBoolean("left_fragment", left);
		args.putInt("selected_position", selectedPosition);
		newFragment.setArguments(args);

		// The fragment is marked active before it is attached; onCreateView passes this flag to
		// the adapter.
		newFragment.setActive(true);

		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		initialized = false;
		inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Saved state is restored first; onSaveInstanceState always writes all five keys, so these
		// reads find values.
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
					"Recovering saved instance state");

			leftFragment = savedInstanceState.getBoolean("left_fragment",
					false);
			selectedViewID = savedInstanceState.getString("selected_viewid");
			searchExp = savedInstanceState.getString("search_expression");
			selectedItem = savedInstanceState.getString("selected_gguid");
			selectedPosition = savedInstanceState.getInt("selected_position");
		}

		// Arguments are applied only when there is no saved state, so the saved values win.
		if (savedInstanceState == null && getArguments() != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
					"Processing arguments");
			leftFragment = getArguments().getBoolean("left_fragment", false);
			selectedViewID = getArguments().getString("selected_viewid");
			searchExp = getArguments().getString("search_expression");
			selectedItem = getArguments().getString("selected_gguid");
			// getInt falls back to 0, not -1, if the key is absent; newInstance always writes it.
			selectedPosition = getArguments().getInt("selected_position");
		}

		XrmLogger.logger().d(
				Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"Initial parameters - left:" + leftFragment + " selected viewID:" + selectedViewID + " search expression:" + searchExp);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the current state
		outState.putBoolean("left_fragment", leftFragment);
		outState.putString("selected_viewid", selectedViewID);
		outState.putString("search_expression", searchExp);
		outState.putString("selected_gguid", selectedItem);
		outState.putInt("selected_position", selectedPosition);

		XrmLogger.logger().d(
				Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"left:" + leftFragment + " selected viewID:" + selectedViewID
						+ " search expression:" + searchExp);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		if (savedInstanceState != null)
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
					"Saved instance state is not null");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The base view supplies the fragmentContent container that the list layout is added to at
		// the end.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		if (savedInstanceState != null)
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
					"Saved instance state is not null");

		/*** LAYOUT ***/
		View v = inflater.inflate(R.layout.layout_list_wide, container, false);
		removeDarkenerFrom(v);

		// Setup header
		if (isPhone) {
			v.findViewById(R.id.header).setVisibility(View.GONE);
			setupPhoneNavigationBar();
		} else
			((TextView) v.findViewById(R.id.textFragmentName))
					.setText(R.string.reports);

		// setup list
		list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(this);

		// setup adapter
		adapter = new ReportsCursorAdapter("", getActivity(), null);

		adapter.setActive(active);
		adapter.setRefreshClickListener(this);

		// setup
		if (selectedViewID != null)
			this.adapter.setSelectedGGUID(selectedViewID);
		if (selectedItem != null)
			this.adapter.setSelectedGGUID(selectedItem);

		list.setVisibility(View.VISIBLE);

		// set adapter
		list.setAdapter(adapter);

		// after setting adapter init loader(loaders take data and fill adapters)
		if (!initialized) {

			// No selection means a first load from the provider URI behind the darkening overlay;
			// with a selection, e.g. after recreation, the cached list is read without the
			// overlay.
			if (selectedViewID == null && selectedItem == null) {
				getLoaderManager().initLoader(Constants.LOADER_ID_REPORT_CATEGORIES,
						null, this);
				setLoaderWithDarkenerOn(true);
			} else
				// with a selection just reload information from local cache
				getLoaderManager().initLoader(
						Constants.LOADER_ID_REPORT_CATEGORY_LIST_FROM_CACHE, null, this);

			initialized = true;
		}

		// The no-data state starts hidden; processCursor turns it on only for an empty cursor.
		setNoDataFound(false);

		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Error dialogs from download failures are allowed again once the fragment is resumed.
		blockStartIntents = false;
	}

	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle bundle) {

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		CursorLoader cursorLoader = null;
		switch (id) {
		case Constants.LOADER_ID_REPORT_CATEGORIES:
			cursorLoader = new CursorLoader(getActivity(),
					this.entities.reportCategory.getContentUri(),
					SELECT_COLUMNS, null, null,
					ProviderEntity.SERVER_SORT_ORDER.name);

			break;
		case Constants.LOADER_ID_REPORT_CATEGORY_LIST_FROM_CACHE:
			cursorLoader = new CursorLoader(getActivity(),
					this.entities.reportCategory.getContentUriCache(),
					SELECT_COLUMNS, null, null,
					ProviderEntity.SERVER_SORT_ORDER.name);
			break;
		}

		return cursorLoader;
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {

		// An empty result switches on the no-data state. The adapter takes the empty cursor.
		if (cursor.getCount() == 0) {
			XrmLogger.logger().e("cursor count is 0!");
			catResults = cursor;
			adapter.swapCursor(catResults);

			// Handle no data
			setNoDataFound(true);
			setLoaderWithDarkenerOn(false);
		} else {
			setNoDataFound(false);
			setLoaderWithDarkenerOn(false);

			XrmLogger.logger().d(
					Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
					"Id:" + loaderID + " cursor row count:"
							+ cursor.getCount() + " thread:"
							+ Thread.currentThread().getName());

			logCursorData(cursor);

			// Only the two known loader IDs reach the adapter; a cursor from any other ID is
			// logged but not shown.
			switch (loaderID) {
			case Constants.LOADER_ID_REPORT_CATEGORIES:
				catResults = cursor;
				adapter.swapCursor(catResults);
				break;
			case Constants.LOADER_ID_REPORT_CATEGORY_LIST_FROM_CACHE:
				catResults = cursor;
				adapter.swapCursor(catResults);
				break;
			}

		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		adapter.swapCursor(null);
	}

	/*** ON CLICK ***/

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The lock is freed on each path: by the early return when there is no tab controller,
		// otherwise at the end of the method.
		if (controller.getEventLock(2)) {
			if (active) {
				XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "");

				TabController tc = getParentTabController();
				if (tc == null) {
					controller.freeEventLock();
					return;
				}

				selectedPosition = position;

				// The ViewHolder comes from the row view's tag, which the adapter sets; it carries
				// the row's gguid, name and cached file path.
				ReportsCursorAdapter.ViewHolder holder = (ReportsCursorAdapter.ViewHolder) view.getTag();

				// check if exist filepath variable
				if (holder.filepath != null && !holder.filepath.equals("")) {
					File file = new File(holder.filepath);

					if (file.exists()) {
						Uri path = Uri.fromFile(file);
						// The extension is the text after the last dot of the file name, e.g.
						// "report.pdf" gives "pdf"; a name with no dot has lastIndexOf -1, so the
						// whole name is passed.
						String mimeType = Utility
								.getMimeTypeFromExtension(path
										.getLastPathSegment().substring(
												path.getLastPathSegment()
														.lastIndexOf(".") + 1));
						ExternalAppHandler externalAppHandler = new ExternalAppHandler(
								getActivity());
						externalAppHandler.openFile(file, mimeType);
					} else {
						XrmLogger.logger().w(
								" ReportCategories - File NOT found!");
						// Start it again
						download(holder);
					}
				} else {
					XrmLogger.logger().v(
							" ReportCategories - No file path, start download");
					// Simply download and update the cache then
					download(holder);
				}

			}
		} else {
			XrmLogger
					.logger()
					.e(" ReportCategories onItemClick - event not handled because the fragment is not active");
		}

		controller.freeEventLock();
	}

	/*** DOWNLOAD DISPATCHER ***/
	@Override
	public void onBegin(String gguid) {
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onUpdate(int progress) {
	}

	@Override
	public void onFinished(File file, String gguid) {

		if (gguid != null) {
			adapter.removeFromDownloadsSet(gguid);
			// refresh ui
			messageToUIThread(handler, TASK_ID_NOTIFY_ADAPTER, null);
		}

		// Save the new report with the saved file path
		this.entities.reportHistory.insertCacheWithSpecialRules(this.context,
				gguid, null, null, false, file.getAbsolutePath());

		// Open local file
		DownloadQueue downloadQueue = DownloadQueue.getInstance();
		String mimeType = downloadQueue.getMimeType(gguid);

		ExternalAppHandler externalAppHandler = new ExternalAppHandler(
				getActivity());
		externalAppHandler.openFile(file, mimeType);
	}

	@Override
	public void onError(Exception error, String gguid) {

		if (gguid != null) {
			adapter.removeFromDownloadsSet(gguid);
			// refresh ui
			messageToUIThread(handler, TASK_ID_NOTIFY_ADAPTER, null);
		} else {
			adapter.removeAllFromDownloadsSet();
			// refresh ui
			messageToUIThread(handler, TASK_ID_NOTIFY_ADAPTER, null);
		}

		if (!blockStartIntents) {
			if (error instanceof ServerException
					&& ((ServerException) error).getErrorCode().equalsIgnoreCase(
							"not-found"))
				messageToUIThread(handler, TASK_ID_DOCUMENT_NOT_FOUND, null);
			else if (error instanceof FileNotFoundException) {
				if (error.getMessage() != null
						&& error.getMessage().contains("EBUSY"))
					messageToUIThread(handler, TASK_ID_EBUSY_ERROR, null);
				else
					messageToUIThread(handler, TASK_ID_SDCARD_ERROR, null);
			} else
				messageToUIThread(handler, TASK_ID_SERVER_ERROR, null);
		}

	}

	/*** UI THREAD UPDATED HANDLING ***/
	private final int TASK_ID_DOCUMENT_NOT_FOUND = 0;
	private final int TASK_ID_SERVER_ERROR = 1;
	private final int TASK_ID_SDCARD_ERROR = 2;
	private final int TASK_ID_NOTIFY_ADAPTER = 3;
	private final int TASK_ID_EBUSY_ERROR = 4;

	/**
	 * Bound to the looper of the thread that builds the fragment, so dialogs and loader restarts
	 * run there. Messages are dropped while the browser is not running, and an exception in a case
	 * is printed and that message is lost.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// only handle messages while the browser is running
			if (controller.isBrowserRunning()) {
				try {
					switch (msg.what) {
					case TASK_ID_DOCUMENT_NOT_FOUND:
						XrmLogger.logger().e("TASK_ID_DOCUMENT_NOT_FOUND");
						showAlertDialog(
								getString(R.string.error),
								getString(R.string.server_error_document_not_found));
						break;
					case TASK_ID_SERVER_ERROR:
						XrmLogger.logger().e("TASK_ID_SERVER_ERROR");
						showAlertDialog(
								getString(R.string.error),
								getString(R.string.server_error_request_not_processed));
						break;
					case TASK_ID_SDCARD_ERROR:
						XrmLogger.logger().e("TASK_ID_SDCARD_ERROR");
						showAlertDialog(getString(R.string.error),
								getString(R.string.no_sdcard));
						break;
					case TASK_ID_EBUSY_ERROR:
						XrmLogger.logger().e("TASK_ID_SDCARD_ERROR");
						showAlertDialog(getString(R.string.error),
								getString(R.string.error_ebusy));
						break;
					case TASK_ID_NOTIFY_ADAPTER:
						XrmLogger.logger().e("TASK_ID_NOTIFY_ADAPTER");
						// Reloading the cached list redraws the rows with their current download
						// marks and any newly stored file path.
						getLoaderManager().restartLoader(
								Constants.LOADER_ID_REPORT_CATEGORY_LIST_FROM_CACHE, null,
								ReportsFragment.this);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onClick(View v) {

		ReportsCursorAdapter.ViewHolder holder = (ReportsCursorAdapter.ViewHolder) ((View) v.getParent()).getTag();

		download(holder);
	}

	private void download(ReportsCursorAdapter.ViewHolder holder) {
		// A gguid already downloading is skipped, so repeated taps do not start duplicate tasks.
		if (!adapter.isDownloadInProgress(holder.gguid)) {

			ServerCalls.DownloadTask dt = new ServerCalls.DownloadTask(getActivity(),
					2);

			downloadQueue.put(holder.gguid, dt);
			// The listener is set before execute so that every callback from the task reaches this
			// fragment.
			dt.setDownloadEventListener(this);
			adapter.addToDownloadsSet(holder.gguid);
			// refresh ui
			messageToUIThread(handler, TASK_ID_NOTIFY_ADAPTER, null);
			// The task receives the gguid, the format "html" and the report name.
			dt.execute(holder.gguid, "html", holder.name);
		}

	}

	@Override
	public String getFragmentTitle() {
		// Returns null when detached, because getString needs a context.
		return getActivity() == null ? null : getString(R.string.reports);
	}

	@Override
	protected Layer getNewEntityLayer(TabController tabController, GwObject linkToEntity) {
		// Throws Defect on any call; this fragment provides no new-entity layer.
		throw new Defect();
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_reports;
	}

	@Override
	protected void clearAdapters() {
		adapter.swapCursor(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the queued downloads through the shared queue when the fragment is destroyed.
		downloadQueue.cancelAll();
	}

}
