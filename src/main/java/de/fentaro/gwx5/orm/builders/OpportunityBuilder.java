/*
 * Builds opportunity ORM entities from a currency, a marginal return, a customer gguid and the
 * root of a product position tree, and tags them with the opportunity object type. Beyond the base
 * gguid check nothing is required, so these four values may all stay null.
 */
package de.fentaro.gwx5.orm.builders;

import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.entity.productpositionlist.TreeNode;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;
import de.fentaro.gwx5.orm.entities.OpportunityORM;

public class OpportunityBuilder extends BaseEntityBuilder<OpportunityORM>{

    /**
     * Currency and marginal return are kept as strings and passed on without parsing or
     * validation.
     */
    private String currency;
    private String marginalReturn;
    private Gguid customerGguid;
    /**
     * Root of the position tree; the builder passes this reference on unchanged to the entity.
     */
    private TreeNode positionTreeRoot;

    @Override
    protected OpportunityORM createNewEntity() {
        return new OpportunityORM();
    }

    @Override
    protected ObjectType getObjectType() {
        return ObjectType.objectTypeOpportunity;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setMarginalReturn(String marginalReturn) {
        this.marginalReturn = marginalReturn;
    }

    public void setCustomerGguid(Gguid customerGguid) {
        this.customerGguid = customerGguid;
    }

    public void setPositionTreeRoot(TreeNode positionTreeRoot) {
        this.positionTreeRoot = positionTreeRoot;
    }

    @Override
    protected void setSpecifics(OpportunityORM entity) {
        // Called by build after the shared fields; these four setter calls are the only
        // opportunity-specific data written.
        entity.setCurrency(currency);
        entity.setCustomerGguid(customerGguid);
        entity.setPositionTreeRoot(positionTreeRoot);
        entity.setMarginalReturn(marginalReturn);

    }

    /**
     * No opportunity field is required, so an entity with a null customer gguid or an empty
     * position tree still builds.
     */
    @Override
    protected void checkConcreteEntity(BaseEntityORM entity) {
        // nothing to check
    }
}
