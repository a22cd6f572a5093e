/*
 * Shows course-structure entries of the "Group" kind for the campus course prospectus and says
 * what opens when one is tapped. The class plugs into CampusCourseBaseListFragment by overriding
 * its hooks: the adapter that renders rows, the two loader definitions (live and cached), the
 * title, and the two click targets. The current page number, visiblePage, and the highlighted id,
 * selectedGGUID, are inherited state that newInstance seeds through the argument bundle. Both
 * click targets wrap selectedGGUID in a Gguid together with the clicked row's name.
 */
package de.fentaro.gwx5.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.BaseListViewHolder;
import de.fentaro.gwx5.adapter.CategoryCursorAdapter;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.layer.other.CampusCourseProspectusGroupLayer;
import de.fentaro.gwx5.layer.other.CampusPagedListLayerParameter;
import de.fentaro.gwx5.provider.entity.details.CampusCourseStructure;

public class CampusCourseStructureGroupListFragment extends CampusCourseBaseListFragment
{

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // The base view is built first. On tablets the title goes into its textFragmentName view,
        // so the base layout must provide that id whenever isPhone is false.
        View view = super.onCreateView( inflater, container, savedInstanceState );

        if( isPhone )
        {
            setupPhoneNavigationBar();
        }
        else
        {
            // set the fragment-specific (i.e. not detail) title.
            TextView tv = (TextView) view.findViewById( R.id.textFragmentName );
            tv.setText( getFragmentTitle() );
        }

        return view;
    }

    @Override
    protected CategoryCursorAdapter getAdapter()
    {
        // The adapter is created with no cursor. The object type tells it which kind of row it
        // renders.
        return new CategoryCursorAdapter( null, getActivity(), null,
                                          ObjectType.objectTypeCampusCourseStructure );
    }

    /**
     * Arguments use the keys left_fragment, selected_gguid and visible_page. The fragment is
     * marked active before it is returned.
     */
    public static CampusCourseStructureGroupListFragment newInstance( boolean leftFragment, String selectedGGUID,
                                                                      int visiblePage )
    {
        CampusCourseStructureGroupListFragment newFragment = new CampusCourseStructureGroupListFragment();

        Bundle args = new Bundle();
        args.putBoolean( "left_fragment", leftFragment );
        // When no id is given the key is left out, so a reader of the bundle falls back to its
        // default.
        if( selectedGGUID != null )
            args.putString( "selected_gguid", selectedGGUID );
        args.putBoolean( "left_fragment", leftFragment );
        args.putInt( "visible_page", visiblePage );
        newFragment.setArguments( args );

        newFragment.setActive( true );
        return newFragment;
    }

    @Override
    public String getFragmentTitle()
    {
        // Returns null while detached, because Fragment.getString needs an attached activity to
        // resolve the resource.
        return getActivity() != null ? getString( R.string.course_prospectus ) : null;
    }

    @Override
    protected Loader<Cursor> handleCreateLoader( int id, Bundle args )
    {
        CursorLoader cursorLoader = null;
        // Handles only the two category loader ids; any other id yields null. The live query
        // passes visiblePage as its second selection argument, so page 3 gives {"_campus", "3",
        // "Group"}. The cache query carries no page. Both queries use a null selection and sort by
        // the KEYWORD column.
        switch( id )
        {
            case Constants.LOADER_ID_CATEGORY:
                cursorLoader = new CursorLoader( getActivity(), entities.campusCourseStructure.getContentUri(), null, null,
                                                 new String[] { "_campus", "" + visiblePage, "Group" },
                                                 CampusCourseStructure.KEYWORD.name );
                break;
            case Constants.LOADER_ID_CACHED_CATEGORY:
                cursorLoader = new CursorLoader( getActivity(), entities.campusCourseStructure.getContentUriCache(), null,
                                                 null, new String[] { "_campus", "Group" }, CampusCourseStructure.KEYWORD.name );
                break;
        }

        return cursorLoader;
    }

    @Override
    protected Layer onClickCreateLayer( BaseListViewHolder holder )
    {
        // The layer parameter pairs the selected id with the current page, and the clicked row's
        // name is passed along with it.
        return new CampusCourseProspectusGroupLayer( getParentTabController(), context, new CampusPagedListLayerParameter(
                new Gguid( selectedGGUID ), visiblePage ), holder.name );
    }

    @Override
    protected FragmentBase onClickCreateFragment( BaseListViewHolder holder )
    {
        // The pager opens on its STRUCTURE page. It receives the selected id and the row name,
        // with null as its second argument.
        CampusCourseProspectusPagerParameter pagerParam = new CampusCourseProspectusPagerParameter(
                new Gguid( selectedGGUID ), null, CampusCourseProspectusPagerParameter.SelectedPage.STRUCTURE,
                holder.name );
        return CampusCourseProspectusPagerFragment.newInstance( false, pagerParam );
    }

}
