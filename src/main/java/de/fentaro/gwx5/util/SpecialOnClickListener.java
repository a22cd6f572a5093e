package de.fentaro.gwx5.util;

import android.view.View;

import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.controller.Controller;

/**
 * A click listener that holds the browser's event lock while it runs, like CommandWithEventLock:
 * if the lock is not granted, the click is dropped.
 */
public abstract class SpecialOnClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		final Controller controller = XRMApplication.getAppController();
		if (controller.getEventLock(Controller.ACTIVITY_ID_BROWSER)) {
			try {
				onClickPreventBrowserEventAnd(v);
			} finally {
				controller.freeEventLock();
			}
		}
	}

	public abstract void onClickPreventBrowserEventAnd(View v);

}
