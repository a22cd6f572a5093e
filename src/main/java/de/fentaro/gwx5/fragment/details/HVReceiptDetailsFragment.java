/*
 * Shows the details of one receipt record, identified by the gguid given to newInstance, as a list
 * fed by a chain of cursor loaders. The details loader runs first, its callback starts the linked
 * contacts loader, and that callback starts the linked documents loader, so the adapter gets the
 * receipt fields, then customer data, then a preview block. The loading darkener is hidden once
 * the details cursor arrives. Item clicks either post a jump-to-contact message to the handler or
 * open a finished download from the shared download queue. The download callbacks relabel the
 * preview block, and onDestroy cancels any download keyed by this gguid.
 */
package de.fentaro.gwx5.fragment.details;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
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
import de.fentaro.gwx5.adapter.control.GeneralOpenControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.typed.details.HVReceiptDetailsAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.interfaces.DownloadEventListener;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.HVReceipt;
import de.fentaro.gwx5.provider.entity.linkedto.BaseLinkedToEntity;
import de.fentaro.gwx5.util.DownloadQueue;
import de.fentaro.gwx5.util.ExternalAppHandler;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class HVReceiptDetailsFragment extends BaseDetailsFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, DownloadEventListener {

    /**
     * Shared queue from getInstance; onItemClick reads a download's status, file and MIME type
     * from it, and cancelDownload cancels the entry keyed by this fragment's gguid.
     */
    private DownloadQueue downloadQueue = DownloadQueue.getInstance();
    /**
     * Receives the jump-to-contact messages built in onItemClick.
     */
    private BaseDetailsFragment.BaseDetailsHandler handler = new BaseDetailsFragment.BaseDetailsHandler();
    /**
     * Holds the last cursor from the linked contacts loader, as documentLinkedToCursor does for
     * the linked documents loader; both are only assigned in processCursor.
     */
    protected Cursor contactLinkedToCursor;
    protected Cursor documentLinkedToCursor;

    /**
     * Passes the gguid to initFragment before the fragment is attached; every query and download
     * key below depends on it.
     */
    public static HVReceiptDetailsFragment newInstance(String gguid) {
        HVReceiptDetailsFragment newFragment = new HVReceiptDetailsFragment();
        newFragment.initFragment(gguid);
        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is the one returned; the content layout v is built on its own and added
        // into its fragmentContent container at the end.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

        View v = inflater.inflate(R.layout.fragment_details, container, false);

        initButtons(v);

        // The list lives in the content layout v, which is not yet attached to the base view.
        ListView list = (ListView) v.findViewById(R.id.listDetails);
        list.setOnItemClickListener(this);

        // Footers are added before setAdapter because, on platform versions before KitKat,
        // ListView only accepts footer views before an adapter is set. The placeholder is added
        // first, so it sits above the phone-only dossier footer.
        View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
        list.addFooterView(placeHolder);

        crashFixOnKitKatInit(inflater, container, list);

        // On phones the in-layout header is hidden and a dossier button is appended as a second
        // footer; it opens the parent tab controller's drawer.
        if (isPhone) {
            v.findViewById(R.id.details_header).setVisibility(View.GONE);
            setupPhoneNavigationBar();

            View footer = inflater.inflate(R.layout.include_dossier_button, null);
            // Fetched once while the view is built and captured as final for the click listener.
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

        // A new adapter is made on each onCreateView, so the loader chain has to fill this
        // instance again through processCursor.
        mAdapter = new HVReceiptDetailsAdapter(getActivity(), getFormSchema(), gguid);
        list.setAdapter(mAdapter);

        // The chain is started once per fragment instance; if the view is recreated, only the
        // adapter and the darkener are set up again.
        if (!initialized) {
            // 19 loads the details directly, 16 loads the form schema first
            int loaderId = isFormSchemaLoaded() ? 19 : 16;
            getLoaderManager().initLoader(loaderId, null, this);
            initialized = true;
        }

        // Stays on until the details cursor sets is_loaded and checkHideLoader runs.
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
                // The details query both appends the gguid to the content URI and filters on the
                // GGUID column.
                Uri URI = Uri.withAppendedPath(entities.hvReceipt.getContentUri(), gguid);
                cursorLoader = new CursorLoader(getActivity(), URI, null, HVReceipt.GGUID.name + " = ?", new String[]{gguid}, null);
                break;
            case Constants.LOADER_ID_LINKED_CONTACTS_LIST:
                cursorLoader = new CursorLoader(getActivity(), entities.contactLinkedTo.getContentUri(), null,
                        BaseLinkedToEntity.LINKEDTO.name + " = ?",
                        new String[]{gguid, "RECEIPT", "RECUSTOMER"}, null);
                break;
            case Constants.LOADER_ID_LINKED_DOCUMENTS_LIST:
                cursorLoader = new CursorLoader(getActivity(), entities.documentLinkedTo.getContentUri(), null,
                        BaseLinkedToEntity.LINKEDTO.name + " = ?",
                        new String[]{gguid, "RECEIPT"}, null);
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
                // Set before checkHideLoader so the darkener is turned off here, before the linked
                // lists arrive.
                is_loaded = true;
                logCursorData(cursor);
                getHeaderInfo(cursor);
                mAdapter.setData(cursor);
                checkHideLoader();
                getLoaderManager().initLoader(Constants.LOADER_ID_LINKED_CONTACTS_LIST, null, this);
                break;
            case Constants.LOADER_ID_LINKED_CONTACTS_LIST:
                contactLinkedToCursor = cursor;
                ((HVReceiptDetailsAdapter) mAdapter).updateCustomerData(cursor);
                getLoaderManager().initLoader(Constants.LOADER_ID_LINKED_DOCUMENTS_LIST, null, this);
                break;
            case Constants.LOADER_ID_LINKED_DOCUMENTS_LIST:
                documentLinkedToCursor = cursor;

                ((HVReceiptDetailsAdapter) mAdapter).addPreviewBlock(cursor, R.string.receipt_preview, getActivity(), this, getFragmentTitle());
                break;
            default:
                super.processCursor(loaderID, cursor);
                break;
        }
    }

    /**
     * Turns the darkener off only once the details cursor has set is_loaded.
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
            if (view.getTag() instanceof TwoRowsControl) {
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                TwoRowsControl trd = (TwoRowsControl) view.getTag();
                if (trd.getGguid() != null) {
                    String gguid = trd.getGguid();
                    msg.setTarget(handler);
                    msg.what = Constants.TASK_ID_JUMP_TO_CONTACT;
                    bundle.putString("openingContact", gguid);
                    bundle.putString("openingContact", gguid);
                    msg.setData(bundle);
                    if (msg.getTarget() != null) {
                        msg.sendToTarget();
                    }
                }
            } else if (view.getTag() instanceof GeneralOpenControl) {
                GeneralOpenControl data = (GeneralOpenControl) view.getTag();
                if (downloadQueue.containsKey(data.getValue()) && downloadQueue.getStatus(data.getValue()) == AsyncTask.Status.FINISHED) {
                    File file = downloadQueue.getFile(data.getValue());
                    ExternalAppHandler externalAppHandler = new ExternalAppHandler(getActivity());
                    externalAppHandler.openFile(file, downloadQueue.getMimeType(data.getValue()));
                }
            }
        }
    }

    /**
     * Reads no column: whenever the cursor has at least one row, the title becomes the
     * unknown-receipt string and the header shows "details". An empty cursor leaves both as they
     * were.
     */
    private void getHeaderInfo(Cursor cursor) {
        TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);
        if (cursor.moveToFirst()) {
            fragmentTitle = getString(R.string.unknown_receipt);
            mainText.setText(R.string.details);
        }
    }

    @Override
    protected ProviderEntity getProviderEntity() {
        return entities.hvReceipt;
    }

    @Override
    protected FormSchema instantiateFormSchema() {
        // Four categories, shown in this order: type, general data, customer, and sums.
        return new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(Arrays.asList(new FieldCategory[]{
                new FieldCategory(R.string.receipt_type, Arrays.asList(new Field[]{
                        new Field(HVReceipt.TYPE, 0, true, true),
                }), null),

                new FieldCategory(R.string.general, Arrays.asList(new Field[]{
                        new Field(HVReceipt.STATE, 0, true, true),
                        new Field(HVReceipt.COMPANYNAME, 0, true, true),
                        new Field(HVReceipt.RECEIPTNUMBER, 0, true, true),
                        new Field(HVReceipt.RECEIPTDATE, 6, true, true),
                }), null),

                new FieldCategory(R.string.opportunity_customer, Arrays.asList(new Field[]{
                        new Field(HVReceipt.CUSTOMER, 0, true, true),
                        new Field(HVReceipt.CUSTOMERNUMBER, 0, true, true),
                }), null),

                new FieldCategory(R.string.receipt_sum, Arrays.asList(new Field[]{
                        new Field(HVReceipt.AMOUNTNET, 15, true, true),
                        new Field(HVReceipt.DISCOUNTED_NET, 15, true, true),
                }), null),
        })));
    }

    /**
     * Exceptions are printed and swallowed so that onDestroy always reaches super.onDestroy.
     */
    public void cancelDownload() {
        try {
            if (downloadQueue.containsKey(gguid)) {
                downloadQueue.cancel(gguid, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start and progress events need no UI change here, so onBegin and onUpdate stay empty.
     */
    @Override
    public void onBegin(String gguid) {
    }

    @Override
    public void onCancel() {
        try {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ((HVReceiptDetailsAdapter) mAdapter).updatePreviewBlock(activity.getString(R.string.doc_cancelled));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdate(int progress) {
    }

    @Override
    public void onFinished(final File file, String gguid) {
        try {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ((HVReceiptDetailsAdapter) mAdapter).updatePreviewBlock(activity.getString(R.string.open_verb));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Exception e, String gguid) {
        onDownloadTaskError(e, gguid);
    }


    @Override
    public void onDestroy() {
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        cancelDownload();
        super.onDestroy();
    }
}
