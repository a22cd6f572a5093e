/*
 * Represents a single product position. It adds the discount texts and the product id to the
 * fields that PositionNode reads. It emits exactly one item control and supplies its rounded price
 * to the totals computed further up the tree.
 */
package de.fentaro.gwx5.core.entity.productpositionlist;

import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.PositionItemControl;
import de.fentaro.gwx5.core.adapter.XrmCursorRow;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.interfaces.IResources;
import de.fentaro.gwx5.provider.entity.OpportunityPosition;
import de.fentaro.gwx5.provider.entity.PositionEntity;

import java.math.BigDecimal;
import java.util.List;

public class PositionItemNode extends PositionNode {

    private String discount;
    private String discountAbsolute;
    private Gguid productGguid;

    public PositionItemNode(String defaultCurrencyNat, IResources resources) {
        super(defaultCurrencyNat, resources);
    }

    @Override
    protected void loadFromCursor(XrmCursorRow row) {
        super.loadFromCursor(row);

        // "0" is passed as the default for both discount columns. The discounts stay as text and
        // go to the item control as they are.
        discount = row.getString(PositionEntity.POSITION_DISCOUNT.name, "0");
        discountAbsolute = row.getString(PositionEntity.POSITION_DISCOUNTABSOLUTE.name, "0");
        productGguid = Gguid.optionalGguid(row.getString(OpportunityPosition.PRODUCTGUID.name));
    }

    @Override
    public String getTestText() {
        return this.title;
    }

    @Override
    protected void populate(List<Control> controls, int level, int type) {
        addPositionData(controls, level, type);
    }

    private void addPositionData(List<Control> controls, int level, int type) {
        final PositionItemControl positionItemdata = new PositionItemControl(type, level, title, quantity, qUnit, totalPrice, resources,
                discount, discountAbsolute, currency, POSITION, gguid, parentObject);
        controls.add(positionItemdata);
    }

    @Override
    protected Double calculateTotalSum() {

        // Parses the price text and rounds it half-up to two decimals, so "12.345" gives 12.35 and
        // "2.499" gives 2.50. A price text that is not a number makes the BigDecimal constructor
        // throw NumberFormatException.
        return new BigDecimal(totalPrice).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    @Override
    public boolean isPositionItem() {
        return true;
    }

    @Override
    public Gguid getProductGguid() {
        return productGguid;
    }
}
