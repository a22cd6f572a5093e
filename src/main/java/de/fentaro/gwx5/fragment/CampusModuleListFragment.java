/*
 * Shows a paged, lazily loaded list of campus modules and opens a module's details on tap.
 * onCreate restores leftFragment, selectedGGUID and visiblePage from saved state or from the
 * arguments, and onSaveInstanceState writes them back. onCreateView builds the list and adapter
 * and starts either the cached or the live loader. When the adapter asks for more rows,
 * requestPageLoad updates visiblePage and restarts the live loader, and processCursor feeds each
 * result to the adapter and records the row count for the requested page. A click either reloads
 * this fragment's own layer with the module details (left fragment) or opens a new layer holding
 * the details and a module list.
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

public class CampusModuleListFragment extends FragmentBase
        implements AdapterView.OnItemClickListener, LazyLoaderListener
{
    /**
     * Page number sent to the live query. It defaults to 1 and is changed only by the bundle and
     * by requestPageLoad.
     */
    private int visiblePage = 1;

    /**
     * Stops onCreateView from starting a loader and the darkener again when the view is rebuilt on
     * the same instance.
     */
    private boolean initialized;

    /**
     * Chooses the narrow or wide layout, the cached loader, and whether a click reloads this layer
     * or opens a new one.
     */
    private boolean leftFragment;

    private ListView list;

    private CategoryCursorAdapter adapter;

    /**
     * Id text of the highlighted row. It is cleared after a new layer has been opened.
     */
    private String selectedGGUID;

    /**
     * Set only by requestPageLoad and cleared in processCursor. Only the live result that follows
     * an explicit page request passes through checkAndSetIfLoaded.
     */
    private boolean newPageRequested;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Reset on every creation, including recovery from saved state, so a recreated instance
        // starts its loader again.
        initialized = false;

        Bundle bundle = null;

        if( savedInstanceState != null )
        {
            XrmLogger.logger().d( Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Recovering saved instance state" );
            bundle = savedInstanceState;
        }
        // Saved state takes precedence over arguments when both exist. Arguments are used only
        // by an instance created without saved state.
        else if( getArguments() != null )
        {
            XrmLogger.logger().d( Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Processing arguments" );
            bundle = getArguments();
        }

        if( bundle != null )
        {
            leftFragment = bundle.getBoolean( "left_fragment", false );
            // A missing key yields null, so no row is highlighted.
            selectedGGUID = bundle.getString( "selected_gguid" );
            // A bundle without visible_page, such as the one built by newInstance(boolean), keeps
            // the default page 1.
            visiblePage = bundle.getInt( "visible_page", 1 );
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        outState.putBoolean( "left_fragment", leftFragment );
        outState.putString( "selected_gguid", selectedGGUID );
        // Saving the page number lets a restored instance query the same page again.
        outState.putInt( "visible_page", visiblePage );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = super.onCreateView( inflater, container, savedInstanceState );
        XrmLogger.logger().d( Configuration.LOGGING_LIFECYCLE_CALLBACKS, "" );

        if( savedInstanceState != null )
            XrmLogger.logger().d( Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Saved instance state is not null" );

        // attachToRoot is false because the view is added to fragmentContent by hand further down.
        View v = inflater.inflate(
                leftFragment ? R.layout.layout_list_narrow : R.layout.layout_list_wide, container, false );
        removeDarkenerFrom( v );

        if( isPhone )
        {
            v.findViewById( R.id.header ).setVisibility( View.GONE );
            setupPhoneNavigationBar();
        }
        else
        {
            // set the fragment-specific (i.e. not detail) title.
            TextView tv = (TextView) v.findViewById( R.id.textFragmentName );
            tv.setText( getFragmentTitle() );
        }

        list = (ListView) v.findViewById( R.id.list );
        list.setOnItemClickListener( this );

        // A new adapter with no cursor is built on every view creation; rows reach it only through
        // swapCursor. The selection is set before setAdapter so the highlight shows from the first
        // draw.
        adapter = new CategoryCursorAdapter( null, getActivity(), null, ObjectType.objectTypeCampusModule );
        adapter.setLazyLoaderListener( this );
        adapter.setSelectedGGUID( selectedGGUID );

        list.setAdapter( adapter );
        list.setVisibility( View.VISIBLE );

        if( !initialized )
        {
            // Only the live path turns on the darkener. processCursor turns it off again, and
            // onItemClick ignores clicks while it is shown.
            if( leftFragment || recreatedFromLayer )
            {
                // only load data from the cache for a left fragment or after being recreated from a layer
                getLoaderManager().initLoader( Constants.LOADER_ID_CACHED_CATEGORY, null, this );
            }
            else
            {
                getLoaderManager().initLoader( Constants.LOADER_ID_CATEGORY, null, this );
                setLoaderWithDarkenerOn( true );
            }
            initialized = true;
        }

        // The list layout is placed inside the base view's fragmentContent container, so the base
        // layout must provide that id.
        ViewGroup fcv = (ViewGroup) view.findViewById( R.id.fragmentContent );
        fcv.addView( v );
        return view;
    }

    /**
     * Writes only left_fragment, so onCreate falls back to no selection and page 1.
     */
    public static CampusModuleListFragment newInstance( boolean leftFragment )
    {
        CampusModuleListFragment newFragment = new CampusModuleListFragment();

        Bundle args = new Bundle();
        args.putBoolean( "left_fragment", leftFragment );
        newFragment.setArguments( args );
        newFragment.setActive( true );
        return newFragment;
    }

    public static CampusModuleListFragment newInstance( boolean leftFragment, String selectedGGUID, int visiblePage )
    {
        CampusModuleListFragment newFragment = new CampusModuleListFragment();

        Bundle args = new Bundle();
        args.putBoolean( "left_fragment", leftFragment );
        if( selectedGGUID != null )
            args.putString( "selected_gguid", selectedGGUID );
        args.putBoolean( "left_fragment", leftFragment );
        args.putInt( "visible_page", visiblePage );
        newFragment.setArguments( args );

        newFragment.setActive( true );
        return newFragment;
    }

    @Override
    protected Layer getNewEntityLayer( TabController tabController, GwObject linkTo )
    {
        throw new Defect();
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id )
    {
        // Clicks are dropped while the loading darkener covers the list.
        if( hasDarkener() )
            return;

        // The click is handled only when the controller grants the event lock. Every path that
        // takes the lock frees it, including the early return when there is no tab controller.
        if( controller.getEventLock( 2 ) )
        {
            if( active )
            {
                XrmLogger.logger().d( Configuration.LOGGING_EVENT_HANDLING, "" );
                TabController tabController = getParentTabController();
                if( tabController == null )
                {
                    controller.freeEventLock();
                    return;
                }

                controller.hideKeyboard();
                // The row view's tag must be a BaseListViewHolder; its gguid supplies both the
                // highlight and the id that is opened.
                BaseListViewHolder holder = (BaseListViewHolder) view.getTag();

                selectedGGUID = holder.gguid.idAsText();

                adapter.setSelectedGGUID( selectedGGUID );

                Gguid gguidBySelectedPosition = new Gguid( holder.gguid.idAsText() );
                // A left fragment swaps its own layer over to the module details. Otherwise a new
                // layer named after modules gets the details plus a list seeded with this module
                // and the current page, and this list then drops its highlight.
                if( leftFragment )
                {
                    layerOf( this ).reload(
                            FragmentFactory.campusModuleDetails( gguidBySelectedPosition ) );
                }
                else
                {
                    LayerBuilder.aNewLayer( tabController, context )
                            .with( FragmentFactory.campusModuleDetails( gguidBySelectedPosition ) )
                            .with( FragmentFactory.campusModuleList( gguidBySelectedPosition, visiblePage ) )
                            .name( R.string.module )
                            .build()
                            .create().open();
                    adapter.setSelectedGGUID( null );
                    selectedGGUID = null;
                }
            }
            else
            {
                XrmLogger.logger().e( "event not handled because the fragment is not active" );
            }

            controller.freeEventLock();
        }
    }

    @Override
    public int getTabIconResourceId()
    {
        return R.drawable.app_studies;
    }

    @Override
    public String getFragmentTitle()
    {
        // Returns null while detached, because getString needs an attached activity.
        return getActivity() != null ? getString( R.string.module ) : null;
    }

    @Override
    protected Loader<Cursor> handleCreateLoader( int id, Bundle args )
    {
        CursorLoader cursorLoader = null;
        switch( id )
        {
            case Constants.LOADER_ID_CATEGORY:
                cursorLoader = new CursorLoader( getActivity(), entities.campusModule.getContentUri(),
                                                 null, null, new String[] { "_campus", "" + visiblePage },
                                                 CampusCampchronology.SERVER_SORT_ORDER.name );
                break;
            case Constants.LOADER_ID_CACHED_CATEGORY:
                cursorLoader = new CursorLoader( getActivity(), entities.campusModule.getContentUriCache(), null,
                                                 null, new String[] { "_campus" }, CampusCampchronology.SERVER_SORT_ORDER.name );
                break;
        }

        return cursorLoader;
    }

    @Override
    protected void processCursor( int loaderID, Cursor cursor )
    {
        // The darkener is turned off for results from either loader.
        setLoaderWithDarkenerOn( false );
        int count = cursor.getCount();
        XrmLogger.logger().d( Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Id:" + loaderID + " cursor row count:" + count );

        // For a live result, while the adapter is not yet fully loaded, the row count goes to
        // checkAndSetIfLoaded only after a page request, and an empty result turns on the no-data
        // state. The first live load after onCreateView has no request pending, so only the
        // no-data check runs for it.
        if( loaderID == Constants.LOADER_ID_CATEGORY )
        {
            if( !adapter.isLoaded() )
            {
                if( newPageRequested )
                {
                    adapter.checkAndSetIfLoaded( count );
                    newPageRequested = false;
                }
                setNoDataFound( count == 0 );
            }
        }
        // A cached result passes its row count to the adapter whenever the adapter is not yet
        // fully loaded, with no page request needed.
        if( loaderID == Constants.LOADER_ID_CACHED_CATEGORY )
        {
            if( !adapter.isLoaded() )
                adapter.checkAndSetIfLoaded( count );
        }

        logCursorData( cursor );

        adapter.swapCursor( cursor );
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader )
    {
        XrmLogger.logger().d( Configuration.LOGGING_LIFECYCLE_CALLBACKS, "" );
        // The reset cursor is dropped so the adapter no longer reads from it.
        adapter.swapCursor( null );
    }

    @Override
    public boolean requestPageLoad( LazyLoaderCursorAdapter src, int page )
    {
        XrmLogger.logger().d( Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Loading page " + page + " ..." );

        // The flag and the page are set before the restart, because handleCreateLoader reads
        // visiblePage when the new loader is built. The method always reports the request as
        // accepted.
        newPageRequested = true;
        visiblePage = page;
        getLoaderManager().restartLoader( Constants.LOADER_ID_CATEGORY, null, this );
        setLoaderOn( true );
        return true;
    }

    @Override
    public void refresh()
    {
        // Reloads the current page without setting newPageRequested, so its result skips
        // checkAndSetIfLoaded.
        getLoaderManager().restartLoader( Constants.LOADER_ID_CATEGORY, null, this );
        adapter.notifyDataSetChanged();
        setLoaderWithDarkenerOn( true );
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        XrmLogger.logger().d( Configuration.LOGGING_LIFECYCLE_CALLBACKS, getFragmentTag() );
        // Only the list reference is released with the view; clearAdapters keeps using the
        // adapter.
        list = null;
    }

    @Override
    protected void clearAdapters()
    {
        // Removes the cursor and tells the list its data changed, so no rows are shown.
        adapter.swapCursor( null );
        adapter.notifyDataSetChanged();
    }
}
