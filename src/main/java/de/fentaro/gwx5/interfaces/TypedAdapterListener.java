/*
 * Callbacks from adapter controls: a date edit control asks for a date picker, and a checkbox
 * reports its new checked state.
 */
package de.fentaro.gwx5.interfaces;

import de.fentaro.gwx5.adapter.control.CheckboxControl;
import de.fentaro.gwx5.adapter.control.DateEditControl;

public interface TypedAdapterListener {
	
	public void openDatePickerDialogFor(DateEditControl control);
	
	public void onCheckboxChange(CheckboxControl control, boolean isChecked);
}
