/*
 * Forms the top of a position list. build creates the root and reads the rows of a cursor into a
 * sorted tree beneath it. populate then emits all child controls followed by one sum control. The
 * root keeps its initial id, so its direct children are the rows whose group id resolves to that
 * same value.
 */
package de.fentaro.gwx5.core.entity.productpositionlist;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.PositionSumControl;
import de.fentaro.gwx5.core.adapter.XrmCursor;
import de.fentaro.gwx5.interfaces.IResources;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;
import de.fentaro.gwx5.orm.entities.OpportunityORM;
import de.fentaro.gwx5.util.Utility;

import java.util.List;

public class RootNode extends TreeNode {

    public static RootNode build(XrmCursor cursor, String sumErrorMessage, String sumTitle, String defaultCurrencyNat, IResources resources,
                             BaseEntityORM parentObject) {

        return new RootNode(sumErrorMessage, sumTitle, defaultCurrencyNat, resources, parentObject).buildFrom(cursor);
    }

    private final String sumErrorMessage;
    private final String sumTitle;

    public RootNode(String sumErrorMessage, String sumTitle, String defaultCurrencyNat, IResources resources,
                BaseEntityORM parentObject) {

        super(defaultCurrencyNat, resources);

        this.sumErrorMessage = sumErrorMessage;
        this.sumTitle = sumTitle;
        this.parentObject = parentObject;
    }

    public RootNode buildFrom(XrmCursor cursor) {

        // Passing null leaves the root without a parent, which is why delete is overridden to
        // throw Defect instead of reaching parent.removeChild.
        this.buildFrom(cursor, null);
        return this;
    }

    @Override
    public void delete() {

        throw new Defect();
    }

    @Override
    public String getTestText() {

        return super.getTestText() + " sum";
    }

    @Override
    protected void populate(List<Control> controls, int level) {

        super.populate(controls, level);

        addSumData(controls);
    }

    private void addSumData(List<Control> controls) {
        // The sum adds the rounded prices of every item, recursing through groups. It is shown in
        // the default currency rather than each row's own currency.
        final String sum = calculateTotalSum().toString();

        final PositionSumControl positionSumData = new PositionSumControl(0, "", sumTitle, "", sum, POSITION,
                Utility.getCurrency(defaultCurrencyNat), sumErrorMessage, getMarginalReturn());

        controls.add(positionSumData);
    }

    public String getMarginalReturn() {
        // Yields null unless the parent object is an opportunity, so a sum control may carry no
        // marginal return.
        return ((parentObject != null) && (parentObject instanceof OpportunityORM)) ? ((OpportunityORM) parentObject).getMarginalReturn() : null;
    }

    @Override
    protected Double calculateTotalSum() {

        return super.calculateTotalSum();
    }
}
