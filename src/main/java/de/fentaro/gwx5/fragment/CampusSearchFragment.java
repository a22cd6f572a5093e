/*
 * Abstract list fragment that runs a search against a content provider and shows the results in a
 * lazily paged list; subclasses supply the details entity, the adapter and the search layer. State
 * is set by initFragment as arguments, or restored from saved state in onCreate. onCreateView then
 * starts a cached or server loader once. handleCreateLoader builds the CursorLoader for either id,
 * and processCursor swaps the result into the adapter and updates the loaded and no-data flags.
 * Adapter page requests restart the server loader with a new visiblePage, and row clicks open or
 * replace a search layer for the clicked id.
 */
package de.fentaro.gwx5.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.BaseListViewHolder;
import de.fentaro.gwx5.adapter.CategoryCursorAdapter;
import de.fentaro.gwx5.adapter.LazyLoaderCursorAdapter;
import de.fentaro.gwx5.adapter.LazyLoaderListener;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GguidOrAll;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.fragment.details.BaseDetailsFragment;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.layer.SearchLayer;
import de.fentaro.gwx5.layer.SearchLayerParameter;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

public abstract class CampusSearchFragment extends FragmentBase implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, LazyLoaderListener {

	/**
	 * Written to arguments and saved state under "initialPageIndex" and read back from them in
	 * onCreate.
	 */
	protected int initialPageIndex;

	/**
	 * Chooses the narrow or wide layout, makes the first load read the cache instead of the
	 * server, and on tablets makes clicks replace the top layer instead of opening a new one.
	 */
	private boolean leftFragment;

	private CategoryCursorAdapter searchAdapter;
	private ListView list;
	/**
	 * Set by requestPageLoad and cleared by the next server cursor, so that cursor does not move
	 * the list selection.
	 */
	private boolean newPageRequested;
	/**
	 * One-based page number sent as the third selection argument of the server query;
	 * requestPageLoad changes it.
	 */
	private int visiblePage = 1;
    /**
     * Reset in onCreate and set by the first onCreateView, so a recreated view does not start the
     * loader again.
     */
    private boolean initialized;

    public InputMethodManager inputMethodManager;

	protected abstract BaseDetailsEntity getDetailsEntity();

	/**
	 * Content URIs for both loaders come from the search entity that the subclass's details entity
	 * points to.
	 */
	private BaseSearchEntity getSearchEntity() {
		return getDetailsEntity().getSearchForDetails();
	}

	protected abstract CategoryCursorAdapter instantiateSearchAdapter();
	protected abstract BaseDetailsFragment instantiateDetailsFragment(GguidOrAll objectType, BaseListViewHolder item);
	protected abstract SearchLayer getSearchLayer(TabController tabController, SearchLayerParameter layerParameter);

	@Override
	public void refresh() {
		searchAdapter.notifyDataSetChanged();
	}

	/**
	 * A null expression is stored as "" because onCreateView calls searchExp.equals(""), which
	 * would throw on null; selectedGGUID is whatever the field holds at call time, normally null
	 * on a new instance.
	 */
	protected void initFragment(boolean leftFragment, String title, String searchExp, int visiblePage, int selectedPosition, int initialPageIndex) {
		Bundle args = new Bundle();
		if (title != null) {
			args.putString("viewname", title);
		}
		if (searchExp != null) {
			args.putString("search_expression", searchExp);
		} else {
			args.putString("search_expression", "");
		}
		args.putInt("initialPageIndex", initialPageIndex);
		if(selectedGGUID!=null){
			args.putString("selected_gguid", selectedGGUID);
		}
		args.putBoolean("left_fragment", leftFragment);
		args.putInt("visible_page", visiblePage);
		args.putInt("selected_position", selectedPosition);
		setArguments(args);
		setActive(true);
    }

	/**
	 * Id of the clicked row; it is passed to the adapter and the search layer, then cleared once
	 * the layer is created.
	 */
	private String selectedGGUID;

	/**
	 * List position to scroll to after a cursor arrives; -1 means no scroll.
	 */
	public int selectedPosition = -1;

    @Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        initialized = false;

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

		// Saved state uses the same keys as onSaveInstanceState; a missing int key reads as 0, so
		// selected_position falls back to 0, not -1.
		if (savedInstanceState != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Recovering saved instance state");
			leftFragment = savedInstanceState.getBoolean("left_fragment", false);
			selectedGGUID = savedInstanceState.getString("selected_gguid");
			searchExp = savedInstanceState.getString("search_expression");
			visiblePage = savedInstanceState.getInt("visible_page");
			selectedPosition = savedInstanceState.getInt("selected_position");
			initialPageIndex = savedInstanceState.getInt("initialPageIndex");
		}

		// Arguments are applied only when there is no saved state, so when both exist the saved
		// values win. Keys read here must match those written in initFragment and
		// onSaveInstanceState.
		if (savedInstanceState == null && getArguments() != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Processing arguments");
			leftFragment = getArguments().getBoolean("left_fragment", false);
			selectedGGUID = getArguments().getString("selected_gguid");
			searchExp = getArguments().getString("search_expression");
			visiblePage = getArguments().getInt("visible_page");
			selectedPosition = getArguments().getInt("selected_position");
			initialPageIndex = getArguments().getInt("initialPageIndex");
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("left_fragment", leftFragment);
		outState.putString("selected_gguid", selectedGGUID);
		outState.putString("search_expression", searchExp);
		outState.putInt("visible_page", visiblePage);
		outState.putInt("selected_position", selectedPosition);
		outState.putInt("initialPageIndex", initialPageIndex);
	}

	@Override
    public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		if (savedInstanceState != null) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Saved instance state is not null");
		}
	}

	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		if (savedInstanceState != null) {
			XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "Saved instance state is not null");
		}

		// Narrow layout for the left pane, wide layout otherwise.
		View view = inflater.inflate(leftFragment ? R.layout.layout_list_narrow : R.layout.layout_list_wide, container, false);

        removeDarkenerFrom(view);

		view.findViewById(R.id.header).setVisibility(View.GONE);

		list = (ListView) view.findViewById(R.id.list);
		list.setOnItemClickListener(this);

        searchAdapter = instantiateSearchAdapter();

		searchAdapter.setLazyLoaderListener(this);
		searchAdapter.setSelectedGGUID(selectedGGUID);

		list.setAdapter(searchAdapter);
        list.setVisibility(View.VISIBLE);

        // An empty expression starts no loader. initLoader reuses an existing loader with the same
        // id instead of querying again. Only the server path shows the darkened loading overlay.
        if (!initialized){
            if (!searchExp.equals("")) {
                if (leftFragment || recreatedFromLayer)
                    // load from cache
                    getLoaderManager().initLoader(Constants.LOADER_ID_CACHED_SEARCH, null, this);
                else {
                    // load from server
                    getLoaderManager().initLoader(Constants.LOADER_ID_SEARCH, null, this);
                    setLoaderWithDarkenerOn(true);
                }
            }
            initialized=true;
        }

        setNoDataFound(false);

        this.view = view;

		return view;
	}

	/**
	 * Resets the adapter's loaded and page tracking so lazy loading starts over, and sets
	 * selectedPosition to 0 so the new results scroll to the top. restartLoader drops the previous
	 * query. An empty expression resets this state but runs no query.
	 */
	public void doSearch(String exp) {
		setNoDataFound(false);
		searchAdapter.setLoaded(false);
		searchAdapter.unsetLoadedPages();
		searchExp = exp;
		selectedPosition = 0;
		if(!searchExp.equals("")) {
			getLoaderManager().restartLoader(Constants.LOADER_ID_SEARCH, null, this);
			setLoaderWithDarkenerOn(true);
		}
	}

	/**
	 * Unlike doSearch, this keeps the adapter's paging state and shows no overlay; a null or empty
	 * expression is stored as "" and starts no load.
	 */
	public void updateSearchExp(String exp) {
		setNoDataFound(false);
		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,"exp: "+exp);
		if(exp!=null && !exp.equals("")) {
			searchExp = exp;
            getLoaderManager().restartLoader(Constants.LOADER_ID_SEARCH, null, this);
		}else{
			searchExp = "";
		}
	}

	/**
	 * Clears the search expression
	 */
	public void clearSearch() {
		setNoDataFound(false);
		searchExp = "";
	}


	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		switch (id) {
			case Constants.LOADER_ID_SEARCH:
				cursorLoader = new CursorLoader(getActivity(), Uri.withAppendedPath(getSearchEntity().getContentUri(), searchSafeString(searchExp)), null,
						BaseSearchEntity.SEARCHEXPRESSION.name + " = ?", new String[]{searchExp, "_gs", "" + visiblePage}, getListOrder());
				break;
			case Constants.LOADER_ID_CACHED_SEARCH:
				cursorLoader = new CursorLoader(getActivity(), Uri.withAppendedPath(getSearchEntity().getContentUriCache(), searchSafeString(searchExp)), null,
						BaseSearchEntity.SEARCHEXPRESSION.name + " = ?", new String[]{searchExp}, getListOrder());
				break;
			}
		return cursorLoader;
	}

	@Override
	protected void processCursor(final int loaderID, final Cursor cursor) {
		setConnectionError(false);
		setLoaderWithDarkenerOn(false);

		boolean setSelection = true;
		int count = cursor.getCount();
		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Id:" + loaderID + " cursor row count:" + count);

		if (loaderID == Constants.LOADER_ID_SEARCH) {
			if (!searchAdapter.isLoaded()) {
				if (newPageRequested) {
					setSelection = false;
					searchAdapter.checkAndSetIfLoaded(count);
					newPageRequested = false;
				}
				setNoDataFound(Utility.isNotEmpty(searchExp)&&count==0);
			}
		}
		if (loaderID == Constants.LOADER_ID_CACHED_SEARCH) {
			if (!searchAdapter.isLoaded()) {
				searchAdapter.checkAndSetIfLoaded(count);
			}
		}

		logCursorData(cursor);

		searchAdapter.swapCursor(cursor);

		if (selectedPosition != -1 && setSelection) {
			// Posted so the scroll runs after the list has taken the new data; the null check
			// covers onDestroyView having cleared list before the runnable runs.
			list.post(new Runnable() {
					@Override
					public void run() {
						if (list != null)
							list.setSelectionFromTop(selectedPosition, 0);
					}
				});
		}

	}

	@Override
    public void onLoaderReset(final Loader<Cursor> loader) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		// Drops the cursor so the adapter keeps no reference to data the loader is releasing.
		searchAdapter.swapCursor(null);
	}

	@Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

		// The click is handled only when the controller grants the event lock. Each branch after
		// that releases it, including the early return when there is no parent tab controller.
		if(controller.getEventLock(2)) {
			if(active) {

				XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "");

				final TabController tc = getParentTabController();
				if (tc == null) {
					controller.freeEventLock();
					return;
				}

				controller.hideKeyboard();

				// The row's tag holds the view holder with the id and name of the clicked entry.
				final BaseListViewHolder holder = (BaseListViewHolder) view.getTag();
				selectedGGUID = holder.gguid.idAsText();
				selectedPosition = position;

				// On a tablet the left pane replaces the top layer; a phone or the right pane
				// opens a new layer on top.
				if (!isPhone && leftFragment) {
					replaceSearchLayer(tc, holder.name);
				} else {
					openSearchLayer(tc, holder.name);
				}
				// Cleared in both the fragment and the adapter after the layer is created, so a
				// later return to this list starts with no selection.
				selectedGGUID = null;
				searchAdapter.setSelectedGGUID(selectedGGUID);
			}else{
				XrmLogger.logger().e("event not handled because the fragment is not active");
			}
			controller.freeEventLock();
		}
	}

	protected void openSearchLayer(TabController tc, String title) {
		getSearchLayer(tc, new SearchLayerParameter(
				new Gguid(selectedGGUID),
				null, searchExp, -1)).create().open();
	}

	protected void replaceSearchLayer(TabController tc, String title) {
		getSearchLayer(tc, new SearchLayerParameter(
				new Gguid(selectedGGUID),
				null, searchExp, -1)).replaceTopLayer();
	}

	@Override
    public boolean requestPageLoad(final LazyLoaderCursorAdapter src, final int page) {
		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Loading page " + page + " ...");
		newPageRequested = true;
		selectedPosition = (page > 1) ? list.getFirstVisiblePosition() : -1;
		visiblePage = page;
        getLoaderManager().restartLoader(Constants.LOADER_ID_SEARCH, null, this);
		setLoaderOn(true);
		return true;
	}

	protected int getDetailsLayerId() {
		return 0;
	}

	@Override
	public Command createNavigationBarRightCommand() {
		return super.createNavigationBarRightCommand();
	}

    @Override
	protected String getLoaderText(){
		return getString(R.string.loading_with_param_plural, getFragmentTitle());
	}

	@Override
    public Drawable getRightButtonDrawable() {
		return null;
	}

    protected CategoryCursorAdapter instantiateCategoryAdapter(final String selectedID) {
		return null;
	}

	@Override
	protected boolean canCreateNewEntity() {
		return false;
	}

    @Override
    protected Layer getNewEntityLayer(TabController layer, GwObject linkTo) {
		return null;
	}

	protected String getDossierObjectType() {
		return null;
	}

	protected String getListOrder(){
		return null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, getFragmentTag());
		list = null;
	}

	@Override
	protected void clearAdapters() {
		searchAdapter.swapCursor(null);
		searchAdapter.notifyDataSetChanged();
	}
}
