package de.fentaro.gwx5.util;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Gives the separators of the device locale. The locale is read on every call, so a change of the
 * device language is picked up without a restart.
 */
public class DefaultDecimalFormatSymbolFactory implements DecimalFormatSymbolFactory {

	@Override
	public char getGroupingSeparator() {
		return getSymbols().getGroupingSeparator();
	}

	@Override
	public char getDecimalSeparator() {
		return getSymbols().getDecimalSeparator();
	}

	private DecimalFormatSymbols getSymbols() {
		return DecimalFormatSymbols.getInstance(Locale.getDefault());
	}
}
