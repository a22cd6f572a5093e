/*
 * Category fragment for opportunity objects: newInstance creates the instance and hands all nine
 * arguments unchanged to initFragment, and getGwObjectType returns the opportunity object type on
 * which the inherited behaviour is based.
 */
package de.fentaro.gwx5.fragment.category;

import de.fentaro.gwx5.core.entity.GguidOrAll;
import de.fentaro.gwx5.core.entity.ObjectType;

public class OpportunityCategoryFragment extends BaseCategoryFragment {
	
	public static OpportunityCategoryFragment newInstance(
			boolean leftFragment, GguidOrAll viewId, String viewName, String hintText,
			String searchExp, String selectedGGUID, int visiblePage, int visiblePage2, int selectedPosition) {
		OpportunityCategoryFragment result = new OpportunityCategoryFragment();
		result.initFragment(leftFragment, viewId, viewName, hintText, searchExp,
				selectedGGUID, visiblePage, visiblePage2, selectedPosition);
		
		return result;
	}
	@Override
	protected ObjectType getGwObjectType() {
		return ObjectType.objectTypeOpportunity;
	}

}
