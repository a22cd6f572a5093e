/*
 * Hosts a paged cockpit whose pages come from a CockpitViewPagerAdapter, set up by a start time, a
 * left/right flag and an optional selected id. newInstance packs these into fragment arguments,
 * onCreate reads them back from saved state and then from arguments, and onSaveInstanceState
 * writes them out again. The adapter and pager are set up only once app permissions are
 * downloaded. This happens either directly in onCreateView or later, when permissionSubscriber is
 * notified; it then rebuilds the adapter, sets up the pager and jumps to the middle page. The
 * subscription made in onCreateView is removed in onDestroy.
 */
package de.fentaro.gwx5.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.SmartDesignProduct;
import de.fentaro.gwx5.adapter.CalendarViewPagerAdapter;
import de.fentaro.gwx5.adapter.CockpitViewPagerAdapter;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.CommandWithEventLock;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.notifier.Notifiable;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.Date;

public class CockpitPagerFragment extends PagerFragmentBase {

	/**
	 * Value handed to the base class through getPagingOffscreenLimit.
	 */
	private static final int PAGING_OFFSCREEN_LIMIT = 1;

	/**
	 * These keys are shared by the arguments bundle and the saved-state bundle, so both branches
	 * of onCreate read the same names.
	 */
	private static final String ENTRY_INITIAL_TIME_MILLIS = "selected_date";
	private static final String ENTRY_LEFT_FRAGMENT = "left_fragment";
	private static final String ENTRY_SELECTED_GGUID = "selected_gguid";

	@Inject
	private SmartDesignProduct smartDesignProduct;

	private boolean leftFragment;
	private String selectedGGUID;

	/**
	 * Start time in epoch milliseconds, passed to every adapter built here and logged in
	 * onCreateView.
	 */
	private long initTimeMillis;

	/**
	 * initTimeMillis arrives as decimal text, so "86400000" is stored as 86400000L, and
	 * non-numeric text makes Long.parseLong throw NumberFormatException. A null time means the
	 * start of today via DateConverter.startOfDay. A null selectedGGUID is left out of the bundle,
	 * so onCreate reads null back.
	 */
	public static CockpitPagerFragment newInstance(
			boolean leftFragment, String initTimeMillis, String selectedGGUID) {
		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Initial parameters - left:" + leftFragment + " initTimeMillis:" + initTimeMillis + " sGGUID:" + selectedGGUID);
		CockpitPagerFragment newFragment = new CockpitPagerFragment();

		Bundle args = new Bundle();
		if (initTimeMillis != null) {
			args.putLong(ENTRY_INITIAL_TIME_MILLIS, Long.parseLong(initTimeMillis));
		} else {
			args.putLong(ENTRY_INITIAL_TIME_MILLIS, DateConverter.startOfDay(new Date()).getTime());
		}
		if (selectedGGUID != null)
			args.putString(ENTRY_SELECTED_GGUID, selectedGGUID);
		args.putBoolean(ENTRY_LEFT_FRAGMENT, leftFragment);
		newFragment.setArguments(args);
		newFragment.setActive(true);

		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		// Saved state is applied first.
		if (savedInstanceState != null) { // Re-connect
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Recovering saved instance state");
			initTimeMillis = savedInstanceState.getLong(ENTRY_INITIAL_TIME_MILLIS);
			leftFragment = savedInstanceState.getBoolean(ENTRY_LEFT_FRAGMENT, false);
			selectedGGUID = savedInstanceState.getString(ENTRY_SELECTED_GGUID);
		}

		// Arguments are read after saved state, so when both are present the argument values
		// overwrite the restored ones. A missing time key falls back to 0.
		if (getArguments() != null) { // Just created
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Processing arguments");
			initTimeMillis = getArguments().getLong(ENTRY_INITIAL_TIME_MILLIS, 0);
			leftFragment = getArguments().getBoolean(ENTRY_LEFT_FRAGMENT, false);
			selectedGGUID = getArguments().getString(ENTRY_SELECTED_GGUID);
		}

		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Initial parameters - left:" + leftFragment + " timeMillis:" + initTimeMillis + " sGGUID:" + selectedGGUID);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(ENTRY_INITIAL_TIME_MILLIS, initTimeMillis);
		outState.putBoolean(ENTRY_LEFT_FRAGMENT, leftFragment);
		outState.putString(ENTRY_SELECTED_GGUID, selectedGGUID);
		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "left:" + leftFragment + " timeMillis:" + initTimeMillis + " sGGUID:" + selectedGGUID);
	}

	/*
	 *  ViewPager adapter specific methods
	 */

	@Override
	public Fragment getFragment(int position) {
		// Finds a page by a tag built from the pager id, the position and the left flag. For
		// example, pager id 7, position 3 and left true give "CockpitFragment_pagerID7_3_true".
		// The result is null when no pager exists yet or no fragment carries that tag.
		return pager != null ? fragmentManager.findFragmentByTag(
				CockpitFragment.class.getSimpleName() + "_pagerID" + pager.getId() + "_" + position + "_" + leftFragment) : null;
	}

	/*
	 *  END
	 */

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
	}

	/* 
	 * GUI
	 * Note: You should return your custom view from onCreateView(), with a proper parent and attachToRoot option - never call then with (null, false) !!!
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		// Subscribes on every view creation; the only unsubscribe happens in onDestroy.
		smartDesignProduct.subscribeToPermissionChecking(permissionSubscriber);

		View v = inflater.inflate(R.layout.fragment_pager, null, false);
		XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "Cockpit pager for init date: " + XRMDateFormatter.getDate("yyyy. MMMM d. HH:mm", new Date(initTimeMillis)));

		// && binds tighter than ||, so a new adapter is built when permissions are downloaded and
		// no adapter exists yet, or whenever the current adapter is a CalendarViewPagerAdapter,
		// whether or not permissions are downloaded.
		if (smartDesignProduct.appsPermissionsDownloaded && pagerAdapter == null || pagerAdapter instanceof CalendarViewPagerAdapter) {
			pagerAdapter = new CockpitViewPagerAdapter(getActivity(), leftFragment, initTimeMillis, selectedGGUID, layer);
		}

		if (isPhone) {
			setupPhoneNavigationBar();
		}

		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);

		// Without downloaded permissions the pager stays unset here, and permissionSubscriber sets
		// it up later.
		if (smartDesignProduct.appsPermissionsDownloaded) {
			setupPager();
		}

		return view;
	}

	/**
	 * On notification this replaces the adapter unconditionally, sets up the pager, and then calls
	 * refresh(true) so the pager lands on the middle page.
	 */
	private Notifiable permissionSubscriber = new Notifiable() {

		@Override
		public void deliver() {
			pagerAdapter = new CockpitViewPagerAdapter(getActivity(), leftFragment, initTimeMillis, selectedGGUID, layer);
			setupPager();
			refresh(true);
		}

	};

	@Override
	public void cleanUp() {

		// Adapter-level cleanup runs before the base class cleanup.
		if (pagerAdapter != null) {
			((CockpitViewPagerAdapter) pagerAdapter).cleanUp();
		}

		super.cleanUp();
	}

	/*
	 * END GUI
	 */

	@Override
	public void onDestroy() {
		super.onDestroy();
		smartDesignProduct.unsubscribeToPermissionChecking(permissionSubscriber);
	}

	/**
	 * Does nothing until pager and pagerAdapter are set. jump_today moves to the middle page without animation,
	 * e.g. count 101 gives page 50.
	 */
	public void refresh(boolean jump_today) {

		if (pager == null || pagerAdapter == null)
			return;

		if (jump_today)
			pager.setCurrentItem(pagerAdapter.getCount() / 2, false);

		((CockpitViewPagerAdapter) pagerAdapter).refresh();
	}

	/**
	 * After the base handling, this forces a new layout pass and tells the adapter which page is
	 * current; each step is skipped while its object is null.
	 */
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);

		if (pager != null) {
			pager.requestLayout();
		}

		if (pagerAdapter != null) {
			((CockpitViewPagerAdapter) pagerAdapter).setCurrentPage(position);
		}
	}

	/*
	 * Navigation Bar related
	 */
	@Override
	protected int getPagingOffscreenLimit() {
		return PAGING_OFFSCREEN_LIMIT;
	}

	@Override
	public View.OnLongClickListener getNavigationBarLeftOnLongClickListener() {
		return null;
	}

	@Override
	public Command createNavigationBarRightCommand() {
		// The right toolbar button, drawn with the refresh icon, jumps back to the middle page and
		// reloads the adapter.
		return new CommandWithEventLock(controller) {

			@Override
			public void executePreventBrowserEvent() {
				refresh(true);
			}

		};
	}

	@Override
	public Drawable getRightButtonDrawable() {
		return resources.getDrawable(R.drawable.toolbar_refresh);
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_cockpit;
	}

	@Override
	protected Layer getNewEntityLayer(TabController tabController, GwObject linkTo) {
		// No new-entity layer exists for the cockpit; any call throws Defect.
		throw new Defect();
	}

}
