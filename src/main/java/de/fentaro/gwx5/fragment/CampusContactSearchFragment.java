/*
 * Provides the contact version of the campus search screen by filling in the hooks of
 * CampusSearchFragment. These hooks supply an address-typed category adapter, contacts sorted
 * ascending by name, the contact details entity, a ContactDetailsFragment for a chosen row and a
 * CampusContactSearchLayer that runs the search. newInstance passes all its arguments on to
 * initFragment.
 */
package de.fentaro.gwx5.fragment;

import de.fentaro.gwx5.adapter.BaseListViewHolder;
import de.fentaro.gwx5.adapter.CategoryCursorAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.GguidOrAll;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.fragment.details.BaseDetailsFragment;
import de.fentaro.gwx5.fragment.details.ContactDetailsFragment;
import de.fentaro.gwx5.layer.SearchLayer;
import de.fentaro.gwx5.layer.SearchLayerParameter;
import de.fentaro.gwx5.layer.search.CampusContactSearchLayer;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Contact;

public class CampusContactSearchFragment extends CampusSearchFragment {

	public static CampusContactSearchFragment newInstance(boolean leftFragment, String tagSuffix, String searchExp,
			int currentMode, int currentTab, int initialPageIndex) {
		CampusContactSearchFragment newFragment = new CampusContactSearchFragment();
		newFragment.initFragment(leftFragment, tagSuffix, searchExp, currentMode, currentTab, initialPageIndex);
		return newFragment;
	}

	@Override
	protected CategoryCursorAdapter instantiateSearchAdapter() {
		return new CategoryCursorAdapter(null, getActivity(), null, ObjectType.objectTypeAddress);
	}

	@Override
	protected BaseDetailsFragment instantiateDetailsFragment(GguidOrAll selectedViewID, BaseListViewHolder holder) {
		// The mode given to the details fragment is 2 when the clicked row's holder has
		// decisionFlag set, and 1 otherwise.
		return ContactDetailsFragment.newInstance(selectedViewID.gguid.idAsText, holder.decisionFlag ? 2 : 1);
	}

	@Override
	protected String getListOrder() {
		return Contact.NAME + " ASC";
	}

	@Override
	protected BaseDetailsEntity getDetailsEntity() {
		return entities.contact;
	}

	@Override
	protected SearchLayer getSearchLayer(TabController tabCOntroller, SearchLayerParameter param) {
		// The inherited initialPageIndex is passed to the layer together with the controller,
		// context and search parameters.
		return new CampusContactSearchLayer(tabCOntroller, context, param, initialPageIndex);
	}
}
