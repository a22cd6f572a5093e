/*
 * Lists the campus events under a parent course structure entry inside the prospectus pager. Live
 * queries use the campusEvent content URI with the visible page and parent id as selection
 * arguments. Cached queries use its cache URI with only the parent id. Both sort by the server
 * sort order. A click in the left panel shows event details for the selected id, and elsewhere it
 * opens a prospectus event details layer.
 */
package de.fentaro.gwx5.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.adapter.BaseListViewHolder;
import de.fentaro.gwx5.adapter.CampusEventCursorAdapter;
import de.fentaro.gwx5.adapter.CategoryCursorAdapter;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.fragment.details.CampusEventDetailsFragment;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.layer.other.CampusCourseProspectusEventDetailsLayer;
import de.fentaro.gwx5.layer.other.CampusCourseProspectusLayerParameter;
import de.fentaro.gwx5.provider.entity.details.CampusCourseStructure;

public class CampusCourseEventListFragment extends CampusCourseBaseInsidePagerListFragment {

	@Override
	protected CategoryCursorAdapter getAdapter() {
		return new CampusEventCursorAdapter(null, getActivity(), null);
	}

	public static CampusCourseEventListFragment newInstance(boolean leftFragment, CampusCourseProspectusPagerParameter parameters, int page) {
		CampusCourseEventListFragment newFragment = new CampusCourseEventListFragment();
		initFragment(newFragment, leftFragment, parameters, page);
		return newFragment;
	}

	@Override
	protected Layer onClickCreateLayer(BaseListViewHolder holder) {
		// selectedGGUID has already been set from the clicked row by the base onItemClick. The
		// parameter carries it along with the parent id, parent field name and row name, and marks
		// EVENT as the page to open.
		return new CampusCourseProspectusEventDetailsLayer(getParentTabController(), context, new CampusCourseProspectusLayerParameter(
				new Gguid(this.parentGGUID), new Gguid(this.selectedGGUID), this.parentFieldName, holder.name,
				CampusCourseProspectusPagerParameter.SelectedPage.EVENT)); 
	}

	@Override
	protected FragmentBase onClickCreateFragment(BaseListViewHolder holder) {
		return CampusEventDetailsFragment.newInstance(new Gguid(
				this.selectedGGUID), false);
	}

	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
		// Any loader id other than the two category ids returns null.
		CursorLoader cursorLoader = null;

		switch (id){
		case Constants.LOADER_ID_CATEGORY:
		{
			// For page 2 and parent P the arguments are {"_campus", "2", P}. The selection string
			// is null, so what these values mean is left to the content provider.
			cursorLoader =  new CursorLoader(getActivity(), entities.campusEvent.getContentUri(), null, null, new String[] {
					"_campus", this.visiblePage+"", this.parentGGUID }, CampusCourseStructure.SERVER_SORT_ORDER.name);
		}
			break;
		case Constants.LOADER_ID_CACHED_CATEGORY:
		{
			cursorLoader =  new CursorLoader(getActivity(), entities.campusEvent.getContentUriCache(), null, null, new String[] {
					"_campus", this.parentGGUID }, CampusCourseStructure.SERVER_SORT_ORDER.name);
		}
			break;
		}
		
		return cursorLoader;
	}

}
