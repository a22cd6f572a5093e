/*
 * Application subclass that builds the app-wide controllers, database helper and entity registry
 * at startup, installs the RoboGuice injector and records the screen size. A static reference to
 * the running instance lets static getters hand these objects to code that has no Context. The
 * user profile is either stored by storeUserProfile, which also passes it to the Controller, or
 * created lazily by getAppUserProfile.
 */
package de.fentaro.gwx5;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.google.inject.Injector;

import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.controller.NavigationController;
import de.fentaro.gwx5.provider.DatabaseHelper;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import roboguice.RoboGuice;

public class XRMApplication extends Application {
	private static XRMApplication app;
	private UserProfile userProfile;
	private NavigationController navigationController;
	private Controller controller;
	private DatabaseHelper databaseHelper;
	private Entities entities;

	public static int screenHeight;
	public static int screenWidth;
	
	public static boolean loggedIn = false;
	
	public static final String INTENT_CATEGORY_GBT_LIST_OPENING = "GBT list opening";
	public static final String INTENT_CATEGORY_GBT_RECORD_OPENING = "GBT record opening";
	public static final String INTENT_CATEGORY_GBT_ERROR_IN_FILE = "GBT error in file";

	public XRMApplication() {
		super();
	}


	@Override
	public void onCreate() {
		// app is assigned first so the static getters work for anything the constructors below
		// call. Every static getter dereferences app and so needs onCreate to have run.
		app = this;
		navigationController = new NavigationController();
		controller = new Controller(this);
		databaseHelper = DatabaseHelper.getInstance(this);
		this.entities = Entities.getInstance();
		super.onCreate();
		// Adds XRMApplicationModule on top of the default module; getAppInjector returns this
		// injector.
		RoboGuice.setBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE, RoboGuice.newDefaultRoboModule(this), new XRMApplicationModule(this));
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
	}


	@Override
	public void onTerminate() {
		super.onTerminate();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
		XrmLogger.logger().e("");
	}

	public void storeUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
		this.controller.transferUserProfileFromXRMApplication(userProfile);
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public Controller getController() {
		return this.controller;
	}

	public NavigationController getNavigationController() {
		return this.navigationController;
	}

	/**
	 * Creates a plain UserProfile with new when none is stored; this path does not go through
	 * storeUserProfile, so the Controller is not given that instance.
	 */
	public static UserProfile getAppUserProfile() {
		if (app.userProfile == null) {
			app.userProfile = new UserProfile();
		}
		return app.userProfile;
	}

	public static Controller getAppController() {
		return app.controller;
	}

	public static NavigationController getAppNavigationController() {
		return app.navigationController;
	}

	public static DatabaseHelper getAppDatabaseHelper() {
		return app.databaseHelper;
	}

	public static Entities getAppEntities() {
		return app.entities;
	}


	static {
		// Runs once when the class loads, before onCreate and before any instance exists.
		Utility.setupLogger();
	}

	public static Injector getAppInjector() {
		if (app == null) {
			throw new IllegalStateException("Can't call getAppInjector before XRMApplitacion onCreate()");
		}
		return RoboGuice.getBaseApplicationInjector(app);
	}

	public static Context getAppContext() {
		return app.getApplicationContext();
	}

	public static void clearOnExitFromApplication() {
		
	}
	
	/**
	 * Replaces the navigation controller with a new instance, dropping the old one; the controller
	 * and user profile stay as they are.
	 */
	public static void clearOnExitFromBrowser() {
		app.navigationController = new NavigationController();
	}
}
