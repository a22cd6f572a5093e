/*
 * Describes the "PRODUCT" object type through its name, plural, unknown-item and icon resources,
 * and opens product details for a key.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;

public class HVProductObjectType extends ObjectType {
	private static final long serialVersionUID = -1082209149127216463L;

	public HVProductObjectType() {
		super("PRODUCT");
	}

	/**
	 * Only the key reaches the fragment factory; the holiday flag, overlap count and times are
	 * ignored.
	 */
	@Override
	public MainFragmentBuilderSyntax createDetailFragmentBuilder(Gguid pk, boolean isHoliday, int overlapAppointmentCount, Long startTimeMillis, Long endTimeMillis) {
		return FragmentFactory.productDetails(pk);
	}

	/**
	 * The singular and plural names both resolve to R.string.products.
	 */
	@Override
	public int getNameResourceId() {
		return R.string.products;
	}

	@Override
	public int getNamePluralResourceId() {
		return R.string.products;
	}

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_product;
	}
	
	@Override
	public int getIconResourceId() {
		return R.drawable.objtype_hv_product;
	}
}
