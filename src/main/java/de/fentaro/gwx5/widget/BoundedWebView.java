package de.fentaro.gwx5.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.webkit.WebView;

/**
 * WebView that never measures larger than the screen, so a fixed size from its layout params
 * still fits on a small display.
 */
public class BoundedWebView extends WebView {

	public BoundedWebView(Context context) {
		super(context);
	}

	public BoundedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		super.onMeasure(bound(widthMeasureSpec, metrics.widthPixels), bound(heightMeasureSpec, metrics.heightPixels));
	}

	private static int bound(int measureSpec, int bound) {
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
