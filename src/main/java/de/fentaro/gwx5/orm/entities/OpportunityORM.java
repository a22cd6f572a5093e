/*
 * Holds an opportunity's currency, marginal return, customer gguid and the root of its
 * product-position tree. Currency is checked on set and rejected with Defect through
 * throwInvalidException. hasPositionItem and countOfPositionEntities simply delegate to the tree
 * root, so setPositionTreeRoot must run before either is called.
 */
package de.fentaro.gwx5.orm.entities;

import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.productpositionlist.TreeNode;

/**
 * 
 * This is the ORM entity for an opportunity.
 * 
 */
public class OpportunityORM extends BaseEntityORM {

	private String currency;
	/**
	 * Kept as a String here, while positions hold their marginal return as a Double.
	 */
	private String marginalReturn;
	private TreeNode positionTreeRoot;
	private Gguid customerGguid;

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		// Null clears the currency without a check, while "EUR" passes and "EURO" throws.
		if (currency != null && !isValidCurrency(currency)) {
			throwInvalidException("currency", currency);
		}
		this.currency = currency;
	}

	public String getMarginalReturn() {
		return marginalReturn;
	}

	public void setMarginalReturn(String marginalReturn) {
		this.marginalReturn = marginalReturn;
	}

	public Gguid getCustomerGguid() {
		return customerGguid;
	}

	public void setCustomerGguid(Gguid customerGguid) {
		this.customerGguid = customerGguid;
	}

	private boolean isValidCurrency(String currencyString) {
		// Only the length of the currency code is checked
		return currencyString.length() == 3;
	}

	public void setPositionTreeRoot(TreeNode positionTreeRoot) {
		this.positionTreeRoot = positionTreeRoot;
	}

	public TreeNode getPositionTree() {
		return positionTreeRoot;
	}

	public boolean hasPositionItem() {
		// Throws NullPointerException if no tree root has been set.
		return positionTreeRoot.hasPositionItem();
	}

	public int countOfPositionEntities() {
		return positionTreeRoot.countDescendants();
	}
}
