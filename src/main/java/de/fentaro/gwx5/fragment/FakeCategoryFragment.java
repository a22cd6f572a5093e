/*
 * Lists one category of an object type through a FakeCategoryAdapter, with the search controls
 * hidden. The type and titles are held both in fields and in fragment arguments.
 * restoreFromArguments refills the fields from the arguments when objectType is null, and it is
 * called before view creation and before the tab icon lookup. The list adapter is built in
 * onActivityCreated, after the view exists, because it looks up the list through getView().
 */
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

	private static final String ARG_OBJECT_TYPE = "objectType";
	private static final String ARG_FRAGMENT_TITLE = "fragmentTitle";
	private static final String ARG_CATEGORY_TITLE = "categoryTitle";

	/**
	 * The values are held in fields and in the fragment arguments, so an instance recreated by the
	 * framework can read them back.
	 */
	public static FakeCategoryFragment newInstance(ObjectType objectType, String fragmentTitle, String categoryTitle) {
		FakeCategoryFragment newFragment = new FakeCategoryFragment();

		newFragment.objectType = objectType;
		newFragment.fragmentTitle = fragmentTitle;
		newFragment.categoryTitle = categoryTitle;
		Bundle args = new Bundle();
		args.putSerializable(ARG_OBJECT_TYPE, objectType);
		args.putString(ARG_FRAGMENT_TITLE, fragmentTitle);
		args.putString(ARG_CATEGORY_TITLE, categoryTitle);
		newFragment.setArguments(args);
		newFragment.setActive(true);
		return newFragment;
	}

	/**
	 * A null objectType is the marker that the fields are unset. All three fields are restored
	 * together, and only when arguments exist.
	 */
	private void restoreFromArguments() {
		Bundle args = getArguments();
		if (objectType == null && args != null) {
			objectType = (ObjectType) args.getSerializable(ARG_OBJECT_TYPE);
			fragmentTitle = args.getString(ARG_FRAGMENT_TITLE);
			categoryTitle = args.getString(ARG_CATEGORY_TITLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		restoreFromArguments();
		View view = super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.layout_list_wide_search, container, false);
		// Both branches hide search_rl and search_placeholder. Phones use the navigation bar
		// instead of the title text, while tablets show fragmentTitle in textFragmentName.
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
		// Runs after onCreateView has returned its view, so getView() is non-null here.
		// categoryTitle and objectType were already restored at view creation.
		adapter = new FakeCategoryAdapter(context, categoryTitle, objectType);

		ListView list = (ListView) getView().findViewById(R.id.list);

		list.setAdapter(adapter);
		list.setVisibility(View.VISIBLE);
	}

	@Override
	public int getTabIconResourceId() {
		// This may be called before onCreateView, so the fields are restored first. Without
		// arguments, objectType stays null and the next line throws NullPointerException.
		restoreFromArguments();
		return objectType.getTabIconResourceId();
	}

}
