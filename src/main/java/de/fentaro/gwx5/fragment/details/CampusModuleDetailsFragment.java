/*
 * Shows one campus module's fields and, below them, the module's exams in a single list.
 * newInstance puts the module id and the left-panel flag into the arguments, and onCreate reads
 * the flag and any selected exam back from saved state or arguments. onCreateView builds the list
 * and adapter, loads the form schema and starts only the details loader. When details arrive,
 * processCursor fills the header and adapter and then starts the exam-list loader; the exam result
 * is appended and the darkener is hidden. Tapping an exam row either swaps the middle panel of the
 * current layer (left fragment) or opens a new layer.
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
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.typed.details.CampusModuleDetailsAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.CampusExam;
import de.fentaro.gwx5.provider.entity.details.CampusModule;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class CampusModuleDetailsFragment extends BaseDetailsFragment implements AdapterView.OnItemClickListener {
    /**
     * Key for the selected exam in both the arguments and the saved state, so the highlighted exam
     * survives recreation.
     */
    protected static final String ENTRY_SELECTED_EXAM_GGUID = "ENTRY_SELECTED_EXAM_GGUID";
    private Gguid selectedExamGguid;

    /**
     * Chooses the cache URI for the exam query and decides whether an exam click replaces the
     * middle panel or opens a new layer.
     */
    private boolean leftFragment;

    /**
     * Only the text form of the id goes into the arguments, through initFragment.
     */
    public static CampusModuleDetailsFragment newInstance(Gguid gguid, boolean leftFragment) {
        CampusModuleDetailsFragment newFragment = new CampusModuleDetailsFragment();
        newFragment.initFragment(gguid.idAsText, leftFragment);
        return newFragment;
    }

    /**
     * Reuses the existing argument bundle so the ENTRY_GGUID and left_fragment entries written by
     * initFragment are kept; a new bundle is created only when none exists.
     */
    public void setSelectedExamGguid(Gguid selectedExamGguid) {
        Bundle args = getArguments();
        if (args == null)
            args = new Bundle();

        this.selectedExamGguid = selectedExamGguid;
        args.putSerializable(ENTRY_SELECTED_EXAM_GGUID, selectedExamGguid);
        setArguments(args);
    }

    /**
     * Replaces the whole argument bundle, so it must run before setSelectedExamGguid, as
     * newInstance does; calling it afterwards would drop the selected exam.
     */
    protected void initFragment(String gguid, boolean leftFragment) {
        Bundle args = new Bundle();
        args.putString("ENTRY_GGUID", gguid);
        args.putBoolean("left_fragment", leftFragment);
        setArguments(args);
        setActive(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments because onItemClick changes selectedExamGguid without
        // touching the arguments, and onSaveInstanceState is what records that newer selection.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();

        if (args != null) {
            leftFragment = args.getBoolean("left_fragment");

            Serializable selectedExamGguidVariable = args.getSerializable(ENTRY_SELECTED_EXAM_GGUID);
            selectedExamGguid = selectedExamGguidVariable != null ? (Gguid) selectedExamGguidVariable : null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("left_fragment", leftFragment);
        // A null selection is stored as null and read back as null in onCreate.
        outState.putSerializable(ENTRY_SELECTED_EXAM_GGUID, selectedExamGguid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

        View v = inflater.inflate(R.layout.fragment_details, container, false);

        initButtons(v);

        final ListView list = (ListView) v.findViewById(R.id.listDetails);

        final View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
        // The footer is added before setAdapter, which older ListView versions require.
        list.addFooterView(placeHolder);

        crashFixOnKitKatInit(inflater, container, list);

        // On phones the in-content header is hidden and the title goes to the navigation bar
        // instead.
        if (isPhone) {
            v.findViewById(R.id.details_header).setVisibility(View.GONE);
            setupPhoneNavigationBar();
        }

        mAdapter = new CampusModuleDetailsAdapter(getActivity(), getFormSchema(), gguid);
        list.setOnItemClickListener(this);
        list.setAdapter(mAdapter);
        // Restores the highlight of the previously chosen exam after the view is rebuilt.
        if (selectedExamGguid != null) {
            mAdapter.setSelectedGGUID(selectedExamGguid.idAsText);
        }

        // The initialized guard keeps a rebuilt view from reloading the schema or re-registering
        // the loader; the schema is loaded from getSchemaJson only if it is not loaded yet.
        if (!initialized) {
            if (!isFormSchemaLoaded())
                getFormSchema().load(getSchemaJson());
            // Only the details loader starts here; the exam-list loader is started from
            // processCursor once the details cursor has arrived.
            getLoaderManager().initLoader(Constants.LOADER_ID_DETAILS, null, this);
            initialized = true;
        }

        // The darkener stays on until the exam list is delivered, where checkHideLoader turns it
        // off.
        setLoaderWithDarkenerOn(true);

        ((ViewGroup) view.findViewById(R.id.fragmentContent))
                .addView(v);

        return view;
    }

    /**
     * Builds display names for the four module fields from string resources; if parsing throws,
     * the exception is logged and null is returned.
     */
    private JSONObject getSchemaJson() {
        JSONObject schemaJSON = null;

        try {
            schemaJSON = new JSONObject(
                    "{'name': 'MODULE', 'properties': { 'fields' : {'CAMO_ID' : {'displayname': '" + (getString(R.string.module_field_name_id)) + "'}, " +
                            "'CAMO_NAME' : {'displayname': '" + (getString(R.string.module_field_name_title)) + "'}, " +
                            "'STATUS' : {'displayname': '" + (getString(R.string.module_field_name_status)) + "'}, " +
                            "'CSMO_CREDITS' : {'displayname': '" + (getString(R.string.module_field_name_credits)) + "'} }}}");
        } catch (JSONException e) {
            XrmLogger.logger().e("", e);
        }
        return schemaJSON;
    }

    @Override
    protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

        Loader<Cursor> loaderToReturn;

        switch (id) {
            case Constants.LOADER_ID_DETAILS:

                /* Get details from a single Module */
                Uri URI = Uri.withAppendedPath(entities.campusModule.getContentUriCache(), gguid);

                // Queries a single module: the id is both appended to the cache URI and passed as
                // the argument of the GGUID = ? selection.
                CursorLoader cursorLoader = new CursorLoader(getActivity(),
                        URI, null, ProviderEntity.GGUID.name + " = ?",
                        new String[]{gguid}, null);
                loaderToReturn = cursorLoader;
                break;
            case Constants.LOADER_ID_EXAM_LIST:
                // Selection is null in both branches, so the module id reaches the provider only
                // as the selection argument; exams are sorted by the server sort order column.
                if (leftFragment) {
                    loaderToReturn = new CursorLoader(getActivity(), entities.campusExam.getContentUriCache(),
                            null,
                            null, new String[]{gguid},
                            CampusExam.SERVER_SORT_ORDER.name);
                } else {
                    loaderToReturn = new CursorLoader(getActivity(), entities.campusExam.getContentUri(),
                            null,
                            null, new String[]{gguid},
                            CampusExam.SERVER_SORT_ORDER.name);
                }
                break;
            default:
                // Other ids are passed to the base class, which builds those loaders.
                return super.handleCreateLoader(id, args);

        }
        return loaderToReturn;
    }

    @Override
    protected void processCursor(int loaderID, Cursor cursor) {
        switch (loaderID) {
            case Constants.LOADER_ID_DETAILS:
                // Triggering the exam loader with initLoader means a repeated details result
                // reuses the existing exam loader instead of creating a second one; the darkener
                // is not hidden at this step.
                is_loaded = true;
                getHeaderInfo(cursor);
                mAdapter.setData(cursor);
                getLoaderManager().initLoader(Constants.LOADER_ID_EXAM_LIST, null, this);
                break;
            case Constants.LOADER_ID_EXAM_LIST:
                is_loaded = true;
                // The cast depends on onCreateView having assigned a CampusModuleDetailsAdapter to
                // mAdapter.
                CampusModuleDetailsAdapter campusModuleAdapter = (CampusModuleDetailsAdapter) mAdapter;
                campusModuleAdapter.addExamList(cursor);
                checkHideLoader();
                break;
            default:
                super.processCursor(loaderID, cursor);
        }
    }

    /**
     * In the shown code it is only called right after is_loaded is set to true, so each call turns
     * the darkener off.
     */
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

    /**
     * Builds the title as "ID - NAME", for example "M1" and "Math" give "M1 - Math"; an empty
     * cursor leaves the header unchanged.
     */
    private void getHeaderInfo(Cursor cursor) {
        TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);
        if (cursor.moveToFirst()) {
            fragmentTitle = CursorUtility.getString(cursor, CampusModule.CAMO_ID.name) + " - " +
                    CursorUtility.getString(cursor, CampusModule.CAMO_NAME.name);
            if (!isPhone) {
                // When both parts are empty the title is exactly " - ", which on tablets is
                // replaced by the generic module string.
                if (Utility.isEmpty(fragmentTitle) || " - ".equals(fragmentTitle))
                    fragmentTitle = getString(R.string.module);
                // Tablets name the layer after the module name alone, while phones use the full
                // title returned by getFragmentTitle.
                if (getLayer() != null)
                    getLayer().setLayerName(CursorUtility.getString(cursor, CampusModule.CAMO_NAME.name));
            } else {

                setupPhoneNavigationBar();
                if (getLayer() != null)
                    getLayer().setLayerName(getFragmentTitle());
            }
            mainText.setText(fragmentTitle);
        }
    }

    @Override
    protected ProviderEntity getProviderEntity() {
        // The base class receives the chronology entity, while the loaders in this class query
        // campusModule and campusExam directly.
        return entities.campusCampchronology;
    }

    @Override
    protected FormSchema instantiateFormSchema() {
        // Two categories: the module details with ID, name, STATUS and credits, whose keys match
        // the display names in getSchemaJson, and a credits category holding CREDITS_STATUS.
        return new FormSchema(
                getFormSchemaKey(),
                new ArrayList<FieldCategory>(
                        Arrays.asList(
                                new FieldCategory(
                                        R.string.module_details,
                                        Arrays.asList(
                                                new Field(
                                                        CampusModule.CAMO_ID.name,
                                                        0,
                                                        false,
                                                        true),
                                                new Field(
                                                        CampusModule.CAMO_NAME.name,
                                                        0,
                                                        false,
                                                        true),
                                                new Field(
                                                        "STATUS",
                                                        0,
                                                        false,
                                                        true),
                                                new Field(
                                                        CampusModule.CSMO_CREDITS.name,
                                                        0,
                                                        false,
                                                        true)),
                                        null),
                                new FieldCategory(
                                        R.string.module_field_name_credits,
                                        Arrays.asList(
                                                new Field(
                                                        "CREDITS_STATUS",
                                                        0,
                                                        false,
                                                        true)),
                                        null)
                        )
                )
        );
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Clicks are ignored while the darkener is showing; the position check rejects the footer
        // placeholder, which sits at index getCount(), for example at position 6 when the adapter
        // holds six rows.
        if (!hasDarkener() && position < mAdapter.getCount()) {
            Control control = (Control) mAdapter.getItem(position);
            // Only controls with data id 5 are handled; they are cast to TwoRowsControl to read
            // the exam id.
            if (control.getDataId() == 5) {
                String examGguid = ((TwoRowsControl) control).getGguid();
                TabController tabController = getParentTabController();
                if (leftFragment) {
                    Layer layer = getLayer();
                    FragmentBase detailsFragment = CampusExamDetailsFragment.newInstance(new Gguid(examGguid));
                    // The tag combines the tab controller's hash and the current layer position,
                    // for example "_tcHash123_layer2".
                    detailsFragment.setFragmentTagFromId("_tcHash" + tabController.hashCode() + "_layer" + tabController.getCurrentLayerPosition());
                    layer.setMiddlePanel(detailsFragment);
                    layer.replace(false, true, false);
                    // Highlights the row and records the choice so onSaveInstanceState keeps it.
                    mAdapter.setSelectedGGUID(examGguid);
                    selectedExamGguid = new Gguid(examGguid);
                } else {
                    // Opens a new layer holding the exam details plus a module details fragment
                    // for this module with the tapped exam preselected.
                    LayerBuilder.aNewLayer(tabController, this.context)
                            .with(ObjectType.objectTypeCampusExam)
                            .with(FragmentFactory.details(new Gguid(examGguid)))
                            .with(FragmentFactory.campusModuleDetails(new Gguid(gguid), new Gguid(examGguid)))
                            .build()
                            .create()
                            .open();
                }
            }
        }
    }

    @Override
    public String getFragmentTitle() {
        // Returns null once the fragment is detached.
        return !isDetached() ? fragmentTitle : null;
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_studies;
    }
}
