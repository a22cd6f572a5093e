/*
 * Shows the dossier list of one parent object (its linked records), paged and optionally filtered
 * by object type, as the left or right panel of a layer. Construction and restore fill the parent
 * type, parent GGUID, page, selection and filter; onCreateView then picks the first loader.
 * handleCreateLoader turns each loader id into a provider URI and selection, and processCursor
 * hands the result to one of two lazy-loading adapters. Filter changes from the dialog flow
 * through applyFilter, which chooses between the cache, a background server read into a temporary
 * table, or page-by-page server reads. The adapters call back into requestPageLoad for further
 * pages.
 */
package de.fentaro.gwx5.fragment;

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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.DossierCursorAdapter;
import de.fentaro.gwx5.adapter.LazyLoaderCursorAdapter;
import de.fentaro.gwx5.adapter.LazyLoaderListener;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.CommandWithEventLock;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.fragment.contentloaders.DossierFilterContentLoader;
import de.fentaro.gwx5.fragment.dialog.flexible.ListDialog;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.ServerProvider;
import de.fentaro.gwx5.provider.entity.Dossier;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the list's click listener, as the loader callback for every dossier query, and as the
 * page-request listener of both adapters, so one instance coordinates list, loaders and paging.
 */
public class DossierFragment extends FragmentBase implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, LazyLoaderListener {

    /**
     * Key read by onRestoreAtRebuild; when true it makes onCreateView skip the cache and load from
     * the server even for a left or layer-recreated panel.
     */
    public static final String ONSAVE_FORCERELOAD_AT_REOPEN = "forceReloadAtReopen";

    private static String ENTRY_PARENT_TYPE = "parent_type";
    private static String ENTRY_PARENT_GGUID = "parent_gguid";

    /**
     * Left and right panels use different bundle keys for their filters, so both can sit in the
     * same saved bundles without overwriting each other.
     */
    private static final String ENTRY_DOSSIERFILTER_LEFT = "dossier_filter_left";
    private static final String ENTRY_DOSSIERFILTER_RIGHT = "dossier_filter_right";

    /**
     * "_id" comes first because Android's CursorAdapter needs a column with that name. The same
     * projection serves all five loader queries, so both adapters can bind rows from either the
     * main or the temporary table.
     */
    private static final String[] DOSSIER_LIST_SELECT_COLUMNS = new String[]{"_id",
            Dossier.GGUID1.name, Dossier.GGUID2.name, Dossier.OBJECTTYPE1.name,
            Dossier.OBJECTTYPE2.name, Dossier.GGUID.name, Dossier.KEYWORD.name, Dossier.NOTES.name,
            Dossier.NOTES2.name, Dossier.PLUSINFO.name, Dossier.DOCEXT.name, Dossier.SORTDATE.name,
            Dossier.SERVER_SORT_ORDER.name};

    /**
     * Binds unfiltered data and the filtered view of the cached main table; its loaded flag
     * decides in applyFilter whether filtering can be done from the cache alone.
     */
    private DossierCursorAdapter mAdapter;
    /**
     * Binds only rows from the temporary table (the two TEMP loader ids). Its paging state is
     * reset by applyFilter(filter, first).
     */
    private DossierCursorAdapter mAdapter2;

    private String parentType;
    private String parentGGUID;

    private boolean initialized;
    private boolean leftFragment;
    private String selectedGGUID;

    /**
     * True only for a parent that is not yet saved (new contact or new appointment); then no
     * adapter is created and nothing is loaded.
     */
    private boolean newMode = false;

    private ListView list;

    /**
     * Page of the main list last asked for; sent with the unfiltered server query and advanced by
     * requestPageLoad.
     */
    private int visiblePage = 1;

    /**
     * Page counter for mAdapter2, sent with the filtered server query into the temporary table.
     */
    private int visiblePage2 = 1;

    /**
     * Set when mAdapter asks for a page and cleared in processCursor, so checkAndSetIfLoaded runs
     * once per requested page and not on every reload of the same loader.
     */
    private boolean newPageRequested;

    private boolean newPageRequested2;

    /**
     * Set by the stop button; processCursor then drops any late result of the filtered server
     * loader so it cannot overwrite the cached view shown instead.
     */
    private boolean filteringCancelled = false;

    /**
     * Object type names to show; empty means no filter. Never null after onCreate, since null
     * input is replaced by an empty list.
     */
    private ArrayList<String> filter = new ArrayList<>();

    private ImageButton filterBtn;

    /**
     * -1 means no position to restore; any other value is scrolled to after the next cursor
     * arrives.
     */
    private int selectedPosition = -1;

    private TabController tabController;

    // set at rebuild to force reloading the data when the fragment is reopened
    private boolean forceReloadAtReopen;

    private HashMap<String,String> applicationsWithPermissions;

    /**
     * Only ever set to "not-found" here, and carried across rebuilds so a reopened panel shows the
     * error instead of querying again.
     */
    private String errorCode;

    /**
     * Creates a new instance.
     *
     * @return new instance
     */
    public static DossierFragment newInstance(boolean leftFragment,
            final String selectedGGUID, final String parentType,
            final String parentGGUID, final int visiblePage, Integer selectedPosition,
            ArrayList<String> filter) {

        // Fields are set both directly and in the arguments bundle, because onCreate reloads them
        // from the arguments and would otherwise overwrite them with defaults.
        final DossierFragment newFragment = new DossierFragment();

        final Bundle args = new Bundle();
        args.putBoolean("left_fragment", leftFragment);
        newFragment.leftFragment = leftFragment;
        if (selectedGGUID != null) {
            args.putString("selected_gguid", selectedGGUID);
            newFragment.selectedGGUID = selectedGGUID;
        }

        if (parentType != null) {
            args.putString(ENTRY_PARENT_TYPE, parentType);
            newFragment.parentType = parentType;
        }
        if (parentGGUID != null) {
            args.putString(ENTRY_PARENT_GGUID, parentGGUID);
            newFragment.parentGGUID = parentGGUID;
        }
        args.putInt("visible_page", visiblePage);
        newFragment.visiblePage = visiblePage;
        // A null position leaves the key out, so onCreate keeps its -1 default rather than reading
        // 0.
        if (selectedPosition != null) {
            args.putInt("selected_position", selectedPosition);
            newFragment.selectedPosition = selectedPosition;
        }

        if (filter == null) {
            filter = new ArrayList<>();
        }

        // The filter key depends on the side, so a right-panel fragment stores its filter under
        // the right key only.
        args.putSerializable(getEntryDossierFilter(leftFragment), filter);
        newFragment.filter = filter;

        newFragment.setArguments(args);
        // auto-set on creation
        newFragment.setActive(true);

        return newFragment;
    }

    public static DossierFragment newInstance(boolean leftFragment, final String selectedGGUID,
            final String parentType, final String parentGGUID, final int visiblePage,
            ArrayList<String> underLayingFilter) {
        return newInstance(leftFragment, selectedGGUID, parentType, parentGGUID,
                visiblePage, null, underLayingFilter);
    }

    public static DossierFragment newInstance(boolean leftFragment, final String selectedGGUID,
            final String parentType, final String parentGGUID, final int visiblePage) {
        return newInstance(leftFragment, selectedGGUID, parentType, parentGGUID,
                visiblePage, null, null);
    }

    /**
     * Creates a new instance that re-selects the given list position.
     *
     * @return new instance
     */
    public static DossierFragment newInstance(boolean leftFragment, final String selectedGGUID,
            final String parentType, final String parentGGUID, final int visiblePage,
            Integer selectedPosition) {
        return newInstance(leftFragment, selectedGGUID, parentType, parentGGUID,
                visiblePage, selectedPosition, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

        // Saved state is read first and arguments afterwards, so whenever arguments exist their
        // values win; onRestoreAtRebuild writes into the arguments for exactly this reason.
        if (savedInstanceState != null) {
            XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
                    "Recovering saved instance state");
            leftFragment = savedInstanceState.getBoolean("left_fragment", false);
            selectedGGUID = savedInstanceState.getString("selected_gguid");
            parentType = savedInstanceState.getString(ENTRY_PARENT_TYPE);
            parentGGUID = savedInstanceState.getString(ENTRY_PARENT_GGUID);
            visiblePage = savedInstanceState.getInt("visible_page");
            if (savedInstanceState.containsKey("selected_position")) {
                selectedPosition = savedInstanceState.getInt("selected_position");
            }

            // The key is chosen from leftFragment, which is restored one statement above, so that
            // order must stay.
            filter = (ArrayList<String>) savedInstanceState
                    .getSerializable(getEntryDossierFilter(leftFragment));
        }

        // if arguments are present, take the initial data from them
        if (getArguments() != null) {

            XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
                    "Processing arguments");

            leftFragment = getArguments().getBoolean("left_fragment", false);
            selectedGGUID = getArguments().getString("selected_gguid");
            parentType = getArguments().getString(ENTRY_PARENT_TYPE);
            parentGGUID = getArguments().getString(ENTRY_PARENT_GGUID);
            visiblePage = getArguments().getInt("visible_page");
            if (getArguments().containsKey("selected_position")) {
                selectedPosition = getArguments().getInt("selected_position");
            }

            filter = (ArrayList<String>) getArguments()
                    .getSerializable(getEntryDossierFilter(leftFragment));
        }
        if (filter == null) {
            filter = new ArrayList<>();
        }

        XrmLogger.logger()
                .d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Initial parameters - " + "left:"
                        + leftFragment + " selected GGUID:" + selectedGGUID
                        + " parent type:" + parentType + " parent GGUID:"
                        + parentGGUID + " page:" + visiblePage + " selectedPosition:"
                        + selectedPosition);

        // parentGGUID and parentType must be non-null here, as equalsIgnoreCase is called on them.
        // Example: parent type "ADDRESS" with GGUID "NEW_CONTACT_COMPANY" sets newMode, while
        // "APPOINTMENT" with "NEW_CONTACT_COMPANY" does not.
        if ((parentGGUID.equalsIgnoreCase("NEW_CONTACT_PERSON")
                || parentGGUID.equalsIgnoreCase("NEW_CONTACT_COMPANY")) && parentType
                .equalsIgnoreCase("ADDRESS")) {
            XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "New contact");
            newMode = true;

        } else if (parentGGUID.equalsIgnoreCase("NEW_APPOINTMENT") && parentType
                .equalsIgnoreCase("APPOINTMENT")) {
            XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "New appointment");
            newMode = true;
        }

        tabController = getParentTabController();

        initApplicationsWithPermissions();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selected_gguid", selectedGGUID);
        outState.putString(ENTRY_PARENT_TYPE, parentType);
        outState.putString(ENTRY_PARENT_GGUID, parentGGUID);
        outState.putBoolean("left_fragment", leftFragment);
        outState.putInt("visible_page", visiblePage);
        outState.putInt("selected_position", selectedPosition);

        XrmLogger.logger()
                .d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "left:" + leftFragment
                        + " selected GGUID:" + selectedGGUID + " parent type:"
                        + parentType + " parent GGUID:" + parentGGUID + " page:"
                        + visiblePage + " selectedPosition:" + selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        long time = System.currentTimeMillis();

        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

        // The list layout is inflated separately and added into the base class view's content area
        // at the end of this method.
        final View v = inflater.inflate(R.layout.layout_list_narrow, container, false);
        removeDarkenerFrom(v);

        // set up the navigation bar on phones
        if (isPhone) {
            setupPhoneNavigationBar();
        }

        filterBtn = (ImageButton) v.findViewById(R.id.btnFilter);

        // Phones show title and filter through the navigation bar, so the in-layout header is
        // hidden; tablets show the header and a filter button.
        if (isPhone) {
            v.findViewById(R.id.header).setVisibility(View.GONE);
        } else {
            final TextView textFragmentName = ((TextView) v.findViewById(R.id.textFragmentName));
            textFragmentName.setText(R.string.dossier);

            final ImageButton filterBtn = (ImageButton) v.findViewById(R.id.btnFilter);
            filterBtn.setVisibility(View.VISIBLE);
            filterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The dialog is opened for the layer's left or right panel rather than for
                    // this, so the chosen filter is applied to the fragment the layer currently
                    // holds on that side.
                    if (leftFragment) {
                        showDossierFilterDialog(
                                ((DossierFragment) getLayer().getLeftPanel()));
                    } else {
                        showDossierFilterDialog(
                                ((DossierFragment) getLayer().getRightPanel()));
                    }
                }
            });
        }

        list = (ListView) v.findViewById(R.id.list);
        list.setOnItemClickListener(this);

        // The same gesture listener goes on both the root view and the list, so swipes are caught
        // whether or not they start on a list row.
        final SwipeGestureListener gestureListener = new SwipeGestureListener(getActivity());
        v.setOnTouchListener(gestureListener);
        list.setOnTouchListener(gestureListener);

        // register mAdapter
        if (!newMode) {
            mAdapter = new DossierCursorAdapter(selectedGGUID, getActivity(),
                    null, parentType, parentGGUID);
            mAdapter.setLazyLoaderListener(this);

            // Both adapters start without a cursor; processCursor swaps one in once a loader
            // finishes.
            mAdapter2 = new DossierCursorAdapter(selectedGGUID, getActivity(),
                    null, parentType, parentGGUID);
            mAdapter2.setLazyLoaderListener(this);

            list.setAdapter(mAdapter);

            setNoDataFound(false);

            // initialized stays true across view recreation, so returning to this fragment does
            // not start its first load again.
            if (!initialized) {

                // Left panels and panels recreated from a layer read from the cache unless a
                // rebuild forced a reload. Example: a right panel with parentGGUID "X", empty
                // filter and no forced reload starts LOADER_ID_DOSSIER_LIST from the server.
                if ((leftFragment || recreatedFromLayer) && !forceReloadAtReopen) {
                    if (!filter.isEmpty()) {
                        applyFilter(filter);
                    } else {
                        startLoadFromCache();
                    }
                } else {
                    // init mAdapter (load data)
                    if (Utility.isNotEmpty(parentGGUID)) {
                        if (filter.isEmpty()) {
                            getLoaderManager().initLoader(Constants.LOADER_ID_DOSSIER_LIST, null, this);
                        } else {
                            applyFilter(filter);
                        }
                    }

                    setLoaderWithDarkenerOn(true);
                }

                initialized = true;
            }
        }

        if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
            XrmLogger.logger().d(Configuration.LOGGING_UI_TIME,
                    "UI: " + (System.currentTimeMillis() - time) + " ms");
        }

        // attach the inflated list layout to the content area of the base view
        ((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);

        return view;
    }


    /**
     * A restored errorCode replaces the cache query: "bad-request" or "not-found" shows the
     * missing-record error, and any other non-empty code shows a connection error.
     */
    protected void startLoadFromCache() {
        if (Utility.isNotEmpty(errorCode)) {
            // an error code restored at rebuild prevents reloading the fragment
            if (errorCode.equals("bad-request") || errorCode.equals("not-found")) {
                setDataRecordNotExistsError(true);
            } else {
                setConnectionError(true);
            }
        } else {
            getLoaderManager().initLoader(Constants.LOADER_ID_DOSSIER_LIST_FROM_CACHE, null, this);
            setLoaderWithDarkenerOn(true);
        }
    }

    /**
     * Builds the query for each loader id from parentType, parentGGUID, visiblePage, visiblePage2
     * and filter as they stand at creation, so callers change those fields before restarting a
     * loader.
     */
    @Override
    protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {

        long time = System.currentTimeMillis();

        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

        CursorLoader cursorLoader = null;

        Uri baseURI = null;
        Uri dossierURI = null;
        Uri dossierTempURI = null;

        ProviderEntity entity = null;

        // create the appropriate URI depending on the parent type given in the arguments (every data
        // object type uses a different URI)

        if (parentType.equalsIgnoreCase("APPOINTMENT")) {
            entity = entities.appointment;
        } else if (parentType.equalsIgnoreCase("ADDRESS")) {
            entity = entities.contact;
        } else if (parentType.equalsIgnoreCase("DOCUMENT")) {
            entity = entities.document;
        } else if (parentType.equalsIgnoreCase("TODO")) {
            entity = entities.task;
        } else if (parentType.equalsIgnoreCase("TASK")) {
            entity = entities.job;
        } else if (parentType.equalsIgnoreCase("PROJECT")) {
            entity = entities.project;
        } else if (parentType.equalsIgnoreCase("GWQUESTIONAIRE")) {
            entity = entities.questionaire;
        } else if (parentType.equalsIgnoreCase("GWOPPORTUNITY")) {
            entity = entities.opportunity;
        } else if (parentType.equalsIgnoreCase("BSVOUCHER")) {
            entity = entities.voucher;
        } else if (parentType.equalsIgnoreCase("GWPHONECALL")) {
            entity = entities.phonecall;
        } else if (parentType.equalsIgnoreCase("EMAILSTORE")) {
            entity = entities.email;
        } else if (parentType.equalsIgnoreCase("HOLIDAY")) {
            entity = entities.holiday;
        } else if (parentType.equalsIgnoreCase("PRODUCT")) {
            entity = entities.hvProduct;
        } else if (parentType.equalsIgnoreCase("REPORTTEXT")) {
            entity = entities.hvReportText;
        } else if (parentType.equalsIgnoreCase("TRANSACTION_VOLUME")) {
            entity = entities.hvTransactionVolume;
        } else if (parentType.equalsIgnoreCase("SHORTHANDTEXT")) {
            entity = entities.hvShorthandText;
        }

        // Unknown parent types fall back to a generic path. Example: parent type "GWREPORT" with
        // GGUID "G1" gives ServerProvider.CONTENT_URI/<dossier type>/gwreport/G1.
        if (entity != null) {
            baseURI = Uri.withAppendedPath(entity.getContentUriForDossier(), parentGGUID);
        } else {
            baseURI = Uri.withAppendedPath(
                    Uri.withAppendedPath(Uri.withAppendedPath(ServerProvider.CONTENT_URI,
                            entities.dossier.getDataObjectType()),
                            parentType.toLowerCase()), parentGGUID);
        }

        switch (id) {
            // unfiltered pages from the server
            case 4:
            case 112:

                dossierURI = Uri.withAppendedPath(baseURI, entities.dossier.getDataObjectType());

                cursorLoader = new CursorLoader(getActivity(),
                        dossierURI, DOSSIER_LIST_SELECT_COLUMNS,
                        Dossier.PARENT_GGUID.name + " = ?",
                        new String[]{parentGGUID, "" + visiblePage},
                        Dossier.SERVER_SORT_ORDER.name + " ASC");
                break;

            // unfiltered data from the cache
            case 102:
                // Same table as the server query but with the "_cache" suffix and no page
                // argument, so the whole cached list comes back at once.
                dossierURI = Uri.withAppendedPath(baseURI,
                        entities.dossier.getDataObjectType() + "_cache");

                cursorLoader = new CursorLoader(getActivity(),
                        dossierURI, DOSSIER_LIST_SELECT_COLUMNS,
                        Dossier.PARENT_GGUID.name + " = ?",
                        new String[]{parentGGUID}, Dossier.SERVER_SORT_ORDER.name + " ASC");
                break;


            // filtered pages from the server into the temporary table
            case 114:
                dossierTempURI = Uri.withAppendedPath(baseURI,
                        entities.dossierTemp.getDataObjectType());

                cursorLoader =
                        new CursorLoader(getActivity(), dossierTempURI,
                                DOSSIER_LIST_SELECT_COLUMNS,
                                Dossier.PARENT_GGUID.name + " = ? AND ("
                                        + createWhereArgs(filter, parentGGUID)
                                        + ")",
                                new String[]{parentGGUID, "" + visiblePage2,
                                        createObjectTypesArg(filter)},
                                Dossier.SERVER_SORT_ORDER.name + " ASC");
                break;

            // filtered view of the cached unfiltered data
            case 113:
                dossierURI = Uri.withAppendedPath(baseURI,
                        entities.dossier.getDataObjectType() + "_cache");

                cursorLoader =
                        new CursorLoader(getActivity(), dossierURI,
                                DOSSIER_LIST_SELECT_COLUMNS,
                                Dossier.PARENT_GGUID.name + " = ? AND ("
                                        + createWhereArgs(filter, parentGGUID)
                                        + ")",
                                new String[]{parentGGUID},
                                Dossier.SERVER_SORT_ORDER.name + " ASC");
                break;


            // filtered data from the cached temporary table
            case 115:
                dossierTempURI = Uri.withAppendedPath(baseURI,
                        entities.dossierTemp.getDataObjectType() + "_cache");

                cursorLoader =
                        new CursorLoader(getActivity(), dossierTempURI,
                                DOSSIER_LIST_SELECT_COLUMNS,
                                Dossier.PARENT_GGUID.name + " = ? AND ("
                                        + createWhereArgs(filter, parentGGUID)
                                        + ")",
                                new String[]{parentGGUID},
                                Dossier.SERVER_SORT_ORDER.name + " ASC");
                break;

            // Any other id leaves cursorLoader null and returns it.
            default:
                break;
        }

        if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
            XrmLogger.logger().d(Configuration.LOGGING_UI_TIME,
                    "UI: " + (System.currentTimeMillis() - time + " ms"));
        }

        return cursorLoader;
    }

    private String createWhereArgs(List<String> filter, String parentGGUID) {

        String whereArgs = "";
        int done = 0;

        final String escapedParentGGUID = escapeSqlLiteral(parentGGUID);

        for (String objectType : filter) {
            final String escapedObjectType = escapeSqlLiteral(objectType);
            whereArgs += "((" + Dossier.OBJECTTYPE1.name + " = '" + escapedObjectType
                    + "' AND " + Dossier.GGUID1.name
                    + " <> '" + escapedParentGGUID
                    + "') OR (" + Dossier.OBJECTTYPE2.name
                    + " = '" + escapedObjectType + "'" + " AND "
                    + Dossier.GGUID2.name + " <> '" + escapedParentGGUID
                    + "'))";

            // done counts finished clauses so " OR " goes between clauses only; two types give
            // "(...) OR (...)" with no trailing OR.
            done++;
            if (done < filter.size()) {
                whereArgs += " OR ";
            }
        }
        return whereArgs;
    }

    // doubles single quotes so the value cannot break out of an SQL string literal
    private static String escapeSqlLiteral(String value) {
        // Example: "O'Brien" becomes "O''Brien". A null value stays null and is concatenated as
        // the text "null".
        return value == null ? null : value.replace("'", "''");
    }

    private String createObjectTypesArg(List<String> filter) {

        String objectTypesArg = "";
        int done = 0;
        for (String objectType : filter) {
            objectTypesArg += objectType;

            done++;
            if (done < filter.size()) {
                objectTypesArg += ",";
            }
        }
        return objectTypesArg;
    }


    @Override
    protected void handleCursorError(int loaderId, Cursor cursor) {

        // A null cursor, "not-found" or "bad-request" are all recorded as "not-found"; a later
        // startLoadFromCache then shows the missing-record error without querying. Other codes go
        // to the base class handling.
        if ((cursor == null) || (getErrorCode(cursor).equals("not-found") || (getErrorCode(cursor)
                .equals("bad-request")))) {

            errorCode = "not-found";
            setDataRecordNotExistsError(true);
            setLoaderWithDarkenerOn(false);

        } else {
            super.handleCursorError(loaderId, cursor);
        }
    }


    @Override
    protected void processCursor(int loaderID, Cursor cursor) {
        // Once the user has stopped filtering, a late result of the filtered server loader is
        // ignored entirely, including the darkener and adapter updates.
        if (!(loaderID == Constants.LOADER_ID_FILTERED_DOSSIER_LIST && filteringCancelled)) {

            setLoaderWithDarkenerOn(false);
            final int count = cursor.getCount();

            XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
                    "Id:" + loaderID + " cursor row count:" + count);

            // if we loaded unfiltered data from the server check if all data is loaded
            // and set flag of loaded state accordingly
            if ((loaderID == Constants.LOADER_ID_DOSSIER_LIST || loaderID == Constants.LOADER_ID_FILTERED_DOSSIER_LIST)
                    && !mAdapter.isLoaded() && newPageRequested) {
                newPageRequested = false;
                mAdapter.checkAndSetIfLoaded(count);
            }

            if (loaderID == Constants.LOADER_ID_DOSSIER_TEMP_LIST && !mAdapter2.isLoaded()
                    && newPageRequested2) {
                newPageRequested2 = false;
                mAdapter2.checkAndSetIfLoaded(count);
            }

            // On servers that fail the version check in applyFilter, each finished filtered page
            // calls applyFilter again, which asks for visiblePage + 1 until mAdapter reports
            // loaded and the filtered cache query takes over.
            if (loaderID == Constants.LOADER_ID_FILTERED_DOSSIER_LIST
                    && !filteringCancelled) {
                applyFilter(filter);
            }

            // if we loaded data from the cache and mAdapter is not loaded
            // check if all data is loaded by counting loaded data set and set flag of loaded
            // state accordingly
            if ((loaderID == Constants.LOADER_ID_DOSSIER_LIST_FROM_CACHE || loaderID == Constants.LOADER_ID_FILTERED_DOSSIER_LIST_FROM_CACHE)
                    && !mAdapter.isLoaded()) {
                mAdapter.checkAndSetIfLoaded(count);
            }

            // if we loaded filtered data from the cache and mAdapter2 is not loaded
            // check if all data is loaded by counting loaded data set and set flag of loaded
            // state accordingly
            if ((loaderID == Constants.LOADER_ID_DOSSIER_TEMP_LIST_FROM_CACHE) && !mAdapter2.isLoaded()) {
                mAdapter2.checkAndSetIfLoaded(count);
            }


            setNoDataFound(count == 0);
            // Temporary-table results always go to mAdapter2, and it is always made the list's
            // adapter. All other loaders feed mAdapter, which is reattached only if the list shows
            // something else.
            if (loaderID == Constants.LOADER_ID_DOSSIER_TEMP_LIST_FROM_CACHE
                    || loaderID == Constants.LOADER_ID_DOSSIER_TEMP_LIST) {
                mAdapter2.swapCursor(cursor);
                list.setAdapter(mAdapter2);
            } else {
                mAdapter.swapCursor(cursor);
                if (!list.getAdapter().equals(mAdapter)) {
                    list.setAdapter(mAdapter);
                }
            }

            if (selectedPosition != -1) {
                // enqueue a Runnable to set the selected list position as
                // soon as the List has been populated.
                list.post(new Runnable() {

                    @Override
                    public void run() {
                        // also make sure we are still active
                        if (list != null) {
                            list.setSelectionFromTop(selectedPosition, 0);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

        // called when the last Cursor provided to onLoadFinished() above is about to be closed.
        // We need to make sure we are no longer using it.
        if (loader.getId() == Constants.LOADER_ID_DOSSIER_TEMP_LIST_FROM_CACHE
                || loader.getId() == Constants.LOADER_ID_DOSSIER_TEMP_LIST) {
            mAdapter2.swapCursor(null);
        } else {
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are ignored while the darkener is shown. Event lock 2 is always freed once taken.
        if (!hasDarkener()) {
            // Event lock 2 keeps a second tap from opening another layer while this one is
            // handled; the finally block frees it even when building the layer throws.
            if (controller.getEventLock(2)) {
              try {

                XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "");

                if (tabController != null) {

                    // The row's tag is the adapter's ViewHolder, so dossierType, name and gguid
                    // come from the clicked row's binding.
                    final DossierCursorAdapter.ViewHolder holder =
                            (DossierCursorAdapter.ViewHolder) view.getTag();
                    final String objectType = holder.dossierType;
                    String layerName = holder.name;

                    if (hasPermissionToRunThisApp(objectType)) {
                        final boolean is_holiday = "HOLIDAY".equalsIgnoreCase(objectType);

                        if (objectType != null) {
                            final Gguid gguid = new Gguid(holder.gguid);
                            ObjectType gwObjectType = ObjectType.fromString(objectType);
                            // In the left panel the selection is kept on both adapters and the
                            // current layer is switched to the clicked object, reloading its
                            // details and its own dossier.
                            if (leftFragment) { // if we are in left fragment
                                selectedGGUID = holder.gguid;
                                mAdapter.setSelectedGGUID(selectedGGUID);
                                mAdapter2.setSelectedGGUID(selectedGGUID);
                                selectedPosition = position;
                                layerOf(this).set(gwObjectType)
                                        .reload(FragmentFactory.details(gguid, is_holiday))
                                        .reload(FragmentFactory.dossier(gguid));
                            } else {
                                // in right fragment we always create new layer
                                final Gguid parentGguid = new Gguid(parentGGUID);
                                LayerBuilder.aNewLayer(tabController, context).with(gwObjectType)
                                        .with(FragmentFactory.details(gguid, is_holiday))
                                        .with(FragmentFactory
                                                .dossier(gguid, parentType, parentGguid, visiblePage,
                                                        selectedPosition,
                                                        getDossierFilterFromRightPanel()))
                                        .with(FragmentFactory.dossier(gguid)).nameOnTablet(layerName)
                                        .build().create().open();
                                if (isPhone) {
                                    tabController.requestDrawerClose();
                                }
                            }
                        }

                    } else {
                        // A type that fails the permission check opens an error dialog; a null
                        // type with permission does nothing.
                        showDialogFragment(objectType);
                    }
                }
              } finally {
                controller.freeEventLock();
              }
            }
        }
    }

    /**
     * Types without a registered entity are always allowed; a registered entity decides through
     * hasPermission, and any exception counts as not allowed.
     */
    public boolean hasPermissionToRunThisApp(String objectType) {
        try {
            return !entities.hasEntity(objectType) || entities.getEntity(objectType).hasPermission();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showDialogFragment(String objectType){
        String title = getString(R.string.error);
        String appName = getAppName(objectType);
        String message = getString(R.string.no_access_to_open,appName);
        showAlertDialog(title,message);
    }

    /**
     * Only "BSVOUCHER", "GWQUESTIONAIRE" and "GWREPORT" give a name; any other type yields null.
     */
    private String getAppName(String objectType){
        String appName = null;
        if (objectType.equalsIgnoreCase("BSVOUCHER")){
            appName = getString(R.string.voucher);
        } else if (objectType.equalsIgnoreCase("GWQUESTIONAIRE")){
            appName = getString(R.string.questionnaire);
        } else if (objectType.equalsIgnoreCase("GWREPORT")){
            appName = getString(R.string.report);
        }

        return appName;
    }

    protected ArrayList<String> getDossierFilterFromRightPanel() {
        return getLayer().getDossierFilterFromRightPanel();
    }

    @Override
    public void refresh() {
        getLoaderManager().restartLoader(Constants.LOADER_ID_DOSSIER_LIST, null, this);
        setLoaderWithDarkenerOn(true);
    }

    // called by the lazy loading adapters when another page is needed
    @Override
    public boolean requestPageLoad(LazyLoaderCursorAdapter src, int page) {

        XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
                "Loading page " + page + " ...");

        // For page 2 and later the first visible row is kept so processCursor scrolls back to it
        // after the longer list arrives; page 1 clears the position.
        selectedPosition = page > 1 ? list.getFirstVisiblePosition() : -1;
        if (src == mAdapter) {
            newPageRequested = true;
            visiblePage = page;
        }
        if (src == mAdapter2) {
            newPageRequested2 = true;
            visiblePage2 = page;
        }

        // kick off loader to fetch more data from the network
        // tie load completion to our instance.
        LoaderManager loaderManager = null;
        // getLoaderManager throws IllegalStateException when the fragment is not attached; the
        // request is then refused by returning false.
        try {
            loaderManager = getLoaderManager();
        } catch (IllegalStateException e) {
            return false;
        }

        if (filter.isEmpty()) {
            // default is loading data per page without filter
            loaderManager.restartLoader(Constants.LOADER_ID_DOSSIER_LIST, null, this);
            setDarkenerOn(false);
            setLoaderOn(true);
        } else {
            // With a filter, mAdapter2 pages through the temporary table, while mAdapter pages
            // through the unfiltered server list so applyFilter can later filter the cache.
            if (src == mAdapter2) {
                loaderManager.restartLoader(Constants.LOADER_ID_DOSSIER_TEMP_LIST, null, this);

                // do not set loading darkener to false on initial load
                if (page > 1) {
                    setDarkenerOn(false);
                }

                setLoaderOn(true);
            } else {
                loaderManager.restartLoader(Constants.LOADER_ID_FILTERED_DOSSIER_LIST, null, this);
                setLoaderOn(true);

                // Uses the base class's view, not the list layout, and is reached only on the
                // page-by-page filtering path.
                final View stopBtn = view.findViewById(R.id.stopProgress);
                stopBtn.setVisibility(View.VISIBLE);
                stopBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The visibility check makes a second tap do nothing. Stopping sets
                        // filteringCancelled and shows the filtered view of what the cache already
                        // holds.
                        if (v.getVisibility() == View.VISIBLE) {
                            setLoaderOn(false);
                            setDarkenerOn(false);
                            v.setVisibility(View.GONE);
                            filteringCancelled = true;
                            getLoaderManager().restartLoader(Constants.LOADER_ID_FILTERED_DOSSIER_LIST_FROM_CACHE, null,
                                    DossierFragment.this);
                        }
                    }
                });
            }
        }
        return true;
    }

    @Override
    public Command createNavigationBarLeftCommand() {
        // On phones the navigation bar's left button closes the drawer that hosts this panel.
        return new CommandWithEventLock(controller) {
            @Override
            public void executePreventBrowserEvent() {
                tabController.requestDrawerCloseWithAnimation();
            }
        };
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.dossier);
    }

    @Override
    public String getLeftButtonName() {
        return resources.getString(R.string.close);
    }

    @Override
    public Command createNavigationBarRightCommand() {

        // The right button opens the filter dialog for this fragment itself, unlike the tablet
        // button, which targets the layer's panel.
        return new CommandWithEventLock(controller){


            @Override
            public void executePreventBrowserEvent() {
                showDossierFilterDialog(DossierFragment.this);
            }
        };
    }

    private void showDossierFilterDialog(DossierFragment fragment) {
        final ListDialog dialog = createFilterDialog(fragment);
        dialog.show(getFragmentManager());
    }

    /**
     * The content loader starts from the target fragment's current filter, so the dialog opens
     * with its selection already ticked. The same OK command is added at bottom and top.
     */
    private ListDialog createFilterDialog(DossierFragment fragment) {
        final ListDialog dialog = new ListDialog();
        dialog.setTitle(getString(R.string.select_filter));

        final DossierFilterContentLoader contentLoader =
                new DossierFilterContentLoader(fragment.filter);
        dialog.setContentLoader(contentLoader);

        final Command onOkCommand = createOnFilterSelectCommand(dialog, contentLoader, fragment);
        dialog.addOkButton(onOkCommand);
        dialog.addOkButtonToTop(onOkCommand);

        return dialog;
    }

    private Command createOnFilterSelectCommand(final ListDialog dialog,
            final DossierFilterContentLoader contentLoader, final DossierFragment fragment) {
        return new Command() {
            @Override
            public void execute() {
                // The dialog is dismissed first, then the target fragment, which may be another
                // panel, applies the new filter.
                dialog.dismiss();
                // when filter is changed get the new filter settings instantly
                fragment.applyFilter(contentLoader.getFilter());
            }
        };
    }

    @Override
    public Drawable getRightButtonDrawable() {
        return resources
                .getDrawable(filter.isEmpty() ? R.drawable.toolbar_filter_off
                        : R.drawable.toolbar_filter_on);
    }

    /**
     * Resets mAdapter2's pages, count and loaded flag so the filtered read from the server starts
     * again at page 1, then darkens the list while it runs.
     */
    public void applyFilter(ArrayList<String> filter, boolean first) {
        mAdapter2.unsetLoadedPages();
        mAdapter2.setLastCount(0);
        mAdapter2.setLoaded(false);

        setDarkenerOn(true);

        applyFilter(filter);
    }

    public void applyFilter(ArrayList<String> filter) {

        // The new filter is stored before the branches below, because the loaders they start read
        // this field in handleCreateLoader.
        this.filter = filter;

        if (isPhone) {
            setupPhoneNavigationBar();
        }

        if (!filter.isEmpty()) {
            if (!isPhone) {
                filterBtn.setImageResource(R.drawable.toolbar_filter_on);
            }

            // check if all pages were loaded in mAdapter as visible pages are read from this table
            if (mAdapter.isLoaded()) {
                getLoaderManager().restartLoader(Constants.LOADER_ID_FILTERED_DOSSIER_LIST_FROM_CACHE, null, this);
                // if the server version check passes, read all filtered data from the server in background
            } else if (Utility
                    .checkServerVersion(getActivity(), 14, 0, 4)) {
                if (mAdapter2.isLoaded()) {
                    setDarkenerOn(false);
                } else {
                    requestPageLoad(mAdapter2, 1);
                }
                // otherwise read data from the server page-wise
            } else {
                filteringCancelled = false;
                requestPageLoad(mAdapter, visiblePage + 1);
            }

        } else {
            if (!isPhone) {
                filterBtn.setImageResource(R.drawable.toolbar_filter_off);
            }

            setDarkenerOn(false);
            getLoaderManager().restartLoader(Constants.LOADER_ID_DOSSIER_LIST_FROM_CACHE, null, this);
        }
    }


    public ArrayList<String> getActiveFilter() {
        return filter;
    }


    /**
     * Only stores the list; nothing reloads until applyFilter or updateFilter runs.
     */
    public void setFilter(ArrayList<String> filter) {
        this.filter = filter;
    }

    @Override
    public ArrayList<String> getFilter() {
        return this.filter;
    }

    /**
     * Reloads from the cache using the stored filter. On phones it does nothing.
     */
    public void updateFilter() {
        if (!isPhone) {
            if (!filter.isEmpty()) {
                filterBtn.setImageResource(R.drawable.toolbar_filter_on);
                getLoaderManager().restartLoader(Constants.LOADER_ID_FILTERED_DOSSIER_LIST_FROM_CACHE, null, this);
            } else {
                filterBtn.setImageResource(R.drawable.toolbar_filter_off);
                getLoaderManager().restartLoader(Constants.LOADER_ID_DOSSIER_LIST_FROM_CACHE, null, this);
            }
        }
    }

    @Override
    protected String getLoaderText() {
        return getString(R.string.loading_with_param_singular, getFragmentTitle());
    }

    public String getParentType() {
        return this.parentType;
    }

    public String getParentGguid() {
        return this.parentGGUID;
    }

    public int getVisiblePage() {
        return this.visiblePage;
    }

    @Override
    protected Layer getNewEntityLayer(TabController tabController, GwObject linkTo) {
        // A dossier panel never creates a new entity; this always throws Defect.
        throw new Defect();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, getFragmentTag());
        // These views belong to the destroyed layout; posted Runnables check list for null before
        // use.
        list = null;
        filterBtn = null;
    }

    @Override
    public void onSaveForRebuild(Bundle saveDataForRebuild) {
        super.onSaveForRebuild(saveDataForRebuild);
        // The filter and any error code travel through rebuilds, so a reopened panel keeps its
        // filter and shows a stored error without querying.
        saveDataForRebuild.putSerializable(getEntryDossierFilter(leftFragment), filter);
        saveDataForRebuild.putString("errorCode", errorCode);
    }

    @Override
    public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
        super.onRestoreAtRebuild(saveDataForRebuild);
        // Restored values are also written into the arguments, because onCreate reads the
        // arguments after saved state and would otherwise replace them.
        if (saveDataForRebuild.containsKey(getEntryDossierFilter(leftFragment))) {
            filter =
                    (ArrayList<String>) saveDataForRebuild
                            .getSerializable(getEntryDossierFilter(leftFragment));
            final Bundle args = getArguments();
            args.putSerializable(getEntryDossierFilter(leftFragment), filter);
            setArguments(args);
        }
        if (saveDataForRebuild.containsKey("selectedGguid")) {
            selectedGGUID = saveDataForRebuild.getString("selectedGguid");
            final Bundle args = getArguments();
            args.putString("selected_gguid", selectedGGUID);
            setArguments(args);
        }
        if (saveDataForRebuild.containsKey(ONSAVE_FORCERELOAD_AT_REOPEN)) {
            forceReloadAtReopen = saveDataForRebuild.getBoolean(ONSAVE_FORCERELOAD_AT_REOPEN);
        }
        // Read unconditionally, so a bundle without "errorCode" clears any earlier code.
        errorCode = saveDataForRebuild.getString("errorCode");
    }

    private static String getEntryDossierFilter(boolean leftFragment) {

        if (leftFragment) {
            return ENTRY_DOSSIERFILTER_LEFT;
        } else {
            return ENTRY_DOSSIERFILTER_RIGHT;
        }
    }

    /**
     * Both adapters drop their cursors and refresh, so the list is empty whichever adapter it
     * shows.
     */
    @Override
    protected void clearAdapters() {
        mAdapter.swapCursor(null);
        mAdapter.notifyDataSetChanged();

        mAdapter2.swapCursor(null);
        mAdapter2.notifyDataSetChanged();
    }

    @Override
    protected void hideButtons() {
        super.hideButtons();
        hideButton(filterBtn);
    }

    @Override
    protected void setNoDataFound(boolean on) {
        // Makes sure the message views exist before messageTextView and messageView are used.
        checkMessageViews();
        if (on) {
            Locale.getDefault().getDisplayLanguage().toLowerCase();
            messageTextView.setText(R.string.no_data_found_language_specific);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    private void initApplicationsWithPermissions(){
        applicationsWithPermissions = new HashMap<>();
        applicationsWithPermissions.put("BSVOUCHER","erpconnect");
        applicationsWithPermissions.put("GWQUESTIONAIRE","surveyclient");
        applicationsWithPermissions.put("GWREPORT","reportclient");
    }
}
