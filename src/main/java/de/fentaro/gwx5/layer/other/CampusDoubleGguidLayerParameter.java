/*
 * Immutable pair of gguids, named for the left and main panes of a layer.
 */
package de.fentaro.gwx5.layer.other;

import de.fentaro.gwx5.core.entity.Gguid;

public class CampusDoubleGguidLayerParameter {
    public final Gguid leftGguid;
    public final Gguid mainGguid;

    public CampusDoubleGguidLayerParameter(Gguid leftGguid, Gguid mainGguid) {
        this.leftGguid = leftGguid;
        this.mainGguid = mainGguid;
    }
}
