/*
 * Lists "Subfield" course-structure entries that belong to a parent entry, inside the prospectus
 * pager. The inherited fields parentGGUID, selectedGGUID, parentFieldName and visiblePage are set
 * by initFragment from the pager parameter. Loaders key their queries on parentGGUID. A click
 * opens either a layer or a pager fragment, and the row's decisionFlag chooses whether that target
 * starts on the EVENT page or the STRUCTURE page.
 */
package de.fentaro.gwx5.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.adapter.BaseListViewHolder;
import de.fentaro.gwx5.adapter.CategoryCursorAdapter;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.layer.other.CampusCourseProspectusLayerParameter;
import de.fentaro.gwx5.layer.other.CampusCourseProspectusSubfieldLayer;
import de.fentaro.gwx5.provider.entity.details.CampusCourseStructure;

public class CampusCourseStructureSubfieldListFragment extends CampusCourseBaseInsidePagerListFragment
{

    @Override
    protected CategoryCursorAdapter getAdapter()
    {
        return new CategoryCursorAdapter( null, getActivity(), null, ObjectType.objectTypeCampusCourseStructure );
    }

    public static CampusCourseStructureSubfieldListFragment newInstance( boolean leftFragment,
                                                                  CampusCourseProspectusPagerParameter parameters, int visiblePage )
    {
        CampusCourseStructureSubfieldListFragment newFragment = new CampusCourseStructureSubfieldListFragment();
        // initFragment copies the left flag, the pager parameter and the page onto the new
        // instance before it is returned.
        initFragment( newFragment, leftFragment, parameters, visiblePage );
        return newFragment;
    }

    @Override
    protected Layer onClickCreateLayer( BaseListViewHolder holder )
    {
        // If decisionFlag is true the layer starts on EVENT, otherwise on STRUCTURE. The parameter
        // carries the parent id, the selected id, the parent field name and the row name.
        return new CampusCourseProspectusSubfieldLayer( getParentTabController(), context, new CampusCourseProspectusLayerParameter(
                new Gguid( parentGGUID), new Gguid( selectedGGUID), parentFieldName, holder.name,
                holder.decisionFlag ? CampusCourseProspectusPagerParameter.SelectedPage.EVENT
                        : CampusCourseProspectusPagerParameter.SelectedPage.STRUCTURE ) );
    }

    @Override
    protected FragmentBase onClickCreateFragment( BaseListViewHolder holder )
    {
        // The page is chosen the same way as for the layer, but only the selected id and the row
        // name reach the pager. No parent information is passed.
        CampusCourseProspectusPagerParameter pagerParameter = new CampusCourseProspectusPagerParameter(
                new Gguid( selectedGGUID ), null,
                holder.decisionFlag ? CampusCourseProspectusPagerParameter.SelectedPage.EVENT
                        : CampusCourseProspectusPagerParameter.SelectedPage.STRUCTURE,
                holder.name );
        return CampusCourseProspectusPagerFragment.newInstance( false, pagerParameter );
    }

    @Override
    protected Loader<Cursor> handleCreateLoader( int id, Bundle args )
    {
        CursorLoader cursorLoader = null;
        // The selection arguments start with parentGGUID instead of a fixed value. The live query
        // adds visiblePage, so parent "p" on page 2 gives {"p", "2", "Subfield"}. The cache query
        // leaves the page out.
        switch( id )
        {
            case Constants.LOADER_ID_CATEGORY:
                cursorLoader = new CursorLoader( getActivity(), entities.campusCourseStructure.getContentUri(), null, null,
                                                 new String[] { parentGGUID, "" + visiblePage, "Subfield" },
                                                 CampusCourseStructure.KEYWORD.name );
                break;
            case Constants.LOADER_ID_CACHED_CATEGORY:
                cursorLoader = new CursorLoader( getActivity(), entities.campusCourseStructure.getContentUriCache(), null,
                                                 null, new String[] { parentGGUID, "Subfield" },
                                                 CampusCourseStructure.KEYWORD.name );
                break;
        }

        return cursorLoader;
    }

}
