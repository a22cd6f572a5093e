/*
 * Voucher search that keeps all inherited behaviour and uses the parent table name plus "_search".
 */
package de.fentaro.gwx5.provider.entity.search;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

/**
 * Standard Voucher search routine
 */
public class VoucherSearch extends BaseSearchEntity {

    public VoucherSearch(BaseDetailsEntity parent) {
        super(parent);
    }

}
