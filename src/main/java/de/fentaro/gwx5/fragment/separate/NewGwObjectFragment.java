/*
 * Creates a new object of a given type: the form values are inserted through the content resolver,
 * the new Gguid and eTag are read from the returned URI, links are created, and the outcome is
 * reported by message. Before the save, person-in-charge fields may be filled from the user
 * profile. On an error URI it sends a save-error message and throws SaveException; on success it
 * sends the new Gguid under KEY_GGUID, which getGguidForViewAfterSave reads back. A prefill
 * contact set before the activity is created is handed to the adapter once and then cleared.
 */
package de.fentaro.gwx5.fragment.separate;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.provider.entity.details.Task;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.ContactPrefillData;
import de.fentaro.gwx5.util.ImplicitLinkingHelper;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONException;

import java.io.IOException;
import java.net.URISyntaxException;

public class NewGwObjectFragment extends EditableGwObjectFragment {
    private static final String KEY_GGUID = "KEY_GGUID";
    private GwObject linkTo = null;
    private boolean linkWithSpecialAttribute = false;
    private ContactPrefillData prefillableContact;

    public NewGwObjectFragment() {
        // Required empty public constructor
    }

    @Override
    protected Gguid getGguidForViewAfterSave(Message msg) {
        // Returns null when the message carries no Gguid, such as the bundle built by
        // handleSaveError.
        Bundle resultData = msg.getData();
        if (resultData != null && resultData.containsKey(KEY_GGUID)) {
            return(Gguid) resultData.getSerializable(KEY_GGUID);
        }
        return null;
    }

    @Override
    protected String getDefaultSaveErrorMessage() {
        return getString(R.string.data_object_not_created);
    }

    @Override
    protected String getSaveErrorDialogTitle() {
        return getString(gwObjectType.getNewDetailsResourceId());
    }

    /**
     * @return A new instance of fragment NewGwObjectFragment.
     */
    public static NewGwObjectFragment newInstance(ObjectType objectType) {
        NewGwObjectFragment newFragment = new NewGwObjectFragment();
        newFragment.initFragment(null, objectType);
        return newFragment;
    }

    @Override
    public Command createCancelCommand() {
        return createShowPreviousLayerCommand();
    }

    @Override
    protected void prepareBeforeSave(ContentValues values) {
        // The fields are filled before the superclass preparation runs, so that step already
        // receives them.
        if (gwObjectType.needAutoFillPersonInCharge())
            fillPersonInCharge(values);
        super.prepareBeforeSave(values);
    }

    protected void fillPersonInCharge(ContentValues values) {
        String personInCharge = controller.getUserProfile().getUserName();
        // The user name goes into both the person-in-charge and owner columns, while the raw key
        // takes the user's GGUID.
        values.put(Task.PERSONINCHARGE.name, personInCharge);
        values.put(Task.OWNERNAME.name, personInCharge);
        values.put("_person_in_charge", controller.getUserProfile().getGGUID());
    }

    @Override
    protected void doSave(ContentValues values) {
        Uri uri = saveDetails(values);
        // Links are created only after a successful insert; on failure the error message is queued
        // first and the exception then ends the save.
        if (isErrorInUri(uri)) {
            handleSaveError(uri);
            throw new SaveException();
        } else {
            saveLinks(uri);
            handleSaveSuccess();
        }
    }

    private Uri saveDetails(ContentValues values) {
        // The insert target is derived from the parent's Gguid.
        Uri insertUri = gwObjectType.getContentUri(parent.getGguid());
        return contentResolver.insert(insertUri, values);
    }

    private void saveLinks(Uri uri) {
        // the returned uri ends with .../<eTag>/<gguid>
        String[] split = uri.toString().split("/");
        gguid = new Gguid(split[split.length - 1]);
        String eTag = split[split.length - 2];
        // The implicit link comes first, then the primary links, then the contact links and the
        // type-specific linking, all using the new Gguid.
        doImplicitLinking(gguid, eTag);
        doPrimaryLinks(gguid, eTag);

        if (linkedContactHelper != null) {
            linkedContactHelper.processLinks();
        }
        gwObjectType.additionalLinking(adapter, gguid);
    }

    private boolean isErrorInUri(Uri uri) {
        // A null result, or a URI whose path starts with the error log's content path, counts as a
        // failed insert.
        return uri == null || uri.getPath().startsWith(entities.errorLog.getContentUri().getPath());
    }

    private void handleSaveSuccess() {
        Bundle data = new Bundle();
        data.putSerializable(KEY_GGUID, gguid);
        sendMessageToFragment(Constants.TASK_ID_SAVE_SUCCESS, data);
    }

    private void handleSaveError(Uri uri) {
        Bundle data = new Bundle();
        data.putBoolean("KEY_SAVE_ERROR", true);

        if (uri != null) {
            String errorCode = getInsertErrorCode(uri);
            XrmLogger.logger().e("INSERT ERROR CODE: " + errorCode);
            // Only the "timeout" and "connect" codes add code 200 to the bundle; any other code
            // sends just the error flag.
            if (errorCode.equals("timeout") || errorCode.equals("connect")) {
                data.putInt("KEY_ERROR_CODE", 200);
            }
        }
        sendMessageToFragment(Constants.TASK_ID_SAVE_ERROR, data);
    }

    private void doPrimaryLinks(Gguid gguid, String eTag) {
        ImplicitLinkingHelper helper = new ImplicitLinkingHelper(controller, contentResolver);
        // Primary-only linking is always set here, whereas doImplicitLinking takes it from
        // linkWithSpecialAttribute.
        helper.setOnlyPrimaryLinkingAllowed(true);
        GwObject containedLinkItem = createContainedLinkItem(gguid, eTag);
        for (GwObject linkTo : adapter.getLinkToPrimaryItems()) {
            doOneLink(helper, containedLinkItem, linkTo);
        }
    }

    private void doImplicitLinking(Gguid gguid, String eTag) {
        // Skipped when no target was given through setLinkTo.
        if (linkTo != null) {
            ImplicitLinkingHelper helper = new ImplicitLinkingHelper(controller, contentResolver);
            helper.setOnlyPrimaryLinkingAllowed(linkWithSpecialAttribute);
            GwObject containedItem = createContainedLinkItem(gguid, eTag);
            doOneLink(helper, containedItem, linkTo);
            // The dossier refresh happens only when an implicit link was attempted.
            forceDossierRefreshOnAllLayers();
        }
    }

    private GwObject createContainedLinkItem(Gguid gguid, String eTag) {
        return new GwObject(gguid, gwObjectType, eTag);
    }

    private void doOneLink(ImplicitLinkingHelper helper, GwObject containedItem, GwObject linkTo) {
        // Each exception is printed and swallowed, so a failed link never aborts the save or the
        // remaining links.
        try {
            helper.createImplicitLink(containedItem, linkTo);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ServerException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLinkTo(GwObject parent) {
        this.linkTo = parent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The prefill is handed over before new mode starts and is then cleared, so it is applied
        // only once.
        setPrefillableContactToAdapter();
        // New mode starts here only if the schema is already loaded and no initial loader has
        // started; otherwise afterLoaderProcessed starts it when the schema loader finishes.
        if(!initialLoaderStarted && isFormSchemaLoaded()) {
            onStartNewMode();
        }
    }

    @Override
    protected BaseDetailsAdapter createAdapter() {
        return gwObjectType.createNewGwObjectAdapter(context, getFormSchema());
    }

    private void setPrefillableContactToAdapter() {
        adapter.setPrefillableContact(prefillableContact);
        prefillableContact = null;
    }

    private void onStartNewMode() {
        setLoaderWithDarkenerOn(false);
        TextView mainText = (TextView) getView().findViewById(R.id.textFragmentName);
        mainText.setText(getString(gwObjectType.getNewDetailsResourceId()));
        // The data is null because nothing has been saved for this object yet.
        adapter.setData(null);
    }

    @Override
    protected void afterLoaderProcessed(int loaderID, Cursor data) {
        switch (loaderID) {
            case Constants.LOADER_ID_SCHEMA:
                onStartNewMode();
                break;
            default:
                super.afterLoaderProcessed(loaderID, data);
                break;
        }
    }

    @Override
    protected int getNotSavedErrorTitleId() {
        return R.string.data_object_not_created;
    }

    @Override
    public String getFragmentTitle() {
        // Returns null while the fragment is detached, because getString needs an attached
        // activity.
        return getActivity() != null ? getString(gwObjectType.getNewDetailsResourceId()) : null;
    }

    public void setPrefillableContact(ContactPrefillData prefillableContact) {
        this.prefillableContact = prefillableContact;
    }

    public void setLinkWithSpecialAttribute(boolean b) {
        this.linkWithSpecialAttribute = b;
    }
}
