/*
 * Template for building ORM entities. Subclasses supply the new instance, its object type, their
 * own fields and their own checks, while this class fills the shared fields and rejects an entity
 * without a gguid. Callers call the setters first and then build, which creates, fills the shared
 * fields, fills the subclass fields and checks, in that order.
 */
package de.fentaro.gwx5.orm.builders;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;

public abstract class BaseEntityBuilder<T extends BaseEntityORM> {


    /**
     * Shared values; any not set stay null or zero and are written to the entity as they are.
     */
    private Gguid gguid;
    private String eTag;
    private int externalAccessRight;
    private String keyword;



    /**
     * The checks run after both fill steps so they see the final values. A failed check throws,
     * and no entity is returned.
     */
    public final T build() {
        T entity = createNewEntity();
        setBasics(entity);
        setSpecifics(entity);
        checkEntity(entity);
        return entity;
    }

    public void setGguid(Gguid gguid) {
        this.gguid = gguid;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * The object type comes from the subclass, never from a setter.
     */
    protected final void setBasics(BaseEntityORM entity) {
        entity.setGguid(gguid);
        entity.setKeyword(keyword);
        entity.seteTag(eTag);
        entity.setObjectType(getObjectType());
        entity.setExternalAccessRight(externalAccessRight);
    }

    protected final void checkEntity(BaseEntityORM entity) {
        checkBaseEntity(entity);
        checkConcreteEntity(entity);
    }

    private void checkBaseEntity(BaseEntityORM entity) {
        // Only gguid is required at this level; keyword and eTag may stay null.
        if(entity.getGguid() == null) {
            throwIncompleteEntityException("gguid");
        }

    }

    /**
     * Throws Defect with the attribute name in its message, so subclass checks can call it for
     * their own required fields.
     */
    protected void throwIncompleteEntityException(String attributeName) {
        throw new Defect("Attribute " + attributeName + " is necessary but is not set!");
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public void setExternalAccessRight(int externalAccessRight) {
        this.externalAccessRight = externalAccessRight;
    }

    protected abstract ObjectType getObjectType();
    protected abstract T createNewEntity();
    protected abstract void setSpecifics(T entity);
    protected abstract void checkConcreteEntity(BaseEntityORM entity);

}
