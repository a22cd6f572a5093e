package de.fentaro.gwx5.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that never measures wider than its bounded width or taller than its bounded
 * height. A bound of 0 or less means no bound.
 */
public class BoundedLinearLayout extends LinearLayout {

	private int boundedWidth = 0;
	private int boundedHeight = 0;

	public BoundedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBoundedWidth(int boundedWidth) {
		this.boundedWidth = boundedWidth;
		requestLayout();
	}

	public void setBoundedHeight(int boundedHeight) {
		this.boundedHeight = boundedHeight;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(bound(widthMeasureSpec, boundedWidth), bound(heightMeasureSpec, boundedHeight));
	}

	/**
	 * A spec larger than the bound, or without a size limit, is cut to the bound; an unlimited
	 * one becomes "at most the bound". BoundedWebView bounds itself with it too.
	 */
	static int bound(int measureSpec, int bound) {
		if (bound <= 0) {
			return measureSpec;
		}
		int mode = MeasureSpec.getMode(measureSpec);
		if (mode == MeasureSpec.UNSPECIFIED) {
			return MeasureSpec.makeMeasureSpec(bound, MeasureSpec.AT_MOST);
		}
		if (MeasureSpec.getSize(measureSpec) > bound) {
			return MeasureSpec.makeMeasureSpec(bound, mode);
		}
		return measureSpec;
	}
}
