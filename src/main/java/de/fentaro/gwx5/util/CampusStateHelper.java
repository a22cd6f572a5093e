/*
 * Maps a row's three progress flags to one of four statuses, and from the status to a localized
 * label and an icon resource. Subclasses fill the package-private flag fields from their own
 * columns in getBooleans. getStatus calls getBooleans first, so the flags always describe the row
 * the cursor points at, and both getStatusText and getIconResId go through getStatus. The flags
 * are per-instance state that each call overwrites.
 */
package de.fentaro.gwx5.util;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;

public abstract class CampusStateHelper {

    boolean started;
    boolean passed;
    boolean definitiveNotPassed;

    enum Status {
        NOT_STARTED,
        IN_PROGRESS,
        PASSED,
        NOT_PASSED
    }

    private Context context;

    public CampusStateHelper(Context context) {
        this.context = context;
    }

    public String getStatusText(Cursor cursor) {
        String statusText = "";
        switch (getStatus(cursor)) {
            case NOT_STARTED:
                statusText = context.getString(R.string.module_status_not_started);
                break;
            case IN_PROGRESS:
                statusText = context.getString(R.string.module_status_in_progress);
                break;
            case PASSED:
                statusText = context.getString(R.string.module_status_passed);
                break;
            case NOT_PASSED:
                statusText = context.getString(R.string.module_status_not_passed);
                break;
        }
        return statusText;
    }

    public Status getStatus(Cursor cursor) {
        Status status;

        getBooleans(cursor);

        // Not started takes precedence. Started and passed gives PASSED, started and definitively
        // failed gives NOT_PASSED, and anything else is IN_PROGRESS; e.g. started=true,
        // passed=false, definitiveNotPassed=false gives IN_PROGRESS.
        if (!started) {
            status = Status.NOT_STARTED;
        } else {
            if (passed) {
                if (!definitiveNotPassed) {
                    status = Status.PASSED;
                } else {
                    // Passed together with definitively-not-passed is contradictory, so getStatus
                    // throws instead of picking a status, and getStatusText and getIconResId let
                    // the throw pass through.
                    throw new Defect("Invalid state");
                }
            } else if (definitiveNotPassed) {
                status = Status.NOT_PASSED;
            } else {
                status = Status.IN_PROGRESS;
            }
        }
        return status;
    }

    public Integer getIconResId(Cursor cursor) {
        // NOT_STARTED has no case, so for it the result stays null and callers must cope with a
        // missing icon.
        Integer iconResId = null;
        switch (getStatus(cursor)) {
            case IN_PROGRESS:
                iconResId = R.drawable.module_status_icon_in_progress;
                break;
            case PASSED:
                iconResId = R.drawable.module_status_icon_passed;
                break;
            case NOT_PASSED:
                iconResId = R.drawable.module_status_icon_not_passed;
                break;
        }
        return iconResId;
    }


    protected abstract void getBooleans(Cursor cursor);
}
