/*
 * Supplies the hooks of BaseEntityBuilder for products: the product object type, a new ProductORM,
 * and setSpecifics, which copies the five stored fields onto a given entity. The setters only
 * store values, so any field never set reaches the entity as null, or as 0.0 for the price.
 * checkConcreteEntity adds no checks of its own.
 */
package de.fentaro.gwx5.orm.builders;

import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;
import de.fentaro.gwx5.orm.entities.ProductORM;

/**
 * Builds a ProductORM with the product object type. The name is the inherited keyword; only the
 * base gguid is required.
 */
public class ProductBuilder extends BaseEntityBuilder<ProductORM> {

    private String number;
    private String unit;
    /**
     * A primitive, so an unset price reaches the entity as 0.0 rather than as an absent value.
     */
    private double price;
    private String currency;
    private String description;

    public void setNumber(String number) {
        this.number = number;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    protected ObjectType getObjectType() {
        return ObjectType.objectTypeProduct;
    }

    @Override
    protected ProductORM createNewEntity() {
        return new ProductORM();
    }

    /**
     * Copies all five fields, whether or not they were set.
     */
    @Override
    protected void setSpecifics(ProductORM entity) {
        entity.setNumber(number);
        entity.setUnit(unit);
        entity.setPrice(price);
        entity.setCurrency(currency);
        entity.setDescription(description);
    }

    @Override
    protected void checkConcreteEntity(BaseEntityORM entity) {
        // nothing to check
    }
}
