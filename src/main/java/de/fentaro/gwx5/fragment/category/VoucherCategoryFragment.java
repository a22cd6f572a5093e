/*
 * Category fragment for voucher objects: newInstance creates it and forwards all nine arguments to
 * initFragment, and getGwObjectType gives the base class the voucher object type. Asking this
 * fragment for a new-entity layer is rejected.
 */
package de.fentaro.gwx5.fragment.category;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.GguidOrAll;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.layer.Layer;

public class VoucherCategoryFragment extends BaseCategoryFragment {
	
	public static VoucherCategoryFragment newInstance(
			boolean leftFragment, GguidOrAll viewId, String viewName, String hintText,
			String searchExp, String selectedGGUID, int visiblePage, int visiblePage2, int selectedPosition) {
		VoucherCategoryFragment result = new VoucherCategoryFragment();
		result.initFragment(leftFragment, viewId, viewName, hintText, searchExp,
				selectedGGUID, visiblePage, visiblePage2, selectedPosition);
		
		return result;
	}
	
	@Override
	protected ObjectType getGwObjectType() {
		return ObjectType.objectTypeVoucher;
	}

	@Override
	protected Layer getNewEntityLayer(TabController tabController, GwObject linkTo) {
		// Unsupported for vouchers: every call throws Defect instead of returning a layer.
		throw new Defect();
	}
}
