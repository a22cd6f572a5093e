/*
 * Implements campus event search by filling in the hooks of CampusSearchFragment. It supplies an
 * event row adapter, the campusEvent details entity and a CampusEventSearchLayer that starts at
 * the stored initialPageIndex. No details fragment is produced for a clicked event.
 */
package de.fentaro.gwx5.fragment;

import de.fentaro.gwx5.adapter.BaseListViewHolder;
import de.fentaro.gwx5.adapter.CampusEventCursorAdapter;
import de.fentaro.gwx5.adapter.CategoryCursorAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.GguidOrAll;
import de.fentaro.gwx5.fragment.details.BaseDetailsFragment;
import de.fentaro.gwx5.layer.SearchLayer;
import de.fentaro.gwx5.layer.SearchLayerParameter;
import de.fentaro.gwx5.layer.search.CampusEventSearchLayer;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

public class CampusEventSearchFragment extends CampusSearchFragment
{
    public static CampusEventSearchFragment newInstance( boolean leftFragment, String viewName, String searchExp,
                                                         int visiblePage, int selectedPosition, int initialPageIndex )
    {
        CampusEventSearchFragment newFragment = new CampusEventSearchFragment();
        // All six values are stored on the instance. initialPageIndex is read again later in
        // getSearchLayer.
        newFragment.initFragment( leftFragment, viewName, searchExp, visiblePage, selectedPosition,
                                  initialPageIndex );
        return newFragment;
    }

    @Override
    protected CategoryCursorAdapter instantiateSearchAdapter()
    {
        // CampusEventCursorAdapter is returned where a CategoryCursorAdapter is expected, so it is
        // a subtype of that adapter.
        return new CampusEventCursorAdapter( null, getActivity(), null );
    }

    @Override
    protected BaseDetailsFragment instantiateDetailsFragment( GguidOrAll selectedViewID, BaseListViewHolder holder )
    {
        // Callers always receive null here, whatever the selection and row.
        return null;
    }

    @Override
    protected BaseDetailsEntity getDetailsEntity()
    {
        return entities.campusEvent;
    }

    @Override
    protected SearchLayer getSearchLayer( TabController tabController, SearchLayerParameter param )
    {
        // Passing initialPageIndex makes the layer open on the same page the fragment was created
        // with.
        return new CampusEventSearchLayer( tabController, context, param, initialPageIndex );
    }

}
