package de.fentaro.gwx5.util.compatibility;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.os.Build;

/**
 * The requested orientation for tablets: either landscape side from API 9, plain landscape before.
 */
public class OrientationForLandscape {

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static int api9() {
		return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	}

	public static int old() {
		return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}
}
