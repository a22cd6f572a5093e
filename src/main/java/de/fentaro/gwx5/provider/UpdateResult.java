/*
 * Holds, in two final fields, whether an update succeeded and the Gguid that goes with it.
 */
package de.fentaro.gwx5.provider;

import de.fentaro.gwx5.core.entity.Gguid;

public class UpdateResult {
    public final boolean success;
    public final Gguid gguid;

    public UpdateResult(boolean success, Gguid gguid) {
        this.success = success;
        this.gguid = gguid;
    }
}
