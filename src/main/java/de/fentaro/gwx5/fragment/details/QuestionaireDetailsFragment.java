/*
 * Shows one questionnaire record as a detail list, loaded by its gguid through a single details
 * loader. onCreateView builds the list, its footers and the adapter, and starts the first loader
 * once per fragment instance. handleCreateLoader builds the details query, and processCursor fills
 * the header and the adapter and hides the loading darkener in the same step. There is no second
 * query, so the darkener comes off as soon as the details cursor arrives. instantiateFormSchema
 * lists the questionnaire's link, audit and status fields.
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
import de.fentaro.gwx5.adapter.typed.details.QuestionnaireDetailsAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.Questionaire;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Arrays;

public class QuestionaireDetailsFragment extends BaseDetailsFragment implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Factory that binds a new fragment to one record; initFragment keeps the gguid that the
	 * details query filters on.
	 */
	public static QuestionaireDetailsFragment newInstance(String gguid) {
		QuestionaireDetailsFragment newFragment = new QuestionaireDetailsFragment();
		newFragment.initFragment(gguid);

		return newFragment;
	}
	
	/**
	 * ***********************************************************************************<br>
	 * <br>
	 * Lifecycle Callbacks<br>
	 * <br>
	 * ***********************************************************************************
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base view acts as the frame; the details layout is inflated separately and added
		// into its fragmentContent child at the end.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		// attachToRoot is false because the view is added to the base frame below, not to
		// container.
		View v = inflater.inflate(R.layout.fragment_details, container, false);
		initButtons(v);

		ListView list = (ListView) v.findViewById(R.id.listDetails);
		list.setOnItemClickListener(this);

		// The placeholder footer goes in first, so the dossier button footer on phones follows it.
		View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);
		
		crashFixOnKitKatInit(inflater, container, list);
		
		// On phones the in-list header is hidden, and the navigation bar and a footer button give
		// access to the dossier drawer.
		if (isPhone) {
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			
			setupPhoneNavigationBar();

			// footer button that opens the dossier drawer
			View footer = inflater.inflate(R.layout.include_dossier_button, null);
			// Read once and captured as final for use inside the click listener.
			final TabController tabCtrlr = getParentTabController();
			Button btnOpenDossier = (Button) footer.findViewById(R.id.dossierOpen);
			btnOpenDossier.setTextColor(resources.getColor(R.color.white));
			btnOpenDossier.setText(R.string.dossier);
			btnOpenDossier.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tabCtrlr.requestDrawerOpenWithAnimation();
				}
			});
			// Footers are added before setAdapter, as older ListView versions require.
			list.addFooterView(footer);
		}

		
		// Starts empty; processCursor supplies the details cursor later.
		mAdapter = new QuestionnaireDetailsAdapter(getActivity(), getFormSchema(), null);
		list.setAdapter(mAdapter);

		// The flag stops the first loader from being started again when the view is rebuilt for
		// the same fragment; the id is one of two literals, chosen by whether the form schema is
		// already loaded.
		if (!initialized) {
			int i = (isFormSchemaLoaded() ? 19 : 16);
			getLoaderManager().initLoader(i, null, this);
			initialized = true;
		}

		// Switched off in checkHideLoader once the details cursor has been handled.
		setLoaderWithDarkenerOn(true);

		// add view to content-frame
		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);

		return view;
	}

	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		switch (id) {
		case Constants.LOADER_ID_DETAILS: {
			// Filters on the gguid both in the URI path and in the GGUID selection.
			Uri URI = Uri.withAppendedPath(entities.questionaire.getContentUri(), gguid);
			return new CursorLoader(getActivity(), URI, null, Questionaire.GGUID.name + " = ?",
					new String[] { gguid }, null);
		}
		default:
			// Every other id gets its loader from the base class.
			return super.handleCreateLoader(id, args);
		}
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		switch (loaderID) {
		case Constants.LOADER_ID_DETAILS: {
			// Set first, so the checkHideLoader call later in this same step always hides the
			// darkener.
			is_loaded = true;
			logCursorData(cursor);
			getHeaderInfo(cursor);
			
			mAdapter.setData(cursor);
			
			// The details query is the only one this class starts, so the darkener can go once it
			// is shown.
			checkHideLoader();
			
			break;
		}

		default:
			// Cursors for other ids are left to the base class.
			super.processCursor(loaderID, cursor);
			break;
		}
	}
	
	private void checkHideLoader() {
		if (is_loaded)
		{
			setLoaderWithDarkenerOn(false);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		// Clears the adapter on any loader reset, so it never keeps a cursor the loader is
		// closing.
		mAdapter.setData(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	/**
	 * ***********************************************************************************<br>
	 * <br>
	 * Helper Methods<br>
	 * <br>
	 * ***********************************************************************************
	 */
	private void getHeaderInfo(Cursor cursor) {
		TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);

		// With no row, neither the title nor the header text changes.
		if (cursor.moveToFirst()) {
			fragmentTitle = CursorUtility.getString(cursor, Questionaire.TEMPLATE.name);
			
			// Non-phone layouts fall back to a fixed title when the template is empty and use it
			// as the layer name; on phones the layer gets the generic questionnaire title instead.
			if (isPhone == false)
			{
				if (Utility.isEmpty(fragmentTitle)) {
					fragmentTitle = getString(R.string.unknown_questionnaire);
				}
				
				if (getLayer() != null)
					getLayer().setLayerName(fragmentTitle);
			}
			else if (getLayer() != null)
				getLayer().setLayerName(getFragmentTitle());
			
			mainText.setText(R.string.details);
		}
	}
	

	/**
	 * ***********************************************************************************<br>
	 * Overrides<br>
	 * BaseFragment<br>
	 * <br>
	 * ***********************************************************************************
	 */
	@Override
	protected ProviderEntity getProviderEntity() {
		return entities.questionaire;
	}

	@Override
	public String getFragmentTitle() {
		// Null while detached, since getString needs an attached activity.
		return (getActivity() != null) ? getString(R.string.questionnaire) : null;
	}
	
	@Override
	protected boolean hasQuestionnaire() {
		// Overrides the base class's questionnaire check to report false for this screen.
		return false;
	}
	
	@Override
	protected FormSchema instantiateFormSchema() {
		// Two categories: one holding only the online link, then the questionnaire details with
		// insert and update audit fields, template, status and score.
		return new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(Arrays.asList(
				new FieldCategory("", Arrays.asList(
						new Field(Questionaire.ONLINE_LINK, 0, true, true)
						), null),
				new FieldCategory(R.string.questionnaire_details, Arrays.asList(
						new Field(Questionaire.INSERTUSER, 0, true, true),
						new Field(Questionaire.INSERTTIMESTAMP, 0, true, true),
						new Field(Questionaire.UPDATEUSER, 0, true, true),
						new Field(Questionaire.UPDATETIMESTAMP, 0, true, true),
						new Field(Questionaire.TEMPLATE, 16, true, true),
						new Field(Questionaire.STATUS, 0, true, true),
						new Field(Questionaire.SCORE, 0, true, true)
						), null)
				)));
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_questionnaires;
	}
}
