/*
 * Represents a group row of a position list. It renders as one group control followed by its
 * children's controls. Its share of the sums comes from TreeNode, which adds up the children, not
 * from its own stored price.
 */
package de.fentaro.gwx5.core.entity.productpositionlist;

import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.PositionGroupControl;
import de.fentaro.gwx5.core.adapter.XrmCursorRow;
import de.fentaro.gwx5.interfaces.IResources;
import de.fentaro.gwx5.util.Utility;

import java.util.List;

public class PositionGroupNode extends PositionNode {

	public PositionGroupNode(String defaultCurrencyNat, IResources resources) {
		super(defaultCurrencyNat, resources);
	}

	@Override
	protected void loadFromCursor(XrmCursorRow row) {
		super.loadFromCursor(row);
	}

	@Override
	public String getTestText() {
		String result = "";
		result += this.title + "(";
		result += super.getTestText();
		return result + ")";
	}

	@Override
	protected void populate(List<Control> controls, int level, int type) {
		addGroupData(controls, level, type);		
		super.populate(controls, level);
	}

	private void addGroupData(List<Control> controls, int level, int type) {
		// The group's stored price is only displayed here, formatted in the group's currency. The
		// flag passed is true when the group's in-group position is 1.
		final PositionGroupControl positionGroupData = new PositionGroupControl(type, level, title, Utility.formatCurrency(this.totalPrice, currency), POSITION, positionInGroup == 1, gguid, parentObject);
		controls.add(positionGroupData);		
	}

    @Override
	public boolean isGroupItem() {
		return true;
	}
}
