/*
 * Serves a ViewPager of week pages, each a CampusCalendarListFragment whose start time is
 * initTimeMillis plus seven days for each step from the middle page. instantiateItem and
 * destroyItem queue attach, add and remove steps on one shared transaction that finishUpdate
 * commits. Fragments are found by tags made from the container ID, position and left/right flag.
 * fragmentsFlag lets refresh and cleanUp revisit every position ever added. While the controller
 * has no current activity, pages are not created and destroyItem does nothing.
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
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.fragment.CampusCalendarListFragment;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import roboguice.RoboGuice;

public class CampusAppointmentsViewPagerAdapter extends PagerAdapter 
{
  @Inject
  private FragmentManager fragmentManager;

  @Inject
  protected Controller controller;
  
  private FragmentTransaction mCurTransaction;
  private boolean leftFragment;
  private long initTimeMillis;
  private int currentPage;
  /**
   * Sized at field initialisation, which works because getCount returns a constant that does not
   * depend on constructor arguments.
   */
  private boolean []fragmentsFlag = new boolean[getCount()];
  private int pagerID;
  private Layer pagerLayer;
  private String selectedGGUID;
  
  public CampusAppointmentsViewPagerAdapter(Context context, boolean leftFragment, long initTimeMillis, String selectedGGUID, Layer pagerLayer) {
    RoboGuice.getInjector(context).injectMembers(this);
    this.leftFragment = leftFragment;
    this.initTimeMillis = initTimeMillis;
    this.selectedGGUID = selectedGGUID;
    this.pagerLayer = pagerLayer;
    
    
  }

  @Override
  public int getCount() {
    // Gives 21000 weekly pages; the middle one, 10500, shows the week of initTimeMillis.
    return 3000 * 7;
  }
  
  @Override
  public Object instantiateItem(ViewGroup container, int position) {
	long start = System.currentTimeMillis();
	  
	// getTimeMillis is computed here for logging even when the method returns early below.
	XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "position:" + position + " date:" + XRMDateFormatter.getDate("yyyy. MMMM d. HH:mm", new Date(getTimeMillis(position))));
    
    CampusCalendarListFragment campusCalendarListFragment = null;
    // With no current activity no fragment is created and null is returned; isViewFromObject and
    // destroyItem accept null for this case.
    if(controller.getCurrentActivity() == null)
      return campusCalendarListFragment;
    
    if (mCurTransaction == null) {
      mCurTransaction = fragmentManager.beginTransaction();
    }
       
    pagerID = container.getId();
    String fragmentName = getTag(position);
    campusCalendarListFragment = (CampusCalendarListFragment)fragmentManager.findFragmentByTag(fragmentName);
    
    if (campusCalendarListFragment != null) {
      XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "Attaching item #" + position + ": f=" + fragmentName);
      mCurTransaction.attach(campusCalendarListFragment);
    } 
    else {
      XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "Adding item #" + position + ": f=" + fragmentName);
      // The start time is passed as a decimal string of milliseconds.
      campusCalendarListFragment = CampusCalendarListFragment.newInstance(leftFragment, ""+getTimeMillis(position), selectedGGUID, false, null);
    
      campusCalendarListFragment.setFragmentTagFromId(getTagId(position));
      campusCalendarListFragment.setLayer(pagerLayer);
      
      // suppress darkening of pager adapters
      campusCalendarListFragment.removeDarkenerFromLayout();
          
      mCurTransaction.add(container.getId(), campusCalendarListFragment, fragmentName);
      fragmentsFlag[position] = true;
    }
    if(Thread.currentThread().getName().equalsIgnoreCase("main"))
	  XrmLogger.logger().d(Configuration.LOGGING_UI_TIME, "UI: "+ (System.currentTimeMillis() - start)+" ms");
	 
    return campusCalendarListFragment;
  }
 
  @Override
  public void destroyItem(ViewGroup collection, int position, Object object) {
	XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "position:" + position); 	
    
    // Skips the null items left by the early return in instantiateItem.
    if(controller.getCurrentActivity() == null || object == null)
      return; 
    
    if (mCurTransaction == null) {
      mCurTransaction = fragmentManager.beginTransaction();
    }
    
    XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "Detaching item #" + position + ": f=" + ((CampusCalendarListFragment)object).getFragmentTag());
    
    if(mCurTransaction != null)
      mCurTransaction.remove((Fragment)object);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return object == null ? false : ((Fragment) object).getView() == view;
  }

  @Override
  public void finishUpdate(ViewGroup container) {
	XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "finishUpdate");  
    if (mCurTransaction != null) {
      mCurTransaction.commitAllowingStateLoss();
      mCurTransaction = null;
    }
  }

  @Override
  public Parcelable saveState() {
    return null;
  }
  
  @Override
  public void startUpdate(ViewGroup arg0) {
  }
  
  @Override
  public void restoreState(Parcelable arg0, ClassLoader arg1) {
  }

  private long getTimeMillis(int position) 
  {
	Calendar interval = new GregorianCalendar();
    interval.setTimeInMillis(initTimeMillis);
    // Position 10501 gives a time exactly 7 calendar days after initTimeMillis, and 10499 one week
    // before it.
    interval.add(Calendar.DAY_OF_YEAR, (position - getCount() / 2) * 7);
    return interval.getTimeInMillis();
  }
  
  public void setCurrentPage(int currentPage)
  {
	this.currentPage = currentPage;  
  }
  
  public void refresh()
  {
	// Refreshes only positions that were ever added, whose fragment is still found by tag, and
	// only while an activity is present.
	for (int i = 0; i < getCount(); i++) 
	{
	  if(fragmentsFlag[i])
  	  {
		CampusCalendarListFragment campusCalendarListFragment = null;
		if(controller.getCurrentActivity() != null)
		{
		  campusCalendarListFragment = (CampusCalendarListFragment)fragmentManager.findFragmentByTag(getTag(i));
		}
        if(campusCalendarListFragment != null)
        {
          campusCalendarListFragment.refresh();
        }
      }
	}
  }
  
  public void cleanUp()
  {
	boolean isRemoved = false;
	// Collects every removal into one transaction, which is committed only if at least one
	// fragment was found.
	FragmentTransaction mCleanUpTransaction = fragmentManager.beginTransaction();
	
	for (int i = 0; i < getCount(); i++) 
	{
	  if(fragmentsFlag[i])
  	  {
		CampusCalendarListFragment campusCalendarListFragment = (CampusCalendarListFragment)fragmentManager.findFragmentByTag(getTag(i));
        if(campusCalendarListFragment != null)
        {
          mCleanUpTransaction.remove(campusCalendarListFragment);
          isRemoved = true;
        }
      }
	}
	if(isRemoved)
	  mCleanUpTransaction.commit();
  }
  
  private String getTag(int position)
  {
	return CampusCalendarListFragment.class.getSimpleName()+getTagId(position);  
  }
  
  private String getTagId(int position)
  {
	// For container ID 5, position 10500 and a left pager, this returns _pagerID5_10500_true, so
	// left and right pagers in the same container get distinct tags.
	return "_pagerID"+ pagerID +"_" + position + "_" + leftFragment;  
  }
  
  public CampusCalendarListFragment getCurrentFragment()
  {
	// Returns null when the current page has no fragment in the manager, for example before that
	// page is instantiated or after cleanUp.
	CampusCalendarListFragment fragment =  (CampusCalendarListFragment)fragmentManager.findFragmentByTag(getTag(currentPage));
	
	return fragment;
  }
}
