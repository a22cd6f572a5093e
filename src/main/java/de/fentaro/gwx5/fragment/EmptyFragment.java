/*
 * Shows an empty placeholder layout inside the base fragment's content area; optionally its
 * details header is hidden and the darkener is turned on. The darkener flag travels in the
 * arguments and in saved state, and onCreate prefers saved state.
 */
package de.fentaro.gwx5.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.layer.Layer;

public class EmptyFragment extends FragmentBase {

	/**
	 * Key used in both the arguments bundle and the saved-state bundle.
	 */
	private static String ENTRY_HAS_DARKENER = "has_darkener";

	private boolean hasDarkener;

	/**
	 * The no-argument form turns the darkener on.
	 */
	public static EmptyFragment newInstance() {
		return newInstance(true);
	}

	public static EmptyFragment newInstance(boolean hasDarkener) {
		EmptyFragment newFragment = new EmptyFragment();

		Bundle bundle = new Bundle();
		bundle.putBoolean(ENTRY_HAS_DARKENER, hasDarkener);
		newFragment.setArguments(bundle);
		newFragment.setActive(true);
		return newFragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(ENTRY_HAS_DARKENER, hasDarkener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle;
		// Saved state wins over arguments. When there is no saved state, arguments must be set, as
		// newInstance does. A missing key reads as false.
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
		} else {
			bundle = getArguments();
		}

		hasDarkener = bundle.getBoolean(ENTRY_HAS_DARKENER);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_empty, container, false);
		// With the darkener, the details header is hidden and the base darkener is switched on.
		if (hasDarkener) {
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			setDarkenerOn(true);
		}

		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
		return view;
	}


	@Override
	protected Layer getNewEntityLayer(TabController tabController, GwObject linkTo) {
		// No new-entity layer exists here; any call throws Defect.
		throw new Defect();
	}

}
