/*
 * Shows the detail form of one dossier record whose type, such as an email, is given with its
 * GGUID to newInstance. The type, lower-cased, picks the content URIs for the schema,
 * additional-field and record loaders, and it is also the form schema key. onCreateView builds the
 * list and adapter, then starts the record loader when a schema is already loaded and the
 * additional-fields loader when it is not. The record cursor is handed to the adapter and hides
 * the darkener. Other loader IDs and cursors are passed on to BaseDetailsFragment.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.ServerProvider;
import de.fentaro.gwx5.provider.entity.Dossier;
import de.fentaro.gwx5.provider.entity.Schema;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * It shows detail information of different dossiers, an eMail included.
 * <br><br> The dossier Type is the base for identifying the Loader uri and the form schema. Cursor resulted from dossierGGUID
 * fills the data in the view with respect to the form Schema belonging to the dossierType.
 *
 */
public class DossierDetailsFragment extends BaseDetailsFragment {
    
	/**
	 * Dossier type as passed in. Every use lower-cases it, so "Project" and "project" yield the
	 * same URIs and schema key.
	 */
	private String dossierType=null;
	/**
	 * Key shared by the arguments bundle and the saved-state bundle.
	 */
	private static String ENTRY_DOSSIER_TYPE="dossier_type";
	
	/**
	 * Stores the GGUID under the literal key "ENTRY_GGUID" and the type under ENTRY_DOSSIER_TYPE,
	 * and marks the fragment active before it is attached.
	 */
	public static DossierDetailsFragment newInstance (String dossierGGUID ,String dossierType)
	{
		
		DossierDetailsFragment newFragment = new DossierDetailsFragment();
		Bundle args=new Bundle();
 		args.putString("ENTRY_GGUID", dossierGGUID);
		args.putString(ENTRY_DOSSIER_TYPE, dossierType);
 		newFragment.setArguments(args);
		newFragment.setActive(true);
		return newFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,"");
	if (savedInstanceState!=null){
		this.dossierType=savedInstanceState.getString(ENTRY_DOSSIER_TYPE);
		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"Saved instance state recovered - dossier type:"+dossierType);
	}
	// Fragment arguments are kept by the framework across recreation, so the type is taken from
	// them here. When no arguments exist the field becomes null.
	this.dossierType= getArguments()!=null ? getArguments().getString(ENTRY_DOSSIER_TYPE) : null;	
	}
	
		
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// Written under the same key that onCreate reads back.
	outState.putString(ENTRY_DOSSIER_TYPE,this.dossierType);
	XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
			"dossier Type:"+dossierType);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				 Bundle savedInstanceState) {
			
	// The base view is the outer frame. The inflated details layout is added into its
	// fragmentContent container at the end of this method.
	View view = super.onCreateView(inflater, container, savedInstanceState);
	XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,"");
	View v = inflater.inflate(R.layout.fragment_details, container, false);

	initButtons(v);                // initialize the Buttons  
	// On phones the in-layout header is hidden and the phone navigation bar is used instead. On
	// tablets the header shows the generic details title.
	if(isPhone){
	 v.findViewById(R.id.details_header).setVisibility(View.GONE);
	 setupPhoneNavigationBar();
	}
	else{
		((TextView)(v.findViewById(R.id.textFragmentName))).setText(R.string.details);}
	list=(ListView)v.findViewById(R.id.listDetails);
	
	/* A blank view is used as footer. */
	View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
	// Added before the dossier button footer, so on phones the button sits below this blank
	// spacer.
	list.addFooterView(placeHolder);
	crashFixOnKitKatInit(inflater, container, list);

	
	if(isPhone){
    View footer = inflater.inflate(R.layout.include_dossier_button, null);
    // Captured by the click listener below, which opens the parent tab's drawer.
    TabController tabCtrlr = getParentTabController();
    Button btnOpenDossier = (Button)footer.findViewById(R.id.dossierOpen);    
	btnOpenDossier.setTextColor(resources.getColor(R.color.white));
	btnOpenDossier.setText(R.string.dossier);
	btnOpenDossier.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View vo) {
			tabCtrlr.requestDrawerOpenWithAnimation();
		}
	});
    list.addFooterView(footer);
    }
	
	// The adapter is built from getFormSchema, which depends on getFormSchemaKey. dossierType must
	// therefore already be set by onCreate at this point.
	this.mAdapter = new BaseDetailsAdapter(getActivity(),getFormSchema(),this.gguid);
	list.setAdapter(this.mAdapter);
	XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,"dossier type: "+this.dossierType);
	// initialized keeps the loader from being started again when the view is recreated. The
	// darkener is likewise only switched on at the first creation.
	if(!initialized) {
		// 19: dossier data, 16: additional fields
		if (isFormSchemaLoaded())
			getLoaderManager().initLoader(Constants.LOADER_ID_DETAILS,null,this);  
		else getLoaderManager().initLoader(Constants.LOADER_ID_ADDITIONAL_FIELDS,null,this);
		// Stays on until the record cursor reaches processCursor.
		setLoaderWithDarkenerOn(true);
		initialized = true;
	}
	((ViewGroup)view.findViewById(R.id.fragmentContent)).addView(v);
	return view;
	}
	
	@Override
	protected Loader<Cursor> handleCreateLoader(int i, Bundle bundle) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,"");
		CursorLoader cursorLoader = null;
		switch(i) {
			case Constants.LOADER_ID_SCHEMA: // schema of the dossier type
				XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,"schema:"+this.dossierType);
				// For type "Project" the schema URI is the schema content URI plus the segment
				// "project", filtered on DATA_OBJECT = "project".
				Uri dossierSchemaURI =Uri.withAppendedPath(entities.schema.getContentUri(), this.dossierType.toLowerCase());
				XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,"schema uri: "+dossierSchemaURI.toString());
				cursorLoader = new CursorLoader(getActivity(),dossierSchemaURI,null,
						Schema.DATA_OBJECT.name+"=?",new String[]{this.dossierType.toLowerCase()},null);
			break;
			case Constants.LOADER_ID_ADDITIONAL_FIELDS: // additional fields of the dossier type
				// Same pattern as the schema case, against the additional-fields content URI.
				Uri uri = Uri.withAppendedPath(entities.additionalFields.getContentUri(), this.dossierType.toLowerCase());
	            cursorLoader = new CursorLoader(getActivity(),uri ,null,
	            		Schema.DATA_OBJECT.name+"=?",new String[]{this.dossierType.toLowerCase()},null);
	            break;
			case Constants.LOADER_ID_DETAILS: // the dossier itself
				XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,"dossier:"+this.gguid);
				Uri dossierURI ;
				
				// Email-typed dossiers use two segments under ServerProvider.CONTENT_URI: the
				// type, then the GGUID. All other types get three: the dossier data object type,
				// the lower-cased type, then the GGUID.
				if(this.dossierType.toLowerCase().equals(entities.email.getDataObjectType())){
					dossierURI = Uri.withAppendedPath(
							Uri.withAppendedPath(ServerProvider.CONTENT_URI, this.dossierType.toLowerCase()), this.gguid);
				}
				else {
					dossierURI = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(ServerProvider.CONTENT_URI,
					entities.dossier.getDataObjectType()),this.dossierType.toLowerCase()), this.gguid);}
				XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,"dossier uri: "+dossierURI.toString());
				// The GGUID appears both in the path and as the selection argument.
				cursorLoader = new CursorLoader(getActivity(),dossierURI,null,Dossier.GGUID.name+" = ?",new String[]{this.gguid},null);
			break;
			default: return super.handleCreateLoader(i, bundle);
			
			}
		return cursorLoader;	
	}
	

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		switch (loaderID) {
			case Constants.LOADER_ID_DETAILS: 
				is_loaded=true;
				logCursorData (cursor);
				this.mAdapter.setData(cursor);
				checkHideLoader();
			break;
			default:  super.processCursor(loaderID, cursor);
			break;
		}
	}
	
	
	/**
	 * Hides the darkener only after the record cursor has been processed, never on schema or field
	 * results alone.
	 */
	private void checkHideLoader(){
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,"");
		if (is_loaded)
	 		setLoaderWithDarkenerOn(false);
	 	
	 }

	 @Override
		public void onLoaderReset(Loader<Cursor> loader) {
	 	XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,"");    
	 	// Drops the adapter's cursor because a reset loader's cursor is about to be closed.
	 	this.mAdapter.setData(null);
	 }

	@Override
	public String getFragmentTitle() {
		return getString(R.string.details);
	}
	
    @Override
	protected ProviderEntity getProviderEntity() {
		return entities.dossier;
	}
    
	@Override
	protected String getFormSchemaKey() {
		// Each dossier type has its own schema key; for example, "Project" gives "project".
		return this.dossierType.toLowerCase();
	}
	
	@Override
	protected FormSchema instantiateFormSchema() {
		// Built-in schema with three categories of one field each: KEYWORD under the details
		// label, NOTES under the keywords label and NOTES2 under the notes label. Only NOTES uses
		// the six-argument Field constructor.
		return new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(Arrays.asList(
			new FieldCategory(R.string.details, Arrays.asList(
					new Field(Dossier.KEYWORD,16,true,true)),null),
			new FieldCategory(R.string.keywords,Arrays.asList(
					new Field(Dossier.NOTES,1,true,true,false,true)),null),	
			new FieldCategory(R.string.cform_cat_notizen,Arrays.asList(
					new Field(Dossier.NOTES2,1,false,true)),null)	
			 	)));
	} 
	
	}
