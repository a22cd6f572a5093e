/*
 * Immutable bundle of two gguids with their names and a pager page to select. It is handed to the
 * prospectus layers that place one entity in the left pane and another in the main pane.
 */
package de.fentaro.gwx5.layer.other;

import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.fragment.CampusCourseProspectusPagerParameter;

public class CampusCourseProspectusLayerParameter {
    public final Gguid leftGguid;
    public final Gguid mainGguid;
    public final String leftName;
    public final String mainName;
    /**
     * The subfield layer passes this page to its main pager. The event details layer ignores it
     * and opens the event page.
     */
    public final CampusCourseProspectusPagerParameter.SelectedPage selectedPage;


    public CampusCourseProspectusLayerParameter(Gguid leftGguid, Gguid mainGguid, String leftName, String mainName, CampusCourseProspectusPagerParameter.SelectedPage selectedPage) {
        this.leftGguid = leftGguid;
        this.mainGguid = mainGguid;
        this.leftName = leftName;
        this.mainName = mainName;
        this.selectedPage = selectedPage;
    }
}
