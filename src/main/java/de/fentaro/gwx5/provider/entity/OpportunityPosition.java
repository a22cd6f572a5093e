/*
 * Describes the local table of positions that belong to an opportunity, handing the parent details
 * entity and OPPORTUNITYGUID to PositionEntity so each row is tied to its opportunity. The
 * DatabaseField constants define the columns, and the constructor passes the full column list, one
 * unique key and a second, shorter field list to the superclass. The overrides map the generic
 * position roles (title, value, position number, quantity, unit, currency and both discounts) onto
 * concrete columns. initiateCursor extends the superclass cursor with the group and product
 * columns.
 */
package de.fentaro.gwx5.provider.entity;

import de.fentaro.gwx5.core.adapter.XrmCursor;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

import java.util.Set;

/**
 * Database entity definition.
 */
public class OpportunityPosition extends PositionEntity {

	/**
	 * Plain string constants rather than DatabaseField objects, so they are not part of the column
	 * list passed to the constructor.
	 */
	public static final String GROUP_SELECTION = "GROUP_SELECTION";
	public static final String NEW_GROUP_NAME = "NEW_GROUP_NAME";

	/**
	 * Prices, discounts, quantities and margins are all declared as TEXT; POSITIONINGROUP is the
	 * only INTEGER column declared here.
	 */
	public static final DatabaseField ADJUSTEDPRICE = new DatabaseField("ADJUSTEDPRICE", "TEXT");

	public static final DatabaseField DISCOUNT = new DatabaseField("DISCOUNT", "TEXT");

	public static final DatabaseField DISCOUNTABSOLUT = new DatabaseField("DISCOUNTABSOLUT", "TEXT");

	public static final DatabaseField MARGINALRETURN = new DatabaseField("MARGINALRETURN", "TEXT");
	public static final DatabaseField MARGINALRETURNRELATIVE = new DatabaseField("MARGINALRETURNRELATIVE", "TEXT");
	public static final DatabaseField OPPORTUNITYGUID = new DatabaseField("OPPORTUNITYGUID", "TEXT");
	public static final DatabaseField POSITION = new DatabaseField("POSITION", "TEXT");
	public static final DatabaseField PRODUCTGUID = new DatabaseField("PRODUCTGUID", "TEXT");
	public static final DatabaseField PRODUCTNUMBER = new DatabaseField("PRODUCTNUMBER", "TEXT");
	public static final DatabaseField PRODUCTNAME = new DatabaseField("PRODUCTNAME", "TEXT");
	public static final DatabaseField PRODUCTPRICE = new DatabaseField("PRODUCTPRICE", "TEXT");
	public static final DatabaseField PRODUCTDESCRIPTION = new DatabaseField("PRODUCTDESCRIPTION", "TEXT");

	public static final DatabaseField QUANTITY = new DatabaseField("QUANTITY", "TEXT");

	public static final DatabaseField TOTALPRICE = new DatabaseField("TOTALPRICE", "TEXT");

	public static final DatabaseField GROUPGUID = new DatabaseField("GROUPGUID", "TEXT");
	public static final DatabaseField ISGROUP = new DatabaseField("ISGROUP", "TEXT");
	public static final DatabaseField POSITIONINGROUP = new DatabaseField("POSITIONINGROUP", "INTEGER");

	public OpportunityPosition(BaseDetailsEntity opportunity) {
		// ETAG, DELETE_MARK, ACCOUNT_ID, GGUID, CURRENCYNAT and QUANTITYUNIT are inherited. The
		// single key set (ACCOUNT_ID, GGUID, OPPORTUNITYGUID) lets the same position GGUID exist
		// under different accounts or opportunities.
		super("gwopportunitypos",
				new DatabaseField[] { ETAG, DELETE_MARK, ACCOUNT_ID, GGUID, ADJUSTEDPRICE, CURRENCYNAT, DISCOUNT, DISCOUNTABSOLUT, MARGINALRETURN, MARGINALRETURNRELATIVE, OPPORTUNITYGUID, POSITION, PRODUCTGUID, PRODUCTNUMBER, PRODUCTNAME, PRODUCTPRICE, PRODUCTDESCRIPTION, QUANTITY, QUANTITYUNIT, TOTALPRICE, GROUPGUID, ISGROUP, POSITIONINGROUP },
				new Set[] { newSet(ACCOUNT_ID, GGUID, OPPORTUNITYGUID) },
				new DatabaseField[] { GGUID, CURRENCYNAT, DISCOUNT, DISCOUNTABSOLUT, POSITION, PRODUCTGUID, PRODUCTNAME, QUANTITY, QUANTITYUNIT, TOTALPRICE, GROUPGUID, ISGROUP, POSITIONINGROUP }, opportunity, OPPORTUNITYGUID);

	}

	@Override
	public DatabaseField getTitleField() {
		return PRODUCTNAME;
	}

	@Override
	public DatabaseField getValueField() {
		return TOTALPRICE;
	}

	@Override
	public DatabaseField getPositionField() {
		return POSITION;
	}

	@Override
	public DatabaseField getQuantityField() {
		return QUANTITY;
	}

	@Override
	public DatabaseField getQuantityUnitField() {
		return QUANTITYUNIT;
	}

	@Override
	public DatabaseField getCurrencyNatField() {
		return CURRENCYNAT;
	}

	@Override
	public DatabaseField getDiscountField() {
		return DISCOUNT;
	}

	@Override
	public DatabaseField getDiscountAbsoluteField() {
		return DISCOUNTABSOLUT;
	}

	@Override
	public XrmCursor initiateCursor() {
		XrmCursor cursor = super.initiateCursor();
		// ISGROUP is stored as a TEXT column but is exposed on the cursor as BOOLEAN. These four
		// fields are added on top of whatever the superclass cursor already defines, and the
		// method returns that same cursor.
		cursor.addField(ISGROUP.name, "BOOLEAN");
		cursor.addField(GROUPGUID.name, "TEXT");
		cursor.addField(POSITIONINGROUP.name, "INTEGER");
		cursor.addField(PRODUCTGUID.name, "TEXT");
		return cursor;
	}

}
