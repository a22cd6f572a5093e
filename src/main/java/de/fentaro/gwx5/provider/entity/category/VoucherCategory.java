package de.fentaro.gwx5.provider.entity.category;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

/**
 * Category views of the parent entity, cached in table bsvoucher_category and loaded from
 * bsvoucher/view.
 */
public class VoucherCategory extends BaseCategoryEntity {
	
	public VoucherCategory(final BaseDetailsEntity parent) {
		super(parent, "bsvoucher", "bsvoucher/view");
	}
	
}
