/*
 * Shows the details of one report text record, identified by gguid, through a chain of three
 * cursor loaders. The details loader fills the adapter and sets the header, then starts the loader
 * for recipient contacts, whose callback starts the loader for source-object contacts. The loading
 * darkener is hidden only after the last of the three cursors arrives. Clicking a contact row
 * posts a jump-to-contact message to the handler.
 */
package de.fentaro.gwx5.fragment.details;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.typed.details.HVReportTextDetailsAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.HVReportText;
import de.fentaro.gwx5.provider.entity.linkedto.BaseLinkedToEntity;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Arrays;

public class HVReportTextDetailsFragment extends BaseDetailsFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Receives the jump-to-contact messages built in onItemClick.
     */
    private BaseDetailsFragment.BaseDetailsHandler handler = new BaseDetailsFragment.BaseDetailsHandler();

    public static HVReportTextDetailsFragment newInstance(String gguid) {
        HVReportTextDetailsFragment newFragment = new HVReportTextDetailsFragment();
        newFragment.initFragment(gguid);
        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

        View v = inflater.inflate(R.layout.fragment_details, container, false);

        initButtons(v);

        ListView list = (ListView) v.findViewById(R.id.listDetails);
        list.setOnItemClickListener(this);

        View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
        list.addFooterView(placeHolder);

        crashFixOnKitKatInit(inflater, container, list);

        if (isPhone) {
            v.findViewById(R.id.details_header).setVisibility(View.GONE);
            setupPhoneNavigationBar();

            View footer = inflater.inflate(R.layout.include_dossier_button, null);
            final TabController tabCtrlr = getParentTabController();

            final Button btnOpenDossier = (Button) footer.findViewById(R.id.dossierOpen);
            btnOpenDossier.setTextColor(resources.getColor(R.color.white));
            btnOpenDossier.setText(R.string.dossier);

            btnOpenDossier.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabCtrlr.requestDrawerOpenWithAnimation();
                }
            });
            list.addFooterView(footer);
        }

        // Built with the form schema; the loader chain below fills it step by step.
        mAdapter = new HVReportTextDetailsAdapter(getActivity(), getFormSchema(), gguid);
        list.setAdapter(mAdapter);

        if (!initialized) {
            // 19 loads the details directly, 16 loads the form schema first
            int loaderId = isFormSchemaLoaded() ? 19 : 16;
            getLoaderManager().initLoader(loaderId, null, this);
            initialized = true;
        }

        setLoaderWithDarkenerOn(true);

        ((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
        return view;
    }

    @Override
    protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        CursorLoader cursorLoader;
        switch (id) {
            case Constants.LOADER_ID_DETAILS:
                Uri URI = Uri.withAppendedPath(entities.hvReportText.getContentUri(), gguid);
                cursorLoader = new CursorLoader(getActivity(), URI, null, HVReportText.GGUID.name + " = ?", new String[]{gguid}, null);
                break;
            case Constants.LOADER_ID_LINKED_CONTACTS_LIST_TYPE_REPORTTXT_RECP:
                cursorLoader = new CursorLoader(getActivity(), entities.contactLinkedTo.getContentUri(), null,
                        BaseLinkedToEntity.LINKEDTO.name + " = ? AND " + BaseLinkedToEntity.LINKEDTOATTRIBUTE.name + " = 'REPORTTXT_RECP'",
                        new String[]{gguid, "REPORTTEXT", "REPORTTXT_RECP"}, null);
                break;
            case Constants.LOADER_ID_LINKED_CONTACTS_LIST_TYPE_REPORTTXT_SRCOB:
                cursorLoader = new CursorLoader(getActivity(), entities.contactLinkedTo.getContentUri(), null,
                        BaseLinkedToEntity.LINKEDTO.name + " = ? AND " + BaseLinkedToEntity.LINKEDTOATTRIBUTE.name + " = 'REPORTTXT_SRCOB'",
                        new String[]{gguid, "REPORTTEXT", "REPORTTXT_SRCOB"}, null);
                break;

            default:
                return super.handleCreateLoader(id, args);
        }
        return cursorLoader;
    }

    @Override
    protected void processCursor(int loaderID, Cursor cursor) {
        switch (loaderID) {
            case Constants.LOADER_ID_DETAILS:
                logCursorData(cursor);
                getHeaderInfo(cursor);
                mAdapter.setData(cursor);
                getLoaderManager().initLoader(Constants.LOADER_ID_LINKED_CONTACTS_LIST_TYPE_REPORTTXT_RECP, null, this);
                break;
            case Constants.LOADER_ID_LINKED_CONTACTS_LIST_TYPE_REPORTTXT_RECP:
                ((HVReportTextDetailsAdapter) mAdapter).updateRecipientData(cursor);
                getLoaderManager().initLoader(Constants.LOADER_ID_LINKED_CONTACTS_LIST_TYPE_REPORTTXT_SRCOB, null, this);
                break;
            case Constants.LOADER_ID_LINKED_CONTACTS_LIST_TYPE_REPORTTXT_SRCOB:
                // Marks loading as complete; checkHideLoader then turns the darkener off.
                is_loaded = true;
                ((HVReportTextDetailsAdapter) mAdapter).addLinkedToList(cursor, "REPORTTXT_SRCOB");
                checkHideLoader();
                break;
            default:
                super.processCursor(loaderID, cursor);
                break;
        }
    }

    /**
     * Turns the darkener off only after the source-object list has set is_loaded.
     */
    private void checkHideLoader() {
        if (is_loaded) {
            setLoaderWithDarkenerOn(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        mAdapter.setData(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view.getTag() != null) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            if (view.getTag() instanceof TwoRowsControl) {
                TwoRowsControl trd = (TwoRowsControl) view.getTag();
                String gguid = trd.getGguid();
                msg.setTarget(handler);
                msg.what = Constants.TASK_ID_JUMP_TO_CONTACT;
                bundle.putString("openingContact", gguid);
                bundle.putString("openingContact", gguid);

            }
            msg.setData(bundle);
            if (msg.getTarget() != null) {
                msg.sendToTarget();
            }
        }
    }

    /**
     * The title is read from the KEYWORD column. On tablets an empty keyword falls back to the
     * unknown-report-text string and is copied to the layer name when a layer exists; on phones
     * the raw keyword is kept, even when it is empty.
     */
    private void getHeaderInfo(Cursor cursor) {
        TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);
        if (cursor.moveToFirst()) {
            fragmentTitle = CursorUtility.getString(cursor, HVReportText.KEYWORD.name);
            if (!isPhone) {
                if (Utility.isEmpty(fragmentTitle))
                    fragmentTitle = getString(R.string.unknown_report_text);
                if (getLayer() != null)
                    getLayer().setLayerName(fragmentTitle);
            }
            mainText.setText(R.string.details);
        }
    }

    @Override
    protected ProviderEntity getProviderEntity() {
        return entities.hvReportText;
    }

    @Override
    protected FormSchema instantiateFormSchema() {
        // Four categories in display order: recipient, report text, status, and reported-about.
        // Two fields are named by literal column strings rather than HVReportText constants.
        return new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(Arrays.asList(new FieldCategory[]{
                new FieldCategory(R.string.recipient, Arrays.asList(new Field[]{
                        new Field(HVReportText.RECIPIENT, 0, true, true),
                }), null),
                new FieldCategory(R.string.report_text, Arrays.asList(new Field[]{
                        new Field("TEXT", 1, true, true),
                }), null),

                new FieldCategory(R.string.status, Arrays.asList(new Field[]{
                        new Field(HVReportText.CONTACTDATE, 5, true, true),
                        new Field(HVReportText.FINISHED, 8, true, true),
                        new Field(HVReportText.REPORTED, 8, true, true),
                        new Field(HVReportText.REPORTED_DATE, 5, true, true),
                }), null),

                new FieldCategory(R.string.reported_about, Arrays.asList(new Field[]{
                        new Field("REPORTED_ABOUT", 0, true, true),
                }), null),
        })));
    }
}
