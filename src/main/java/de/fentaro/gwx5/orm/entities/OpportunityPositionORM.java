/*
 * Plain mutable holder for one opportunity position: prices, discounts, quantity, totals, marginal
 * returns, the owning opportunity and the product. Unlike the write-once gguid and object type
 * inherited from BaseEntityORM, every field here can be reassigned freely and may be null, because
 * all values are boxed types. OpportunityPositionBuilder fills it through the setters and reads it
 * back through the getters when writing JSON.
 */
package de.fentaro.gwx5.orm.entities;

import de.fentaro.gwx5.core.entity.Gguid;

public class OpportunityPositionORM extends BaseEntityORM {

	private Double quotedPrice;
	private Double discount;
	private Double discountAbsolute;
	/**
	 * Kept separately from parentOpportunity. Nothing here keeps this id and that object's gguid
	 * in agreement, so callers setting one should check the other.
	 */
	private Gguid opportunityGguid;
	private Gguid productGguid;
	private OpportunityORM parentOpportunity;
	private Double productPrice;
	private Double quantity;
	private Double totalPrice;
	private Double marginalReturn;
	/**
	 * Stored as given, with no range check, so the value's scale is whatever the caller supplies.
	 */
	private Double marginalReturnRelative;

	public Double getQuotedPrice() {
		return quotedPrice;
	}

	public void setQuotedPrice(Double quotedPrice) {
		this.quotedPrice = quotedPrice;
	}

	public Double getDiscount() {
		return discount;
	}

	public void setDiscount(Double discount) {
		this.discount = discount;
	}

	public Double getDiscountAbsolute() {
		return discountAbsolute;
	}

	public void setDiscountAbsolute(Double discountAbsolute) {
		this.discountAbsolute = discountAbsolute;
	}

	public Gguid getOpportunityGguid() {
		return opportunityGguid;
	}

	public void setOpportunityGguid(Gguid opportunityGguid) {
		this.opportunityGguid = opportunityGguid;
	}

	public OpportunityORM getParentOpportunity() {
		return parentOpportunity;
	}

	public void setParentOpportunity(OpportunityORM parentOpportunity) {
		this.parentOpportunity = parentOpportunity;
	}

	public Double getProductPrice() {
		return productPrice;
	}

	public void setProductPrice(Double productPrice) {
		this.productPrice = productPrice;
	}

	public Double getQuantity() {
		return quantity;
	}

	public void setQuantity(Double quantity) {
		this.quantity = quantity;
	}

	public Double getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(Double totalPrice) {
		this.totalPrice = totalPrice;
	}

	public Gguid getProductGguid() {
		return productGguid;
	}

	public void setProductGguid(Gguid productGguid) {
		this.productGguid = productGguid;
	}

	public Double getMarginalReturn() {
		return marginalReturn;
	}

	public void setMarginalReturn(Double marginalReturn) {
		this.marginalReturn = marginalReturn;
	}

	public Double getMarginalReturnRelative() {
		return marginalReturnRelative;
	}

	public void setMarginalReturnRelative(Double marginalReturnRelative) {
		this.marginalReturnRelative = marginalReturnRelative;
	}

}
