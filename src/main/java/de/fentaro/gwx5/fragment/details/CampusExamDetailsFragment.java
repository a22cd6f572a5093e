/*
 * Shows one campus exam's details and, when the loaded exam has an event id, adds the lecturers
 * for that event. If the form schema is not already loaded, it is filled from a JSON description
 * built here with localized display names, and only then is the details loader started. After the
 * details cursor reaches the adapter, the adapter's event gguid decides whether a lecturer query
 * follows or the overlay is cleared at once. The title combines the exam's id and name.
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
import de.fentaro.gwx5.adapter.typed.details.CampusExamDetailsAdapter;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.CampusExam;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

public class CampusExamDetailsFragment extends BaseDetailsFragment {

	public static CampusExamDetailsFragment newInstance(Gguid gguid) {
		
		CampusExamDetailsFragment newFragment = 
			new CampusExamDetailsFragment();
		
		// The text form of the id becomes the gguid bound in the details query.
		newFragment.initFragment(gguid.idAsText);
		
		return newFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = super.onCreateView(inflater, container, savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		
		View v = inflater.inflate(R.layout.fragment_details, container, false);
		
		initButtons(v);

		ListView list = (ListView) v.findViewById(R.id.listDetails);

		View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);

		crashFixOnKitKatInit(inflater, container, list);

		if (isPhone) {
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			setupPhoneNavigationBar();
		}
		
		mAdapter = new 	CampusExamDetailsAdapter(getActivity(), getFormSchema(), gguid);
		list.setAdapter(mAdapter);
		
		// The schema must be in place before the details loader starts, so the locally built JSON
		// is loaded first when no schema has been loaded yet.
		if (!initialized) {
			
			// the exam schema is built locally instead of being loaded
			if (!isFormSchemaLoaded()) {
				getFormSchema().load(getSchemaJson());
			}
			
			getLoaderManager().initLoader(Constants.LOADER_ID_DETAILS, null, this);
			
			initialized = true;
		}
		
		this.setLoaderWithDarkenerOn(true);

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

				// The exam is fetched by gguid, both appended to its content URI and bound as the
				// selection argument.
				Uri uri = Uri.withAppendedPath(entities.campusExam.getContentUri(), gguid);

			    final String selClause = ProviderEntity.GGUID.name + " = ?";

			    loader = new CursorLoader(getActivity(), uri, null, selClause, new String[] { gguid }, null);
				break;
			}
			case Constants.LOADER_ID_LECTURER_LIST: {
				// Only started from processCursor after the adapter reported a non-null event
				// gguid, so eventGuid is set here; the event id is the only argument passed to the
				// lecturer content URI.
				Gguid eventGuid = ((CampusExamDetailsAdapter)mAdapter).getEventGguid();
				String selClause = null;
				final String[] selArgs = new String[]{ eventGuid.idAsText };
				loader = new CursorLoader(getActivity(), entities.campusLecturer.getContentUri(), null, selClause, selArgs,
						CampusExam.SERVER_SORT_ORDER.name);
				break;
			}
			default:
				loader = super.handleCreateLoader(id, args);
				break;
		}
		return loader;
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		
		switch(loaderID) {
			case Constants.LOADER_ID_DETAILS: {
				is_loaded = true;
				logCursorData(cursor);
				getHeaderInfo(cursor);
				mAdapter.setData(cursor);
				// The adapter derives the event gguid from the cursor in setData, so it has to be
				// read after that call.
				Gguid eventGuid = ((CampusExamDetailsAdapter) mAdapter).getEventGguid();
				if (eventGuid != null) {
					getLoaderManager().initLoader(Constants.LOADER_ID_LECTURER_LIST, null, this);
				} else {
					// Without an event there is no lecturer step, so loading ends here and the
					// overlay is cleared.
					this.setLoaderWithDarkenerOn(false);
				}
				break;
			}
			case Constants.LOADER_ID_LECTURER_LIST:
				is_loaded = true;
				((CampusExamDetailsAdapter)mAdapter).addLecturerList(cursor);
				// The lecturer list is the last step, so the overlay is cleared after it is added.
				this.setLoaderWithDarkenerOn(false);
				break;
			default:
				super.processCursor(loaderID, cursor);
				break;
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		mAdapter.setData(null);
	}

	private void getHeaderInfo(Cursor cursor) {
		TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);

		if (cursor.moveToFirst()) {
			// The title joins id and name with a dash, for example id "M1" and name "Math" give
			// "M1 - Math"; tablets name the layer with the name alone.
			fragmentTitle = CursorUtility.getString(cursor, CampusExam.CABR_ID.name) + " - " + CursorUtility.getString(cursor, CampusExam.CABR_NAME.name);
			if(isPhone == false) {
				if(this.getLayer() != null) { this.getLayer().setLayerName(CursorUtility.getString(cursor, CampusExam.CABR_NAME.name)); }				
			} else {
				setupPhoneNavigationBar();
				if(this.getLayer() != null) { this.getLayer().setLayerName(getFragmentTitle()); }
			}
			mainText.setText(fragmentTitle);
		}
	}

	@Override
	protected ProviderEntity getProviderEntity() {
		return entities.campusExam;
	}

	@Override
	protected FormSchema instantiateFormSchema() {
		// Two categories: details with id, name, status and module, and a credits category with
		// the credit status field.
		return new FormSchema(this.getFormSchemaKey(),
			new ArrayList<FieldCategory>(Arrays.asList(new FieldCategory[] {
				new FieldCategory(R.string.details, Arrays.asList(
					new Field[] {
						new Field(CampusExam.CABR_ID.name, 0, false, true),
						new Field(CampusExam.CABR_NAME.name, 0, false, true),
						new Field("STATUS", 0, false, true),
						new Field("MODULE", 0, false, true)
					}
				), null),
				new FieldCategory(R.string.module_field_name_credits, Arrays.asList(
					new Field[] {
						new Field("CREDITS_STATUS", 0, false, true)
					}
				), null)
			}))
		);
	}

	/**
	 * Builds the schema description for the exam fields with display names taken from string
	 * resources; a JSONException is logged and null is returned.
	 */
	private JSONObject getSchemaJson() {
		
		JSONObject o = null;
		
		try {

			o = new JSONObject("{'name': 'EXAM', 'properties': { 'fields' : "
					+"{'CABR_ID' : {'displayname': '"+getString(R.string.module_field_name_id)+"'}, "
					+"'CABR_NAME' : {'displayname': '"+getString(R.string.module_field_name_title)+"'}, "
					+"'STATUS' : {'displayname': '"+getString(R.string.module_field_name_status)+"'}, "
					+"'MODULE' : {'displayname': '"+getString(R.string.module)+"'}}"
					+ "}}");
		} catch(JSONException e) {
			
			XrmLogger.logger().e("", e);
		}
		
		return o;
	}
	
	@Override
	public String getFragmentTitle() {
		// Once the fragment is detached the title is reported as null instead of the stored value.
		if(this.isDetached() == false) {
			return fragmentTitle;
		}
		else {
			return null;
		}
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_studies;
	}
	
}
