/*
 * Shows the details of one campus chronology record in a list, loading it by id through a cursor
 * loader and filling the adapter and header when the cursor arrives. The loader is started once
 * per fragment instance, guarded by the inherited initialized flag, and a darkening overlay stays
 * on until the details cursor has been processed. The header and layer name take the record's
 * keyword, with a fallback string on tablets when it is empty.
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
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.CampusCampchronology;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Arrays;

public class CampusCampchronologyDetailsFragment extends BaseDetailsFragment {

	/**
	 * The id passed to initFragment is the gguid that the details loader later appends to the
	 * content URI and uses as its selection argument.
	 */
	public static CampusCampchronologyDetailsFragment newInstance(String gguid) {
		
		CampusCampchronologyDetailsFragment newFragment = 
			new CampusCampchronologyDetailsFragment();
		
		newFragment.initFragment(gguid);
		
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The base class builds the outer view; the details content inflated below is added into
		// its fragmentContent container at the end.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		
		View v = inflater.inflate(R.layout.fragment_details, container, false);
		
		initButtons(v);

		ListView list = (ListView) v.findViewById(R.id.listDetails);

		// A placeholder footer is added below the last row, so list positions at or beyond the
		// adapter count belong to it, not to data.
		View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);

		crashFixOnKitKatInit(inflater, container, list);

		// On phones the inline header is hidden and the phone navigation bar takes over showing
		// the title.
		if (isPhone) {
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			setupPhoneNavigationBar();
		}

		mAdapter = new 	BaseDetailsAdapter(getActivity(), getFormSchema(), gguid);
		list.setAdapter(mAdapter);
		
		// Guarding with initialized keeps a recreated view from starting the loader again for the
		// same fragment instance.
		if (!initialized) {
			// load the entity data directly once the form schema is available
			final int loaderId = isFormSchemaLoaded() ? 19 : 16;
			
			getLoaderManager().initLoader(loaderId, null, this);
			initialized = true;
		}
		
		// The overlay stays on until processCursor handles the details cursor and checkHideLoader
		// turns it off.
		setLoaderWithDarkenerOn(true);

		ViewGroup root = (ViewGroup) view.findViewById(R.id.fragmentContent);
		root.addView(v);
		
		return view;
	}

	@Override
	protected	Loader<Cursor>	handleCreateLoader(int id, Bundle args) {
		
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		
		Loader<Cursor> loader = null;
		
		switch (id) {
			
			case Constants.LOADER_ID_DETAILS: {

				// The record's gguid is both appended to the URI and bound as the single selection
				// argument.
				Uri uri = Uri.withAppendedPath(entities.campusCampchronology.getContentUri(), gguid);

			    final String selClause = ProviderEntity.GGUID.name + " = ?";

			    loader = new CursorLoader(getActivity(), uri, null, selClause, new String[] { gguid }, null);
				break;
			}
			default:
				// Any other loader id is handled by the base class.
				loader = super.handleCreateLoader(id, args);
				break;
		}
		return loader;
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		switch (loaderID) {
			case Constants.LOADER_ID_DETAILS:
				is_loaded = true;
				logCursorData(cursor);
				// The header is read before the adapter gets the cursor; getHeaderInfo moves the
				// cursor to its first row.
				getHeaderInfo(cursor);
				mAdapter.setData(cursor);
				checkHideLoader();
				break;
			default:
				super.processCursor(loaderID, cursor);
				break;
		}
	}
	
	private void checkHideLoader() {
		// Only the details load clears the overlay here, so other loader results leave it on.
		if (is_loaded) {
			this.setLoaderWithDarkenerOn(false);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		// Dropping the cursor from the adapter keeps it from reading a cursor the loader is about
		// to close.
		mAdapter.setData(null);
	}

	private void getHeaderInfo(Cursor cursor) {
		TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);

		// An empty cursor fails moveToFirst, so the title, layer name and header text are all left
		// untouched.
		if (cursor.moveToFirst()) {
			fragmentTitle = CursorUtility.getString(cursor, CampusCampchronology.CACH_KEYWORD.name);
			if(isPhone == false) {
				// On tablets an empty keyword is replaced by the unknown-task string before it
				// becomes the layer name; phones use getFragmentTitle instead.
				if(Utility.isEmpty(fragmentTitle)) { fragmentTitle = getString(R.string.unknown_task); }
				if(getLayer() != null) { getLayer().setLayerName(fragmentTitle); }				
			} else {
				if(getLayer() != null) { getLayer().setLayerName(getFragmentTitle()); }
			}
			mainText.setText(R.string.details);
		}
	}

	@Override
	protected ProviderEntity getProviderEntity() {
		return entities.campusCampchronology;
	}

	@Override
	protected FormSchema instantiateFormSchema() {
		// One details category holding two fields, the keyword and the insert timestamp.
		return new FormSchema(this.getFormSchemaKey(),
			new ArrayList<FieldCategory>(Arrays.asList(new FieldCategory[] {
				new FieldCategory(R.string.details, Arrays.asList(
					new Field[] {
						new Field(CampusCampchronology.CACH_KEYWORD.name, 0, true, true),
						new Field(CampusCampchronology.INSERTTIMESTAMP.name, 0, true, true)
					}
				), null)
			}))
		);
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_course;
	}

}
