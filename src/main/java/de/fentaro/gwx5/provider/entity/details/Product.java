/*
 * Describes product records: a column list, a field group of ACCOUNT_ID and GGUID, and a short
 * list naming every column except DELETE_MARK and ACCOUNT_ID. Of the detail lookups, only
 * last-five is overridden here.
 */
package de.fentaro.gwx5.provider.entity.details;

import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.lastfive.BaseLastFiveEntity;

import java.util.Set;

public class Product extends BaseDetailsEntity{
	
	/**
	 * Every column declared in this class is TEXT, price included.
	 */
	public static final DatabaseField CURRENCYNAT = new DatabaseField("CURRENCYNAT", "TEXT");
	public static final DatabaseField QUANTITYUNIT = new DatabaseField("QUANTITYUNIT", "TEXT");
	public static final DatabaseField BPRNUMBER = new DatabaseField("BPRNUMBER", "TEXT");
	public static final DatabaseField PRICE = new DatabaseField("PRICE", "TEXT");
	public static final DatabaseField DESCRIPTION = new DatabaseField("DESCRIPTION", "TEXT");
	
	public Product() {
		super("bsproduct", false, new DatabaseField[] {
				DELETE_MARK,
				ACCOUNT_ID,
				GGUID,
				KEYWORD,
				CURRENCYNAT,
				QUANTITYUNIT,
				BPRNUMBER,
				PRICE,
				DESCRIPTION
		}, new Set[] {newSet(new DatabaseField[] {
				ACCOUNT_ID,
				GGUID
		})},new DatabaseField[] {
				GGUID,
				KEYWORD,
				CURRENCYNAT,
				QUANTITYUNIT,
				BPRNUMBER,
				PRICE,
				DESCRIPTION
		});
	}
	
	@Override
	public BaseLastFiveEntity getLastFiveForDetails() {
		return getEntities().productLastFive;
	}
}
