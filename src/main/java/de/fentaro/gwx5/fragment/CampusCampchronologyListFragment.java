/*
 * Shows a paged list of campchronology entries. The list is loaded through a cursor loader either
 * from the server, one page at a time, or from a local cache. onCreate restores the pane flag, the
 * selection and the current page; onCreateView builds the list and starts one of the two loaders
 * once; processCursor feeds each cursor into the adapter and scrolls to the selection. When the
 * adapter asks for more rows, requestPageLoad raises a flag and restarts the server loader with
 * the new page number, and processCursor then clears the flag. A tap either reloads the current
 * layer, in the left pane, or opens a new layer with details and a list.
 */
package de.fentaro.gwx5.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.BaseListViewHolder;
import de.fentaro.gwx5.adapter.CategoryCursorAdapter;
import de.fentaro.gwx5.adapter.LazyLoaderCursorAdapter;
import de.fentaro.gwx5.adapter.LazyLoaderListener;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.provider.entity.details.CampusCampchronology;
import de.fentaro.gwx5.util.log.XrmLogger;

/**
 * UI component responsible for displaying the campchronology page list.
 */
public class CampusCampchronologyListFragment extends FragmentBase implements AdapterView.OnItemClickListener, LazyLoaderListener {

    private ListView list;
    private CategoryCursorAdapter adapter;
    /**
     * Set by requestPageLoad and cleared in processCursor; it stops the list from scrolling back
     * to the selection after a page is appended.
     */
    private boolean newPageRequested;
    private String selectedGGUID;
    private boolean leftFragment;
    /**
     * One-based page number sent to the server loader.
     */
    private int visiblePage = 1;
    /**
     * Ensures a loader is started only once per created instance; onCreate resets it.
     */
    private boolean initialized;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialized = false;
        // check for arguments.
        Bundle bundle = null;
        // Saved state and arguments are exclusive: when a saved state exists, the arguments are
        // ignored.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
            XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Recovering saved instance state");
        }
        else{
            XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Processing arguments");
            bundle = getArguments();
        }
        if (bundle != null){
            leftFragment = bundle.getBoolean("left_fragment", false);
            selectedGGUID = bundle.getString("selected_gguid");
            // getInt returns 0 when the key is absent, so any bundle without visible_page replaces
            // the default of 1 with 0.
            visiblePage = bundle.getInt("visible_page");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("left_fragment", leftFragment);
        outState.putString("selected_gguid", selectedGGUID);
        outState.putInt("visible_page", visiblePage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        if (savedInstanceState != null){
            XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Saved instance state is not null");
        }
        // The narrow layout is used for the left pane and the wide layout for the right pane.
        View v = inflater.inflate(leftFragment ? R.layout.layout_list_narrow : R.layout.layout_list_wide,
                container, false);
        removeDarkenerFrom(v);
        if (isPhone) {
            setupPhoneNavigationBar();
            v.findViewById(R.id.header).setVisibility(View.GONE);
        }
        else {
            TextView tv = (TextView) v.findViewById(R.id.textFragmentName);
            tv.setText(getFragmentTitle());
        }
        list = (ListView) v.findViewById(R.id.list);

        // attach a listener to see which element has been selected
        list.setOnItemClickListener(this);

        // prepare the list and the adapter
        adapter = new CategoryCursorAdapter(null, getActivity(), null, ObjectType.objectTypeCampusCampchronology);

        // attach the adapter to the list
        adapter.setLazyLoaderListener(this);
        // The selection is given to the adapter before the list is bound, so the selected row is
        // marked from the first draw.
        adapter.setSelectedGGUID(selectedGGUID);
        list.setAdapter(adapter);
        list.setVisibility(View.VISIBLE);
        if (!initialized) {
            // loader 18 loads from the server, loader 108 from the cache
            if (!leftFragment && !recreatedFromLayer) {
                getLoaderManager().initLoader(Constants.LOADER_ID_CATEGORY, null, this);
                setLoaderWithDarkenerOn(true);
            }
            else {
                getLoaderManager().initLoader(Constants.LOADER_ID_CACHED_CATEGORY, null, this);
            }
            initialized = true;
        }
        ((ViewGroup)view.findViewById(R.id.fragmentContent)).addView(v);
        return view;
    }

    public static CampusCampchronologyListFragment newInstance(boolean leftFragment, String selectedGGUID, int visiblePage) {
        CampusCampchronologyListFragment newFragment = new CampusCampchronologyListFragment();

        Bundle args = new Bundle();
        args.putBoolean("left_fragment", leftFragment);
        if(selectedGGUID != null){
            args.putString("selected_gguid", selectedGGUID);
        }
        args.putBoolean("left_fragment", leftFragment);
        args.putInt("visible_page", visiblePage);
        newFragment.setArguments(args);
        newFragment.setActive(true);

        return newFragment;
    }

    @Override
    protected Layer getNewEntityLayer(TabController tabController, GwObject linkTo) {
        throw new Defect();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Taps are ignored while the darkening overlay is shown, that is, while a server load is
        // running.
        if(hasDarkener()){
            return;
        }

        // prevent double clicking on fragments and popup layers
        if (!controller.getEventLock(2)){
            return;
        }

        if(active){
            XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "");
            TabController tabController = getParentTabController();
            // The event lock was already taken, so it must be released before returning early;
            // otherwise later taps would be blocked.
            if(tabController == null){
                controller.freeEventLock();
                return;
            }

            // to prevent keyboard from showing up on certain devices
            controller.hideKeyboard();

            // The row's view tag holds its view holder, which supplies the id and name of the
            // tapped entry.
            BaseListViewHolder holder = (BaseListViewHolder)view.getTag();
            selectedGGUID = holder.gguid.idAsText();
            adapter.setSelectedGGUID(selectedGGUID);

            Gguid gguid = new Gguid(selectedGGUID);

            // In the left pane the current layer is reloaded with the new details and renamed
            // after the row. Elsewhere a new layer is opened with the details and a list at the
            // same page.
            if (leftFragment) {
                layerOf(this)
                        .reload(FragmentFactory.campusCampchronologyDetails(gguid))
                        .setLayerName(holder.name);
            }
            else {
                LayerBuilder.aNewLayer(tabController, context)
                        .with(FragmentFactory.campusCampchronologyDetails(gguid))
                        .with(FragmentFactory.campusCampchronologyList(gguid, visiblePage))
                        .name(R.string.course)
                        .build()
                        .create()
                        .open();
                // allow to select it again - we can immediately do this since layer has already been created
                selectedGGUID = null;
                adapter.setSelectedGGUID(null);
            }
        }
        else {
            // The lock is still released below, even when the tap is rejected here.
            XrmLogger.logger().e("event not handled because the fragment is not active");
        }
        // free the user event so he is able to click another time
        controller.freeEventLock();
    }

    @Override
    protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        switch (id) {
            // The cache query passes only "_campus" as a selection argument. The server query also
            // passes the page number, so visiblePage must be set before this loader is created or
            // restarted. Any other id returns null.
            case Constants.LOADER_ID_CACHED_CATEGORY:
                cursorLoader =  new CursorLoader(getActivity(), entities.campusCampchronology.getContentUriCache(), null,
                        null, new String[]{"_campus"}, CampusCampchronology.SERVER_SORT_ORDER.name);
                break;
            case Constants.LOADER_ID_CATEGORY:
                cursorLoader = new CursorLoader(getActivity(), entities.campusCampchronology.getContentUri(), null,
                        null, new String[]{"_campus", String.valueOf(visiblePage)}, CampusCampchronology.SERVER_SORT_ORDER.name);
                break;
        }
        return cursorLoader;
    }

    @Override
    protected void processCursor(int loaderID, Cursor cursor) {
        boolean scrollTo = true;
        // Any delivered cursor clears the connection-error state and hides the darkener, whether
        // it came from the server or the cache.
        setConnectionError(false);
        // set progressbar off
        setLoaderWithDarkenerOn(false);
        int count = cursor.getCount();
        XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Id:"+loaderID+" cursor row count:"+count);
        // show message on server load
        if(loaderID == Constants.LOADER_ID_CATEGORY && !adapter.isLoaded()){
            // if a new page is requested, we don't scroll to the selection
            if(newPageRequested){
                scrollTo = false;
                adapter.checkAndSetIfLoaded(count);
                newPageRequested = false;
            }
            setNoDataFound(count == 0);
        }
        if(loaderID == Constants.LOADER_ID_CACHED_CATEGORY && !adapter.isLoaded()){
            //check if the cache already has a full page of items and if yes, then
            //set loaded to true in order for the adapter to attach a footer if we press refresh
            adapter.checkAndSetIfLoaded(count);
        }
        // The cursor is logged and then handed to the adapter, which takes over the old cursor.
        logCursorData(cursor);
        adapter.swapCursor(cursor);
        if(scrollTo){
            // Posting delays the scroll until after layout, so getHeight is known. For example, a
            // list 800 pixels tall puts the selected row 400 pixels from the top, roughly in the
            // middle.
            list.post(new Runnable() {

                @Override
                public void run() {
                    //justification: setSelectionFromTop(selectionInPage, approxCentreInListView)
                    if(list != null){
                        list.setSelectionFromTop(adapter.getSelectedPosition(), list.getHeight()/2);
                    }
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        // Drops the cursor from the adapter because the loader is about to release it.
        adapter.swapCursor(null);
    }

    @Override
    public boolean requestPageLoad(LazyLoaderCursorAdapter src, int page) {
        XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Loading page " + page + " ...");
        // restartLoader is used rather than initLoader so that a new loader is created with the
        // updated visiblePage; initLoader would reuse the existing one with the old page.
        newPageRequested = true;
        visiblePage = page;
        getLoaderManager().restartLoader(Constants.LOADER_ID_CATEGORY, null, this);
        setLoaderOn(true);
        // Always returns true, meaning the request was accepted.
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, getFragmentTag());
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_course;
    }

    @Override
    protected void clearAdapters() {
        // Removes the cursor and redraws the list so it shows as empty.
        adapter.swapCursor(null);
        adapter.notifyDataSetChanged();
    }
}
