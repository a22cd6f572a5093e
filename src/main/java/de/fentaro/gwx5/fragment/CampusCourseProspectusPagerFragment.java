/*
 * Hosts a two-page ViewPager for the course prospectus. Page 0 lists course structure subfields
 * and page 1 lists events, and both are built once in the adapter constructor from the same
 * parameter object and layer. newInstance must set pagerParameter and leftFragment before
 * onCreateView, because the adapter and the starting page read them. Two header buttons and an
 * underline indicator switch pages, and onDestroyView removes both page fragments.
 */
package de.fentaro.gwx5.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.viewpagerindicator.UnderlinePageIndicator;

public class CampusCourseProspectusPagerFragment extends FragmentBase {

	/**
	 * Also used as the offscreen limit, so both pages stay alive while the user swipes.
	 */
	static final int NUM_ITEMS = 2;

	ViewPager mPager;

	CourseProspectusPagerAdapter mAdapter;
	private boolean leftFragment;
	private CampusCourseProspectusPagerParameter pagerParameter;

	@Override
	protected Layer getNewEntityLayer(TabController tabController, GwObject linkTo) {
		return null;
	}

	public static CampusCourseProspectusPagerFragment newInstance(
			boolean leftFragment, CampusCourseProspectusPagerParameter param) {
		CampusCourseProspectusPagerFragment newFragment = new CampusCourseProspectusPagerFragment();
		newFragment.initFragment();
		newFragment.pagerParameter = param;
		newFragment.leftFragment = leftFragment;
		return newFragment;
	}

	protected void initFragment() {
		setActive(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		FragmentManager manager = getFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();

		trans.remove(mAdapter.pages[0]);
		trans.remove(mAdapter.pages[1]);
		// commitAllowingStateLoss lets the removal commit even after the activity state has been
		// saved.
		trans.commitAllowingStateLoss();

		mPager = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.layout_pager_campus_course_prospectus,
				container, false);

		if (isPhone) {
			v.findViewById(R.id.header).setVisibility(View.GONE);
		} else {
			TextView tv = (TextView) v.findViewById(R.id.textFragmentName);
			tv.setText(getFragmentTitle());
		}

		mPager = (ViewPager) v.findViewById(R.id.pager);
		// FragmentPagerAdapter tags its pages with the pager's view id, so each pager instance
		// gets a generated id to keep its tags distinct from other pagers built from the same
		// layout.
		mPager.setId(generateId());

		mPager.setOffscreenPageLimit(NUM_ITEMS);

		mAdapter = new CourseProspectusPagerAdapter(getActivity()
				.getSupportFragmentManager(), getLayer(), getFragmentTag());

		mPager.setAdapter(mAdapter);

		if (isPhone) {
			setupPhoneNavigationBar();
		}

		UnderlinePageIndicator indicator = (UnderlinePageIndicator) v
				.findViewById(R.id.underlineIndicator);
		indicator.setFades(false);
		indicator.setViewPager(mPager);

		v.findViewById(R.id.search_cat1).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mPager.setCurrentItem(0);
					}
				});

		v.findViewById(R.id.search_cat2).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mPager.setCurrentItem(1);
					}
				});

		// The enum ordinal picks the starting page: STRUCTURE opens page 0 and EVENT opens page 1,
		// which matches the adapter's page order.
		mPager.setCurrentItem(pagerParameter.selectedPage.ordinal());

		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
		return view;
	}

	@Override
	public String getFragmentTitle() {
		// Returns null before the fragment is attached, because getString needs an activity.
		return getActivity() == null ? null : getString(R.string.course_prospectus)+" - "+pagerParameter.selectedFieldName;
	}

	public class CourseProspectusPagerAdapter extends FragmentPagerAdapter {

		FragmentBase[] pages = new FragmentBase[NUM_ITEMS];
		Layer layer;

		public CourseProspectusPagerAdapter(FragmentManager fm, Layer layer, String containerTag) {
			super(fm);
			this.layer = layer;

			// Both pages start at lazy-load page 1 and get tags built from the container tag, for
			// example "tag_0" and "tag_1".
			pages[0] = CampusCourseStructureSubfieldListFragment.newInstance(leftFragment, pagerParameter, 1);

			pages[0].setLayer(this.layer);
			pages[0].setFragmentTagFromId(containerTag + "_" + 0);
			
			pages[1] = CampusCourseEventListFragment.newInstance(leftFragment, pagerParameter, 1);
			pages[1].setLayer(this.layer);
			pages[1].setFragmentTagFromId(containerTag + "_" + 1);
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		@Override
		public Fragment getItem(int position) {

			FragmentBase base;
			switch (position) {
			case 0:
				base = pages[0];
				break;
			case 1:
				base = pages[1];
				break;
			default:
				// Any position other than 0 or 1 gives null, and getCount keeps the pager within
				// those two.
				base = null;
				break;
			}
			return base;
		}
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_prospectus;
	}
}
