package de.fentaro.gwx5.widget;

import android.content.Context;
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

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		super.onMeasure(BoundedLinearLayout.bound(widthMeasureSpec, metrics.widthPixels),
				BoundedLinearLayout.bound(heightMeasureSpec, metrics.heightPixels));
	}
}
