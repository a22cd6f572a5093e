/*
 * Holds the display fields shared by group rows and item rows. They are read from one cursor row
 * after TreeNode has taken the row's id and in-group position.
 */
package de.fentaro.gwx5.core.entity.productpositionlist;

import de.fentaro.gwx5.core.adapter.XrmCursorRow;
import de.fentaro.gwx5.interfaces.IResources;
import de.fentaro.gwx5.provider.entity.PositionEntity;
import de.fentaro.gwx5.util.GwCurrency;
import de.fentaro.gwx5.util.Utility;

public class PositionNode extends TreeNode {

    protected String title;
    protected String totalPrice;
    protected String quantity;
    protected String qUnit;
    protected GwCurrency currency;

    public PositionNode(String defaultCurrencyNat, IResources resources) {
        super(defaultCurrencyNat, resources);
    }

    @Override
    protected void loadFromCursor(XrmCursorRow row) {
        super.loadFromCursor(row);

        title = row.getString(PositionEntity.POSITION_TITLE.name);

        totalPrice = row.getString(PositionEntity.POSITION_VALUE.name, "0");
        quantity = row.getString(PositionEntity.POSITION_QUANTITY.name, "0");
        qUnit = row.getString(PositionEntity.POSITION_QUANTITYUNIT.name);

        // The currency code given at construction is the fallback when the row has none. The
        // resulting code is turned into a currency object through Utility.
        final String currencyNat = row.getString(PositionEntity.POSITION_CURRENCYNAT.name, defaultCurrencyNat);
        currency = Utility.getCurrency(currencyNat);
    }
}
