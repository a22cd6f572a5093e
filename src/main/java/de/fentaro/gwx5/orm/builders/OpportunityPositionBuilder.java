/*
 * Turns loose opportunity-position values, usually read from a JSON object, into an
 * OpportunityPositionORM, and turns such an entity back into JSON. Setters stage each value in a
 * field of the builder. The base builder's hooks then create the entity and tag it with the
 * opportunity-position object type, and setSpecifics copies the staged values onto it.
 * buildFromJSON fills the staged values from the JSON keys and then calls build(). The static
 * writeToJson goes the other way and wraps the entity's values in an objectType/fields envelope.
 */
package de.fentaro.gwx5.orm.builders;

import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;
import de.fentaro.gwx5.orm.entities.OpportunityORM;
import de.fentaro.gwx5.orm.entities.OpportunityPositionORM;
import de.fentaro.gwx5.provider.entity.OpportunityPosition;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

public class OpportunityPositionBuilder extends
		BaseEntityBuilder<OpportunityPositionORM> {

	/**
	 * Staged values stay null until their setter runs, and setSpecifics copies nulls through
	 * unchanged.
	 */
	private Double quotedPrice;
	private Double discount;
	private Double discountAbsolute;
	private Gguid opportunityGguid;
	private Gguid productGguid;
	/**
	 * Not read by buildFromJSON, so for JSON-built entities this keeps whatever
	 * setParentOpportunity set before, or null.
	 */
	private OpportunityORM parentOpportunity;
	private Double productPrice;
	private Double quantity;
	private Double totalPrice;
	private Double marginalReturn;
	private Double marginalReturnRelative;
	

	/**
	 * The quoted price comes from the ADJUSTEDPRICE key when built from JSON.
	 */
	public void setQuotedPrice(Double adjustedPrice) {
		this.quotedPrice = adjustedPrice;
	}

	public void setDiscount(Double discount) {
		this.discount = discount;
	}

	public void setDiscountAbsolute(Double discountAbsolute) {
		this.discountAbsolute = discountAbsolute;
	}

	public void setOpportunityGguid(Gguid relatedGguid) {
		this.opportunityGguid = relatedGguid;
	}

	public void setProductGguid(Gguid productGguid) {
		this.productGguid = productGguid;
	}

	public void setParentOpportunity(OpportunityORM parentOpportunity) {
		this.parentOpportunity = parentOpportunity;
	}

	public void setProductPrice(Double productPrice) {
		this.productPrice = productPrice;
	}

	public void setQuantity(Double quantity) {
		this.quantity = quantity;
	}

	public void setTotalPrice(Double totalPrice) {
		this.totalPrice = totalPrice;
	}

	public void setMarginalReturn(Double marginalReturn) {
		this.marginalReturn = marginalReturn;
	}

	public void setMarginalReturnRelative(Double marginalReturnRelative) {
		this.marginalReturnRelative = marginalReturnRelative;
	}
	
	@Override
	protected OpportunityPositionORM createNewEntity() {
		return new OpportunityPositionORM();
	}

	@Override
	protected ObjectType getObjectType() {
		return ObjectType.objectTypeOpportunityPosition;
	}

	@Override
	protected void setSpecifics(OpportunityPositionORM entity) {
		// Copies every staged field one to one, so whatever the builder holds at build time is
		// what the entity gets.
		entity.setQuotedPrice(this.quotedPrice);
		entity.setDiscount(this.discount);
		entity.setDiscountAbsolute(this.discountAbsolute);
		entity.setOpportunityGguid(this.opportunityGguid);
		entity.setParentOpportunity(this.parentOpportunity);
		entity.setProductPrice(this.productPrice);
		entity.setQuantity(this.quantity);
		entity.setTotalPrice(this.totalPrice);
		entity.setProductGguid(this.productGguid);
		entity.setMarginalReturn(this.marginalReturn);
		entity.setMarginalReturnRelative(this.marginalReturnRelative);
	}

	@Override
	protected void checkConcreteEntity(BaseEntityORM entity) {

	}

	/**
	 * 
	 * This builds a concrete entity for opportunity positions. The rules of the
	 * base entity builder apply.
	 * 
	 */
	public OpportunityPositionORM buildFromJSON(JSONObject fieldsJSON) {
			// The position and product ids go through Gguid.optionalGguid, while the opportunity
			// id on the next line is built with the Gguid constructor directly.
			setGguid(Gguid.optionalGguid(fieldsJSON.optString(OpportunityPosition.GGUID.name)));
			setOpportunityGguid(new Gguid(fieldsJSON
					.optString(OpportunityPosition.OPPORTUNITYGUID.name)));
			// Every numeric key falls back to 0.0 through optDouble, so a position with no price
			// data gets zeros rather than nulls.
			setQuotedPrice(fieldsJSON.optDouble(OpportunityPosition.ADJUSTEDPRICE.name, 0.0));
			setDiscount(fieldsJSON.optDouble(OpportunityPosition.DISCOUNT.name, 0.0));
			setDiscountAbsolute(fieldsJSON.optDouble(OpportunityPosition.DISCOUNTABSOLUT.name, 0.0));
			setProductPrice(fieldsJSON.optDouble(OpportunityPosition.PRODUCTPRICE.name, 0.0));
			setQuantity(fieldsJSON.optDouble(OpportunityPosition.QUANTITY.name, 0.0));
			setTotalPrice(fieldsJSON.optDouble(OpportunityPosition.TOTALPRICE.name, 0.0));
			setProductGguid(Gguid.optionalGguid(fieldsJSON
					.optString(OpportunityPosition.PRODUCTGUID.name)));
			setMarginalReturn(fieldsJSON.optDouble(OpportunityPosition.MARGINALRETURN.name, 0.0));
			setMarginalReturnRelative(fieldsJSON.optDouble(
					OpportunityPosition.MARGINALRETURNRELATIVE.name, 0.0));
		// The builder keeps its staged values after this call, so a later build on the same
		// instance reuses them unless they are overwritten.
		return build();
	}

	public static JSONObject writeToJson(OpportunityPositionORM opportunityPositionORM) throws JSONException {
		final JSONObject fields=new JSONObject();
		// The check compares references, so only the shared Gguid.nullGguid instance is left out.
		// The entity's gguid must not be null, or idAsText is read from null.
		if(opportunityPositionORM.getGguid()!=Gguid.nullGguid){
		fields.put(OpportunityPosition.GGUID.name, opportunityPositionORM.getGguid().idAsText);
		}
		
		if(opportunityPositionORM.getProductGguid()!=Gguid.nullGguid){
			fields.put(OpportunityPosition.PRODUCTGUID.name, opportunityPositionORM.getProductGguid().idAsText);
		}
		else{
			// Unlike the entity id, the product key is always present and is set to
			// JSONObject.NULL when the product gguid is the null gguid.
			fields.put(OpportunityPosition.PRODUCTGUID.name, JSONObject.NULL);
		}
		// The opportunity gguid is read without a check, so it must be set before serialising.
		fields.put(OpportunityPosition.OPPORTUNITYGUID.name, opportunityPositionORM.getOpportunityGguid().idAsText);
		fields.put(OpportunityPosition.ADJUSTEDPRICE.name, opportunityPositionORM.getQuotedPrice());
		fields.put(OpportunityPosition.DISCOUNT.name, opportunityPositionORM.getDiscount());
		fields.put(OpportunityPosition.DISCOUNTABSOLUT.name, opportunityPositionORM.getDiscountAbsolute());
		fields.put(OpportunityPosition.QUANTITY.name, opportunityPositionORM.getQuantity());
		fields.put(OpportunityPosition.TOTALPRICE.name, opportunityPositionORM.getTotalPrice());
		fields.put(OpportunityPosition.PRODUCTPRICE.name, opportunityPositionORM.getProductPrice());
		fields.put(OpportunityPosition.MARGINALRETURN.name, opportunityPositionORM.getMarginalReturn());
		fields.put(OpportunityPosition.MARGINALRETURNRELATIVE.name, opportunityPositionORM.getMarginalReturnRelative());
		
		// Output shape: {"objectType": <type text>, "fields": {...}}.
		JSONObject returnJson = new JSONObject();
		returnJson.put("objectType", opportunityPositionORM.getObjectType().asText);
		returnJson.put("fields", fields);
		
		return returnJson;
	}
}
