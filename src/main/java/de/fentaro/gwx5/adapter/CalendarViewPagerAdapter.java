/*
 * Serves a practically endless ViewPager of calendar pages, each a CalendarFragment showing
 * displayed_days days starting at initTimeMillis shifted by the page's distance from the middle
 * page. instantiateItem and destroyItem queue attach, add and remove steps on one shared
 * transaction that finishUpdate commits, so the pager's update cycle must bracket them. Fragments
 * are found again by tags built from the container ID, position and day count. fragmentsFlag
 * records which positions were ever added, so setAllDayVisible and cleanUp can revisit them. The
 * listener hears the start time whenever the current page is instantiated.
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
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.fragment.CalendarFragment;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import roboguice.RoboGuice;

public class CalendarViewPagerAdapter extends PagerAdapter 
{
	
  @Inject
  private FragmentManager fragmentManager;
  
  @Inject
  protected Controller controller;
  
  /**
   * Shared by instantiateItem and destroyItem during one update cycle, and null between cycles
   * once finishUpdate has committed it.
   */
  private FragmentTransaction mCurTransaction;
  private ArrayList<ParticipantData> participants;
  private String selectedName;
  private int currentPage;
  private CalendarFragment calendarFragment;
  private long currentTimeMillis;
  /**
   * Indexed by page position and sized once in the constructor; a true entry only means a fragment
   * was added there at some point, not that it still exists.
   */
  private boolean[] fragmentsFlag;
  /**
   * Taken from the container in instantiateItem, so the tag lookups in setAllDayVisible and
   * cleanUp find nothing before the first page is instantiated.
   */
  private int pagerID;
  private boolean allDayVisible;
  private int displayed_days;
  /**
   * When true, instantiateItem skips the tag lookup and always adds a new fragment.
   */
  private boolean disableReuse;
  private final long initTimeMillis;
  private Layer pagerLayer;
  private OnFragmentTimeListener onFragmentTimeListener;  
  
  
  public CalendarViewPagerAdapter(Context context, long initTimeMillis, ArrayList<ParticipantData> participants, String selectedName,
	Layer pagerLayer, int displayed_days, boolean newAllDayVisible) 
  {
	RoboGuice.getInjector(context).injectMembers(this);
    this.displayed_days = displayed_days;
	allDayVisible = newAllDayVisible;
	this.initTimeMillis = initTimeMillis;
	this.participants = participants;
	this.selectedName = selectedName;
    disableReuse = false;
    this.pagerLayer = pagerLayer;
    
    // getCount divides by displayed_days, so that field must be set before this line and must not
    // be zero.
    fragmentsFlag = new boolean[getCount()];
  }

  public void disableReuse()
  {
	disableReuse = true;  
  }
  
  @Override
  public void startUpdate(ViewGroup container) 
  {
  }

  @Override
  public int getCount() 
  {
	// Pages cover about 21000 days in all, using integer division: 7 days per page gives 3000
	// pages, 3 days gives 7000, and 1 day gives 21000.
	return 7 * 3000 / displayed_days;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) 
  {
	long start = System.currentTimeMillis();
	
	XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "position:" + position);
	  	
	currentTimeMillis =  getTimeMillis(position);
    XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "page:" + position + " currentTimeMillis: " + XRMDateFormatter.getDateTimeWithDash(currentTimeMillis));
    
    if (mCurTransaction == null) {
      mCurTransaction = fragmentManager.beginTransaction();
    }

    // Do we already have this fragment?
    pagerID = container.getId();
    // With container ID 5, position 1500 and 7 days, the tag becomes
    // CalendarFragment_pagerID5_1500_7; setAllDayVisible, cleanUp and fadeOutAppointments rebuild
    // this exact format.
    String fragmentId = "_pagerID"+pagerID+"_"+position+"_"+displayed_days;
    String fragmentName = CalendarFragment.class.getSimpleName() + fragmentId;
    calendarFragment = null;
    if(!disableReuse)
     calendarFragment = (CalendarFragment) fragmentManager.findFragmentByTag(fragmentName);
    
    if (calendarFragment != null) {
      XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "Attaching item #" + position + ": f=" + fragmentName);
      mCurTransaction.attach(calendarFragment);
    } 
    else {
      calendarFragment = CalendarFragment.newInstance(currentTimeMillis, 
    		  participants, selectedName, displayed_days, allDayVisible);
      
      calendarFragment.setFragmentTagFromId(fragmentId);
      calendarFragment.setLayer(pagerLayer);
      // suppress darkening of pager adapters
      calendarFragment.removeDarkenerFromLayout();
          
      mCurTransaction.add(container.getId(), calendarFragment, fragmentName);
      fragmentsFlag[position] = true;
    }

    // Only the current page reports its start time, and setOnFragmentTimeListener must have been
    // called before this point.
    if(position == currentPage)      
	{
	  XrmLogger.logger().d("MEMINFO - current page: " + currentPage + "(" + position + ")");
	  XrmLogger.logger().d("MEMINFO - current page added with time:" + currentTimeMillis);
		
	  onFragmentTimeListener.onFragmentAddedWithTime(currentTimeMillis);
	}
    
    if(Thread.currentThread().getName().equalsIgnoreCase("main"))
  	  XrmLogger.logger().d(Configuration.LOGGING_UI_TIME, "UI: "+ (System.currentTimeMillis() - start)+" ms");
		
    return calendarFragment;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) 
  {
	XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "");
 
	if (mCurTransaction == null) {
      mCurTransaction = fragmentManager.beginTransaction();
    }
    
    XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "Detaching item #" + position + ": f=" + ((CalendarFragment)object).getFragmentTag());
    XrmLogger.logger().w("MEMINFO - calendarviewpageradapter destroyItem REMOVE " + position);
    
    // Removes rather than detaches, so after the commit no fragment carries this tag and a later
    // instantiateItem for this position builds a new one.
    mCurTransaction.remove((Fragment)object);
  }

  @Override
  public void finishUpdate(ViewGroup container) 
  {
	XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "");
	  
	if (mCurTransaction != null) 
	{
	  // Commits allowing state loss, so a page change after the activity saved its state does not
	  // throw; clearing the field lets the next cycle open a fresh transaction.
	  mCurTransaction.commitAllowingStateLoss();
	  mCurTransaction = null;
	}
  }

  @Override
  public boolean isViewFromObject(View view, Object object)  
  {
	return ((Fragment)object).getView() == view;
  }

  @Override
  public Parcelable saveState() {
    // No pager state is saved, so pages are always rebuilt from initTimeMillis.
    return null;
  }

  @Override
  public void restoreState(Parcelable arg0, ClassLoader arg1) {
    //does nothing, state is not restored
  }
  
  private long getTimeMillis(int position)
  {
	XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "page: initTimeMillis:"+ initTimeMillis + " position:"+position);
	  	
	GregorianCalendar cal = new GregorianCalendar();
	cal.setTimeInMillis( initTimeMillis);
	// The middle page shows initTimeMillis itself: with 7 days per page the count is 3000, so
	// position 1500 adds 0 days and 1501 adds 7. Adding by DAY_OF_YEAR keeps the local time of day
	// across daylight-saving changes.
	cal.add(Calendar.DAY_OF_YEAR, (position- getCount()/2)* displayed_days);
	return cal.getTimeInMillis();
  }
  
  public void setCurrentPage(int currentPage)
  {
	if(this.currentPage != currentPage)
	  this.currentPage = currentPage;
  }
  
  public void setOnFragmentTimeListener(OnFragmentTimeListener onFragmentTimeListener)
  {
	this.onFragmentTimeListener = onFragmentTimeListener;  
  }
  
  public void setAllDayVisible(boolean allDayVisible)
  {
	this.allDayVisible = allDayVisible; 
	
	// Pushes the new value to fragments that already exist; fragments created later get it from
	// the field through newInstance.
	for (int i = 0; i < getCount(); i++) 
	{
      if(fragmentsFlag[i])
  	  {
        String fragmentName = CalendarFragment.class.getSimpleName()+"_pagerID"+ pagerID + "_" + i + "_" + displayed_days;
        FragmentBase calendarFragment = (FragmentBase)fragmentManager.findFragmentByTag(fragmentName);
        if(calendarFragment != null)
        {
        	((CalendarFragment)calendarFragment).setAllDayVisible(allDayVisible);
        }
      }
	}
  }
  
  public void cleanUp()
  {
	for (int i = 0; i < getCount(); i++) 
	{
	  if(fragmentsFlag[i])
  	  {
        String fragmentName = CalendarFragment.class.getSimpleName() + "_pagerID"+ pagerID + "_" + i + "_" + displayed_days;
        FragmentBase calendarFragment = (FragmentBase)fragmentManager.findFragmentByTag(fragmentName);
        if(calendarFragment != null)
        {
        	try
        	{
        	  // Each fragment is removed in its own committed transaction before its cleanUp runs.
        	  // An exception, such as commit failing after the state was saved, is printed and the
        	  // loop continues.
        	  fragmentManager.beginTransaction().remove(calendarFragment).commit();
        	  calendarFragment.cleanUp();
        	}
        	catch(Exception e)
        	{
        	  e.printStackTrace();	
        	}
        }
      }
	}
  }
  
  public void fadeOutAppointments(String gguid, boolean fadeout, int page)
  {
	String fragmentId = "_pagerID" + pagerID + "_" + page + "_" + displayed_days;
    String fragmentName = CalendarFragment.class.getSimpleName() + fragmentId;
    // Looks up only the given page, which must already hold a live fragment.
    calendarFragment = (CalendarFragment) fragmentManager.findFragmentByTag(fragmentName);
	
    calendarFragment.fadeOutAppointments(gguid, fadeout);
  }
  
  public interface OnFragmentTimeListener
  {
	public void onFragmentAddedWithTime(long time);  
  }  
}
