/*
 * Dialog whose content is a message string, shown as a single message view.
 */
package de.fentaro.gwx5.fragment.dialog.flexible;

import android.view.View;

public class MessageDialog extends FlexibleDialog<String> {

	public static MessageDialog createMessageOnlyDialog(String title, String message) {
		MessageDialog dialog = new MessageDialog();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.addXButtonToTop();
		// OK runs cancelCommand, the same command used for cancelling.
		dialog.addOkButton(dialog.cancelCommand);
		return dialog;
	}

	public void setMessage(String message) {
		setContent(message);
	}

	@Override
	protected void insertContentViews(View parentView) {
		addToContent(parentView, createMessageView(content));
	}
}
