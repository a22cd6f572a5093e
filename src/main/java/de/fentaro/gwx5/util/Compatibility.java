/*
 * Picks an API-specific or a fallback implementation by comparing the device's SDK level with
 * fixed thresholds. The animation, alpha and sensor-orientation methods use Honeycomb, array
 * copying, the decimal separator and landscape orientation use Gingerbread, and the external
 * directories use Froyo. Each method only dispatches to a helper class, so a device at or above
 * the threshold never runs the fallback path.
 */
package de.fentaro.gwx5.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx5.util.compatibility.Alpha;
import de.fentaro.gwx5.util.compatibility.CopyToStringArrayFromObjectArray;
import de.fentaro.gwx5.util.compatibility.DecimalSeparator;
import de.fentaro.gwx5.util.compatibility.GetCacheDirectories;
import de.fentaro.gwx5.util.compatibility.OrientationForLandscape;
import de.fentaro.gwx5.util.compatibility.SlipAnimation;

import java.io.File;

public class Compatibility {

	/**
	 * Read once when the class loads, since the platform level cannot change while the process
	 * runs.
	 */
	private static final int API_LEVEL = Build.VERSION.SDK_INT;

	public static void slipAnimation(boolean isPhone, ViewGroup topView, ViewGroup bottomView) {
		if (API_LEVEL >= Build.VERSION_CODES.HONEYCOMB) {
			SlipAnimation.api11(isPhone, topView, bottomView);
		} else {
			SlipAnimation.old(isPhone, topView, bottomView);
		}
	}

	public static String[] copyToStringArrayFromObjectArray(Object[] objArray) {
		return API_LEVEL >= Build.VERSION_CODES.GINGERBREAD ? CopyToStringArrayFromObjectArray.api9(objArray) : CopyToStringArrayFromObjectArray.old(objArray);
	}

	/**
	 * Full sensor orientation from API 11 on, plain sensor orientation below.
	 */
	public static int getOrientationSensor() {
		return API_LEVEL >= Build.VERSION_CODES.HONEYCOMB ?
				ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR :
				ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	}
	
	public static boolean isVisible(View view) {
		return API_LEVEL >= Build.VERSION_CODES.HONEYCOMB ? Alpha.isVisible_api11(view) : Alpha.isVisible_old(view);
	}

	public static void setAlpha(View view, float alpha) {
		if (API_LEVEL >= Build.VERSION_CODES.HONEYCOMB) {
			Alpha.setAlpha_api11(view, alpha);
		} else {
			Alpha.setAlpha_old(view, alpha);
		}
	}
	
	public static File getExternalFilesDir(Context context) {
		// The pre-Froyo fallback takes no Context, so the argument is ignored there; the same
		// holds for the cache directory below.
		return API_LEVEL >= Build.VERSION_CODES.FROYO ? GetCacheDirectories.getExternalFilesDir_api8(context) : GetCacheDirectories.getExternalFilesDir_old();
	}
	
	public static File getExternalCacheDir(Context context) {
		return API_LEVEL >= Build.VERSION_CODES.FROYO ? GetCacheDirectories.getExternalCacheDir_api8(context) : GetCacheDirectories.getExternalCacheDir_old();
	}

	public static char getDecimalSeparator() {
			// Reads SDK_INT directly instead of API_LEVEL, and both hold the same value.
			return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ? DecimalSeparator.api9() : DecimalSeparator.old();
	}

	public static int getOrientationForLandscape() {
		return API_LEVEL >= Build.VERSION_CODES.GINGERBREAD ? OrientationForLandscape.api9() : OrientationForLandscape.old();
	}
}
