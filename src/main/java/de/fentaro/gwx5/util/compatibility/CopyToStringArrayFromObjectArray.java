package de.fentaro.gwx5.util.compatibility;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.Arrays;

/**
 * Copies an array whose elements are all Strings (or null) into a new String[]; any other element
 * throws ArrayStoreException.
 */
public class CopyToStringArrayFromObjectArray {

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String[] api9(Object[] objArray) {
		return Arrays.copyOf(objArray, objArray.length, String[].class);
	}

	public static String[] old(Object[] objArray) {
		String[] result = new String[objArray.length];
		System.arraycopy(objArray, 0, result, 0, objArray.length);
		return result;
	}
}
