/*
 * Builds a campus variant of the cockpit list that shows its rows in one titled block through a
 * CampusCockpitAdapter. Loading runs in two stages. When the inherited cockpit list loader, live
 * or cached, delivers a cursor, the parent processes it first. Then the study-details loader
 * starts, and its cursor goes to the adapter. Clicks on button rows open or reload the campus
 * module list, and other rows go to the parent handler.
 */
package de.fentaro.gwx5.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.typed.CampusCockpitAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;

public class CampusCockpitFragment extends CockpitFragment {

	private CampusCockpitAdapter mCampusAdapter;

	public static CampusCockpitFragment newInstance(boolean leftFragment,
			long cockpitDate, String cockpitGgUID, int selectedRole) {
		CampusCockpitFragment newFragment = new CampusCockpitFragment();
		setNewInstancedata(leftFragment, cockpitDate, cockpitGgUID,
				selectedRole, newFragment);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The adapter is also stored in the inherited mAdapter field, so parent code that uses
		// mAdapter works on this same campus adapter.
		mCampusAdapter = new CampusCockpitAdapter(getActivity(), null);
		mAdapter = mCampusAdapter;

		mCampusAdapter.setHasTitle(true);

		mCampusAdapter.setShowInOneBlock(true);

		return view;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		list.setAdapter(mCampusAdapter);
	}

	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader;
		switch (id) {
		case Constants.LOADER_ID_STUDY_DEATAILS:
			// The study query passes no projection, selection or sort order and an empty argument
			// array, so the content provider behind campusStudies decides which rows come back.
			Uri uri = entities.campusStudies.getContentUri();
			loader = new CursorLoader(getActivity(), uri, null, null,
					new String[] {}, null);
			break;
		default:
			loader = super.handleCreateLoader(id, args);
		}
		return loader;
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {

		switch (loaderID) {

		case Constants.LOADER_ID_COCKPIT_LIST:
		case Constants.LOADER_ID_COCKPIT_LIST_FROM_CACHE: {
			super.processCursor(loaderID, cursor);
			// initLoader reuses an existing loader with the same id, so later cockpit cursors do
			// not start a fresh study query.
			initStudyLoader();
			break;
		}
		case Constants.LOADER_ID_STUDY_DEATAILS:
			setStudyData(cursor);
			break;
		}
	}

	private void setStudyData(Cursor cursor) {
		// An empty study cursor turns on the no-data state, but the cursor is still handed to the
		// adapter.
		setNoDataFound(cursor.getCount() == 0);
		mCampusAdapter.addStudiesData(cursor);
	}


	private void initStudyLoader() {
		getLoaderManager().initLoader(Constants.LOADER_ID_STUDY_DEATAILS, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mCampusAdapter.isButton((Control) view.getTag())) {

			// On a phone, or in the right-hand panel, a new layer with the module list and study
			// details opens. In the left panel the current layer reloads with the module list
			// instead.
			if (isPhone || !leftFragment) {

				TabController tabController = getParentTabController();
				LayerBuilder.aNewLayer(tabController, context)
						.with(FragmentFactory.campusModuleList())
						.with(FragmentFactory.campusStudyDetails())
						.name(R.string.module).build().create().open();
			} else {
				layerOf(this).reload(FragmentFactory.campusModuleList());
			}

		} else {
			if (((Control) view.getTag()).getDataId() == 3)
				; // do nothing
			else
				super.onItemClick(parent, view, position, id);

		}
	}
}
