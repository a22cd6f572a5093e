package de.fentaro.gwx5.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.ListControl;
import de.fentaro.gwx5.adapter.control.SpacerControl;
import de.fentaro.gwx5.adapter.dialog.ListItem;
import de.fentaro.gwx5.interfaces.IResources;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.ServerProvider;
import de.fentaro.gwx5.util.log.FileLogger;
import de.fentaro.gwx5.util.log.ILogger;
import de.fentaro.gwx5.util.log.ILoggerFactory;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers: empty checks, number formatting in the device locale, server version and licence
 * checks, and small view and file helpers.
 * <p>
 * Numbers are stored and sent with '.' as decimal separator and no grouping ("1234.5"). The
 * format methods turn such a string into the device locale's form ("1.234,5" in German), the
 * deformat methods turn the locale's form back. The separators come from
 * {@link #decimalFormatSymbolFactory}.
 */
public class Utility {

	/**
	 * Source of the separators used by the format and deformat methods and by the decimal input
	 * filters.
	 */
	public static DecimalFormatSymbolFactory decimalFormatSymbolFactory = new DefaultDecimalFormatSymbolFactory();

	/** Height of the spacer row between blocks of controls. */
	private static final int STANDARD_SPACER_HEIGHT_DP = 10;

	/** Holiday permission status that means approved. */
	private static final String CASTWPERMISSIONSTATUS_APPROVED = "2";

	/** Positions of the task statuses in the status field's possible values. */
	private static final int TASK_STATUS_NOT_STARTED = 0;
	private static final int TASK_STATUS_IN_PROGRESS = 1;
	private static final int TASK_STATUS_COMPLETED = 2;

	/** Text colours of a progress: below half, from half on, done. */
	private static final int PROGRESS_COLOR_LOW = 0xFFCC0000;
	private static final int PROGRESS_COLOR_MEDIUM = 0xFFFF8800;
	private static final int PROGRESS_COLOR_DONE = 0xFF669900;

	private static final String FILENAME_CHARSET = "UTF-8";

	//=== Strings ================================================================

	/**
	 * @return true for null and ""; a text of blanks is not empty
	 */
	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}

	public static boolean isNotEmpty(String string) {
		return !isEmpty(string);
	}

	//=== Numbers ================================================================

	/**
	 * Formats a stored number with the locale's separators, keeping its decimals: "1234.50" gives
	 * "1.234,50" in German and "1,234.50" in English.
	 *
	 * @throws NumberFormatException if value is no number
	 */
	public static String formatDecimal(String value) {
		BigDecimal number = new BigDecimal(value);
		return format(number, Math.max(0, number.scale()));
	}

	/**
	 * Formats a stored amount with the currency's number of decimals (2 when the currency is not
	 * ISO 4217) followed by the currency as the server names it: "1234.5" in EUR gives "1.234,50
	 * EUR" in German. {@link GwCurrency#nullValue} gives the number alone, so the text can be
	 * edited.
	 *
	 * @throws NumberFormatException if value is no number
	 */
	public static String formatCurrency(String value, GwCurrency currency) {
		int decimals = 2;
		if (currency.isISOCompliant() && currency.currency.getDefaultFractionDigits() >= 0) {
			decimals = currency.currency.getDefaultFractionDigits();
		}
		String result = format(new BigDecimal(value), decimals);
		if (isNotEmpty(currency.currencyNat)) {
			result += " " + currency.currencyNat;
		}
		return result;
	}

	/**
	 * Formats a stored number with at least minDecimals and at most maxDecimals decimals, rounding
	 * half up: with 2 and Integer.MAX_VALUE, "12" gives "12,00" and "12.375" gives "12,375" in
	 * German.
	 *
	 * @throws NumberFormatException if value is no number
	 */
	public static String formatFloatingpointNumber(String value, int minDecimals, int maxDecimals) {
		BigDecimal number = new BigDecimal(value);
		int decimals = Math.max(minDecimals, Math.min(maxDecimals, significantDecimals(number)));
		return format(number, decimals);
	}

	/**
	 * Formats a stored quantity without trailing zeros: "2.500" gives "2,5" in German. A value
	 * that is no number is returned as it is.
	 */
	public static String formatQuantity(String quantity) {
		try {
			BigDecimal number = new BigDecimal(quantity);
			return format(number, significantDecimals(number));
		} catch (NumberFormatException e) {
			return quantity;
		}
	}

	/**
	 * Describes a position's discount: "Discount: 10 %" for a percentage, "Discount: 5,00 EUR" for
	 * an amount, "Discount: 10 % (5,00 EUR)" for both. Gives "" when neither is a number other
	 * than zero.
	 */
	public static String formatDiscount(IResources resources, String discount, String discountAbsolute, GwCurrency currency) {
		boolean hasPercent = isNonZeroNumber(discount);
		boolean hasAbsolute = isNonZeroNumber(discountAbsolute);
		if (!hasPercent && !hasAbsolute) {
			return "";
		}
		String result = resources.getString(R.string.cform_cat_opportunitypos_discount) + ": ";
		if (hasPercent) {
			result += formatFloatingpointNumber(discount, 0, 2) + " %";
			if (hasAbsolute) {
				result += " (" + formatCurrency(discountAbsolute, currency) + ")";
			}
		} else {
			result += formatCurrency(discountAbsolute, currency);
		}
		return result;
	}

	/**
	 * Turns a typed or formatted number into the stored form: "1.234,50" gives "1234.50" in German.
	 * Everything but digits, '-' and the decimal separator is dropped, so a currency after the
	 * number does no harm. A text that is still no number ("", "-") is returned in that form.
	 */
	public static String deformatDecimal(String formatted) {
		char decimalSeparator = decimalFormatSymbolFactory.getDecimalSeparator();
		StringBuilder kept = new StringBuilder();
		for (int i = 0; i < formatted.length(); i++) {
			char c = formatted.charAt(i);
			if ((c >= '0' && c <= '9') || c == '-') {
				kept.append(c);
			} else if (c == decimalSeparator) {
				kept.append('.');
			}
		}
		String plain = kept.toString();
		try {
			return new BigDecimal(plain).toPlainString();
		} catch (NumberFormatException e) {
			return plain;
		}
	}

	/**
	 * Turns a number being typed into the stored form without completing it: the grouping
	 * separators are removed and the decimal separator becomes '.', so "1.234," gives "1234." in
	 * German. Other characters stay, so a check on the result still sees them.
	 */
	public static String deformatUncompletedDecimal(String formatted) {
		char groupingSeparator = decimalFormatSymbolFactory.getGroupingSeparator();
		char decimalSeparator = decimalFormatSymbolFactory.getDecimalSeparator();
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < formatted.length(); i++) {
			char c = formatted.charAt(i);
			if (c == decimalSeparator) {
				result.append('.');
			} else if (c != groupingSeparator) {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Puts the grouping separators of a number being typed in place again, leaving the decimal
	 * separator and the decimals as typed: "12345,6" gives "12.345,6" and "1234," gives "1.234," in
	 * German.
	 *
	 * @throws NumberFormatException if the text is no (uncompleted) number, e.g. "" or "-"
	 */
	public static String reformatGrouping(String formatted) {
		char groupingSeparator = decimalFormatSymbolFactory.getGroupingSeparator();
		char decimalSeparator = decimalFormatSymbolFactory.getDecimalSeparator();
		StringBuilder plain = new StringBuilder();
		for (int i = 0; i < formatted.length(); i++) {
			char c = formatted.charAt(i);
			if (c != groupingSeparator) {
				plain.append(c);
			}
		}
		String text = plain.toString();
		int separatorIndex = text.indexOf(decimalSeparator);
		String integerPart = separatorIndex < 0 ? text : text.substring(0, separatorIndex);
		String decimals = separatorIndex < 0 ? "" : text.substring(separatorIndex + 1);
		boolean negative = integerPart.startsWith("-");
		if (negative) {
			integerPart = integerPart.substring(1);
		}
		if (!integerPart.matches("[0-9]+") || !decimals.matches("[0-9]*")) {
			throw new NumberFormatException("no number: " + formatted);
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < integerPart.length(); i++) {
			if (i > 0 && (integerPart.length() - i) % 3 == 0) {
				result.append(groupingSeparator);
			}
			result.append(integerPart.charAt(i));
		}
		if (negative) {
			result.insert(0, '-');
		}
		if (separatorIndex >= 0) {
			result.append(decimalSeparator).append(decimals);
		}
		return result.toString();
	}

	/**
	 * @return the currency for the server's currency text; {@link GwCurrency#nullValue} for null
	 *         or ""
	 */
	public static GwCurrency getCurrency(String currencyNat) {
		return isEmpty(currencyNat) ? GwCurrency.nullValue : GwCurrency.getInstance(currencyNat);
	}

	private static boolean isNonZeroNumber(String value) {
		try {
			return value != null && new BigDecimal(value).signum() != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * @return the number of decimals without trailing zeros: 2 for 1.250, 0 for 100 and 0.000
	 */
	private static int significantDecimals(BigDecimal number) {
		return number.signum() == 0 ? 0 : Math.max(0, number.stripTrailingZeros().scale());
	}

	/**
	 * Formats with exactly the given number of decimals, grouping the integer digits.
	 */
	private static String format(BigDecimal number, int decimals) {
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
		symbols.setDecimalSeparator(decimalFormatSymbolFactory.getDecimalSeparator());
		symbols.setGroupingSeparator(decimalFormatSymbolFactory.getGroupingSeparator());
		// the deformat methods read only ASCII digits and '-'
		symbols.setZeroDigit('0');
		symbols.setMinusSign('-');
		DecimalFormat format = new DecimalFormat("#,##0", symbols);
		format.setRoundingMode(RoundingMode.HALF_UP);
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
		return format.format(number.setScale(decimals, RoundingMode.HALF_UP));
	}

	//=== Texts of records =======================================================

	/**
	 * Describes a holiday's permission status ("2" = approved). Standalone gives the status text
	 * itself; otherwise the result is a suffix for the holiday's title, " (not approved)", and ""
	 * for an approved holiday.
	 */
	public static String formatCastWPermissionStatus(String status, boolean standalone) {
		boolean approved = CASTWPERMISSIONSTATUS_APPROVED.equals(status);
		if (!standalone && approved) {
			return "";
		}
		String text = XRMApplication.getAppContext().getString(approved ? R.string.holiday_permission_status_approved
				: R.string.holiday_permission_status_not_approved);
		return standalone ? text : " (" + text + ")";
	}

	/**
	 * Derives a task status from its percentage: 0 (or less) is the first of the status field's
	 * possible values (not started), 100 (or more) the third (completed), anything between the
	 * second (in progress). The result is the value of that entry. When the percentage is no number
	 * or the list lacks the entry, the control's current value is returned; without a control
	 * there is no list, and the result is null.
	 */
	public static String getTaskStatusFromPercent(String percent, Context context, ListControl statusControl) {
		if (statusControl == null) {
			return null;
		}
		if (percent == null) {
			return statusControl.getValue();
		}
		double value;
		try {
			value = Double.parseDouble(percent);
		} catch (NumberFormatException e) {
			return statusControl.getValue();
		}
		int position = TASK_STATUS_IN_PROGRESS;
		if (value <= 0) {
			position = TASK_STATUS_NOT_STARTED;
		} else if (value >= 100) {
			position = TASK_STATUS_COMPLETED;
		}
		List<ListItem> statuses = statusControl.getPossibleValues();
		if (statuses == null || statuses.size() <= position) {
			return statusControl.getValue();
		}
		return statuses.get(position).getValue();
	}

	/**
	 * @return the entry whose value is key, or null (also for a null list)
	 */
	public static ListItem getItemFromList(List<ListItem> list, String key) {
		if (list != null) {
			for (ListItem item : list) {
				if (item != null && (key == null ? item.getValue() == null : key.equals(item.getValue()))) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * @return a list entry per text, with the text as both value and label
	 */
	public static List<ListItem> toIdenticalMap(ArrayList<String> texts) {
		List<ListItem> result = new ArrayList<ListItem>();
		for (String text : texts) {
			result.add(new ListItem(text, text));
		}
		return result;
	}

	public static <T> void removeNullElementsFromList(List<T> list) {
		Iterator<T> iterator = list.iterator();
		while (iterator.hasNext()) {
			if (iterator.next() == null) {
				iterator.remove();
			}
		}
	}

	//=== Server =================================================================

	/**
	 * Tells whether the logged-in server's version (from the ServerProvider, e.g. "15.0.4") is at
	 * least product.major.minor. False when the version cannot be read.
	 */
	public static boolean checkServerVersion(Context context, int product, int major, int minor) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ServerProvider.GET_SERVER_VERSION_URI, null, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) {
				return false;
			}
			String version = CursorUtility.getString(cursor, "serverVersion");
			return isVersionAtLeast(version, new int[] { product, major, minor });
		} catch (Exception e) {
			XrmLogger.logger().e("server version not readable", e);
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Compares a dotted version with the wanted parts; missing parts count as 0, a part that is no
	 * number makes the answer false.
	 */
	private static boolean isVersionAtLeast(String version, int[] wanted) {
		if (isEmpty(version)) {
			return false;
		}
		String[] parts = version.trim().split("\\.");
		for (int i = 0; i < wanted.length; i++) {
			int part;
			try {
				part = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
			} catch (NumberFormatException e) {
				return false;
			}
			if (part != wanted[i]) {
				return part > wanted[i];
			}
		}
		return true;
	}

	/**
	 * Asks the server whether the logged-in user's licence of the given name is activated. Any
	 * refusal or failure answers false.
	 */
	public static boolean checkUserLicenseActivated(String licenseName) {
		try {
			return ServerCalls.getInstance().checkUserActivated(Binder.getCallingPid(), licenseName);
		} catch (Exception e) {
			XrmLogger.logger().e("licence check failed: " + licenseName, e);
			return false;
		}
	}

	//=== Device =================================================================

	public static boolean deviceHasCamera(Context context) {
		PackageManager packageManager = context.getPackageManager();
		return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				|| packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}

	public static boolean isThisThreadTheMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * @return the language of the device locale, e.g. "de"
	 */
	public static String getDeviceLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	//=== Files ==================================================================

	/**
	 * @return the MIME type for a file extension without the dot ("pdf"), or null when unknown
	 */
	public static String getMimeTypeFromExtension(String extension) {
		if (extension == null) {
			return null;
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
	}

	/**
	 * Makes a name that is safe as a single file name: every character but ASCII letters, digits,
	 * '-' and '_' is written as %XX of its UTF-8 bytes, so no name can leave its folder. With
	 * keepExtension the last dot stays, so the file keeps its type ("a b.pdf" gives "a%20b.pdf");
	 * a leading dot is always encoded.
	 */
	public static String encodeFilename(String fileName, boolean keepExtension) {
		int extensionDot = keepExtension ? fileName.lastIndexOf('.') : -1;
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < fileName.length(); i++) {
			char c = fileName.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
					|| (i == extensionDot && i > 0)) {
				result.append(c);
			} else {
				int end = i + 1;
				if (Character.isHighSurrogate(c) && end < fileName.length()) {
					end++;
				}
				try {
					for (byte b : fileName.substring(i, end).getBytes(FILENAME_CHARSET)) {
						result.append('%').append(String.format(Locale.US, "%02X", b & 0xFF));
					}
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
				i = end - 1;
			}
		}
		return result.toString();
	}

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	public static String getStreamContent(InputStream stream) throws IOException {
		try {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = stream.read(buffer)) != -1) {
				content.write(buffer, 0, read);
			}
			return content.toString("UTF-8");
		} finally {
			stream.close();
		}
	}

	//=== Views ==================================================================

	public static Control createStandardSpacerControl() {
		return new SpacerControl((int) Graphics.convertDpToPixel(STANDARD_SPACER_HEIGHT_DP));
	}

	/**
	 * Enables or disables every view inside the group, at any depth. The group itself is left as
	 * it is. A null group (a fragment whose view is not built, such as the hidden left panel on a
	 * phone) has nothing to change.
	 */
	public static void enableView(ViewGroup group, boolean enabled) {
		if (group == null)
			return;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			child.setEnabled(enabled);
			if (child instanceof ViewGroup) {
				enableView((ViewGroup) child, enabled);
			}
		}
	}

	/**
	 * Takes the focus from whatever view inside the list holds it.
	 */
	public static void clearFocus(ListView listView) {
		View focused = listView.findFocus();
		if (focused != null) {
			focused.clearFocus();
		}
	}

	/**
	 * Colours a percentage text: red below 50, orange from 50, green at 100 or more.
	 */
	public static void setProgressColor(TextView textView, int percent) {
		int color = PROGRESS_COLOR_LOW;
		if (percent >= 100) {
			color = PROGRESS_COLOR_DONE;
		} else if (percent >= 50) {
			color = PROGRESS_COLOR_MEDIUM;
		}
		textView.setTextColor(color);
	}

	/**
	 * Recycles the bitmap unless it is the very one that was derived from it (scaling may give the
	 * same instance back).
	 */
	public static void recycleWithCheck(Bitmap bitmap, Bitmap derived) {
		if (bitmap != derived && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	//=== Logging ================================================================

	/**
	 * Lets {@link XrmLogger} hand out {@link FileLogger} loggers.
	 */
	public static void setupLogger() {
		XrmLogger.setLoggerFactory(new ILoggerFactory() {
			@Override
			public ILogger getLogger(StackTraceElement stackTraceElement, boolean xxx) {
				return FileLogger.logger(stackTraceElement, xxx);
			}
		});
	}
}
