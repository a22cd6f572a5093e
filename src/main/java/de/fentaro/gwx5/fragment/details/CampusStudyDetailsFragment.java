/*
 * Shows the user's campus studies as a list with a button that leads to the module list.
 * newInstance sets the left-panel flag on the field directly. onCreateView only inflates the
 * content, and onActivityCreated then sets the header, builds the list with a
 * CampusCockpitAdapter, starts the studies loader once and shows the darkener. processCursor
 * resets the adapter, adds the studies cursor and hides the darkener. A button tap opens a new
 * layer with the module list, or reloads the current layer when the fragment is the left panel on
 * a tablet.
 */
package de.fentaro.gwx5.fragment.details;

import android.database.Cursor;
import android.net.Uri;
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
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.typed.CampusCockpitAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.util.log.XrmLogger;

public class CampusStudyDetailsFragment extends FragmentBase implements AdapterView.OnItemClickListener {
    private CampusCockpitAdapter mAdapter;

    /**
     * Keeps the studies loader from being registered again when the activity is recreated for the
     * same instance.
     */
    private boolean initialized = false;
    private boolean is_loaded = false;
    private boolean leftFragment = false;

    public static CampusStudyDetailsFragment newInstance() {
        return newInstance(false);
    }

    public static CampusStudyDetailsFragment newInstance(boolean leftFragment) {
        CampusStudyDetailsFragment newFragment = new CampusStudyDetailsFragment();
        newFragment.setActive(true);
        newFragment.leftFragment = leftFragment;
        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

        View v = inflater.inflate(R.layout.fragment_details, container, false);
        initButtons(v);
        ((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
        return view;
    }

    /**
     * The header and list code reads the view field, so it runs here, after onCreateView has built
     * the hierarchy.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaders();
        initList();
        initLoaderIfNeeded();
        setLoaderWithDarkenerOn(true);
    }

    /**
     * Phones hide the in-content header and use the navigation bar; tablets write the title into
     * the header text.
     */
    private void setHeaders() {
        if (isPhone) {
            view.findViewById(R.id.details_header).setVisibility(View.GONE);
            setupPhoneNavigationBar();
        } else {
            TextView tv = (TextView) view.findViewById(R.id.textFragmentName);
            tv.setText(getFragmentTitle());
        }
    }

    private void initList() {
        ListView list = (ListView) view.findViewById(R.id.listDetails);
        list.setOnItemClickListener(this);

        createAdapter();
        list.setAdapter(mAdapter);

        View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
        list.addFooterView(placeHolder);
    }

    private void initLoaderIfNeeded() {
        if (!initialized) {
            getLoaderManager().initLoader(Constants.LOADER_ID_STUDY_DEATAILS, null, this);
            initialized = true;
        }
    }

    private void createAdapter() {
        // Starts with no data; the studies cursor is added later in processCursor.
        mAdapter = new CampusCockpitAdapter(getActivity(), null);
        mAdapter.setHasTitle(false);
        mAdapter.setShowInOneBlock(false);
    }

    @Override
    protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

        Loader<Cursor> loaderToReturn;

        switch (id) {
            case Constants.LOADER_ID_STUDY_DEATAILS:
                Uri URI = entities.campusStudies.getContentUri();

                // Loads all studies: there is no selection, the argument array is empty and the
                // provider's default order is used.
                CursorLoader cursorLoader = new CursorLoader(getActivity(),
                        URI, null, null,
                        new String[]{}, null);

                loaderToReturn = cursorLoader;

                break;
            default:
                return super.handleCreateLoader(id, args);
        }

        return loaderToReturn;
    }

    @Override
    protected void processCursor(int loaderID, Cursor cursor) {
        switch (loaderID) {
            case Constants.LOADER_ID_STUDY_DEATAILS:
                is_loaded = true;
                // The adapter is reset with setData(null) before addStudiesData, so each delivered
                // cursor starts from an empty adapter.
                mAdapter.setData(null);
                mAdapter.addStudiesData(cursor);
                checkHideLoader();
                break;
            default:
                super.processCursor(loaderID, cursor);
        }
    }

    private void checkHideLoader() {
        if (is_loaded)
            setLoaderWithDarkenerOn(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        // This is called when the last Cursor provided to onLoadFinished()
        // is about to be closed. We need to make sure we are no
        // longer using it.
        mAdapter.setData(null);
    }

    @Override
    public String getFragmentTitle() {

        // Returns null once detached; otherwise the title is always the fixed studies string.
        return !isDetached() ? resources.getString(R.string.studies) : null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Uses the row's tag as its control and only reacts to rows the adapter reports as
        // buttons, and not while the darkener is showing.
        if (!hasDarkener() && mAdapter.isButton((Control) view.getTag())) {
            // Phones and non-left fragments open a new layer named after the module string,
            // holding the module list next to a studies fragment; a left fragment on a tablet
            // reloads its own layer with the module list instead.
            if (isPhone || !leftFragment) {
                TabController tabController = getParentTabController();
                LayerBuilder.aNewLayer(tabController, context)
                        .with(FragmentFactory.campusModuleList())
                        .with(FragmentFactory.campusStudyDetails())
                        .name(R.string.module)
                        .build()
                        .create()
                        .open();
            } else {
                Layer layer = layerOf(this);
                layer.reload(FragmentFactory.campusModuleList());
            }
        }
    }

    @Override
    protected Layer getNewEntityLayer(TabController tabController, GwObject linkTo) {
        // Creating a new study from this screen is not supported and throws a Defect.
        throw new Defect("Cant create new CampusStudy");
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_studies;
    }

    @Override
    protected void clearAdapters() {
        // The single cockpit adapter is the only adapter this fragment owns, so clearing it clears
        // everything shown here.
        mAdapter.clearData();
    }


}
