/*
 * Builds a two-pane layer for one event in the course prospectus. The left pane is a prospectus
 * pager opened on its event page, and the main pane shows the event's details. Both panes take
 * their ids from the parameter object kept since construction.
 */
package de.fentaro.gwx5.layer.other;

import android.content.Context;

import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.fragment.CampusCourseProspectusPagerFragment;
import de.fentaro.gwx5.fragment.CampusCourseProspectusPagerParameter;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.CampusEventDetailsFragment;
import de.fentaro.gwx5.layer.AbstractLayer;

public class CampusCourseProspectusEventDetailsLayer extends AbstractLayer {
    private CampusCourseProspectusLayerParameter param;

    public CampusCourseProspectusEventDetailsLayer(TabController controller, Context context, CampusCourseProspectusLayerParameter param) {
        super(controller, context);

        this.param = param;
    }

    @Override
    protected FragmentBase onSetLeftFragment() {
        // The left pager is keyed by leftGguid and also receives mainGguid as its second id. The
        // page is fixed to EVENT whatever param.selectedPage holds, and leftName is the pager's
        // name.
        CampusCourseProspectusPagerParameter pagedParam = new CampusCourseProspectusPagerParameter(param.leftGguid, param.mainGguid, CampusCourseProspectusPagerParameter.SelectedPage.EVENT, param.leftName);
        return CampusCourseProspectusPagerFragment.newInstance(true, pagedParam);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        return CampusEventDetailsFragment.newInstance(param.mainGguid, false);
    }
}
