/*
 * Two ways to read the same separator of the default locale; only the first uses a call that needs
 * API 9.
 */
package de.fentaro.gwx5.util.compatibility;

import android.annotation.TargetApi;
import android.os.Build;

import java.text.DecimalFormatSymbols;

/**
 * The decimal separator of the device's default locale.
 */
public class DecimalSeparator {

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static char api9() {
		return DecimalFormatSymbols.getInstance().getDecimalSeparator();
	}

	public static char old() {
		// The constructor without arguments also takes the default locale, so both methods give
		// the same separator.
		return new DecimalFormatSymbols().getDecimalSeparator();
	}
}
