/*
 * Category fragment for address objects. newInstance builds it and forwards all nine arguments to
 * initFragment, getGwObjectType selects the address object type, and onCreate switches the
 * fragment into new mode when the preselected id is a new-contact marker.
 */
package de.fentaro.gwx5.fragment.category;

import android.os.Bundle;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.GguidOrAll;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.util.log.XrmLogger;

public class ContactCategoryFragment extends BaseCategoryFragment {

	public static ContactCategoryFragment newInstance(
			boolean leftFragment, GguidOrAll viewId, String viewName, String hintText,
			String searchExp, String selectedGGUID, int visiblePage, int visiblePage2, int selectedPosition) {
		ContactCategoryFragment result = new ContactCategoryFragment();
		result.initFragment(leftFragment, viewId, viewName, hintText, searchExp,
				selectedGGUID, visiblePage, visiblePage2, selectedPosition);

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The null check must come first because equalsIgnoreCase is called on the id. Either of
		// the two markers, in any letter case, turns on new mode.
		if(getSelectedGGUID() != null && (getSelectedGGUID().equalsIgnoreCase("NEW_CONTACT_PERSON") || getSelectedGGUID().equalsIgnoreCase("NEW_CONTACT_COMPANY")))
		{
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "New contact");
			setNewMode(true);
		}
	}
	
	
	@Override
	protected ObjectType getGwObjectType() {
		return ObjectType.objectTypeAddress;
	}


	@Override
	protected Layer getNewEntityLayer(TabController tabController, GwObject linkTo) {
		// Any request for a new-entity layer from this fragment throws Defect.
		throw new Defect();
	}

}
