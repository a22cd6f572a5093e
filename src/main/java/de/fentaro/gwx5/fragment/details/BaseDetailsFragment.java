/*
 * Shows one record of a provider entity in a list-based detail view, switches it between view,
 * edit and new-record modes, and works out whether the current user may edit it. Data arrives
 * through a chain of cursor loaders: additional fields, then the form schema, then the details,
 * and from the details a cascade of writability checks through the description and permission
 * loaders. Results that touch the UI are not applied inside the loader callbacks but posted as
 * task ids to BaseDetailsHandler, which runs them only while the browser is running. Shared state
 * such as gguid, newMode, editMode and hasEditPermission is written by the lifecycle, loader and
 * command paths and read by the toolbar and overflow builders. Subclasses supply the provider
 * entity and form schema, and may supply position lists, titles and a save command.
 */
package de.fentaro.gwx5.fragment.details;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.activity.XRMBrowser;
import de.fentaro.gwx5.adapter.control.CheckboxControl;
import de.fentaro.gwx5.adapter.control.DateEditControl;
import de.fentaro.gwx5.adapter.control.Holder;
import de.fentaro.gwx5.adapter.typed.TypedAdapter;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.CommandWithEventLock;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.field.AdditionalFieldsXMLParser;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.interfaces.TypedAdapterListener;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.layer.SaveToLayerCommand;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.AdditionalFields;
import de.fentaro.gwx5.provider.entity.Description;
import de.fentaro.gwx5.provider.entity.Permission;
import de.fentaro.gwx5.provider.entity.PositionEntity;
import de.fentaro.gwx5.provider.entity.Schema;
import de.fentaro.gwx5.provider.entity.details.Appointment;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Contact;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.ImplicitLinkingHelper;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Base fragment class to display details of given dataobject.
 */
public abstract class BaseDetailsFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor>, TypedAdapterListener {
    /**
     * Key under which the record gguid is kept, both in the fragment arguments and in the saved
     * instance state.
     */
    protected static final String ENTRY_GGUID = "ENTRY_GGUID";
    /**
     * Sentinel gguid: onCreate compares the argument against this ignoring case, and a match
     * starts new-record mode with edit permission already granted.
     */
    public static final String KEY_NEW = "KEY_NEW";
    public static final String KEY_OPEN = "KEY_OPEN";
    public static final String KEY_SAVING_ERROR = "KEY_SAVING_ERROR";
    public static final String KEY_CREATING_ERROR = "KEY_CREATING_ERROR";
    public static final int SECTION_TITLE_FROM_FIRST_FIELD_TITLE = -1;

    protected boolean initialized = false;

    /**
     * Stores the GGUID of the shown record.
     */
    protected String gguid;
    public static final String KEY_ERROR_CODE = "KEY_ERROR_CODE";
    /**
     * Set by subclasses once data is shown; it is not read anywhere in this class.
     */
    protected boolean is_loaded = false;
    /**
     * True while creating a record; set only in onCreate from the KEY_NEW argument and never reset
     * here.
     */
    protected boolean newMode = false;
    /**
     * When true, cancelling a new record does not step back to the previous layer but asks the
     * navigation controller to refresh the layer.
     */
    protected boolean newModeFromLeftPanel = false;
    /**
     * Current edit state; isInEditMode reports editMode or newMode, so a new record counts as
     * being edited even before setEditMode(true) runs.
     */
    protected boolean editMode = false;
    /**
     * Object the new record gets linked to
     */
    protected GwObject linkTo = null;

    /**
     * Stores permission for editing by self owner.
     */
    private boolean hasEditPermission = false;

    protected Cursor detailsCursor;

    /**
     * Holds the last position-list cursor handed to the adapter by processCursor.
     */
    protected Cursor positionsCursor;
    protected View header;
    protected View footer;

    protected ListView list;
    /**
     * Edit action button.
     * <p>
     * NOTE: Relevant for the edit mode regulation
     */
    protected ImageButton editButton;

    /**
     * Save action button.
     * <p>
     * NOTE: Relevant for the edit mode regulation
     */
    protected ImageButton saveButton;

    /**
     * Cancel action button.
     * <p>
     * NOTE: Relevant for the edit mode regulation
     */
    protected ImageButton cancelButton;

    /**
     * Also returned by getAdapterMember, which onActivityCreated uses to link the adapter back to
     * this fragment.
     */
    protected BaseDetailsAdapter mAdapter;

    protected String fragmentTitle;

    /**
     * Flag set through setSendToServerText, which also refreshes the loader text.
     */
    protected boolean send_data_to_server = false;

    protected DateEditControl selected_date = null;

    /**
     * Rows whose RIGHTOWNERGGUID equals this value supply the fallback access right in the
     * permission loader when the user has no row of their own.
     */
    protected static final String group_all_gguid = "00000000000000000000000000000000";

    /**
     * Set through setParallelEditingError, which also refreshes the left panel on tablets.
     */
    private boolean parallelEditingError = false;

    /**
     * When true, getLoaderText shows the questionnaire-creation text in place of the usual loading
     * text.
     */
    private boolean isQuestionnaireLoaderText = false;

    /**
     * Becomes true once a position-list cursor has been passed to the adapter.
     */
    protected boolean positionsLoaded;

    /**
     * Primary linking parameter
     */
    protected boolean linkWithSpecialAttribute = false;

    protected boolean isAllowToEdit;

    protected boolean selection_in_progress;

    /**
     * Restored from the "DRAWER_OPEN" rebuild value; on phones onCreateView opens the drawer when
     * it is true and closes it otherwise.
     */
    private boolean autoOpenDrawer = false;

    /**
     * Categories parsed from the additional-fields XML, held until the schema loader hands them to
     * the provider entity and then cleared to null.
     */
    private List<FieldCategory> additionalFieldCategories;

    /**
     * See crashFixOnKitKatOnSetEditMode
     */
    private Holder<TextView> spacerForKitKatCrashFix = new Holder<>();

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the fragment; loader callbacks post their UI work through it.
     */
    protected BaseDetailsHandler handler = new BaseDetailsHandler();

    /**
     * Turns task ids posted by the loader callbacks into UI actions; ids not listed here are
     * ignored.
     */
    protected class BaseDetailsHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while the browser is not running are dropped and not queued for
            // later.
            if (controller.isBrowserRunning()) {

                switch (msg.what) {

                    case Constants.TASK_ID_JUMP_TO_CONTACT:
                        jumpToContact(msg);
                        break;

                    case Constants.TASK_ID_DISPLAY_CLOSE_DIALOG:
                        showNotExistsDialog();
                        break;

                    case Constants.TASK_ID_ENABLE_EDIT_BUTTON:
                        enableEditButtonIfHasPermission();
                        break;

                    case Constants.TASK_ID_START_NEW_MODE:
                        defaultStartNewMode();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each subclass supplies its entity; the entity's data object type keys every loader query,
     * the form schema store and the cached type permission.
     */
    protected abstract ProviderEntity getProviderEntity();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter must know its fragment before it reports control events back through
        // TypedAdapterListener.
        TypedAdapter adapter = getAdapterMember();

        if (adapter != null) {
            adapter.setFragment(this);
        }

    }

    /**
     * Overridable so that subclasses using another adapter can have it linked in
     * onActivityCreated.
     */
    protected TypedAdapter getAdapterMember() {
        return mAdapter;
    }


    /**
     * Links the newly created object to every item the adapter marked for primary linking. The
     * eTag is taken from the second-to-last URI segment, while the object identity comes from this
     * fragment's gguid.
     */
    protected void doPrimaryLinks(String newObjectUri) {
        String[] uriParts = newObjectUri.split("/");
        String eTag = uriParts[uriParts.length - 2];

        ImplicitLinkingHelper implicitLinkingHelper = new ImplicitLinkingHelper(controller, contentResolver);
        // Forcing primary-only linking here makes every created link a primary link, whatever
        // linkWithSpecialAttribute holds.
        implicitLinkingHelper.setOnlyPrimaryLinkingAllowed(true);  //create primary link
        GwObject containedItem = getContainedObject(eTag);
        // Each item is linked separately, so a failure on one item is printed and the loop goes on
        // with the next one.
        for (GwObject item : mAdapter.getLinkToPrimaryItems()) {
            try {
                implicitLinkingHelper.createImplicitLink(containedItem, item);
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
    }

    /**
     * Method for showing the edit button based on existing edit permission.
     */
    protected void enableEditButtonIfHasPermission() {
        // Applies the permission computed by the loaders to the UI; it is reached through
        // TASK_ID_ENABLE_EDIT_BUTTON on the handler.
        boolean hasEditPermission = hasEditPermission();

        // If the user already entered edit mode but the permission check came back negative, the
        // user is told the record cannot be saved and edit mode is left; delete mode skips this.
        if (!isDeleteMode() && editMode && !hasEditPermission) {

            showAlertDialog(getString(R.string.data_object_not_saved), getString(R.string.server_error_permission_denied_no_writing_permission));

            setEditMode(false);
        }

        // Phones have no edit button, so the navigation bar and any open overflow dialog are
        // rebuilt, but only when this fragment is the active one on the top layer.
        if (isPhone) {
            if (getParentTabController().getTopLayer().getActiveFragment() == this) {
                this.setupPhoneNavigationBar();
                if (moreOverflowDialog != null) {
                    moreOverflowDialog.refresh();
                }
            }
        } else {
            if (editButton != null) {
                editButton.setEnabled(hasEditPermission);

                // On tablets the edit button is hidden altogether without permission, not just
                // disabled.
                editButton.setVisibility(hasEditPermission ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Runs through TASK_ID_START_NEW_MODE once the schema has loaded for a new record; it hides
     * the loader and opens the empty form for editing.
     */
    private void defaultStartNewMode() {
        setLoaderWithDarkenerOn(false);

        setEditMode(true);

        if (newMode) {
            TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);

            // The default getNewRecordTitleResId returns -1, so the title is only replaced when a
            // subclass gives a positive resource id.
            int resid = getNewRecordTitleResId();

            if (resid > 0) {
                mainText.setText(getString(resid));
            }
        }
    }


    /**
     * Jumps to other contact
     *
     * @param message - refer to details to show
     */
    private void jumpToContact(Message message) {
        // Opens the contact whose gguid is in the "openingContact" extra on a new layer; a message
        // without that extra does nothing.
        Bundle extras = message.getData();

        if (extras != null && extras.containsKey("openingContact")) {
            Gguid gguid = new Gguid(extras.getString("openingContact"));

            TabController tabController = getParentTabController();

            // The new layer is built as an address object with details, categories and dossier
            // fragments, all for the same gguid.
            LayerBuilder.aNewLayer(tabController, context)
                    .with(ObjectType.objectTypeAddress).with(FragmentFactory.details(gguid)).with(FragmentFactory.categories(gguid, "", -1))
                    .with(FragmentFactory.dossier(gguid)).build().create().open();
        }
    }

    /**
     * Must run before the fragment is created, because onCreate reads the gguid back from these
     * arguments.
     */
    protected void initFragment(String gguid) {
        Bundle args = new Bundle();
        args.putString(ENTRY_GGUID, gguid);

        setArguments(args);
        // Marks the fragment active as soon as its record is assigned.
        setActive(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logs the fragment's toString to the lifecycle channel.
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "" + this);

        if (savedInstanceState != null) {
            gguid = savedInstanceState.getString(ENTRY_GGUID);
        }

        // This assignment decides the final gguid: the argument value, or null when there are no
        // arguments.
        gguid = getArguments() != null ? getArguments().getString(ENTRY_GGUID) : null;

        if (gguid != null) {
            // set mode for empty record (create new record)

            if (gguid.equalsIgnoreCase(KEY_NEW)) {
                newMode = true;
                // A record that does not exist yet has no server permission to load, so editing is
                // allowed from the start.
                hasEditPermission = true;
            }
        }
    }

    @Override
    public void setLinkTo(GwObject linkTo) {
        this.linkTo = linkTo;
    }

    /**
     * Sets the permission flag for editing by self.
     *
     * @param hasEditPermission - Sets the edit permission.
     */
    public void setEditPermission(boolean hasEditPermission) {
        // Used by checkDetailsIsWriteable; only the flag is set, and the UI follows once
        // TASK_ID_ENABLE_EDIT_BUTTON is handled.
        this.hasEditPermission = hasEditPermission;
    }

    /**
     * Tests whether the current fragment has edit permission, fo example returns true if self is owner,
     * and false if self is short representative.
     *
     * @return true if self has edit permission on current record for update. Otherwise false.
     */
    public boolean hasEditPermission() {
        return hasEditPermission;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the gguid under the same key that initFragment uses for arguments.
        outState.putString(ENTRY_GGUID, gguid);

        XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "GGUID:" + gguid);
    }

    /**
     * Subclasses return true to keep enableEditButtonIfHasPermission from forcing the fragment out
     * of edit mode when permission is missing.
     */
    protected boolean isDeleteMode() {
        return false;
    }

    /**
     * Editing needs a connection: when offline only the no-connection alert is shown and the mode
     * stays unchanged.
     */
    public Command createEditCommand() {
        return new CommandWithEventLock(controller) {
            @Override
            public void executePreventBrowserEvent() {
                if (isOnline()) {
                    setEditMode(true);
                } else {
                    showNoConnectionAlertDialog();
                }
            }
        };
    }

    /**
     * Cancel leaves edit mode and then either steps back one layer for a new record or asks the
     * navigation controller to refresh the layer.
     */
    public Command createCancelCommand() {
        return new CommandWithEventLock(controller) {
            @Override
            public void executePreventBrowserEvent() {
                // When getButtonLock returns false the cancel does nothing at all.
                if (getButtonLock()) {
                    try {
                        // The keyboard is hidden before the mode switch so that no input stays
                        // open over the view-mode layout.
                        controller.hideKeyboard();

                        setEditMode(false);

                        if (newMode && !newModeFromLeftPanel) {
                            //show prev layer when in Phone portrait mode.
                            TabController tc = getParentTabController();

                            // Without a tab controller the method returns early, and the finally
                            // block still runs.
                            if (tc == null) {
                                return;
                            }

                            // At layer position 0 there is no previous layer, so the new-record
                            // layer stays visible.
                            if (tc.getCurrentLayerPosition() > 0) {
                                tc.showPreviousLayer();

                            }
                        } else {
                            navigationController.forceLayerToDoAdditionalThings();
                        }
                    } finally {
                        // The lock is freed only outside new mode; in new mode it stays held after
                        // cancel.
                        if (!newMode) {
                            freeButtonLock();
                        }
                    }
                }
            }
        };
    }

    /**
     * Default -1 means no title resource for the position list.
     */
    public int getPositionTitleResId() {
        return -1;
    }

    /**
     * The position-list loader calls methods on this result, so only subclasses that return an
     * entity may start LOADER_ID_POSITION_LIST.
     */
    public PositionEntity getPositionEntity() {
        return null;
    }

    /**
     * From KitKat (API 19) on, the list hides the keyboard on scroll and gets a footer spacer that
     * edit mode can grow.
     */
    protected void crashFixOnKitKatInit(LayoutInflater inflater, ViewGroup container, ListView list) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideKeyboardOnScroll(list);
            addSpacerToListFooter(inflater, container, list);
        }
    }

    private void hideKeyboardOnScroll(ListView list) {
        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                InputMethodManager inputManager = (InputMethodManager) XRMApplication.getAppContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Any scroll state change hides the soft keyboard when a view in the window has
                // focus.
                if (getActivity().getWindow().getCurrentFocus() != null) {
                    inputManager.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
                }
                // When the user starts dragging, focus is also cleared so that the focused field
                // does not pull the list back.
                if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    View currentFocus = getActivity().getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Adds an empty 'fake'-row to the end (footer) of the list view; its height is adjusted in
     * crashFixOnKitKatOnSetEditMode so that the last items can still be scrolled into view.
     */
    private void addSpacerToListFooter(LayoutInflater inflater, ViewGroup container, ListView list) {
        // Inflated without attaching; addFooterView attaches it below.
        TextView spacer = (TextView) inflater.inflate(R.layout.list_item_spacer, container, false);

        // Starts at zero height, so the spacer is invisible until edit mode grows it.
        spacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        // Kept in the holder so that crashFixOnKitKatOnSetEditMode can reach it later.
        spacerForKitKatCrashFix.set(spacer);

        list.addFooterView(spacer);
    }

    /**
     * Grows the footer spacer in edit mode so that the last rows can be scrolled above the
     * keyboard, and shrinks it back in view mode.
     */
    protected void crashFixOnKitKatOnSetEditMode(final boolean editMode) {
        spacerForKitKatCrashFix.execute(new ParametrizedCommand<TextView>() {

            @Override
            protected void execute(TextView spacer) {
                if (!editMode) {
                    spacer.setHeight(0);
                } else {
                    int halfScreenHeight;

                    // Phones use half the longer side, tablets half the shorter side: for
                    // 1080x1920 a phone gets 960, and for 1600x2560 a tablet gets 800.
                    if (isPhone) {
                        halfScreenHeight = Math.max(XRMApplication.screenWidth, XRMApplication.screenHeight) / 2;
                    } else {
                        halfScreenHeight = Math.min(XRMApplication.screenWidth, XRMApplication.screenHeight) / 2;
                    }

                    spacer.setHeight(halfScreenHeight);
                }
            }
        });
    }

    /**
     * Builds one CursorLoader per loader id from a content URI, a projection, a where clause with
     * parameters and a sort order; an id not handled here gets a loader with every part null.
     */
    @Override
    protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
        Uri uri = null;
        String[] selection = null;
        String where = null;
        String[] where_params = null;
        String order_by = null;

        switch (id) {
            case Constants.LOADER_ID_PERMISSION_FROM_CACHE: {
                // Same query as LOADER_ID_PERMISSION but against the cache sub-path of the record
                // URI.
                uri = getUriForPermission(true);

                selection = new String[]{
                        Permission.RIGHTOWNERGGUID.name,
                        Permission.ACCESSRIGHT.name,
                        Permission.ADDRESS_GGUID.name};

                //noinspection SpellCheckingInspection
                where = Permission.OBJECT_TYPE.name + " = ? AND " + Permission.OBJECT_GGUID.name + " = ?";
                // Permission rows are filtered by both object type and record gguid, so rows of
                // other records under the same type are excluded.
                where_params = new String[]{getProviderEntity().getDataObjectType(), gguid};
                break;
            }

            case Constants.LOADER_ID_SCHEMA:
                // Schema, additional fields and description all append the data object type to
                // their content URI and filter on it again in the where clause.
                uri = Uri.withAppendedPath(entities.schema.getContentUri(), getProviderEntity().getDataObjectType());
                where = Schema.DATA_OBJECT.name + "=?";
                where_params = new String[]{getProviderEntity().getDataObjectType()};
                break;

            case Constants.LOADER_ID_ADDITIONAL_FIELDS:
                // The where clause reuses Schema.DATA_OBJECT as the column name for the
                // additional-fields table.
                uri = Uri.withAppendedPath(entities.additionalFields.getContentUri(), getProviderEntity().getDataObjectType());

                where = Schema.DATA_OBJECT.name + "=?";

                where_params = new String[]{getProviderEntity().getDataObjectType()};

                break;

            case Constants.LOADER_ID_DESCRIPTION:
                uri = Uri.withAppendedPath(entities.description.getContentUri(), getProviderEntity().getDataObjectType());

                where = Description.DATA_OBJECT.name + "=?";
                where_params = new String[]{getProviderEntity().getDataObjectType()};

                break;

            case Constants.LOADER_ID_PERMISSION: {
                // Same projection and filter as the cached variant, but against the non-cached
                // permission path.
                uri = getUriForPermission(false);

                selection = new String[]{Permission.RIGHTOWNERGGUID.name,
                        Permission.ACCESSRIGHT.name,
                        Permission.ADDRESS_GGUID.name};

                //noinspection SpellCheckingInspection
                where = Permission.OBJECT_TYPE.name + " = ? AND " + Permission.OBJECT_GGUID.name + " = ?";
                where_params = new String[]{getProviderEntity().getDataObjectType(), gguid};
                break;
            }

            case Constants.LOADER_ID_POSITION_LIST: {
                PositionEntity pe = getPositionEntity();

                // Positions are listed under the parent record's URI and filtered by the parent id
                // field equal to this record's gguid.
                uri = pe.getListUriFor(gguid);

                where = pe.getParentIdField().name + " = ?";
                where_params = new String[]{gguid};

                // Sorted ascending by the position field when the entity has one; otherwise no
                // order is given and the provider's default applies.
                String sortedField = pe.getPositionField() != null ? pe.getPositionField().name : null;

                if (sortedField != null) {
                    order_by = sortedField + " ASC";
                }

                // The projection is the entity's short field names plus the id column.
                selection = pe.getFieldNamesShortWithId();

                break;
            }
        }

        // Built against the activity, so the fragment must be attached when a loader is created.
        return new CursorLoader(getActivity(), uri, selection, where, where_params, order_by);
    }

    /**
     * For base URI B and gguid G the result is B/G/P, or B/G/P_cache when fromCache is true, where
     * P is the permission entity's data object type.
     */
    private Uri getUriForPermission(boolean fromCache) {
        Uri contentUri = Uri.withAppendedPath(getProviderEntity().getContentUri(), gguid);

        if (fromCache) {
            contentUri = Uri.withAppendedPath(contentUri, entities.permission.getDataObjectType() + "_cache");
        } else {
            contentUri = Uri.withAppendedPath(contentUri, entities.permission.getDataObjectType());
        }
        return contentUri;
    }

    /**
     * Handles loader failures: a failed additional-fields load still moves on to the schema, and a
     * missing or refused record on the details, permission or schema loader closes the view.
     */
    @Override
    protected void handleCursorError(int loaderID, Cursor cursor) {
        // could not load permission - an exception has occurred

        if (loaderID == Constants.LOADER_ID_PERMISSION) {
            // Any failed permission load revokes edit permission, whatever the error code.
            hasEditPermission = false;
        }

        // Without this step the schema loader would never start, because it is otherwise started
        // only from the additional-fields result.
        if (loaderID == Constants.LOADER_ID_ADDITIONAL_FIELDS) {
            // Additional fields could not be loaded; go on with loading the schema.
            getLoaderManager().initLoader(Constants.LOADER_ID_SCHEMA, null, this);
        } else if (loaderID == Constants.LOADER_ID_DETAILS || loaderID == Constants.LOADER_ID_PERMISSION || loaderID == Constants.LOADER_ID_SCHEMA) {
            // "not-found", "access-denied" and "bad-request" are all treated as a record that
            // cannot be shown; other codes go to the base handler.
            if (getErrorCode(cursor).equals("not-found") || getErrorCode(cursor).equals("access-denied") || getErrorCode(cursor).equals("bad-request")) {
                // handle not-found error:
                hasEditPermission = false;

                // In this class this also renames the layer to the deleted-data tab name.
                setDataRecordNotExistsError(true);

                // The close dialog is shown through the handler, so it is skipped while the
                // browser is not running.
                messageToUIThread(handler, Constants.TASK_ID_DISPLAY_CLOSE_DIALOG, null);

                setLoaderWithDarkenerOn(false);
            } else {
                super.handleCursorError(loaderID, cursor);
            }

        } else {
            super.handleCursorError(loaderID, cursor);
        }
    }

    /**
     * @return the key under which the FormSchema is stored, by default the data object type of the entity.
     */
    protected String getFormSchemaKey() {
        // Subclasses may override this to keep a separate schema per form under the same entity.
        return getProviderEntity().getDataObjectType();
    }

    /**
     * @return the stored FormSchema, which is created and stored on first access
     */
    public final FormSchema getFormSchema() {
        // Schemas are kept in a shared store, so every fragment using the same key shares one
        // instance, and only the first caller creates it through instantiateFormSchema.
        FormSchema formSchema = FormSchema.getStoredSchema(getFormSchemaKey());

        if (formSchema == null) {
            formSchema = instantiateFormSchema();
            FormSchema.storeSchema(formSchema);
        }
        return formSchema;
    }

    public final boolean isFormSchemaLoaded() {
        // Each call goes through getFormSchema, so it may create and store the schema as a side
        // effect.
        return getFormSchema().isLoaded();
    }

    public final boolean formSchemaNotLoaded() {
        return !isFormSchemaLoaded();
    }

    /**
     * Passed to the additional-fields parser; the default null gives it no condition.
     */
    protected String getFormSchemaXMLParseCondition() {
        return null;
    }

    /**
     * @param c the cursor on the schema record
     */
    protected void loadSchemaFromCursor(Cursor c) {
        // No row loads a null schema; a row with an empty SCHEMA value loads nothing; invalid JSON
        // is logged and also loads nothing.
        if (c.moveToFirst()) {
            String schema = CursorUtility.getString(c, Schema.SCHEMA.name);

            if (Utility.isNotEmpty(schema)) {
                try {
                    JSONObject schemaObj = new JSONObject(schema);
                    getFormSchema().load(schemaObj);
                } catch (JSONException e) {
                    XrmLogger.logger().e("SCHEMA_LOADER", e);
                }
            }
        } else {
            getFormSchema().load(null);
        }
    }

    /**
     * Handles each loader result and starts the next loader in the chain, so the order of loads is
     * set here and in handleCursorError.
     */
    @Override
    protected void processCursor(int loaderID, Cursor cursor) {
        switch (loaderID) {
            case Constants.LOADER_ID_SCHEMA:
                // The order matters: the schema is loaded first, the prepared additional
                // categories are then added to the entity, and only then do the details or new
                // mode start.
                loadSchemaFromCursor(cursor);
                addPreparedFieldCategoriesToProviderEntity();
                // An existing record continues with its details, while a new record has none to
                // load and opens the empty form.
                if (!newMode) {
                    getLoaderManager().initLoader(Constants.LOADER_ID_DETAILS, null, this);
                } else {
                    messageToUIThread(handler, Constants.TASK_ID_START_NEW_MODE, null);
                }
                break;

            case Constants.LOADER_ID_PERMISSION: {
                /*
                 * Iterates through the record permissions and checks whether the current user
                 * may edit by checking the ACCESSRIGHT field (writable from 2048 on).
                 * Without an own entry, the entry of the "all" group decides.
                 */
                String self_gguid = controller.getUserProfile().getGGUID();

                // Holds the access right of the user's own row, if one is found.
                int AccessRightValue = 0;
                boolean found_self;

                boolean hasEditPermission = false;

                // An empty or missing cursor leaves found_self false and hasEditPermission false,
                // so edit permission is denied.
                if (cursor == null || cursor.getCount() <= 0) {
                    found_self = false;
                } else {
                    int cursor_count = cursor.getCount();

                    // cursor_count is already known to be positive here, so only moveToFirst
                    // decides this branch.
                    if (cursor.moveToFirst() && cursor_count > 0) {
                        int default_access_right = 0;

                        found_self = false;

                        do {
                            String rightowner = CursorUtility.getString(cursor, Permission.RIGHTOWNERGGUID.name);
                            int accessright = CursorUtility.getInt(cursor, Permission.ACCESSRIGHT.name, 0);

                            // The user's own row decides alone and ends the loop: with a group row
                            // at RIGHTS_EDIT followed by an own row at 0, permission is denied.
                            if (rightowner.equals(self_gguid)) {
                                AccessRightValue = accessright;
                                found_self = true;

                                if (AccessRightValue >= ProviderEntity.RIGHTS_EDIT) {
                                    hasEditPermission = true;
                                } else {
                                    hasEditPermission = false;
                                }
                                break;
                            } else if (rightowner.equals(group_all_gguid)) {
                                default_access_right = accessright;
                            }
                        } while (cursor.moveToNext());

                        // Without an own row the group right decides, and it defaults to 0, which
                        // means no edit permission when no group row exists.
                        if (!found_self) {
                            if (default_access_right >= ProviderEntity.RIGHTS_EDIT) {
                                hasEditPermission = true;
                            } else {
                                hasEditPermission = false;
                            }
                        }
                    }
                }

                // The field is written once, after the scan, so readers never see a half-computed
                // value.
                this.hasEditPermission = hasEditPermission;

                // The UI is updated through the handler whether permission was granted or not.
                messageToUIThread(handler, Constants.TASK_ID_ENABLE_EDIT_BUTTON, null);
            }
            break;

            case Constants.LOADER_ID_ADDITIONAL_FIELDS:
                // Loader 8 is started here whether or not a row exists. A parse error is logged
                // and the schema is still loaded, just without additional fields.
                if (cursor != null && cursor.moveToFirst()) {
                    // The XML text is read from the first row only.
                    String xmlFile = CursorUtility.getString(cursor, AdditionalFields.ADDITIONAL_FIELDS.name);

                    try {
                        AdditionalFieldsXMLParser parser = new AdditionalFieldsXMLParser();
                        // getBytes uses the platform default charset; the parse condition comes
                        // from getFormSchemaXMLParseCondition.
                        List<FieldCategory> fieldCategories = parser.parse(context, new ByteArrayInputStream(xmlFile.getBytes()), getFormSchemaXMLParseCondition());
                        addFieldCategoriesToFormSchema(fieldCategories);

                    } catch (XmlPullParserException e) {
                        XrmLogger.logger().e("", e);
                    } catch (IOException e) {
                        XrmLogger.logger().e("", e);
                    }

                }
                getLoaderManager().initLoader(Constants.LOADER_ID_SCHEMA, null, this);
                break;

            case Constants.LOADER_ID_DESCRIPTION: {
                // tp stays null when there is no description row, which leads to the permission
                // loader below.
                Integer tp = null;
                if (cursor.moveToFirst()) {
                    String us = CursorUtility.getString(cursor, Description.USER_SENSITIVE.name);
                    // Only a USER_SENSITIVE value of "false" (any case) uses
                    // OBJECT_TYPE_PERMISSION; any other value, including null, stores 0.
                    if (us != null && us.equalsIgnoreCase("false"))
                        tp = CursorUtility.getInt(cursor, Description.OBJECT_TYPE_PERMISSION.name);
                    else
                        tp = 0;
                    // The result is cached in the user profile so that checkDetailsIsWriteable can
                    // skip this loader next time.
                    this.controller.getUserProfile().setTypePermission(getProviderEntity().getDataObjectType(), tp);
                }
                // no cache values, check permission
                if (tp == null || tp == 0)
                    getLoaderManager().initLoader(Constants.LOADER_ID_PERMISSION, null, this);
                else {
                    // A non-zero type permission decides directly: for example, a tp of at least
                    // RIGHTS_EDIT grants editing and anything smaller denies it.
                    this.hasEditPermission = ((tp >= ProviderEntity.RIGHTS_EDIT) ? true : false);
                    messageToUIThread(handler, Constants.TASK_ID_ENABLE_EDIT_BUTTON, null);
                }
            }
            break;

            case Constants.LOADER_ID_POSITION_LIST:
                // The cursor is handed to the adapter together with the entity that describes its
                // columns.
                positionsCursor = cursor;
                mAdapter.addPositionList(cursor, getPositionEntity());
                positionsLoaded = true;
                break;
        }

    }

    /**
     * Adds parsed categories to the schema only when both are present and the schema is
     * unmodified; otherwise the list is only kept when none is held yet.
     */
    protected void addFieldCategoriesToFormSchema(List<FieldCategory> fieldCategories) {
        // For example, a second call after the schema was modified leaves the earlier list in
        // place, and a null list never replaces an existing one.
        if (fieldCategories != null && !getFormSchema().isModified()) {
            this.additionalFieldCategories = fieldCategories;
            getFormSchema().addFieldCategories(fieldCategories);
        } else if (additionalFieldCategories == null) {
            this.additionalFieldCategories = fieldCategories;
        }
    }

    protected List<FieldCategory> getCurrentAdditionalFieldCategories() {
        return additionalFieldCategories;
    }

    protected void setCurrentAdditionalFieldCategories(
            List<FieldCategory> additionalFieldCategories) {
        this.additionalFieldCategories = additionalFieldCategories;
    }

    /**
     * The categories are handed over once and then cleared, so a later schema load does not add
     * them to the entity again.
     */
    protected void addPreparedFieldCategoriesToProviderEntity() {
        if (additionalFieldCategories != null) {
            getProviderEntity().addFieldCategoriesToEntity(getActivity().getApplicationContext(), additionalFieldCategories);
            additionalFieldCategories = null;
        }
    }

    /**
     * Here we track whether the current details data object can modify by self or not, self is
     * noted as short-representative of the data object (appointment, task, todo, etc.).
     */
    public void checkDetailsIsWriteable(Cursor cursor) {
        // An empty cursor skips the record columns and goes straight to the cached type
        // permission.
        if (cursor.moveToFirst()) {
            boolean isSyncRecord = CursorUtility.getBoolean(cursor, Appointment.ISSYNCRECORD.name);
            if (!isSyncRecord) {
                // WRITABLE equal to 1 grants editing and any other value denies it; a null value
                // falls through to the type permission.
                Integer writable = CursorUtility.getInt(cursor, Contact.WRITABLE.name);
                if (writable != null) {
                    setEditPermission(writable == 1);
                    messageToUIThread(handler, Constants.TASK_ID_ENABLE_EDIT_BUTTON, null);
                    return;
                }
            } else {
                // Sync records in other subclasses fall through to the type permission.
                if (this instanceof AppointmentDetailsFragment) {
                    setEditPermission(!((AppointmentDetailsFragment) this).isSelfExternalOwnerDecline());
                    messageToUIThread(handler, Constants.TASK_ID_ENABLE_EDIT_BUTTON, null);
                    return;
                }
            }
        }
        // A null cached value starts the description loader, 0 starts the record-level permission
        // loader, and any other value is compared with RIGHTS_EDIT directly.
        Integer type = controller.getUserProfile().getTypePermission(getProviderEntity().getDataObjectType());
        if (type == null)
            getLoaderManager().initLoader(Constants.LOADER_ID_DESCRIPTION, null, this);
        else {
            if (type == 0)
                getLoaderManager().initLoader(Constants.LOADER_ID_PERMISSION, null, this);
            else {
                this.hasEditPermission = ((type >= ProviderEntity.RIGHTS_EDIT) ? true : false);
                messageToUIThread(handler, Constants.TASK_ID_ENABLE_EDIT_BUTTON, null);
            }
        }
    }

    /**
     * Subclasses override this; the default null is also what the save overflow item receives.
     */
    public Command createSaveCommand() {
        return null;
    }

    /**
     * Hook method to do some linking after the object creation.
     *
     * @param newObjectsUri - created data objects URI, using for determine the
     *                      object ID
     */
    public void doImplicitLinking(String newObjectsUri) {
        if (linkTo != null) {
            try {
                String[] uri_parts = newObjectsUri.split("/");

                String e_tag = uri_parts[uri_parts.length - 2];

                GwObject object = getContainedObject(e_tag);

                ImplicitLinkingHelper implicitLinkingHelper = new ImplicitLinkingHelper(controller, contentResolver);
                // A primary link is created only when linkWithSpecialAttribute was set through
                // setLinkWithSpecialAttribute.
                implicitLinkingHelper.setOnlyPrimaryLinkingAllowed(linkWithSpecialAttribute);
                implicitLinkingHelper.createImplicitLink(object, linkTo);

                // Reached only when createImplicitLink did not throw; a failed link leaves the
                // layers untouched.
                forceDossierRefreshOnAllLayers();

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
    }

    protected void forceDossierRefreshOnAllLayers() {
        // Stores forceReloadAtReopen = true on every layer so that each one reloads when it is
        // shown again.
        saveToAllLayers(new SaveToLayerCommand<>("forceReloadAtReopen", true));
    }

    @Override
    protected ObjectType getGwObjectType() {
        // The entity's data object type string is mapped to an ObjectType.
        return ObjectType.fromString(getProviderEntity().getDataObjectType());
    }

    public GwObject getContainedObject() {
        // Identifies the shown record by gguid and object type, without an eTag.
        return new GwObject(new Gguid(gguid), getGwObjectType());
    }

    public GwObject getContainedObject(String eTag) {
        return new GwObject(new Gguid(gguid), getGwObjectType(), eTag);
    }

    public Command createReportCommand() {
        return new Command() {
            @Override
            public void execute() {
                // The report dialog receives the data object type and record gguid.
                showReportDialog(getProviderEntity().getDataObjectType(), gguid);
            }
        };
    }

    public Command createQuestionnaireCommand() {
        return new Command() {
            @Override
            public void execute() {
                showQuestionnaireDialog(getContainedObject());
            }
        };
    }

    /**
     * The photo upload is tied to the shown record.
     */
    public Command createAddPhotoCommand() {
        return new Command() {
            @Override
            public void execute() {
                startUploadPhoto(getContainedObject());
            }
        };
    }

    @Override
    public Command createNavigationBarLeftCommand() {

        // In edit mode of an existing record the left navigation button cancels editing; a new
        // record keeps the base command.
        if (editMode && !newMode) {
            return createCancelCommand();
        }

        return super.createNavigationBarLeftCommand();
    }

    @Override
    public View.OnLongClickListener getNavigationBarLeftOnLongClickListener() {
        // No long-click action is offered while editing.
        if (editMode) {
            return null;
        }
        return super.getNavigationBarLeftOnLongClickListener();
    }

    /**
     * Final so that the split between view-mode and edit-mode items cannot be bypassed; subclasses
     * override the two populate methods.
     */
    @Override
    public final void populateMoreOverflow() {
        super.populateMoreOverflow();

        // A new record always gets the edit-mode overflow, even before setEditMode(true) runs.
        if (!editMode && !newMode) {
            populateViewModeMoreOverflow();
        } else {
            populateEditModeMoreOverflow();
        }
    }

    public void populateEditModeMoreOverflow() {
        // Added even when createSaveCommand returns null.
        this.moreOverflowItems.add(new DialogListItem(R.string.save, R.drawable.toolbar_save, createSaveCommand()
                , MOREOVERFLOW_WEIGHT_EDIT_SAVE));
    }

    public void populateViewModeMoreOverflow() {
        // Only phones get an edit item here; tablets use the edit button.
        if (hasEditPermission() && isPhone) {
            this.moreOverflowItems.add(new DialogListItem(R.string.option_dialog_edit, R.drawable.toolbar_edit, createEditCommand()
                    , MOREOVERFLOW_WEIGHT_EDIT_SAVE));
        }

        if (hasReport()) {
            this.moreOverflowItems.add(new DialogListItem(R.string.report_moreoverflow, R.drawable.toolbar_report, createReportCommand()
                    , MOREOVERFLOW_WEIGHT_REPORT));
        }

        if (hasQuestionnaire()) {
            this.moreOverflowItems.add(new DialogListItem(R.string.questionnaire, R.drawable.toolbar_questionnaire, createQuestionnaireCommand()
                    , MOREOVERFLOW_WEIGHT_QUESTIONNAIRE));
        }
    }

    /**
     * Reports are offered only if the user may create reports, and never on questionnaire details.
     */
    protected boolean hasReport() {
        // no report is offered on questionnaire details

        if (this instanceof QuestionaireDetailsFragment) {
            return false;
        }

        return Entities.getInstance().report.hasCreatePermission();
    }

    protected boolean hasQuestionnaire() {
        return Entities.getInstance().questionaire.hasCreatePermission();
    }

    /**
     * Method manages buttons and sets overflow button visible or invisible depending on whether
     * we are in edit mode, or not.
     *
     * @param editMode - edit mode on/off
     */
    protected void setButtons(boolean editMode) {
        // Only tablets have the overflow button handled here; it is hidden in edit mode and shown
        // only when there are overflow items.
        if (!isPhone) {
            if (editMode) {
                overflowButton.setVisibility(View.GONE);
            } else {
                overflowButton.setVisibility(moreOverflowItems.size() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public String getLeftButtonName() {
        // Returns null while editing or detached, so no name is shown then.
        if (!isDetached() && !editMode) {
            return super.getLeftButtonName();
        }

        return null;
    }

    @Override
    public Drawable getLeftButtonDrawable() {
        if (!isDetached()) {
            // In edit mode the left button shows the toolbar_x drawable; a detached fragment gets
            // null.
            if (editMode) {
                return resources.getDrawable(R.drawable.toolbar_x);
            } else {
                return super.getLeftButtonDrawable();
            }
        }

        return null;
    }

    @Override
    public void onDestroy() {
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "" + this);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "" + this);

        super.onPause();
    }

    @Override
    public String getFragmentTitle() {
        // Null once the fragment is detached from its activity.
        return getActivity() != null ? getString(R.string.details) : null;
    }

    /**
     * onDestroyView is only called if onCreateView has returned a non-null view.
     *
     * At this stage, All variable containing view elements must be null to prevent memory leaks.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, getFragmentTag());

        ((XRMBrowser) getActivity()).hideActionBar(false);

        // The view references are cleared so that they do not outlive the destroyed view.
        list = null;

        editButton = null;

        saveButton = null;
        cancelButton = null;

        header = null;
        footer = null;
    }

    /**
     * Default -1 leaves the title unchanged in defaultStartNewMode.
     */
    protected int getNewRecordTitleResId() {
        return -1;
    }

    protected void onDownloadTaskError(Exception e, String gguid) {
        // Starts from the generic "not processed" message and only replaces it for known cases.
        int errorMsgResId = R.string.server_error_request_not_processed;

        // A ServerException with code "not-found" (any case) shows the document-not-found text.
        if (e instanceof ServerException && ((ServerException)e).getErrorCode().equalsIgnoreCase("not-found")) {
            errorMsgResId = R.string.server_error_document_not_found;
        } else if (e instanceof FileNotFoundException) {
            // A FileNotFoundException whose message contains "EBUSY" gets the busy text; every
            // other one gets the no-SD-card text.
            if (e.getMessage() != null && e.getMessage().contains("EBUSY")) { //$NON-NLS-1$
                errorMsgResId = R.string.error_ebusy;
            } else {
                errorMsgResId = R.string.no_sdcard;
            }
        }

        showAlertDialog(getString(R.string.error), getString(errorMsgResId));
    }

    @Override
    protected String getLoaderText() {

        if (isQuestionnaireLoaderText) {
            return getString(R.string.creating_questionnaire);
        }

        // The loading text is built around the fragment title.
        return getString(R.string.loading_with_param_singular, getFragmentTitle());
    }

    protected void setSendToServerText(boolean isSendToServer) {
        this.send_data_to_server = isSendToServer;
        // The loader text is refreshed at once so that the new flag shows.
        refreshLoaderText();
    }

    @Override
    public void setQuestionnaireLoaderText(boolean b) {
        // Only the flag is set; the text changes on the next getLoaderText call.
        this.isQuestionnaireLoaderText = b;
    }

    @Override
    protected void setDataRecordNotExistsError(boolean on) {
        super.setDataRecordNotExistsError(on);

        // Setting the error renames the layer, while clearing it leaves the name as it is.
        if (on) {
            getLayer().setLayerName(resources.getString(R.string.deleted_data_tab_name));
        }
    }

    @Override
    protected void hideButtons() {
        super.hideButtons();
        // The footer's dossier button is only reachable when a footer was inflated.
        if (footer != null) {
            hideButton(footer.findViewById(R.id.dossierOpen));
        }
        hideButton(editButton);
        hideButton(saveButton);
    }

    /**
     * Always throws Defect, so callers must not ask a details fragment for a new-entity layer.
     */
    @Override
    protected Layer getNewEntityLayer(TabController tabController, GwObject linkTo) {
        throw new Defect();
    }

    @Override
    protected void clearAdapters() {
        // Clears the data held by the adapter.
        mAdapter.clearData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Outside edit mode, any forced darkening on the left panel is turned off.
        if (!editMode) {
            getLayer().getLeftPanel().setForcedDarkener(false);
        }

        // On phones the drawer follows autoOpenDrawer from the last rebuild.
        if (isPhone) {
            openCloseDrawer();
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void openCloseDrawer() {
        if (autoOpenDrawer) {
            getParentTabController().requestDrawerOpen();
        } else {
            getParentTabController().requestDrawerClose();
        }
    }

    /**
     * Copies the rebuild's selected gguid into the arguments; this requires arguments to exist
     * whenever "selectedGguid" is present.
     */
    @Override
    public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
        super.onRestoreAtRebuild(saveDataForRebuild);

        if (saveDataForRebuild.containsKey("selectedGguid")) {
            String selectedGGUID = saveDataForRebuild.getString("selectedGguid");
            Bundle args = getArguments();
            args.putString(ENTRY_GGUID, selectedGGUID);
            setArguments(args);
        }

        // Missing DRAWER_OPEN means the drawer is closed.
        autoOpenDrawer = saveDataForRebuild.getBoolean("DRAWER_OPEN", false);
    }

    /**
     * Empty default; subclasses that open a date picker override it.
     */
    @Override
    public void openDatePickerDialogFor(DateEditControl data) {

    }

    /**
     * Empty default; subclasses that react to checkbox changes override it.
     */
    @Override
    public void onCheckboxChange(CheckboxControl cdata, boolean checked) {

    }

    protected boolean isParallelEditingError() {
        return parallelEditingError;
    }

    /**
     * Sets the parallel editing error flag and refreshes the left panel on tablets when it is set.
     */
    protected void setParallelEditingError(boolean parallelEditingError) {
        // Setting the flag on a tablet refreshes the left panel so that it shows the new state;
        // clearing it does not refresh.
        this.parallelEditingError = parallelEditingError;
        if (parallelEditingError && !isPhone) {
            getLayer().getLeftPanel().refresh();
        }
    }

    /**
     * A missing GWNOTESFORMAT counts as 0; only for format 0 is the server version check run and
     * its result passed to the adapter.
     */
    protected void checkNotesFieldEditable(Cursor cursor) {
        int format = CursorUtility.getInt(cursor, BaseDetailsEntity.GWNOTESFORMAT.name, 0);
        mAdapter.setGWNOTESFORMATIsZero(format == 0);
        if(format == 0){
            // Calls Utility.checkServerVersion with 13, 0 and 8 and hands the result to the
            // adapter.
            mAdapter.setIsServerVersionAppropriate(Utility.checkServerVersion(getActivity(), 13, 0, 8));
        }
    }

    /**
     * @param linkWithSpecialAttribute - primary linking
     */
    public void setLinkWithSpecialAttribute(boolean linkWithSpecialAttribute) {
        // Read by doImplicitLinking to choose whether the link to linkTo is primary.
        this.linkWithSpecialAttribute = linkWithSpecialAttribute;
    }

    @Override
    public boolean isInEditMode() {
        // A new record counts as being edited even before edit mode is switched on.
        return editMode || newMode;
    }

    @Override
    public void cancelEditMode() {
        // Runs the same command as the cancel button, including its lock check.
        createCancelCommand().execute();
    }

    /**
     * Called by getFormSchema only when no schema is stored yet under getFormSchemaKey.
     */
    protected abstract FormSchema instantiateFormSchema();

    /**
     * Builds overflow items that create a new linked record or upload a photo for the shown
     * record.
     */
    class MoreOverFlowItemFactory {

        public static final int MEMO_CREATE_AND_LINK = 0;
        public static final int TASK_CREATE_AND_LINK = 1;
        public static final int APPOINTMENT_CREATE_AND_LINK = 2;
        public static final int OPPORTUNITY_CREATE_AND_LINK = 3;


        TabController tabController;

        /**
         * The tab controller is captured once, so a factory should be created while the fragment
         * has a parent tab controller.
         */
        public MoreOverFlowItemFactory() {
            this.tabController = getParentTabController();
        }

        /**
         * Returns null when the user lacks create permission or, for tasks and appointments, when
         * the matching license flag is set; an unknown id throws Defect.
         */
        public DialogListItem getCommonItem(int addMemoTaskCreateAndLink) {
            Command cmd;
            DialogListItem ret = null;
            switch (addMemoTaskCreateAndLink) {
                case MEMO_CREATE_AND_LINK:
                    if (entities.document.hasCreatePermission()) {
                        cmd = new CommandWithEventLock(controller) {
                            @Override
                            public void executePreventBrowserEvent() {
                                // Each create command opens a new layer with a new-entity details
                                // fragment linked to the shown record.
                                LayerBuilder.aNewLayer(tabController, context)
                                        .with(ObjectType.objectTypeDocument).with(FragmentFactory.newEntityDetails()).linktTo(getContainedObject()).name(FragmentFactory.newEntity())
                                        .build().create().open();
                            }
                        };
                        ret = new DialogListItem(R.string.memo, R.drawable.toolbar_new_memo, cmd, MOREOVERFLOW_WEIGHT_MEMO);
                    }
                    break;
                case TASK_CREATE_AND_LINK:
                    // The task item is left out when isExchangeConnectTaskLicensed returns true.
                    if (!controller.getUserProfile().isExchangeConnectTaskLicensed() && entities.task.hasCreatePermission()) {
                        cmd = new CommandWithEventLock(controller) {
                            @Override
                            public void executePreventBrowserEvent() {
                                LayerBuilder.aNewLayer(tabController, context)
                                        .with(ObjectType.objectTypeTask).with(FragmentFactory.newEntityDetails()).linktTo(getContainedObject()).name(FragmentFactory.newEntity())
                                        .build().create().open();
                            }
                        };
                        ret = new DialogListItem(R.string.follow_up, R.drawable.toolbar_new_task, cmd, MOREOVERFLOW_WEIGHT_TASK);
                    }
                    break;
                case APPOINTMENT_CREATE_AND_LINK:
                    // The appointment item is left out when isExchangeConnectAppointmentLicensed
                    // returns true.
                    if (!controller.getUserProfile().isExchangeConnectAppointmentLicensed() && entities.appointment.hasCreatePermission()) {
                        cmd = new CommandWithEventLock(controller) {
                            @Override
                            public void executePreventBrowserEvent() {
                                LayerBuilder.aNewLayer(tabController, context)
                                        .with(ObjectType.objectTypeAppointment).with(FragmentFactory.newEntityDetails()).linktTo(getContainedObject()).name(FragmentFactory.newEntity())
                                        .build().create().open();
                            }
                        };
                        ret = new DialogListItem(R.string.appointment, R.drawable.toolbar_new_appointment, cmd, MOREOVERFLOW_WEIGHT_APPOINTMENT);
                    }
                    break;
                case OPPORTUNITY_CREATE_AND_LINK:
                    if (entities.opportunity.hasCreatePermission()) {
                        cmd = new CommandWithEventLock(controller) {
                            @Override
                            public void executePreventBrowserEvent() {
                                LayerBuilder.aNewLayer(tabController, context)
                                        .with(ObjectType.objectTypeOpportunity).with(FragmentFactory.newEntityDetails()).linktTo(getContainedObject()).name(FragmentFactory.newEntity())
                                        .build().create().open();
                            }
                        };
                        ret = new DialogListItem(R.string.opportunity, R.drawable.toolbar_new_opportunity, cmd, MOREOVERFLOW_WEIGHT_OPPORTUNITY);
                    }
                    break;
                case PHOTO_UPLOAD_AND_LINK:
                    // Photo upload requires document create permission, since the photo is stored
                    // as a document.
                    if (entities.document.hasCreatePermission()) {
                        ret = new DialogListItem(R.string.import_photo, R.drawable.toolbar_camera, createAddPhotoCommand(), MOREOVERFLOW_WEIGHT_PHOTO);
                    }
                    break;
                default:
                    throw new Defect("The following item ide not valid itemId: " + addMemoTaskCreateAndLink);
            }
            return ret;
        }

        /**
         * Handled by getCommonItem like the other ids, even though it is declared after the
         * method.
         */
        public static final int PHOTO_UPLOAD_AND_LINK = 4;

    }
}
