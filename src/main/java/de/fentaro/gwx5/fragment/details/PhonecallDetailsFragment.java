/*
 * Shows one phone call record as a sectioned detail list, loaded by its gguid. onCreateView builds
 * the list, its footers and the adapter, and starts the first loader once per fragment instance.
 * handleCreateLoader builds the queries, and processCursor takes their results. The details cursor
 * fills the header and the adapter, and only then starts the linked-contact loader, whose cursor
 * supplies the caller data and finally hides the loading darkener. The shared is_loaded flag keeps
 * the darkener up until the details have arrived.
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
import de.fentaro.gwx5.adapter.typed.details.PhonecallDetailsAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.Phonecall;
import de.fentaro.gwx5.provider.entity.linkedto.BaseLinkedToEntity;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Arrays;

public class PhonecallDetailsFragment extends BaseDetailsFragment implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Factory for a fragment bound to one record; initFragment stores the gguid that each loader
	 * query below filters on.
	 */
	public static PhonecallDetailsFragment newInstance(String gguid) {
		PhonecallDetailsFragment newFragment = new PhonecallDetailsFragment();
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
		// The base view is only the frame; the details layout inflated below is put into its
		// fragmentContent child at the end, after the base setup has run.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		// Inflated with attachToRoot false because it is added by hand to the base frame, not to
		// container.
		View v = inflater.inflate(R.layout.fragment_details, container, false);
		initButtons(v);

		ListView list = (ListView) v.findViewById(R.id.listDetails);
		list.setOnItemClickListener(this);

		// This placeholder footer is added first, so on phones the dossier button footer sits
		// below it.
		View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);
		
		crashFixOnKitKatInit(inflater, container, list);
		
		// Phones hide the in-list header and reach the dossier drawer through the navigation bar
		// and a footer button instead.
		if (isPhone) {
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			
			setupPhoneNavigationBar();

			// footer button that opens the dossier drawer
			View footer = inflater.inflate(R.layout.include_dossier_button, null);
			// Fetched once here and made final so the click listener can still reach it later.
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
			// Every footer is added before setAdapter, which older ListView versions require.
			list.addFooterView(footer);
		}

		
		// Created without data; processCursor hands it the cursors as the loaders deliver them.
		mAdapter = new PhonecallDetailsAdapter(getActivity(), getFormSchema(), null);
		list.setAdapter(mAdapter);
		
		// initialized keeps the first loader from starting again when the view is recreated for
		// the same fragment; the id is one of two literals, picked by whether the form schema is
		// already loaded.
		if (!initialized) {
			int i = (isFormSchemaLoaded() ? 19 : 16);
			getLoaderManager().initLoader(i, null, this);
			initialized = true;
		}

		// The darkener stays on until checkHideLoader runs after the caller data has arrived.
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
			// The record is addressed both by the gguid appended to the content URI and by a GGUID
			// selection on the same value.
			Uri URI = Uri.withAppendedPath(entities.phonecall.getContentUri(), gguid);
			return new CursorLoader(getActivity(), URI, null, Phonecall.GGUID.name + " = ?",
					new String[] { gguid }, null);
		}
		case Constants.LOADER_ID_CONTACT_LIST: {
			// Queries the contact link table on LINKEDTO, passing the gguid together with the
			// phonecall and contact object types as selection arguments.
			return new CursorLoader(getActivity(), entities.contactLinkedTo.getContentUri(), null,
					BaseLinkedToEntity.LINKEDTO.name + " = ?", new String[] {
								gguid,
								entities.phonecall.getDataObjectType(),
								"phonecall",
								entities.contact.getDataObjectType()
							}, null);
		}
		default:
			// Ids not handled here, including those the base class starts, get their loaders from
			// the base class.
			return super.handleCreateLoader(id, args);
		}
	}


	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		switch (loaderID) {
		case Constants.LOADER_ID_DETAILS: {
			// Set before the linked-contact loader is started, so checkHideLoader in that later
			// step always finds it true.
			is_loaded = true;
			logCursorData(cursor);
			getHeaderInfo(cursor);
			checkNotesFieldEditable(cursor);
			
			mAdapter.setData(cursor);
			
			// Started only after the details arrive, so callers are always queried second; calling
			// initLoader again with the same id reuses the existing loader rather than restarting
			// it.
			getLoaderManager().initLoader(Constants.LOADER_ID_CONTACT_LIST, null, this);
			break;
		}
		
		case Constants.LOADER_ID_CONTACT_LIST: {
			((PhonecallDetailsAdapter)mAdapter).setCallerData(cursor);
			
			// Only now are both cursors in the adapter, so the darkener can be hidden.
			checkHideLoader();
			
			break;
		}
		
		default:
			// Cursors for ids not handled here go to the base class.
			super.processCursor(loaderID, cursor);
			break;
		}
	}

	/**
	 * Turns the darkener off only once the details have been processed; a caller cursor on its own
	 * is not enough.
	 */
	private void checkHideLoader() {
		if (is_loaded)
		{
			setLoaderWithDarkenerOn(false);
		}
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		// Runs for any of this fragment's loaders; dropping the adapter's data keeps it from
		// reading a cursor the loader is about to close.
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

		// An empty cursor leaves the title and the header text unchanged.
		if (cursor.moveToFirst()) {
			fragmentTitle = CursorUtility.getString(cursor, Phonecall.KEYWORD.name);
			
			// Only non-phone layouts swap an empty keyword for a fallback title and rename the
			// layer; on phones the title stays as read, even when empty.
			if (isPhone == false)
			{
				if (Utility.isEmpty(fragmentTitle)) {
					fragmentTitle = getString(R.string.unknown_phonecall);
				}
				
				// getLayer() may return null, so the name is set only when a layer exists.
				if (getLayer() != null)
					getLayer().setLayerName(fragmentTitle);
			}
			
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
		return entities.phonecall;
	}

	@Override
	public String getFragmentTitle() {
		// Returns null while detached, because getString needs an attached activity.
		return (getActivity() != null) ? getString(R.string.phonecall) : null;
	}

	@Override
	protected FormSchema instantiateFormSchema() {
		// Four categories in display order: call details, address info, date and time, and notes;
		// each Field pairs a Phonecall column with its settings.
		return new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(Arrays.asList(
				new FieldCategory(R.string.cform_cat_phonecall_details, Arrays.asList(
						new Field(Phonecall.KEYWORD, 0, true, true),
						new Field(Phonecall.DIALLEDTOPIC, 0, true, true)
						), null),
				new FieldCategory(R.string.cform_cat_address_info, Arrays.asList(
						new Field(Phonecall.CUSTOMERSHORTINFO, 0, true, true),
						new Field(Phonecall.DIALLEDNUMBER, 2, true, true),
						new Field(Phonecall.STATE, 0, true, true)
						), null), 
				new FieldCategory(R.string.date_and_time, Arrays.asList(
						new Field(Phonecall.START_DT, 5, true, true),
						new Field(Phonecall.DURATION, 17, true, true)
						), null),
				new FieldCategory(R.string.cform_cat_notizen, Arrays.asList(
						new Field(Phonecall.NOTES2, 1, true, true)
						), null)
				)));
	}
}
