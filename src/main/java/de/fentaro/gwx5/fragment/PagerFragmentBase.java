/*
 * Base for fragments that show child fragments in a ViewPager, tracking the active page so it can
 * be restored. The starting page comes from saved instance state, then from a "page" argument that
 * takes priority, and otherwise the middle page. Subclasses supply pagerAdapter and getFragment
 * and call setupPager once the view exists. onPageScrolled records movement so isAnimating reports
 * true for 500 ms after the last move. On rebuild, the current item is saved and then written back
 * into the arguments, where the next onCreate picks it up.
 */
package de.fentaro.gwx5.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.util.log.XrmLogger;

/**
 * Base fragment to display a paged view with multiple fragments
 */
public abstract class PagerFragmentBase extends FragmentBase implements ViewPager.OnPageChangeListener {

	private static final String ONSAVE_ACTIVEPAGE = "activePage";

	/**
	 * Means no page has been chosen yet. setupPager then replaces it with the middle page.
	 */
	private static final int INVALID_ACTIVEPAGE = -1;

	/**
	 * Set once any scroll with a non-zero offset is seen. isAnimating combines it with
	 * lastMoveTimestamp.
	 */
	protected boolean moved;
	private long lastMoveTimestamp;

	/** Threshold to determine whether the fragment is currently animating */
	private final static long ANIMATING_THRESHOLD = 500L;

	/** The pager */
	protected ViewPager pager;
	protected PagerAdapter pagerAdapter;
	private int activePage = INVALID_ACTIVEPAGE;

	/**
	 * Index of the last selected page, starting at 0. setActive forwards the active state to that
	 * page's fragment.
	 */
	protected int position;

	protected int currentState = 0;


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			activePage = savedInstanceState.getInt("page", INVALID_ACTIVEPAGE);
		}
		// Arguments override saved instance state because onRestoreAtRebuild stores the page
		// there.
		if (getArguments() != null && getArguments().containsKey("page")) {
			activePage = getArguments().getInt("page", INVALID_ACTIVEPAGE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("page", activePage);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		return v;
	}

	/**
	 * Sets up the pager
	 */
	protected void setupPager() {
		// Only the first call after a view is created looks up the pager. onDestroyView clears it,
		// so a new view gets a new pager.
		if (pager == null) {
			pager = (ViewPager) view.findViewById(R.id.pager);

			pager.setId(generateId());
			pager.setAdapter(pagerAdapter);
			pager.setOnPageChangeListener(this);

			pager.setCurrentItem(pagerAdapter.getCount() / 2);
		}

		// For example, 5 pages give page 2, and 4 pages also give page 2.
		if (activePage == INVALID_ACTIVEPAGE) {
			activePage = pagerAdapter.getCount() / 2;
		}
		pager.setCurrentItem(activePage);

		// The default limit of 1 keeps one page alive on each side of the current one.
		pager.setOffscreenPageLimit(getPagingOffscreenLimit());
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);

		Fragment f = getFragment(position);

		if (f != null && f instanceof FragmentBase) {
			((FragmentBase) f).setActive(active);
		}
	}

	public abstract Fragment getFragment(int pageIndex);

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// An offset of 0 means the pager rests exactly on a page, so only partial positions count
		// as movement.
		if (positionOffset != 0.0f) {
			moved = true;
			lastMoveTimestamp = System.currentTimeMillis();
		}
	}

	@Override
	public void onPageSelected(int position) {
		this.position = position;
		activePage = position;
	}

	/**
	 * @return indicates whether the fragment is animating
	 */
	public boolean isAnimating() {
		// A move 300 ms ago counts as animating, while one 600 ms ago does not.
		return moved && (System.currentTimeMillis() - lastMoveTimestamp) < ANIMATING_THRESHOLD;
	}

	@Override
	protected int getDarkenerResId() {
		return R.id.include_darkener;
	}

	/**
	 * @return the pager
	 */
	public ViewPager getPager() {
		return pager;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, getFragmentTag());

		pager = null;
	}

	@Override
	public void onSaveForRebuild(Bundle saveDataForRebuild) {
		super.onSaveForRebuild(saveDataForRebuild);
		// After onDestroyView the pager is null and nothing is saved, so a restore leaves the
		// earlier arguments in place.
		if(pager != null) {
			saveDataForRebuild.putInt(ONSAVE_ACTIVEPAGE, pager.getCurrentItem());
		}
	}

	@Override
	public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
		super.onRestoreAtRebuild(saveDataForRebuild);
		if(saveDataForRebuild.containsKey(ONSAVE_ACTIVEPAGE)) {
			Bundle args = getArguments();
			// Existing arguments are kept and extended, and a new Bundle is created only when
			// there are none.
			if (args == null) {
				args = new Bundle();
			}
			args.putInt("page", saveDataForRebuild.getInt(ONSAVE_ACTIVEPAGE));
			setArguments(args);
		}
	}
	
	@Override
	public int getFragmentCount() {
		// Twice the offscreen limit plus 2. With the default limit of 1 this gives 4.
		return (getPagingOffscreenLimit() * 2) + 2;
	}

	protected int getPagingOffscreenLimit() {
		return 1;
	}
	
}
