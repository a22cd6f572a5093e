/*
 * Shows a message above an edit text prefilled with default text and, once addSaveButton is
 * called, a save button that hands the typed text to a parametrized command. The setters fill the
 * content holder before the view is built, and a text watcher disables saving while the field is
 * empty.
 */
package de.fentaro.gwx5.fragment.dialog.flexible;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.ParametrizedCommand;

public class EditTextDialog extends FlexibleDialog<EditTextDialog.EditTextDialogContent> {

    private static final int EDIT_TEXT_ID = R.id.editTextId;
    private static final int SAVE_BUTTON_ID = R.id.saveButtonId;

    private ParametrizedCommand<String> saveCommand;

    public EditTextDialog() {
        // Creates the content holder at construction so that setMessage and setDefaultText have
        // somewhere to write before the view exists.
        initContent();
    }

    private void initContent() {
        content = new EditTextDialogContent();
    }

    @Override
    protected void beforeShow() {
        addXButtonToTop();
        addCancelButton();
    }

    @Override
    protected void insertContentViews(View view) {
        // Reads content when the view is built, so the message and default text must be set
        // beforehand.
        addToContent(view, createMessageView(content.message));
        addToContent(view, createEditText(content.defaultText));
    }

    private EditText createEditText(String defaultText) {
        EditText editText = new EditText(context);

        styleEditText(editText);

        editText.setText(defaultText);
        editText.setId(EDIT_TEXT_ID);
        // The watcher is added after setText, so the default text itself triggers no check; an
        // empty default leaves save enabled until the first edit.
        editText.addTextChangedListener(createTextChangeListener());

        // *** Selects the whole default text
        editText.selectAll();

        return editText;
    }

    private void styleEditText(EditText editText) {
        editText.setTextColor(context.getResources().getColor(R.color.dialog_text_color));
        editText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.widget_edit_text_holo_light));
    }

    private TextWatcher createTextChangeListener() {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                disableSaveIfEditIsEmpty();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    private void disableSaveIfEditIsEmpty() {
        // Expects the save button from addSaveButton to be in the view; for example, the text "ab"
        // gives length 2 and enables it, while an empty field disables it.
        getView().findViewById(SAVE_BUTTON_ID).setEnabled(getEditTextValue().length() > 0);
    }

    public void setDefaultText(String defaultText) {
        content.defaultText = defaultText;
    }

    public void addSaveButton(String text, ParametrizedCommand<String> okCommand) {
        saveCommand = okCommand;
        addButton(text, createOkClickCommand(), SAVE_BUTTON_ID);
    }

    public void setMessage(String message) {
        content.message = message;
    }
    private Command createOkClickCommand() {
        return new Command() {
            @Override
            public void execute() {
                // The value is stored before execute so that the command runs with the current
                // text.
                saveCommand.set(getEditTextValue());
                saveCommand.execute();
            }
        };
    }

    private String getEditTextValue() {
        EditText edit = (EditText) getView().findViewById(EDIT_TEXT_ID);
        return edit.getText().toString();
    }

    protected class EditTextDialogContent {
        private String message;
        private String defaultText;
    }

}
