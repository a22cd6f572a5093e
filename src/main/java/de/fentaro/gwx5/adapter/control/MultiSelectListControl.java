package de.fentaro.gwx5.adapter.control;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.fragment.contentloaders.MultiSelectListContentLoader;
import de.fentaro.gwx5.fragment.dialog.flexible.ListDialog;
import de.fentaro.gwx5.fragment.dialog.flexible.MessageDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Select list control that allows selecting of multiple items.
 * 
 */
public class MultiSelectListControl extends ListControl {
	
	/**
	 * Constructor.
	 * 
	 * @param itemType item type
	 * @param title title; may be null
	 * @param value value
	 * @param field configuration
	 */
	public MultiSelectListControl(int itemType, String title, String value, Field field) {
		super(itemType, title, value, field);
	}

	/** creates a dialog containing a multi select list
	 * 
	 * @return dialog
	 */
	@Override
	protected ListDialog createDialog() {
		final MultiSelectListContentLoader contentLoader = new MultiSelectListContentLoader(
				getPossibleValues(),
                getSelectedValues());
		
		final ListDialog dialog = new ListDialog();
        dialog.setTitle(getTitle());
        dialog.setContentLoader(contentLoader);
		// The same command instance backs both OK buttons.
		Command dialogOkCommand = createDialogOkCommand(dialog, contentLoader);
		dialog.addOkButton(dialogOkCommand);
        dialog.addOkButtonToTop(dialogOkCommand);
		
		return dialog;
	}
	
	/**
	 * parses current value to decompose it into its selected values
	 * @return selected values
	 */
	public List<String> getSelectedValues() {
		String currentValues = null;
		if (getValue() != null) {
			 currentValues = getValue();
		} else {
			// A null value counts as empty. "".split(",") returns one empty string, so the result
			// is [""], not an empty list.
			currentValues = "";
		}
		String[] selectedValuesArray = currentValues.split(",");
		List<String> selectedValuesList = new ArrayList<String>();
		for (int i = 0; i < selectedValuesArray.length; i++) {
			// Entries are trimmed, so "a, b" becomes ["a", "b"].
			selectedValuesList.add(selectedValuesArray[i].trim());
		}
		return selectedValuesList;
	}
	
	/**
	 * creates command for the ok button of the selection dialog
	 * @param dialog dialog the button command belongs to
	 * @param contentLoader contentLoader of the dialog 
	 */
	protected Command createDialogOkCommand(final ListDialog dialog, final MultiSelectListContentLoader contentLoader) {
		return new Command() {
			@Override
			public void execute() {
				dialog.dismiss();

				String newValue = contentLoader.buildSelectedValue();
				storeSelectedValues(newValue);
			}
		};
	}
	
	
	private void storeSelectedValues(String newValue) {
		// An over-long value is cut and an error dialog is shown, but the shortened value is still
		// stored.
		if (newValue.length() > getField().getMaxLength()) {
			newValue = cutValueOnMaxLength(newValue);
			showValueTooLongDialog();
		}
		setValue(newValue);
		adapter.notifyDataSetChanged();
	}
	
	private String cutValueOnMaxLength(String newValue) {
		int maxLength = getField().getMaxLength();
		// Keeps the first maxLength + 1 characters, then drops everything from the last comma so
		// only whole entries remain. With max 6, "ab,cd,ef" becomes "ab,cd,e" and then "ab,cd". Without
		// a comma the result is empty.
		newValue = newValue.substring(0, maxLength + 1);
		if (newValue.lastIndexOf(",") >= 0) {
			newValue = newValue.substring(0, newValue.lastIndexOf(","));
		} else {
			newValue = "";
		}
		return newValue;
	}
	
	private void showValueTooLongDialog() {
		MessageDialog errorDialog = MessageDialog.createMessageOnlyDialog(context.getString(R.string.error),
				context.getString(R.string.error_value_too_long, getField().getMaxLength()));
		errorDialog.show(adapter.getFragment().getFragmentManager());
	}
	
}
