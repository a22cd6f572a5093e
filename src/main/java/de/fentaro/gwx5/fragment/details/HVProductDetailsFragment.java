/*
 * Shows one HV product record as a form list with a general section and a description.
 * onCreateView builds the list and the HVProductDetailsAdapter and starts a loader once. The
 * product cursor sets the header title, fills the adapter and hides the darkener. Other loader IDs
 * and cursors are handled by BaseDetailsFragment, and row taps have no effect.
 */
package de.fentaro.gwx5.fragment.details;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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
import de.fentaro.gwx5.adapter.typed.details.HVProductDetailsAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.HVProduct;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Arrays;

public class HVProductDetailsFragment extends BaseDetailsFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>
{
	
	public static HVProductDetailsFragment newInstance(String gguid)
	{
		HVProductDetailsFragment newFragment = new HVProductDetailsFragment();
		// initFragment in the base class stores the GGUID used for the content URI and the
		// adapter.
		newFragment.initFragment(gguid);
		return newFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	
		View view = super.onCreateView(inflater, container, savedInstanceState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,"");
		View v = inflater.inflate(R.layout.fragment_details, container, false);

		initButtons(v);								// initialize the Buttons  
		ListView list = (ListView)v.findViewById(R.id.listDetails);
		list.setOnItemClickListener(this);
		
		/* A blank view is used as footer. */
		View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);
		crashFixOnKitKatInit(inflater, container, list);

		// Phones replace the header with the navigation bar and add a footer button that opens the
		// parent tab's drawer.
		if(isPhone){
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			setupPhoneNavigationBar();
			
			View footer = inflater.inflate(R.layout.include_dossier_button, null);
			TabController tabCtrlr = getParentTabController();
			Button btnOpenDossier = (Button)footer.findViewById(R.id.dossierOpen);
			btnOpenDossier.setTextColor(resources.getColor(R.color.white));
			btnOpenDossier.setText(R.string.dossier);
			btnOpenDossier.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					tabCtrlr.requestDrawerOpenWithAnimation();					
				}
			});
			list.addFooterView(footer);
		}
		
		// The adapter always receives the fixed string "EUR", whatever the record holds.
		mAdapter = new HVProductDetailsAdapter(getActivity(), getFormSchema(), gguid, "EUR");
		list.setAdapter(mAdapter);

		// Started once per fragment, whereas the darkener below is switched on at every view
		// creation.
		if (!initialized) {
			// 19 loads the product itself
			int i = isFormSchemaLoaded() ? 19 : 16;
			getLoaderManager().initLoader(i, null, this);
			initialized = true;
		}
		setLoaderWithDarkenerOn(true);

		((ViewGroup)view.findViewById(R.id.fragmentContent)).addView(v);
		return view;
	}
	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args)
	{
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,"");
		Loader<Cursor> loader = null;
	
		switch(id) 
		{
		case Constants.LOADER_ID_DETAILS:
			// The product URI is the product content URI plus the GGUID, and the query also
			// filters on GGUID.
			Uri URI = Uri.withAppendedPath(entities.hvProduct.getContentUri(), gguid);			
			CursorLoader cursorLoader = new CursorLoader(getActivity(), URI, null, HVProduct.GGUID.name+" = ?", new String[]{gguid}, null);
			loader = cursorLoader;
			break;
		default:
			loader = super.handleCreateLoader(id, args);break;
		
		}
		return loader;	
	}
	
	
	@Override
	protected void processCursor(int loaderID, Cursor cursor)
	{
		switch(loaderID) {
		case Constants.LOADER_ID_DETAILS:
			// Unlike the email screen, the cursor is passed on even when it is empty, so the
			// darkener is hidden in that case too.
			is_loaded = true;
			logCursorData(cursor);
			getHeaderInfo(cursor);	      // fill Header's data 
			mAdapter.setData(cursor);    
			checkHideLoader();
			
			break;
		default: super.processCursor(loaderID, cursor);
		
		}
	}
	
	private void checkHideLoader()
	{
		if (is_loaded) {
			setLoaderWithDarkenerOn(false);
		}
	}
	
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,"");   
		mAdapter.setData(null);
	}
	
	/**
	 * Registered as the list's click listener, but taps have no effect.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	}
	
	/**
	 * Uses KEYWORD from the first row as the title. On tablets an empty keyword falls back to the
	 * unknown-product text and also names the layer, while phones keep the raw value.
	 */
	private void getHeaderInfo(Cursor cursor)
	{
		TextView mainText = (TextView)view.findViewById(R.id.textFragmentName);
		if(cursor.moveToFirst()){
			this.fragmentTitle = CursorUtility.getString(cursor, HVProduct.KEYWORD.name);
			if(!isPhone)
			{	
				if(Utility.isEmpty(fragmentTitle)){						
					this.fragmentTitle = getString(R.string.unknown_product);
				}
				if (getLayer() != null) {
					getLayer().setLayerName(fragmentTitle);
				}				
			}	
			mainText.setText(R.string.details);	
			
			}
		}
	

	@Override
	protected ProviderEntity getProviderEntity()
	{
		return entities.hvProduct;
	}	
	
	
	@Override
	protected FormSchema instantiateFormSchema() {
		// Two categories: general (keyword, product id, product group, net price, status) and
		// description. Only the net price passes 15 as its second argument.
		return new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(Arrays.asList(
				new FieldCategory(R.string.general, Arrays.asList( 
						new Field(HVProduct.KEYWORD,0,true,true),
						new Field(HVProduct.PRODUCT_ID,0,true,true),
						new Field(HVProduct.PRODUCT_GROUP_SV,0,true,true),
						new Field(HVProduct.PRICE_NET,15,true,true),
						new Field(HVProduct.STATUS,0,true,true)
						),null),
				new FieldCategory(R.string.description, Arrays.asList(
						new Field(HVProduct.DESCRIPTION,1,true,true)
						),null)
				)));
	}
}
