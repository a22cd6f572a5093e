package de.fentaro.gwx5.util.compatibility;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;

/**
 * View alpha. From API 11 the view's own alpha; before that the alpha the nineoldandroids
 * animators use, so both agree with the ObjectAnimators that fade the same views.
 */
public class Alpha {

	/**
	 * Visible means an alpha other than 0.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean isVisible_api11(View view) {
		return view.getAlpha() != 0f;
	}

	public static boolean isVisible_old(View view) {
		return ViewHelper.getAlpha(view) != 0f;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setAlpha_api11(View view, float alpha) {
		view.setAlpha(alpha);
	}

	public static void setAlpha_old(View view, float alpha) {
		ViewHelper.setAlpha(view, alpha);
	}
}
