/*
 * Base class for campus course list screens that load category rows through cursor loaders and
 * page them lazily. onCreateView inflates a narrow or wide list, connects the subclass adapter and
 * starts the cached or the live category loader once per instance. processCursor updates the
 * loaded and no-data state before it swaps the cursor into the adapter. requestPageLoad records
 * the page and restarts the live loader, so subclasses can build their query from visiblePage. A
 * click either replaces the middle panel of the top layer or opens a new layer that the subclass
 * builds.
 */
package de.fentaro.gwx5.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.BaseListViewHolder;
import de.fentaro.gwx5.adapter.CategoryCursorAdapter;
import de.fentaro.gwx5.adapter.LazyLoaderCursorAdapter;
import de.fentaro.gwx5.adapter.LazyLoaderListener;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.util.log.XrmLogger;

public abstract class CampusCourseBaseListFragment extends FragmentBase
		implements OnItemClickListener, LazyLoaderListener {

	protected boolean leftFragment;
	protected CategoryCursorAdapter adapter;
	protected ListView list;
	protected String selectedGGUID;

	/**
	 * Guards the one-time loader start in onCreateView, so recreating the view does not start the
	 * loaders again.
	 */
	protected boolean initialized;
	/**
	 * Page number of the live category query. It starts at 1 and is overwritten from the bundle
	 * when one exists, and by requestPageLoad.
	 */
	protected int visiblePage = 1;
	/**
	 * Set by requestPageLoad and cleared when the next live cursor arrives, so only a cursor that
	 * answers a page request updates the adapter's loaded state.
	 */
	protected boolean newPageRequested;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initialized = false;

		Bundle bundle = getBundleForCreate(savedInstanceState);

		if (bundle != null) {
			leftFragment = bundle.getBoolean("left_fragment", false);
			selectedGGUID = bundle.getString("selected_gguid");
			this.visiblePage = bundle.getInt("visible_page");
		}
	}

	/**
	 * Arguments take precedence: when both saved state and arguments exist, the arguments bundle
	 * is the one returned.
	 */
	protected Bundle getBundleForCreate(Bundle savedInstanceState) {
		Bundle bundle = null;
		if (savedInstanceState != null) {
			XrmLogger
					.logger()
					.d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
							"Recovering saved instance state");
			bundle = savedInstanceState;
		}
		if (getArguments() != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
					"Processing arguments");
			bundle = getArguments();
		}
		return bundle;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("left_fragment", leftFragment);
		outState.putString("selected_gguid", selectedGGUID);
		outState.putInt("visible_page", this.visiblePage);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentContainer = super.onCreateView(inflater, container, savedInstanceState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		if (savedInstanceState != null) {
			XrmLogger
					.logger()
					.d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
							"Saved instance state is not null");
		}

		View v = inflater.inflate(leftFragment ? R.layout.layout_list_narrow
				: R.layout.layout_list_wide, container, false);
		removeDarkenerFrom(v);

		if (isPhone) {
			v.findViewById(R.id.header).setVisibility(View.GONE);
		}

		list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(this);

		adapter = getAdapter();
		adapter.setLazyLoaderListener(this);

		adapter.setSelectedGGUID(selectedGGUID);

		list.setAdapter(adapter);
		list.setVisibility(View.VISIBLE);

		if (!initialized) {
			// The left panel and fragments recreated from a layer read the cache. Otherwise the
			// live query starts and the darkening loader shows until processCursor turns it off.
			if (leftFragment || recreatedFromLayer)
				getLoaderManager().initLoader(Constants.LOADER_ID_CACHED_CATEGORY, null, this);
			else {
				getLoaderManager().initLoader(Constants.LOADER_ID_CATEGORY, null, this);
				setLoaderWithDarkenerOn(true);
			}
			this.initialized = true;
		}

		((ViewGroup) fragmentContainer.findViewById(R.id.fragmentContent))
				.addView(v);
		return fragmentContainer;
	}

	@Override
	protected Layer getNewEntityLayer(TabController tabController, GwObject linkTo) {
		throw new Defect();
	}

	protected abstract FragmentBase onClickCreateFragment(BaseListViewHolder holder);

	protected abstract Layer onClickCreateLayer(BaseListViewHolder holder);

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		setConnectionError(false);
		setLoaderWithDarkenerOn(false);

		int count = cursor.getCount();

		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"Id:" + loaderID + " cursor row count:" + count);

		// For the live loader the row count goes to the loaded check only when the cursor answers
		// a page request. The no-data state is set from the count, so 0 rows shows it.
		if (loaderID == Constants.LOADER_ID_CATEGORY && !adapter.isLoaded()) {

			if (newPageRequested) {
				adapter.checkAndSetIfLoaded(count);
				newPageRequested = false;
			}

			setNoDataFound(count == 0 ? true : false);
		}

		// While the adapter is not yet loaded, each cached cursor passes its row count to the
		// loaded check.
		if (loaderID == Constants.LOADER_ID_CACHED_CATEGORY && !adapter.isLoaded()) {
			adapter.checkAndSetIfLoaded(count);
		}
		logCursorData(cursor);
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		adapter.swapCursor(null);
	}

	@Override
	public boolean requestPageLoad(LazyLoaderCursorAdapter src, int page) {
		XrmLogger.logger().d(
				Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"Loading page " + page + " ...");

		// The flag is set before the restart so that processCursor treats the next live cursor as
		// the answer to this request.
		this.newPageRequested = true;

		this.visiblePage = page;

		// Unlike initLoader, restartLoader drops the existing live loader and runs a new query
		// with the updated visiblePage.
		getLoaderManager().restartLoader(Constants.LOADER_ID_CATEGORY, null, this);

		setLoaderOn(true);

		return true;
	}

	@Override
	public void refresh() {
		getLoaderManager().restartLoader(Constants.LOADER_ID_CATEGORY, null, this);
		adapter.notifyDataSetChanged();
		setLoaderWithDarkenerOn(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, this.getFragmentTag());
		// Drops the list reference so the destroyed view hierarchy is not held.
		this.list = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Each normal path inside the locked block frees the lock again, including the early
		// return when there is no parent tab controller, so later clicks are not blocked.
		if (controller
				.getEventLock(2)) {

			if (active) {
				XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "");

				TabController tc = getParentTabController();
				if (tc == null) {
					controller.freeEventLock();
					return;
				}

				controller.hideKeyboard();

				BaseListViewHolder holder = (BaseListViewHolder) view.getTag();

				selectedGGUID = holder.gguid.idAsText();
				adapter.setSelectedGGUID(selectedGGUID);

				Layer layer;

				// In the left panel, the subclass fragment replaces the middle panel of the top
				// layer and is tagged with the tab controller's hash and current layer position.
				// Elsewhere a new layer opens and the selection is cleared again.
				if (leftFragment) {

					layer = tc.getTopLayer();
					FragmentBase middleFragment = onClickCreateFragment(holder);
					middleFragment.setFragmentTagFromId("_tcHash"
							+ tc.hashCode() + "_layer"
							+ tc.getCurrentLayerPosition());
					layer.setMiddlePanel(middleFragment);
					layer.replace(false, true, false);
				} else {

					layer = onClickCreateLayer(holder).create();
					layer.open();

					adapter.setSelectedGGUID(null);
					selectedGGUID = null;
				}

				XrmLogger.logger().d("holder: " + holder.name);
				// In both branches the clicked row's name becomes the layer name.
				layer.setLayerName(holder.name);

			} else
				XrmLogger.logger().e(
						"event not handled because the fragment is not active");
			controller.freeEventLock();
		}
	}

	@Override
	protected void clearAdapters() {
		adapter.swapCursor(null);
		adapter.notifyDataSetChanged();
	}

	protected abstract CategoryCursorAdapter getAdapter();

}
