/*
 * Feeds a ViewPager with getCount CockpitFragment pages, one per day, where the middle page
 * (getCount()/2) shows the initial date and each step right moves one day forward. instantiateItem
 * adds a fragment or reattaches an existing one, and destroyItem removes it; both record their
 * work in one shared FragmentTransaction that finishUpdate commits and clears. Fragments are found
 * again by a tag built from the container id, the position and the left/right flag. fragmentsFlag
 * records which positions were ever added, so refresh and cleanUp look up only those. The fragment
 * manager and controller are injected by RoboGuice in the constructor.
 */
package de.fentaro.gwx5.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.fragment.CockpitFragment;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import roboguice.RoboGuice;

public class CockpitViewPagerAdapter extends PagerAdapter {

	@Inject
	private FragmentManager fragmentManager;
	
	/**
	 * Pending transaction shared by instantiateItem and destroyItem during one pager update; it is
	 * created lazily, then committed and reset in finishUpdate.
	 */
	private FragmentTransaction mCurTransaction;

	@Inject
	protected Controller controller;

	/**
	 * Passed to every fragment and built into every tag, so a left pager and a right pager never
	 * look up each other's fragments.
	 */
	private boolean leftFragment;

	/**
	 * Taken from the container in instantiateItem; until then it is 0, so tags built earlier by
	 * refresh or getCurrentFragment use 0.
	 */
	private int pagerID;

	/**
	 * Day shown on the middle page; getTimeMillis offsets from it. The week is set to start on
	 * Monday.
	 */
	private Calendar initDate;

	private int currentPage;

	private String selectedGGUID;

	private Layer pagerLayer;

	/**
	 * Can be sized during field initialisation because getCount only returns a constant. Entries
	 * become true in instantiateItem and are never reset.
	 */
	private boolean[] fragmentsFlag = new boolean[getCount()];

	public CockpitViewPagerAdapter(Context context, boolean leftFragment, long currentMillis, String selectedGGUID, Layer pagerLayer) {
		RoboGuice.getInjector(context).injectMembers(this);

		this.leftFragment = leftFragment;
		
		initDate = new GregorianCalendar();
		initDate.setFirstDayOfWeek(Calendar.MONDAY);
		initDate.setTimeInMillis(currentMillis);
		
		this.selectedGGUID = selectedGGUID;
		this.pagerLayer = pagerLayer;
	}

	@Override
	public int getCount() {
		return Constants.VIEWPAGER_DAYS_COUNT; 
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		long ui_start = System.currentTimeMillis();
		
		XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "position:" + position + " date:" + XRMDateFormatter.getDate("yyyy. MMMM d. HH:mm", new Date(getTimeMillis(position))));

		// Without a current activity, no transaction is started and null is returned; destroyItem
		// and isViewFromObject both accept a null object.
		if (controller.getCurrentActivity() == null) {
			return null;
		}
		
		if (mCurTransaction == null) {
			mCurTransaction = fragmentManager.beginTransaction();
		}

		pagerID = container.getId();
		String name = getTag(position);
		// A fragment with this tag still held by the manager is reattached rather than created
		// again.
		CockpitFragment cockpitFragment = (CockpitFragment) fragmentManager.findFragmentByTag(name);
		if (cockpitFragment != null) {
			XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "Attaching item #" + position + ": f=" + name);
			mCurTransaction.attach(cockpitFragment);
		} else {
			XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "Adding item #" + position + ": f=" + name);
			// A new page fragment gets the day for its position, the selected GGUID and the
			// position itself.
			cockpitFragment = CockpitFragment.newInstance(leftFragment, getTimeMillis(position), selectedGGUID, position);
			cockpitFragment.setFragmentTagFromId(getTagId(position));
			cockpitFragment.setLayer(pagerLayer);
			cockpitFragment.removeDarkenerFromLayout();
			mCurTransaction.add(container.getId(), cockpitFragment, name);
			fragmentsFlag[position]=true;
		}

		// The duration is logged only when running on the thread named "main".
		if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
			long ui_end = System.currentTimeMillis();
			long duration = ui_end - ui_start;
			XrmLogger.logger().d(Configuration.LOGGING_UI_TIME, "UI: " + duration + " ms");
		}

		return cockpitFragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "position:" + position);
		
		if (controller.getCurrentActivity() == null || object == null) {
			return;
		}
		
		if (mCurTransaction == null) {
			mCurTransaction = fragmentManager.beginTransaction();
		}

		XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "Detaching item #" + position + ": f=" + ((CockpitFragment)object).getFragmentTag());
		if (mCurTransaction != null) {
			// The fragment is removed, not detached, so the manager no longer finds it by tag and
			// instantiateItem creates a new one if the page comes back.
			mCurTransaction.remove((Fragment) object);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return object != null && ((Fragment) object).getView() == view;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "");
		
		if (mCurTransaction != null) {
			// commitAllowingStateLoss lets the commit proceed even after the activity has saved
			// its state; such a change may then be lost on restore.
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
		}
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// No pager state is saved; pages are rebuilt from the constructor arguments.
		return null;
	}

	@Override
	public void startUpdate(ViewGroup container) {
	}

	/**
	 * Shifts initDate by the offset from the middle page, reads it, then shifts it back so
	 * initDate stays on the middle day. For example, if getCount returned 7, position 5 gives an
	 * offset of 5 - 3 = +2 days.
	 */
	public long getTimeMillis(int position) {
		initDate.add(Calendar.DAY_OF_YEAR, (position - getCount() / 2));
		long returnValue = initDate.getTimeInMillis();
		initDate.add(Calendar.DAY_OF_YEAR, -(position - getCount() / 2));
		return returnValue;
	}

	/**
	 * Set the current page position
	 * @param position current position
	 */
	public void setCurrentPage(int position) {
		currentPage = position;
	}

	/**
	 * Refreshes only the fragments that were ever added and that the manager still finds, and
	 * skips lookups while there is no activity.
	 */
	public void refresh() {
		for (int i=0; i < getCount();i++){
			if (fragmentsFlag[i]) {
				CockpitFragment cockpitFragment = null;
				if (controller.getCurrentActivity() != null) {
					cockpitFragment = (CockpitFragment) fragmentManager.findFragmentByTag(getTag(i));
				} 
				
				if (cockpitFragment != null){
					cockpitFragment.refresh();
				}
			}	
		}
	}

	/**
	 * Removes every flagged fragment that is still present in a single transaction, calls cleanUp
	 * on each one, and commits only if at least one was found.
	 */
	public void cleanUp() {
		CockpitFragment cockpitFragment;
		FragmentTransaction ft = fragmentManager.beginTransaction();
		boolean removed = false;
		for (int i=0; i < getCount();i++){
			if (fragmentsFlag[i]) {
				cockpitFragment = (CockpitFragment) fragmentManager.findFragmentByTag(getTag(i));
				if (cockpitFragment != null){
					ft.remove(cockpitFragment);
					cockpitFragment.cleanUp();
					removed = true;
				}			
			}
		}
		if (removed) {
			ft.commit();
		}
	}

	/**
	 * Returns null if the current page's fragment was never added or has already been removed.
	 */
	public CockpitFragment getCurrentFragment() {
		CockpitFragment cockpitFragment;
		cockpitFragment = (CockpitFragment) fragmentManager.findFragmentByTag(getTag(currentPage));			 
		return cockpitFragment;
	}
	
	private String getTag(int position) {
		return CockpitFragment.class.getSimpleName() + getTagId(position);
	}
	
	private String getTagId(int position) {
		// With pagerID 42, position 3 and leftFragment true, this gives "_pagerID42_3_true";
		// getTag prefixes the class name "CockpitFragment".
		return "_pagerID" + pagerID + "_" + position + "_" + leftFragment;
	}
}
