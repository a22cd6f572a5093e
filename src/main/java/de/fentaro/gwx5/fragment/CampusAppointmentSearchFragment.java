/*
 * Shows campus appointments as a searchable list, using the campus search flow inherited from
 * CampusSearchFragment. This class supplies four pieces: the appointment entity, a list adapter
 * for appointment rows, the search layer that runs the query, and the details fragment opened for
 * a tapped row.
 */
package de.fentaro.gwx5.fragment;

import de.fentaro.gwx5.adapter.BaseListViewHolder;
import de.fentaro.gwx5.adapter.CampusAppointmentCursorAdapter;
import de.fentaro.gwx5.adapter.CategoryCursorAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.GguidOrAll;
import de.fentaro.gwx5.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx5.fragment.details.BaseDetailsFragment;
import de.fentaro.gwx5.layer.SearchLayer;
import de.fentaro.gwx5.layer.SearchLayerParameter;
import de.fentaro.gwx5.layer.search.CampusAppointmentSearchLayer;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

public class CampusAppointmentSearchFragment extends CampusSearchFragment {

    /**
     * Creates the fragment and passes every display parameter to initFragment. Use this factory
     * instead of the constructor so that those values are set before the fragment is attached.
     */
    public static CampusAppointmentSearchFragment newInstance(boolean leftFragment, String viewName,
                                                              String searchExp, int visiblePage,
                                                              int selectedPosition, int initialPageIndex) {
        CampusAppointmentSearchFragment newFragment = new CampusAppointmentSearchFragment();

        newFragment.initFragment(leftFragment, viewName, searchExp, visiblePage, selectedPosition, initialPageIndex);

        return newFragment;
    }

    @Override
    protected BaseDetailsEntity getDetailsEntity() {
        return entities.appointment;
    }

    @Override
    protected CategoryCursorAdapter instantiateSearchAdapter(){
        return new CampusAppointmentCursorAdapter(null, getActivity(), null);
    }

    @Override
    protected BaseDetailsFragment instantiateDetailsFragment(GguidOrAll selectedViewID, BaseListViewHolder holder) {
        // Only the selected row's id is passed on, as text. The holder and the remaining details
        // parameters are not used, and the details fragment is created with its first argument set
        // to false.
        return AppointmentDetailsFragment.newInstance(false, selectedViewID.idAsText(), null, false, null, null, null, null);
    }

    @Override
    protected SearchLayer getSearchLayer(TabController tabController, SearchLayerParameter param) {
        // initialPageIndex is forwarded so the search layer starts its paging at the same page
        // index this fragment was initialised with.
        return new CampusAppointmentSearchLayer(tabController, context, param, initialPageIndex);
    }

}
