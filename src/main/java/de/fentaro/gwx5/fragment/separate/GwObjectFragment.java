/*
 * Abstract details screen that loads one data object, picked by a gguid and an object type,
 * through a chain of cursor loaders and passes the rows to an adapter supplied by a subclass. Once
 * the activity exists it starts the additional-fields loader, unless the form schema is already
 * loaded. That result starts the schema loader, then the permission loader if the type has a
 * permission URI, then the details loader. At every step the object type gets the first chance to
 * create or process a loader, and this class's defaults run only when it declines. Not-found,
 * access-denied or bad-request errors post a close dialog through a Handler.
 */
package de.fentaro.gwx5.fragment.separate;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.field.AdditionalFieldsXMLParser;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.dialog.flexible.MessageDialog;
import de.fentaro.gwx5.orm.builders.DummyEntityBuilder;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;
import de.fentaro.gwx5.orm.entities.DummyEntityORM;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.AdditionalFields;
import de.fentaro.gwx5.provider.entity.Permission;
import de.fentaro.gwx5.provider.entity.Schema;
import de.fentaro.gwx5.provider.entity.Ugr;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.LinkedContactHelper;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public abstract class GwObjectFragment extends FragmentBase implements
		LoaderManager.LoaderCallbacks<Cursor>,
		LinkedContactHelper.LinkedContactListHelperFragment, AdapterView.OnItemClickListener {

	/**
	 * Bundle keys shared by the fragment arguments, the saved instance state and the bundle handed
	 * to the object type's loader factory.
	 */
	public static final String ENTRY_GGUID = "ENTRY_GGUID";
	public static final String ENTRY_OBJECT_TYPE = "ENTRY_OBJECT_TYPE";
	
	/**
	 * Restored from rebuild data under "DRAWER_OPEN" and read in onCreateView to open or close the
	 * parent tab's drawer.
	 */
	private boolean autoOpenDrawer = false;

	protected BaseDetailsAdapter adapter;
	/**
	 * Stays nullGguid until initFragment sets it or onCreate restores it from a bundle.
	 */
	protected Gguid gguid = Gguid.nullGguid;

	protected ObjectType gwObjectType;
	/**
	 * A dummy entity stands for "no parent": dontHaveParent tests for DummyEntityORM, and
	 * setParent ignores null, so this field never becomes null.
	 */
	protected BaseEntityORM parent = (new DummyEntityBuilder()).build();

	protected String fragmentTitle;
	protected Gguid selectedParticipant;
	protected String loaderText;
	/**
	 * Shared guard for startAdditionalFieldsAsInitialLoader and startInitialLoader, so at most one
	 * of them starts the loader chain per instance.
	 */
	protected boolean initialLoaderStarted;
	protected String personInChargeGguid = "";
	protected String personInChargeName = "";

	protected LinkedContactHelper linkedContactHelper;
	/**
	 * Categories parsed from the additional-fields XML, held until the schema cursor is processed,
	 * then pushed into the details entity and cleared.
	 */
	private List<FieldCategory> additionalFieldCategories;

	/**
	 * Called from every onCreate, so a recreated fragment gets a fresh adapter.
	 */
	protected abstract BaseDetailsAdapter createAdapter();

	protected Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while the controller reports the browser as not running are
			// dropped, not queued.
			if (controller.isBrowserRunning()) {
				onHandleMessage(msg);
			}
		}
	};

	protected void onHandleMessage(Message msg) {
		// Only the close-dialog task is acted on; subclasses may override to handle other what
		// values.
		switch (msg.what) {
		case Constants.TASK_ID_DISPLAY_CLOSE_DIALOG:
			showCloseDialog();
			break;
		default:

			break;
		}
	}

	private void showCloseDialog() {
		MessageDialog dialog = MessageDialog.createMessageOnlyDialog(
				getString(R.string.cant_access_data_object),
				getString(R.string.data_object_no_longer_exists));
		// The cancel command closes the whole fragment, since the record it shows cannot be
		// loaded.
		dialog.setCancelCommand(new Command() {

			@Override
			public void execute() {
				closeFragment();

			}
		});
		dialog.show(getFragmentManager());

	}

	/**
	 * Writes the same values to the fields and the arguments, so onCreate restores identical state
	 * after the system recreates the fragment.
	 */
	protected void initFragment(Gguid gguid, ObjectType gwObjectType) {
		Bundle b = new Bundle();
		b.putSerializable(ENTRY_GGUID, gguid);
		this.gguid = gguid;
		b.putParcelable(ENTRY_OBJECT_TYPE, gwObjectType);
		this.gwObjectType = gwObjectType;

		setArguments(b);
		setActive(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state takes priority over the original arguments; both use the keys written by
		// initFragment and onSaveInstanceState.
		Bundle argBundle = (savedInstanceState == null) ? getArguments()
				: savedInstanceState;

		if (argBundle != null) {
			gguid = (Gguid) argBundle.getSerializable(ENTRY_GGUID);
			gwObjectType = argBundle.getParcelable(ENTRY_OBJECT_TYPE);
		}
		adapter = createAdapter();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container,
				savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_details, container,
				false);

		if (isPhone) {
			view.findViewById(R.id.details_header).setVisibility(View.GONE);
			setupPhoneNavigationBar();
		}

		// getDefaultLoaderText uses getFragmentTitle, which needs the activity and gwObjectType,
		// so this must run after onCreate.
		loaderText = getDefaultLoaderText();
		((ViewGroup) rootView.findViewById(R.id.fragmentContent))
				.addView(view);

		// The participant selection starts out as the logged-in user.
		selectedParticipant = new Gguid(controller.getUserProfile().getGGUID());
		
		View footer = inflater.inflate(R.layout.placeholder_for_listview, null);
		ListView lv = (ListView) view.findViewById(R.id.listDetails);
		// The placeholder footer pads the list below its last row.
		lv.addFooterView(footer);
		
		

		openCloseDrawer();

		return rootView;
	}
	
	private void openCloseDrawer(){
		if (autoOpenDrawer) {
			getParentTabController().requestDrawerOpen();

		} else {
			getParentTabController().requestDrawerClose();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setupListView uses getView(), which is only available once onCreateView has returned.
		setupListView();
		
		setLinkedContactHelper();
		startAdditionalFieldsAsInitialLoader();
	}

	
	
	private void setupListView() {
		ListView listView = (ListView) getView().findViewById(R.id.listDetails);
		listView.setOnItemClickListener(this);

		// The adapter gets the parent as it is at this point; a later setParent only changes the
		// field.
		adapter.setParentEntity(parent);
		adapter.setFragment(this);
		listView.setAdapter(adapter);
		
		// Empty by default; subclasses may override it, and here both arguments are the same list.
		crashFixOnKitKat(listView, listView);
	}

	protected void setLinkedContactHelper() {
		linkedContactHelper = gwObjectType.createLinkedContactHelper(this);
	}

	private void startAdditionalFieldsAsInitialLoader() {
		
		// When the schema is already loaded this does nothing, and startInitialLoader, which
		// requires a loaded schema, begins the chain at the permission or details step instead.
		if (!initialLoaderStarted && !isFormSchemaLoaded()) {
			getLoaderManager().initLoader(Constants.LOADER_ID_ADDITIONAL_FIELDS, null,
					this);
			setLoaderWithDarkenerOn(true);
			initialLoaderStarted = true;

		}
	}

	protected void crashFixOnKitKat(ListView listView, ListView structure) {

	}

	public LinkedContactHelper getLinkedContactHelper() {
		return linkedContactHelper;
	}

	
	public final boolean isFormSchemaLoaded() {
		return getFormSchema().isLoaded();
	}

	
	public final FormSchema getFormSchema() {
		// Schemas are cached in a static store keyed by the object type's form schema key; the
		// first access creates and stores one, and later callers with that key share it.
		FormSchema formSchema = FormSchema.getStoredSchema(gwObjectType
				.getFormSchemaKey());
		if (formSchema == null) {
			formSchema = gwObjectType.createFormSchema(context);
			FormSchema.storeSchema(formSchema);
		}
		return formSchema;
	}

	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle bundle) {
		// The object type returns null for ids it does not handle, and only then do the defaults
		// below apply; an id not listed below also yields null.
		Loader<Cursor> loader = createObjectTypeLoader(id, bundle);

		if (loader == null) {
			switch (id) {
			case Constants.LOADER_ID_SCHEMA:
				loader = createSchemaLoader();
				break;
			case Constants.LOADER_ID_ADDITIONAL_FIELDS:
				loader = createAdditionalFieldsLoader();
				break;
			case Constants.LOADER_ID_DETAILS:
				loader = createDetailsLoader();
				break;
			case Constants.LOADER_ID_PERMISSION:
				loader = createPermissionLoader();
			}
		}
		return loader;
	}

	private Loader<Cursor> createObjectTypeLoader(int id, Bundle bundle) {
		if (bundle == null) {
			bundle = new Bundle();
		}
		// The gguid is always added, so the object type's loaders know which record to query; a
		// caller's bundle is modified in place.
		bundle.putSerializable(ENTRY_GGUID, gguid);
		return gwObjectType.onCreateLoader(id, this, bundle);
	}

	private Loader<Cursor> createSchemaLoader() {
		// Queries the schema provider under a URI ending in the data object type and filters on
		// the same value.
		return new CursorLoader(getActivity(),
				Uri.withAppendedPath(entities.schema.getContentUri(),
						gwObjectType.getDataObjectType()), null,
				Schema.DATA_OBJECT.name + "=?",
				new String[] { gwObjectType.getDataObjectType() }, null);
	}

	private Loader<Cursor> createAdditionalFieldsLoader() {
		return new CursorLoader(getActivity(),
				Uri.withAppendedPath(entities.additionalFields.getContentUri(),
						gwObjectType.getDataObjectType()), null,
				Schema.DATA_OBJECT.name + "=?",
				new String[] { gwObjectType.getDataObjectType() }, null);
	}

	private CursorLoader createPermissionLoader() {

		// URI is the type's content URI for the parent, then the record id, then the permission
		// object type; only right owner and access right are projected, filtered by object type
		// and record gguid.
		return new CursorLoader(
				getActivity(),
				Uri.withAppendedPath(
						Uri.withAppendedPath(
								gwObjectType.getContentUri(parent.getGguid()), gguid.idAsText)
								, entities.permission.getDataObjectType()),
				new String[] { Permission.RIGHTOWNERGGUID.name,
						Permission.ACCESSRIGHT.name },
				Permission.OBJECT_TYPE.name + " = ? AND "
						+ Permission.OBJECT_GGUID.name + " = ?", new String[] {
						gwObjectType.getDataObjectType(), gguid.idAsText },
				null);
	}

	private Loader<Cursor> createDetailsLoader() {

		return new CursorLoader(getActivity(), Uri.withAppendedPath(
				gwObjectType.getContentUri(parent.getGguid()),gguid.idAsText),
				null, ProviderEntity.GGUID.name + " = ?",
				new String[] { gguid.idAsText }, null);
	}

	@Override
	final protected void processCursor(int loaderID, Cursor cursor) {
		// The object type may consume the cursor; otherwise doProcessCursor runs, which throws
		// Defect for the permission loader, so whoever uses that loader must process its cursor in
		// the object type or an override.
		boolean processed = gwObjectType.doProcessCursor(loaderID, cursor,
				adapter);
		if (!processed) {
			doProcessCursor(loaderID, cursor);
		}
		// Checked separately, so the object type can process a cursor and still let the default
		// chaining below run, or suppress it.
		boolean afterProcessed = gwObjectType.afterLoaderProcessed(loaderID, this);
		if (!afterProcessed) {
			afterLoaderProcessed(loaderID, cursor);
		}

	}

	@Override
	protected void handleCursorError(int loaderId, Cursor cursor) {

		// A failed additional-fields load is not fatal: the schema is still loaded.
		if (loaderId == Constants.LOADER_ID_ADDITIONAL_FIELDS) {
			getLoaderManager()
					.initLoader(Constants.LOADER_ID_SCHEMA, null, this);
		}

		else if ((loaderId == Constants.LOADER_ID_SCHEMA)
				|| (loaderId == Constants.LOADER_ID_DETAILS)|| (loaderId == Constants.LOADER_ID_PERMISSION)) {
			handleNotFoundAccessDeniedError(loaderId, cursor);
		}

		else {
			super.handleCursorError(loaderId, cursor);
		}

	}

	protected void handleNotFoundAccessDeniedError(int loaderId, Cursor cursor) {
		if (getErrorCode(cursor).equals("not-found")
				|| getErrorCode(cursor).equals(
						"access-denied")
				|| getErrorCode(cursor).equals("bad-request")) {
			// Marks the record as missing before the dialog is posted; the darkener is switched
			// off after both branches.
			setDataRecordNotExistsError(true);
			displayCloseDialog();
		} else {
			super.handleCursorError(loaderId, cursor);
		}
		setLoaderWithDarkenerOn(false);
	}

	protected void doProcessCursor(int loaderID, Cursor cursor) {
		switch (loaderID) {
		case Constants.LOADER_ID_SCHEMA:
			processSchema(cursor);
			break;
		case Constants.LOADER_ID_ADDITIONAL_FIELDS:
			processAdditionalFields(cursor);
			break;
		case Constants.LOADER_ID_DETAILS:
			processDetails(cursor);
			break;
		default:
			throw new Defect("Loader returned, but not processed! ID: "
					+ loaderID);
		}
	}

	protected void afterLoaderProcessed(int loaderID, Cursor cursor) {
		// Chain: additional fields, then schema, then permission if used, then details;
		// restartLoader discards earlier results for each id.
		switch (loaderID) {

		case Constants.LOADER_ID_SCHEMA:
			startLoadDetail();
			break;
		case Constants.LOADER_ID_PERMISSION:
			getLoaderManager().restartLoader(Constants.LOADER_ID_DETAILS,null,this);
		break;
		case Constants.LOADER_ID_ADDITIONAL_FIELDS:
			getLoaderManager()
			.restartLoader(Constants.LOADER_ID_SCHEMA, null, this);
			break;

		default:
			break;
		}
	}

	
	protected void startLoadDetail() {
		// With a permission URI, details load only after the permission cursor has been processed.
		if (gwObjectType.hasPermissionUri()){
			getLoaderManager().restartLoader(Constants.LOADER_ID_PERMISSION, null, this);
		} else {
			getLoaderManager().restartLoader(Constants.LOADER_ID_DETAILS, null, this);
		}
	}

	private void processSchema(Cursor cursor) {
		// The schema must be loaded before stored categories are added to the details entity.
		loadSchemaFromCursor(cursor);
		addPreparedFieldCategoriesToProviderEntity();
	}

	private void processAdditionalFields(Cursor cursor) {

		// A null or empty cursor adds nothing; XML parse and IO errors are only logged, so the
		// chain still continues to the schema.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String additionalFields = CursorUtility.getString(cursor,
						AdditionalFields.ADDITIONAL_FIELDS.name);

				try {
					addFieldCategoriesToFormSchema(new AdditionalFieldsXMLParser().parse(
							context,
							new ByteArrayInputStream(additionalFields
									.getBytes()), gwObjectType
									.getFormSchemaXMLParseCondition()));

				} catch (XmlPullParserException e) {
					XrmLogger.logger().e("", e);

				} catch (IOException e) {
					XrmLogger.logger().e("", e);

				}
			}
		}
	}

	private void loadSchemaFromCursor(Cursor cursor) {
		// An empty cursor loads null; a row whose schema text is empty or is not valid JSON leaves
		// the schema without a load call.
		if (cursor.moveToFirst()) {
			String s = CursorUtility.getString(cursor, Schema.SCHEMA.name);
			if (Utility.isNotEmpty(s)) {
				try {

					getFormSchema().load(new JSONObject(s));
				} catch (JSONException e) {
					XrmLogger.logger().e("SCHEMA_LOADER", e);
				}
			}
		} else {
			getFormSchema().load(null);
		}
	}

	private void addPreparedFieldCategoriesToProviderEntity() {
		if (additionalFieldCategories != null) {
			gwObjectType.getDetailsEntity().addFieldCategoriesToEntity(
					getActivity().getApplicationContext(),
					additionalFieldCategories);
			additionalFieldCategories = null;
		}
	}

	private void addFieldCategoriesToFormSchema(List<FieldCategory> fcs) {

		// Categories go into the schema only while it is unmodified; otherwise they are kept for
		// the entity only if none are pending.
		if (fcs != null && !getFormSchema().isModified()) {
			additionalFieldCategories = fcs;
			getFormSchema().addFieldCategories(fcs);
		} else if (additionalFieldCategories == null){
			additionalFieldCategories = fcs;
		}

	}

	protected void checkNotesFieldEditable(Cursor cursor){

		// A missing GWNOTESFORMAT column counts as 0; only in that case is the server version
		// checked with 13, 0, 8.
		int gwnFormat = CursorUtility.getInt(cursor, BaseDetailsEntity.GWNOTESFORMAT.name,0);
		adapter.setGWNOTESFORMATIsZero(gwnFormat == 0);
		if (gwnFormat == 0) {
			adapter.setIsServerVersionAppropriate(Utility.checkServerVersion(getActivity(), 13, 0, 8));
		}
	}

	protected void processDetails(Cursor cursor) {

		// The header reads the first row; setData comes before buildEntityFromContainedObject
		// because the latter reads from the adapter.
		getHeaderInfo(cursor);
		checkNotesFieldEditable(cursor);
		adapter.setData(cursor);
        adapter.setCurrentEntity(gwObjectType.buildEntityFromContainedObject(gguid, adapter));
		setLoaderWithDarkenerOn(false);
	}

	private void getHeaderInfo(Cursor cursor) {
		TextView headerText = (TextView) view.findViewById(R.id.textFragmentName);
		// An empty cursor leaves the title and header unchanged.
		if (cursor.moveToFirst()) {
			fragmentTitle = gwObjectType.getFragmentTitle(cursor);

			// A missing or empty title falls back to the type's "unknown" string resource.
			if (Utility.isEmpty(fragmentTitle)) {
				fragmentTitle = getString(gwObjectType.getUnknownResourceId());
			}

			// On tablets the layer shows the record's title; on phones it shows the object type
			// name.
			if (!isPhone) {
				if (getLayer() != null) {
					getLayer().setLayerName(fragmentTitle);
				}
			} else {
				if (getLayer() != null) {
					getLayer().setLayerName(getFragmentTitle());
				}
			}

			headerText.setText(R.string.details);
		}
	}


	@Override
	public LinkedContactHelper.LinkedContactListHelperAdapter getAdapter() {
		return adapter;
	}


	@Override
	public GwObject getContainedObject() {
		// Built fresh on each call from the current gguid and type.
		return new GwObject(gguid, gwObjectType);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(ENTRY_GGUID, gguid);
		outState.putParcelable(ENTRY_OBJECT_TYPE, gwObjectType);
	}

	protected void displayCloseDialog() {
		sendMessageToFragment(Constants.TASK_ID_DISPLAY_CLOSE_DIALOG, null);
	}

	public void sendMessageToFragment(int what, Bundle bundle) {
		// The message is handled by the Handler on a later loop pass, so the dialog never opens
		// from inside loader error handling.
		Message message = Message.obtain();
		message.setTarget(handler);
		message.what = what;

		if (bundle != null) {
			message.setData(bundle);
		}
		message.sendToTarget();

		
	}

	
	@Override
	public String getFragmentTitle() {

		// Returns null once detached, because getString needs an activity.
		return getActivity() != null ? getString(gwObjectType.getNameResourceId())
				: null;
	}

	@Override
	public int getTabIconResourceId() {
		return gwObjectType.getTabIconResourceId();
	}
	@Override
	protected void clearAdapters() {
		adapter.clearData();

	}

	protected boolean isViewTagAData(View v) {
		// A view is data only when its tag is a Control.
		return v.getTag() != null && v.getTag() instanceof Control;
	}

	protected void startInitialLoader() {
		// Starts at the permission or details step and skips additional fields and schema, which
		// must already be loaded.
		if (!initialLoaderStarted && isFormSchemaLoaded()) {
			startLoadDetail();
			setLoaderWithDarkenerOn(true);
			initialLoaderStarted = true;
		}

	}

	
	protected void prepareAndSetPermissionArray(Cursor cursor) {
		// An empty cursor leaves the adapter's earlier rights untouched.
		if (cursor.moveToFirst()) {
			Map<Gguid, ParticipantData> rights = new HashMap<Gguid, ParticipantData>();

			do {

				String rightOwner = CursorUtility.getString(cursor,
						Permission.RIGHTOWNERGGUID.name);
				// Weight is 10 for the current user and 1000 for others, e.g. owner "U1" with
				// current user "U1" gets 10, owner "G7" gets 1000.
				String currentUser = adapter.getCurrentUser().getGGUID();
				ParticipantData rightOwnerInfo = new ParticipantData(
						rightOwner,
						CursorUtility.getString(cursor,
								Ugr.DOMAINNAME.name, ""),
						CursorUtility.getString(cursor,
								Ugr.DISPLAYNAME.name, ""),
						CursorUtility.getString(cursor,
								Ugr.DESCRIPTION.name, ""),
						CursorUtility.getInt(cursor, Ugr.USERTYPE.name, 0),
						CursorUtility.getInt(cursor, Ugr.MEMBERS.name, 0),
						CursorUtility.getGguid(cursor,
								Ugr.GGUIDOFADDRESSRECORD.name))
						.withAccessRight(
								CursorUtility.getInt(cursor,
										Permission.ACCESSRIGHT.name))
						.withWeight(
								rightOwner.equals(currentUser) ? 10
										: 1000);

				// Rows with the same owner gguid overwrite each other, so the last row wins.
				rights.put(new Gguid(rightOwner), rightOwnerInfo);
			} while (cursor.moveToNext());
			adapter.setRights(rights);
		}

	}

	@Override
	public void setParent(BaseEntityORM parent) {
		if (parent != null) {
			this.parent = parent;
		}
	}

	protected boolean dontHaveParent() {
		return parent instanceof DummyEntityORM;
	}

	protected boolean hasParent() {
		return !dontHaveParent();
	}

	@Override
	protected String getLoaderText() {
		return loaderText;
	}

	protected String getDefaultLoaderText() {
		// Formats the loading message with the object type's name, e.g. the singular loading
		// string filled with the type name.
		return getString(R.string.loading_with_param_singular,
				getFragmentTitle());
	}

	@Override
	public void setLoaderText(String loaderText) {
		this.loaderText = loaderText;
	}

	@Override
	public void setLoaderTextToDefault() {
		this.loaderText = getDefaultLoaderText();
	}

	@Override
	public void onDestroy(){
		// The adapter is torn down before the base fragment is destroyed.
		adapter.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
		super.onRestoreAtRebuild(saveDataForRebuild);
		
		// Defaults to closed when the rebuild data has no drawer flag.
		autoOpenDrawer = saveDataForRebuild.getBoolean("DRAWER_OPEN",false);
	}
	
	
}
