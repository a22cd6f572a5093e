/*
 * Adds parent context to campus course lists that sit inside the prospectus pager. initFragment
 * packs the left-panel flag, the selected id, the parent id, the parent field name and the page
 * number into the arguments. onCreate reads the parent values back after the base class has read
 * the shared ones.
 */
package de.fentaro.gwx5.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx5.R;

public abstract class CampusCourseBaseInsidePagerListFragment extends
		CampusCourseBaseListFragment {

	protected static final String ENTRY_PARENT_GGUID = "parent_gguid";
	protected static final String ENTRY_PARENT_FIELD_NAME = "parent_field_name";

	protected String parentGGUID;
	protected String parentFieldName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getBundleForCreate(savedInstanceState);

		// getBundleForCreate returns null when there are neither arguments nor saved state, and
		// then both parent fields stay null.
		if (bundle != null) {
			parentGGUID = bundle.getString(ENTRY_PARENT_GGUID);
			parentFieldName = bundle
					.getString(CampusCourseBaseInsidePagerListFragment.ENTRY_PARENT_FIELD_NAME);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ENTRY_PARENT_GGUID, parentGGUID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// INVISIBLE hides the header but keeps its space in the layout, unlike GONE, which the
		// base class uses on phones.
		view.findViewById(R.id.header).setVisibility(View.INVISIBLE);
		return view;
	}

	protected static void initFragment(
			CampusCourseBaseInsidePagerListFragment newFragment,
			boolean leftFragment, CampusCourseProspectusPagerParameter parameters, int page) {
		Bundle args = new Bundle();
		args.putBoolean("left_fragment", leftFragment);
		// Each id and the field name are written only when present, so a reader gets null for any
		// key that was left out.
		if (parameters.selectedGguid != null)
			args.putString("selected_gguid",
					parameters.selectedGguid.idAsText);

		if (parameters.parentGguid != null)
			args.putString(CampusCourseBaseInsidePagerListFragment.ENTRY_PARENT_GGUID,
					parameters.parentGguid.idAsText);

		if (parameters.selectedFieldName != null)
			args.putString(CampusCourseBaseInsidePagerListFragment.ENTRY_PARENT_FIELD_NAME,
					parameters.selectedFieldName);

		args.putBoolean("left_fragment", leftFragment);
		// The base onCreate reads visible_page back as the starting page of the live query, for
		// example 1 when the pager creates the fragment.
		args.putInt("visible_page", page);
		newFragment.setArguments(args);
		newFragment.setActive(true);
	}

}
