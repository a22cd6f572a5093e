/*
 * Describes voucher position rows in table bsvoucherpos for the generic position logic in
 * PositionEntity: each getter returns the column for title (KEYWORD), value (TOTALNETTOPRICE),
 * position (VOUCHERPOS), quantity (AMOUNT), unit and currency, and each row is tied to its voucher
 * through VOUCHERGUID.
 */
package de.fentaro.gwx5.provider.entity;

import de.fentaro.gwx5.core.adapter.XrmCursor;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

import java.util.Set;

public class VoucherPosition extends PositionEntity {
	
	private static final DatabaseField VOUCHERGUID = new DatabaseField("VOUCHERGUID", "TEXT");
	private static final DatabaseField TOTALNETTOPRICE = new DatabaseField("TOTALNETTOPRICE", "TEXT");
	private static final DatabaseField VOUCHERPOS = new DatabaseField("VOUCHERPOS", "TEXT");
	private static final DatabaseField AMOUNT 	  = new DatabaseField("AMOUNT" 	   , "TEXT");
	
	public VoucherPosition(BaseDetailsEntity voucher) {
		// Rows are unique per account, GGUID and VOUCHERGUID, so one position GGUID can exist
		// under several vouchers; the second field list is the first without DELETE_MARK and
		// ACCOUNT_ID.
		super(
			"bsvoucherpos",
			new DatabaseField[]{ DELETE_MARK, ACCOUNT_ID, GGUID, VOUCHERGUID, KEYWORD, TOTALNETTOPRICE, VOUCHERPOS, AMOUNT, QUANTITYUNIT, CURRENCYNAT},
			new Set[]{ newSet(new DatabaseField[]{ ACCOUNT_ID, GGUID, VOUCHERGUID}) },
			new DatabaseField[]{ 			     GGUID, VOUCHERGUID, KEYWORD, TOTALNETTOPRICE, VOUCHERPOS, AMOUNT, QUANTITYUNIT, CURRENCYNAT},
			voucher,
			VOUCHERGUID
		);
	}
	
	@Override
	public DatabaseField getTitleField() {
		return KEYWORD;
	}
	
	@Override
	public DatabaseField getValueField() {
		return TOTALNETTOPRICE;
	}
	
	@Override
	public DatabaseField getPositionField() {
		return VOUCHERPOS;
	}
	
	@Override
	public DatabaseField getQuantityField() {
		return AMOUNT;
	}
	
	@Override
	public DatabaseField getQuantityUnitField() {
		return QUANTITYUNIT;
	}
	
	@Override
	public DatabaseField getCurrencyNatField() {
		return CURRENCYNAT;
	}
	
	/**
	 * There are no discount columns; both discount getters build a new NULLFIELD field on each
	 * call, so every result is a distinct instance.
	 */
	@Override
	public DatabaseField getDiscountField() {
		return new DatabaseField("NULLFIELD", "TEXT");
	}
	
	@Override
	public DatabaseField getDiscountAbsoluteField() {
		return new DatabaseField("NULLFIELD", "TEXT");
	}
	
	@Override
	public XrmCursor initiateCursor() {
		final XrmCursor ret = super.initiateCursor();
		return ret;
	}
}
