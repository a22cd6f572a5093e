package de.fentaro.gwx5.provider.entity.lastfive;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

/**
 * The last opened vouchers.
 */
public class VoucherLastFive extends BaseLastFiveEntity {
	/**
	 * Construct a new entity based on a existing one
	 * 
	 * @param detailsEntity
	 */
	public VoucherLastFive(BaseDetailsEntity detailsEntity) {
		// Adds no behaviour; the table and fields come from the given details entity.
		super(detailsEntity);
	}
}
