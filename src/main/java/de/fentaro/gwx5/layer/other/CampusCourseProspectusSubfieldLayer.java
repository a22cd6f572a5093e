/*
 * Builds a two-pane layer in which both panes are prospectus pagers. The left pager shows
 * leftGguid on its structure page, with mainGguid as its second id. The main pager shows mainGguid
 * on whatever page the parameter selects.
 */
package de.fentaro.gwx5.layer.other;

import android.content.Context;

import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.fragment.CampusCourseProspectusPagerFragment;
import de.fentaro.gwx5.fragment.CampusCourseProspectusPagerParameter;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.layer.AbstractLayer;

public class CampusCourseProspectusSubfieldLayer extends AbstractLayer {
    private CampusCourseProspectusLayerParameter param;

    public CampusCourseProspectusSubfieldLayer(TabController controller, Context context, CampusCourseProspectusLayerParameter param) {
        super(controller, context);

        this.param = param;
    }

    @Override
    protected FragmentBase onSetLeftFragment() {
        // The left pager always opens on STRUCTURE and ignores param.selectedPage, which is used
        // only by the main pane.
        CampusCourseProspectusPagerParameter parameter = new CampusCourseProspectusPagerParameter(param.leftGguid, param.mainGguid, CampusCourseProspectusPagerParameter.SelectedPage.STRUCTURE, param.leftName);
        return CampusCourseProspectusPagerFragment.newInstance(true, parameter);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        // The main pager gets no second gguid and takes mainName as its name, so it is opened with
        // mainGguid alone.
        CampusCourseProspectusPagerParameter parameter = new CampusCourseProspectusPagerParameter(param.mainGguid, null, param.selectedPage, param.mainName);
        return CampusCourseProspectusPagerFragment.newInstance(false, parameter);
    }
}
