/*
 * Builds a two-pane layer for a course structure group. The left pane lists the group's structure
 * entries, and the main pane is a prospectus pager for the same group opened on its structure
 * page. Both panes use the gguid from the paged list parameter.
 */
package de.fentaro.gwx5.layer.other;

import android.content.Context;

import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.fragment.CampusCourseProspectusPagerFragment;
import de.fentaro.gwx5.fragment.CampusCourseProspectusPagerParameter;
import de.fentaro.gwx5.fragment.CampusCourseStructureGroupListFragment;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.layer.AbstractLayer;

public class CampusCourseProspectusGroupLayer extends AbstractLayer {
    private CampusPagedListLayerParameter param;
    private String selectedName;

    public CampusCourseProspectusGroupLayer(TabController controller, Context context, CampusPagedListLayerParameter param, String selectedName) {
        super(controller, context);

        this.param = param;
        this.selectedName = selectedName;
    }

    @Override
    protected FragmentBase onSetLeftFragment() {
        // The group id is passed as text, together with the page index to show first, taken
        // unchanged from the parameter.
        return CampusCourseStructureGroupListFragment.newInstance(true, param.gguid.idAsText, param.visiblePage);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        // Unlike the event and subfield layers, the pager gets no second gguid. Its name is the
        // one given to the constructor.
        CampusCourseProspectusPagerParameter parameter = new CampusCourseProspectusPagerParameter(param.gguid, null, CampusCourseProspectusPagerParameter.SelectedPage.STRUCTURE, selectedName);
        return CampusCourseProspectusPagerFragment.newInstance(false, parameter);
    }
}
