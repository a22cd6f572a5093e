/*
 * Holds app-wide session state shared by activities and commands: the registered current activity,
 * the user profile, the browser lifecycle flags and one event lock. Activities register through
 * setCurrentActivity, which also frees the lock. Commands call getEventLock before handling an
 * event and freeEventLock afterwards. The clearOn methods tear state down in layers, and the
 * application exit also runs the browser exit before it deregisters the activity.
 */
package de.fentaro.gwx5.controller;

import android.content.Context;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.Preferences;
import de.fentaro.gwx5.UserProfile;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.activity.GbtViewer;
import de.fentaro.gwx5.activity.Login;
import de.fentaro.gwx5.activity.XRMBrowser;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.ServerProvider;
import de.fentaro.gwx5.util.DownloadQueue;
import de.fentaro.gwx5.util.log.XrmLogger;

public class Controller {
	
	/**
	 * Activity IDs passed to getEventLock. A request is granted only when its ID matches the type
	 * of the current activity.
	 */
	final public static int ACTIVITY_ID_LOGIN = 1;
	final public static int ACTIVITY_ID_BROWSER = 2;
	
	private Preferences preferences;
	private UserProfile userProfile;
	private int unique_id;
	private FragmentActivity currentActivity;
	/**
	 * Starts true, so isBrowserRunning reports false until a browser activity registers while a
	 * user profile is set.
	 */
	private volatile boolean browserIsAboutToStop = true;
	private volatile boolean browserActivityStarted;

	
	public Controller(Context context) {
		this.preferences = Preferences.getInstance(context);
		this.unique_id = 1;
	}
	
	public void clearOnLogin() {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,"");

		XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "SchemaLoader.resetSchemas()");
		FormSchema.resetSchemas();
		XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "SchemaLoader.resetSchemas() DONE");
	}
	
	/**
	 * The browser cleanup runs only once per browser start, because browserActivityStarted is
	 * cleared here and set again only in setCurrentActivity. The application-level clear runs on
	 * every call.
	 */
	public void clearOnExitFromBrowser() {
		
		if(browserActivityStarted) {
			browserIsAboutToStop = true;
			long t0 = System.currentTimeMillis();
			FormSchema.resetSchemas();
	
			browserActivityStarted = false;
			
			DownloadQueue downloadQueue = DownloadQueue.getInstance();
			downloadQueue.cancelAll();
			
			// Releases the event lock in case a command still held it when the browser exits.
			freeEventLock();
			
			XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "time: " + (System.currentTimeMillis() - t0) + "ms");
		}
		XRMApplication.clearOnExitFromBrowser();
	}
	
	public void clearOnExitFromApplication() {
		
		// Teardown runs only while a profile exists, so a second call goes straight to the
		// application-level clear.
		if(userProfile != null) {
			long t0 = System.currentTimeMillis();
			userProfile = null;
			if (currentActivity != null && currentActivity.getContentResolver() != null) {
				currentActivity.getContentResolver().delete(ServerProvider.CLEAR_CACHE_URI, null, null);
			}
			// Runs after the profile is cleared. The deregistration that follows then closes a
			// registered browser through setCurrentActivity(null).
			clearOnExitFromBrowser();
			setCurrentActivity(null);
			
			Preferences.clearInstance();
			XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "time: " + (System.currentTimeMillis() - t0) + "ms");
		}
		XRMApplication.clearOnExitFromApplication();
	}
	
	/**
	 * Post-increment: the first call returns 1, the next returns 2, and so on.
	 */
	public int getUniqueId() {
		return unique_id++;
	}

	public void setCurrentActivity(FragmentActivity act) {
		
		// Null deregisters. A Login is simply forgotten, while a browser is marked stopping and
		// closed but stays registered as current.
		if(act==null) {
			if(currentActivity instanceof Login) {
				currentActivity = null;
			}
			else if(currentActivity instanceof XRMBrowser) {
				setBrowserStopping();
				((XRMBrowser) currentActivity).closeBrowserWithClear();
			}
		}
		else {
			if(act instanceof XRMBrowser) {
				// A browser started without a profile is closed at once; only with a profile is it
				// marked as started and running.
				if(this.userProfile == null) {
					setBrowserStopping();
					((XRMBrowser) act).closeBrowserWithClear();
				} else {
					browserActivityStarted = true;
					browserIsAboutToStop = false;
				}
			}
			// Every non-null registration makes the event lock free again, whatever state the
			// previous activity left it in.
			isEventLockFree = true;		
			currentActivity = act;
		}
		
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,"Current activity registered: " + currentActivity);
	}
		
	public FragmentActivity getCurrentActivity() {
		return this.currentActivity;
	}
	
	public Context getContext() {
		return XRMApplication.getAppContext();
	}

	public Preferences getPreferences() {
		return preferences;
	}
	

	public void transferUserProfileFromXRMApplication(UserProfile userProfile){
		this.userProfile = userProfile;
	}

	
	/**
	 * Returns the user profile.
	 * 
	 * If no profile is set, the browser is closed and an empty profile is created,
	 * so the returned user profile is never <i>null</i>.
	 * 
	 * @return the profile
	 */
	public UserProfile getUserProfile() {

		
		// instanceof is false for null, so this branch runs whenever no profile is set.
		if(!(userProfile instanceof UserProfile)) {
			
			setBrowserStopping();
			// ensure that the browser is closed
			if(currentActivity!=null && !(currentActivity instanceof Login))
				((XRMBrowser)currentActivity).closeBrowserWithClear();
			
			// From here on, isLoginStarted returns true because the profile is no longer null.
			userProfile = new UserProfile();
		}
		return userProfile;
	}

	public void setBrowserStopping() {
		
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,"");

		browserIsAboutToStop = true;
	}
	
	public boolean isBrowserRunning() {
		return !browserIsAboutToStop;
	}
	
	private volatile Boolean isEventLockFree = true;
	/**
	 * Grants the single event lock. For ACTIVITY_ID_LOGIN, a Login must be current and the lock
	 * free. For ACTIVITY_ID_BROWSER, a browser must be current and not stopping, its top layer
	 * must not be animating, and the lock must be free. Any other pairing returns false, except a
	 * GbtViewer asked for the login ID, which throws Defect.
	 */
	public synchronized boolean getEventLock(int activityID) {
		
		boolean eventLock = false;
		
		if(currentActivity instanceof Login && activityID == ACTIVITY_ID_LOGIN)
			eventLock = isEventLockFree;
		else if(currentActivity instanceof XRMBrowser && activityID == ACTIVITY_ID_BROWSER) {
			
			NavigationController navigationController = XRMApplication.getAppNavigationController();
			// Without an active tab or a top layer, the browser is closed and false is returned
			// without touching the lock.
			if(navigationController.getActiveTabController() == null || navigationController.getActiveTabController().getTopLayer() == null) {
				setBrowserStopping();
				((XRMBrowser)currentActivity).closeBrowserWithClear();
				return false;
			}
			eventLock = 
					!browserIsAboutToStop && 
					!navigationController.getActiveTabController().getTopLayer().isAnimating() && 
					isEventLockFree;
			XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING,"EVENTLOCK -- !browserIsAboutToStop: " + !browserIsAboutToStop );
			XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING,"EVENTLOCK -- !navigationController.getActiveTabController().getTopLayer().isAnimating(): " + !navigationController.getActiveTabController().getTopLayer().isAnimating());
			XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING,"EVENTLOCK -- isEventLockFree: " + isEventLockFree);

			XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING,"EVENTLOCK -- navigationController.getActiveTabController().getTopLayer().isLayerFragmentsCreated(): " + navigationController.getActiveTabController().getTopLayer().isLayerFragmentsCreated());
			XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING,"EVENTLOCK -- ===> eventLock: " + eventLock);

		} else if (currentActivity instanceof GbtViewer && activityID == ACTIVITY_ID_LOGIN) {
			throw new Defect("do not call from GBT activity");
		}
		
		// A granted lock stays busy until freeEventLock runs or a new activity registers. On
		// refusal with logging enabled, a stack trace shows the caller.
		if(eventLock)
			isEventLockFree = false;
		else
			if(Configuration.LOGGING_EVENT_HANDLING.enabled()) {
				XrmLogger.logger().w(Configuration.LOGGING_EVENT_HANDLING, "Couldn't acquire event lock!");
				new Exception("Couldn't acquire event lock!").printStackTrace();
			}
		
		return eventLock;
	}
	
	/**
	 * Synchronized with getEventLock, so a release cannot interleave with a check-and-take.
	 */
	public synchronized void freeEventLock() {
		
		isEventLockFree = true;
	}
	
	public boolean isLoginStarted() {
		return userProfile != null;
	}

	public void hideKeyboard() {
		if (currentActivity != null) {
			InputMethodManager inputManager = (InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

			View focus = currentActivity.getCurrentFocus();
			// Without a focused view there is no window token, so the keyboard is left as it is.
			if(focus != null) {
				IBinder bindToken = focus.getWindowToken();
				inputManager.hideSoftInputFromWindow(bindToken, 0);
			}
		}
	}

}
