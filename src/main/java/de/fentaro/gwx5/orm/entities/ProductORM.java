/*
 * Holds a product's number, description, price, currency and unit; the product's name is the
 * inherited keyword. convertToJSONObject writes it out as an id/objecttype/fields envelope keyed
 * by the Product field names.
 */
package de.fentaro.gwx5.orm.entities;

import de.fentaro.gwx5.provider.entity.details.Product;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

/**
 * This is the ORM entity for a product.
 */
public class ProductORM extends BaseEntityORM {

	private String number;
	private String description;
	/**
	 * A primitive double, so an unset price reads and serialises as 0.0 rather than null.
	 */
	private double price;
	private String currency;
	private String unit;

	public ProductORM() {
		super();
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCurrency() {
		return currency;
	}

	public String getUnit() {
		return unit;
	}

	public String getNumber() {
		return number;
	}

	public double getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return keyword;
	}

	public JSONObject convertToJSONObject() {
		JSONObject json = new JSONObject();
		// gguid and objectType must be set, or reading idAsText or asText throws
		// NullPointerException. The top-level keys are "id" and lowercase "objecttype", and the
		// gguid appears both there and in fields.
		try {
			json.put("id", this.gguid.idAsText);
			json.put("objecttype", this.objectType.asText);
			JSONObject fields = new JSONObject();
			fields.put(Product.GGUID.name, this.gguid.idAsText);
			fields.put(Product.KEYWORD.name, this.keyword);
			fields.put(Product.CURRENCYNAT.name, this.currency);
			fields.put(Product.QUANTITYUNIT.name, this.unit);
			fields.put(Product.BPRNUMBER.name, this.number);
			fields.put(Product.PRICE.name, this.price);
			fields.put(Product.DESCRIPTION.name, this.description);
			json.put("fields", fields);
		} catch (final JSONException e) {
			// A JSONException is only printed, so the caller may get an object missing the keys
			// that were not yet written.
			e.printStackTrace();
		}

		return json;
	}

}
