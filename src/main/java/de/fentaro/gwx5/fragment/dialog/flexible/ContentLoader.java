/*
 * Supplies a flexible dialog's content of type T: subclasses implement loadContent, which turns a
 * string parameter into content or throws one of two exceptions, and may override the defaults for
 * the messages, list title, selection indicator and progress bar.
 */
package de.fentaro.gwx5.fragment.dialog.flexible;

import android.content.Context;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;

public abstract class ContentLoader<T> {

    protected Context appContext;
    protected FlexibleDialog<T> dialog;

    public ContentLoader() {
        // The application context is taken once at construction, so a loader can be built without
        // a caller's context.
        appContext = XRMApplication.getAppContext();
    }

    public final void setDialog(FlexibleDialog<T> dialog) {
        this.dialog = dialog;
    }

    public abstract T loadContent(String param) throws LoadingFailedException, NoContentAvailableException;

    public String getNoContentAvailableMessage() {
        return "";
    }

    public String getLoadingFailedMessage() {
        return appContext.getString(R.string.error);
    }

    public String getListTitle() {
        return "";
    }

    public ListDialogAdapter.SelectionIndicator getSelectionIndicator() {
        return ListDialogAdapter.SelectionIndicator.NO_SELECTION;
    }

    public boolean needsProgressbar() {
        return true;
    }



}
