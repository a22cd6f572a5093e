package de.fentaro.gwx5.util.compatibility;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * The app's directories on external storage. From API 8 the platform's; before that the same
 * places built by hand (Android/data/<package>/files and .../cache) and created when missing.
 */
public class GetCacheDirectories {

	private static final String PACKAGE_NAME = "de.fentaro.gwx5";

	@TargetApi(Build.VERSION_CODES.FROYO)
	public static File getExternalFilesDir_api8(Context context) {
		return context.getExternalFilesDir(null);
	}

	public static File getExternalFilesDir_old() {
		return getAppDir("files");
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	public static File getExternalCacheDir_api8(Context context) {
		return context.getExternalCacheDir();
	}

	public static File getExternalCacheDir_old() {
		return getAppDir("cache");
	}

	private static File getAppDir(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE_NAME + "/" + name);
		dir.mkdirs();
		return dir;
	}
}
