/*
 * Immutable group gguid plus the index of the page a paged list should show first.
 */
package de.fentaro.gwx5.layer.other;

import de.fentaro.gwx5.core.entity.Gguid;

public class CampusPagedListLayerParameter {
    public final Gguid gguid; //group gguid
    public final int visiblePage;

    public CampusPagedListLayerParameter(Gguid gguid, int visiblePage) {
        this.gguid = gguid;
        this.visiblePage = visiblePage;
    }
}
