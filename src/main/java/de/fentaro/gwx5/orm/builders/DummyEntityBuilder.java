/*
 * Builds placeholder DummyEntityORM objects through the raw base type. It sets no object type and
 * adds no fields or checks, so only the gguid must be set.
 */
package de.fentaro.gwx5.orm.builders;

import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;
import de.fentaro.gwx5.orm.entities.DummyEntityORM;

public class DummyEntityBuilder extends BaseEntityBuilder {

    @Override
    protected BaseEntityORM createNewEntity() {
        return new DummyEntityORM();
    }

    @Override
    protected ObjectType getObjectType() {
        // Null, so build stores a null object type on the entity.
        return null;
    }

    @Override
    protected void setSpecifics(BaseEntityORM entity) {

    }

    @Override
    protected void checkConcreteEntity(BaseEntityORM entity) {

    }
}
