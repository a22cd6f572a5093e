/*
 * Immutable pairing of an object id with an integer access right value, exposed as public final
 * fields.
 */
package de.fentaro.gwx5.util;

import de.fentaro.gwx5.core.entity.Gguid;

public class ParticipantRight {

    public final Gguid gguid;
    public final int accessright;

    public ParticipantRight(Gguid gguid, int accessright) {
        super();
        this.gguid = gguid;
        this.accessright = accessright;
    }
}
