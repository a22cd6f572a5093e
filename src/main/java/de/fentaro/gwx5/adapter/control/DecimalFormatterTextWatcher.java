/*
 * Rewrites the grouping separators in a numeric EditText after each edit and keeps the cursor on
 * the same digit. It acts only while its control is Control.focusedControl, so text set into an
 * unfocused control is left alone. Text that Utility.reformatGrouping rejects with
 * NumberFormatException stays as typed.
 */
package de.fentaro.gwx5.adapter.control;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import de.fentaro.gwx5.util.Utility;

import java.text.DecimalFormatSymbols;

public class DecimalFormatterTextWatcher implements TextWatcher
{

	private final Control control;
	private final EditText value;
	/**
	 * Separator of the default locale, read once when the watcher is created.
	 */
	private String groupingSeparator = "" + new DecimalFormatSymbols().getGroupingSeparator();

	public DecimalFormatterTextWatcher(final Control control, final EditText value)
	{
		this.control = control;
		this.value = value;
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
	{
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
	{
	}

	@Override
	public void afterTextChanged(final Editable s)
	{
		// only format if the user is currently focused on this control.
		if (Control.focusedControl == control)
		{
			final String originalString = s.toString();
			String formattedString;
			try
			{
				formattedString = Utility.reformatGrouping(originalString);
			}
			catch (final NumberFormatException e)
			{
				return;
			}
			// Computed before s is cleared, because it reads the cursor position in the
			// unformatted text.
			final int newCursorPosition = calculateCursorPosition(originalString, formattedString);
			// Replacing the text calls this method again; this check keeps text that is already
			// formatted from being rewritten once more.
			if (!originalString.equals(formattedString))
			{
				s.clear();
				s.append(formattedString);
				value.setSelection(newCursorPosition);
			}
		}
	}

	/**
	 * Shifts the cursor by the change in separators before it, then clamps it to 0..length. E.g.
	 * "1234" with the cursor at 4, formatted as "1,234": 1 comma before position 4 instead of 0,
	 * so the cursor moves to 5, the end.
	 */
	protected int calculateCursorPosition(final String originalString, final String formattedString)
	{
		int originalSelection = value.getSelectionStart();
		final int deltaOfNewGroupingSeparatorsBeforeCursor = (countGroupSeparator(formattedString, originalSelection) - countGroupSeparator(originalString, originalSelection));
		originalSelection += deltaOfNewGroupingSeparatorsBeforeCursor;
		int newLength = formattedString.length();
		if (originalSelection < 0)
		{
			newLength = 0;
		}
		else if (originalSelection <= newLength)
		{
			newLength = originalSelection;
		}
		return newLength;
	}

	/**
	 * Counts separators among the first originalSelection characters, capped at the string's
	 * length; the backslash makes the regex match the separator literally, e.g. a dot.
	 */
	private int countGroupSeparator(final String string, final int originalSelection)
	{
		final String s = string.substring(0, Math.min(originalSelection, string.length()));
		return s.length() - s.replaceAll("\\" + groupingSeparator, "").length();
	}
}
