package de.fentaro.gwx5.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * Being a page change listener itself, the indicator tracks the bound ViewPager and forwards
 * events to the listener set via setOnPageChangeListener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
  /**
   * Bind the indicator to a ViewPager.
   *
   * @param view
   */
    void setViewPager(ViewPager view);

  /**
   * Bind the indicator to a ViewPager.
   *
   * @param view
   * @param initialPosition
   */
    void setViewPager(ViewPager view, int initialPosition);

  /**
   * <p>Set the current page of both the ViewPager and indicator.</p>
   *
   * @param item
   */
    void setCurrentItem(int item);

  /**
   * Set a page change listener which will receive forwarded events.
   *
   * @param listener
   */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

  /**
   * Notify the indicator that the fragment list has changed.
   */
    void notifyDataSetChanged();
}
