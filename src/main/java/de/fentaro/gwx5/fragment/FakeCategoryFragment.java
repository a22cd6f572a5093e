package de.fentaro.gwx5.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.FakeCategoryAdapter;
import de.fentaro.gwx5.core.entity.ObjectType;

public class FakeCategoryFragment extends FragmentBase {

	private String fragmentTitle;
	private String categoryTitle;

	private ObjectType objectType;

	private ListAdapter adapter;

	/**
	 * The values are held only in fields. An instance recreated by the framework has them null,
	 * and getTabIconResourceId would then throw.
	 */
	public static FakeCategoryFragment newInstance(ObjectType objectType, String fragmentTitle, String categoryTitle) {
		FakeCategoryFragment newFragment = new FakeCategoryFragment();

		newFragment.objectType = objectType;
		newFragment.fragmentTitle = fragmentTitle;
		newFragment.categoryTitle = categoryTitle;
		newFragment.setActive(true);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.layout_list_wide_search, container, false);
		// The search row is hidden in both branches. Phones use the navigation bar instead of the
		// title text.
		if (isPhone) {
			@SuppressWarnings("unused")
			View searchRl = v.findViewById(R.id.header);
			v.findViewById(R.id.search_rl).setVisibility(View.GONE);
			v.findViewById(R.id.search_placeholder).setVisibility(View.GONE);
			setupPhoneNavigationBar();
		} else {
			TextView tv = (TextView) v.findViewById(R.id.textFragmentName);
			tv.setText(fragmentTitle);
			v.findViewById(R.id.search_rl).setVisibility(View.GONE);
			v.findViewById(R.id.search_placeholder).setVisibility(View.GONE);
		}

		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Built here because it needs the context and the content view from onCreateView.
		adapter = new FakeCategoryAdapter(context, categoryTitle, objectType);

		ListView list = (ListView) getView().findViewById(R.id.list);

		list.setAdapter(adapter);
		list.setVisibility(View.VISIBLE);
	}

	@Override
	public int getTabIconResourceId() {
		// Requires objectType to have been set by newInstance.
		return objectType.getTabIconResourceId();
	}

}
