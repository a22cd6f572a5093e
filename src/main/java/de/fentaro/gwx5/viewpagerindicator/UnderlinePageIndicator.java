/*
 * Draws a bar under a ViewPager's current page and moves it in step with the pager's scrolling.
 * The indicator registers itself as the pager's page-change listener and passes every callback on
 * to a listener the caller may set. The page callbacks update currentPage and positionOffset, and
 * onDraw turns them into the bar's left edge. setViewPager must be called before setCurrentItem,
 * because setCurrentItem uses the stored pager.
 */
package de.fentaro.gwx5.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a bar under the current page of a ViewPager: the view's width is split into one slot per
 * page and the bar covers the current page's slot, following the pager while it scrolls. The bar
 * does not fade.
 */
public class UnderlinePageIndicator extends View implements PageIndicator {

	private static final int SELECTED_COLOR = 0xFF33B5E5;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private ViewPager viewPager;
	/**
	 * The caller's own listener. The indicator takes the pager's listener slot itself, so it
	 * forwards all three callbacks here.
	 */
	private ViewPager.OnPageChangeListener listener;
	/**
	 * Starts idle, so an onPageSelected that arrives before any scroll-state callback still moves
	 * the bar.
	 */
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;
	/**
	 * The bar's left edge in page units is currentPage + positionOffset, where the offset is the
	 * fraction the pager has scrolled past currentPage.
	 */
	private int currentPage;
	private float positionOffset;

	public UnderlinePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UnderlinePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setColor(SELECTED_COLOR);
	}

	/**
	 * The callers turn fading off, and the bar never fades, so this changes nothing.
	 */
	public void setFades(boolean fades) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (viewPager == null) {
			return;
		}
		PagerAdapter adapter = viewPager.getAdapter();
		// With no adapter or no pages there is no slot width to compute, and the count is used as
		// a divisor below.
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}

		int paddingLeft = getPaddingLeft();
		// Example: width 300, no padding and 3 pages gives pageWidth 100. At currentPage 1 and
		// offset 0.5, the bar runs from 150 to 250.
		float pageWidth = (getWidth() - paddingLeft - getPaddingRight()) / (float) adapter.getCount();
		float left = paddingLeft + pageWidth * (currentPage + positionOffset);
		float right = left + pageWidth;
		float top = getPaddingTop();
		float bottom = getHeight() - getPaddingBottom();
		canvas.drawRect(left, top, right, bottom, paint);
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Passing the pager already attached keeps the current position instead of resetting it.
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			// Detaches from the previous pager so it stops calling this indicator.
			viewPager.setOnPageChangeListener(null);
		}
		viewPager = view;
		viewPager.setOnPageChangeListener(this);
		// Starts from the pager's own current item with no offset, so the bar is drawn on a whole
		// slot.
		currentPage = viewPager.getCurrentItem();
		positionOffset = 0;
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		// setViewPager must come first, because setCurrentItem calls the stored pager.
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
		// Sets the page here as well, so the bar moves even if the pager sends no scroll callback.
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		// onDraw reads the adapter's count each time, so a redraw is enough to resize the slots.
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPage = position;
		this.positionOffset = positionOffset;
		invalidate();

		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// During a scroll, onPageScrolled keeps currentPage and positionOffset in step with the
		// pager. Resetting them on selection mid-scroll would make the bar jump, so the reset
		// happens only while idle.
		if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
			currentPage = position;
			positionOffset = 0;
			invalidate();
		}
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
