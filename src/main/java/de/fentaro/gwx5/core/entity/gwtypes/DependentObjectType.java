package de.fentaro.gwx5.core.entity.gwtypes;

import android.os.Parcel;

import de.fentaro.gwx5.core.entity.ObjectType;

/**
 * An ObjectType that does not have permission URIs of its own.
 */
@SuppressWarnings("serial")
public abstract class DependentObjectType extends ObjectType {

    /**
     * Subclasses pass their own entity name; only the permission URI answer differs from
     * ObjectType.
     */
    protected DependentObjectType(String entity) {
        super(entity);
    }

    protected DependentObjectType(Parcel in) {
        super(in);
    }

    /**
     * @return false
     */
    @Override
    public boolean hasPermissionUri() {
        return false;
    }

}
