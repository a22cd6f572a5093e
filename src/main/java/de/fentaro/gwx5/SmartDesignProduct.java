/*
 * Holds build-time settings, each taken from a four-entry array at index GW (0), together with a
 * per-context object that builds the list of visible apps. init first copies access rights from
 * the cached cursor into entities and the user profile. It then keeps app ids 1 to 16 that are
 * enabled, licensed and permitted, places id 0 first and id 17 last, and notifies subscribers.
 * getApps, getStartApps and findItemForId read the list init builds, so they need init to have
 * run.
 */
package de.fentaro.gwx5;

import android.content.Context;
import android.database.Cursor;

import com.google.inject.Inject;

import de.fentaro.gwx5.application.Application;
import de.fentaro.gwx5.notifier.Notifiable;
import de.fentaro.gwx5.notifier.Notifier;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.entity.DataObjectAccessRights;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectExtra;

/// An abstraction of the SmartDesign family of apps:
/// GW, PIA, HV and Campus
@ContextSingleton
public class SmartDesignProduct {
    /**
     * Column indices into the four-entry arrays below; only GW is used as an index, so column 0 is
     * chosen everywhere.
     */
    static final int GW = 0;
    static final int PIA = 1;
    static final int HV = 2;
    static final int CAMPUS = 3;

    public static final String GW_X3_PACKAGE = "de.fentaro.gwx5";

    public static final boolean IS_RUN_ON_PIA_SERVER = false;

    public static final boolean IS_GW = true;
    public static final boolean IS_PIA = false;
    public static final boolean IS_HV = false;
    public static final boolean IS_CAMPUS = false;

    /// Does the product support the concept of a Tenant
    public static final boolean TENANT_ON_SECOND = new boolean[]{true, false, false, true}[GW];

    /// Is there an absolute URI-Path forming part of the URIs
    public static final boolean HAS_PATH = new boolean[]{false, true, true, false}[GW];

    /// Do we have a WorkingStatus/AnavailibilityStatus
    public static final boolean HAS_WORKINGSTATUS = new boolean[]{true, false, false, true}[GW];

    /// Do we need to request a server version?
    public static final boolean NEED_CHECK_VERSION = new boolean[]{true, false, false, true}[GW];

    /// Do we have a HolidayCalendar
    public static final boolean HAS_HOLIDAY = new boolean[]{true, false, false, false}[GW];

    /// Do we need ETags for Image upload?
    public static final boolean NEEDS_ETAG_FOR_IMAGE_UPLOAD = new boolean[]{false, true, true, false}[GW];

    public static final boolean IS_RUN_ON_GW_SERVER = true;

    /// GW Does have a Notes-Field
    public static final boolean HAS_NOTES_FIELD = new boolean[]{true, false, false, true}[GW];

    /**
     * Column 0 makes this true.
     */
    public static final boolean HAS_APPOINTMENT_CATEGORY = new boolean[]{true, false, false, false}[GW];

    public static final String LOG_FOLDER_NAME = "GWLog";
	public static final String LOG_FILE_NAME = "log.txt";
	public static final String LOG_TEMP_FILE_NAME = "email_log.txt";
	public static final int LOG_LAST_N_LINES = 200;

    public static final int PERMANENT_APPS_NUMBER = 9;
	public static final int PANEL_COUNT_FOR_DETAIL_LAYER = 3;
	public static final int PANEL_COUNT_FOR_CATEGORY_LAYER = 2;

	/**
	 * Indexed by app id 0 to 17. init checks only ids 1 to 16 and adds 0 and 17 unconditionally.
	 * With column 0, ids 12 to 16 are false, so init never adds them.
	 */
	public static boolean[] HAS_APPLICATION = new boolean[18];
	static {
        // Each row takes column 0 of its four flags.
        HAS_APPLICATION[0] = new boolean[]{true,  true,  true,  true}[GW];
        HAS_APPLICATION[1] = new boolean[]{true,  true,  true,  false}[GW];
        HAS_APPLICATION[2] = new boolean[]{true,  true,  true,  true}[GW];
        HAS_APPLICATION[3] = new boolean[]{true,  true,  true,  false}[GW];
        HAS_APPLICATION[4] = new boolean[]{true,  true,  true,  false}[GW];
        HAS_APPLICATION[5] = new boolean[]{true,  true,  true,  true}[GW];
        HAS_APPLICATION[6] = new boolean[]{true,  true,  false, false}[GW];
        HAS_APPLICATION[7] = new boolean[]{true,  false, false, false}[GW];
        HAS_APPLICATION[8] = new boolean[]{true,  true,  true,  false}[GW];
        HAS_APPLICATION[9] = new boolean[]{true,  false, false, false}[GW];
        HAS_APPLICATION[10] = new boolean[]{true,  false, false, false}[GW];
        HAS_APPLICATION[11] = new boolean[]{true,  false, false, false}[GW];
        HAS_APPLICATION[12] = new boolean[]{false, false, false, true}[GW];
        HAS_APPLICATION[13] = new boolean[]{false, false, false, true}[GW];
        HAS_APPLICATION[14] = new boolean[]{false, false, false, true}[GW];
        HAS_APPLICATION[15] = new boolean[]{false, false, false, true}[GW];
        HAS_APPLICATION[16] = new boolean[]{false, false, false, true}[GW];
        HAS_APPLICATION[17] = new boolean[]{true,  true,  true,  true}[GW];
	}

	public static final String FOLDER_NAME = new String[]{"CAS_xRM", "CAS_PIA", "CAS_HV", "CAS_CAMPUS"}[GW];

    public static final String DELEGATION_MIN_SERVER_VERSION = "15.0.4";
    public static final String PRODUCT_POSITION_MIN_SERVER_VERSION = "15.0.4";
	
    /**
     * Immutable holder for the minimum product, major, minor and build-date numbers, with a
     * package name and display name.
     */
    public static class AppVersion {
		public final int minProductVersion; 
		public final int minMajor;
		public final int minMinor;
		public final int minBuildDateint;
		public final String packageName;
		public final String appName;
		public AppVersion(int minProductVersion, int minMajor, int minMinor, int minBuildDateint, String packageName, String appName) {
			this.minProductVersion = minProductVersion;
			this.minMajor = minMajor;
			this.minMinor = minMinor;
			this.minBuildDateint = minBuildDateint;
			this.packageName = packageName;
			this.appName = appName;
		}		
	}
	
	/**
	 * Entries are ordered by minProductVersion from 15 down to 13.
	 */
	public static final AppVersion[] supportedGWServers = {
		new AppVersion(15, 0, 0, 0, "de.fentaro.gwx5", "CAS genesisWorld X5"),
        new AppVersion(14, 0, 0, 0, "de.fentaro.gwx4", "CAS genesisWorld X4"),
		new AppVersion(13, 0, 2, 0, "de.fentaro.gwx5", "CAS genesisWorld X3")
	};
	
	public static final AppVersion[] supportedPIAServers = {
		new AppVersion(3, 2, 0, 20111117, "de.fentaro.pia", "CAS PIA")
	};
	
	public static final AppVersion[] supportedHVServers = {
		new AppVersion(3, 2, 0, 20111117, "de.fentaro.pia", "CAS PIA")
	};
	
	public static final AppVersion[] supportedCAMPUSServers = {
		new AppVersion(3, 2, 0, 20111117, "de.fentaro.pia", "CAS PIA")
	};
	
    /// This is the list of allowed-version-specs of the current product.
	public static final AppVersion[] SUPPORTED_SERVER_VERSIONS = new AppVersion[][]{
			supportedGWServers, 
			supportedPIAServers, 
			supportedHVServers,
			supportedCAMPUSServers
	}[GW];
	

    /// The default Login-Parameters
    public static final String DEF_USER_NAME = new String[]{ "Demo User",      "Demo User",           "",               "655704" }[GW];
    /**
     * These DEF_ values seed Preferences.DEFAULT_VALUES. Their types (String except DEF_SSL) fix
     * the getter used for the matching keys, so storing an Integer under Port would make later
     * reads throw.
     */
    public static final String DEF_PASSWORD  = new String[]{ "",               "",                    "",               "campus" }[GW];
    public static final String DEF_SERVER    = new String[]{ "demo.gw.example", "login.pia.example",  "login.hv.example", "mobile.campus.example" }[GW];
    public static final String DEF_PATH      = new String[]{ "",               "pia",                 "hv",             "" }[GW];
    public static final String DEF_CLIENT    = new String[]{ "",               "sandbox124",          "",               "CAMPUSOFFICEV4DEMO_133_MOBIL" }[GW];
    public static final String DEF_PORT      = new String[]{ "80",             "443",                 "443",            "8080" }[GW];
    public static final boolean DEF_SSL      = new boolean[]{ false,           true,                  true,             false }[GW];

    /// This is the Application that will be run (per default)
    public static int getDefaultAppId() {
        // Id 0 is also the app init always places first, so the default start app is always in the
        // list.
        return 0;
    }

    /**
     * Stays null until init runs; getApps returns it as is, and the finder methods dereference it.
     */
    private List<Application> apps;

    public void init(Context context) {
        //get permissions for objects.
        Cursor results = Entities.getInstance().dataObjectAccessRights.queryListCache(context, null, null, null, null, null);
        // Must run before the filter below, which reads the entity permissions this sets.
        setEntitiesPermissionsFromCursor(results);

        // define allowed apps-list
        apps = new ArrayList<Application>();
        // Starts at 1 and stops before 17 because ids 0 and 17 are added after the loop regardless
        // of flags.
        for (int i = 1; i < 17; ++i) {
            // HAS_APP_LICENSE is read here, so licence changes take effect only on the next init.
            if (HAS_APPLICATION[i] && HAS_APP_LICENSE[i]) {
                Application app = new Application(i);
                // An app with no object type is never added, even when enabled and licensed.
                if (app.getObjectType() != null && entities.getEntity(app.getObjectType()).hasPermission()) {
                    apps.add(app);
                }
            }
        }

        // fancy apps (always present)
        apps.add(0, new Application(0));
        // Together with the insert at index 0, this gives the order 0, passing ids in ascending
        // order, 17; for example 0, 1, 5, 6, 17.
        apps.add(new Application(17));

        // Permission check has been done
        appsPermissionsDownloaded = true;
        // Subscribers are notified only after apps is complete, and again on every later init.
        permissionsCheckSubscribtions.deliver();
    }
    
    public List<Application> getApps() {
        return apps;
    }

    /**
     * Keeps apps whose id is 0, 1, 5 or 6, in list order; from 0, 1, 5, 6, 17 it returns 0, 1, 5,
     * 6.
     */
    public List<Application>getStartApps() {
        List<Application> startApps = new ArrayList<Application>();

        for (Application app:apps){
            // Extend the whitelist if the startApps change
            if((app.getAppId() == 0) ||
               (app.getAppId() == 1) ||
               (app.getAppId() == 6) ||
               (app.getAppId() == 5)){
                startApps.add(app);
            }
        }
        return startApps;
    }

    /// Lookup the Application-Descriptor for the appid
    public Application findItemForId(int appid) {
        // Linear scan that returns the first matching id, or null when none matches.
        for (int i = 0; i < getApps().size(); ++i) {
            Application desc = getApps().get(i);
            if (desc.getAppId() == appid)
                return desc;
        }
        return null;
    }

    /// Lookup the Application-Descriptor for the appid,
    /// returning a default-item if the first is not found
    public Application findItemForId(int appid, int default_) {
        // Falls back to default_; returns null when neither id is in the list.
        Application item = findItemForId(appid);
        if (item != null) {
            return item;
        } else {
            return findItemForId(default_);
        }
    }


    /**
     * Static and shared by all instances; every entry starts true and only init reads it.
     */
    public static boolean[] HAS_APP_LICENSE;
    static {
        // every app is licensed by default
        HAS_APP_LICENSE = new boolean[18];
        for (int i = 0; i < HAS_APP_LICENSE.length; ++i) {
            HAS_APP_LICENSE[i] = true;
        }
    }
	// This variable true after the first successful access rights download
	public boolean appsPermissionsDownloaded = false;
	
	/// Has licenseCheckDone() been called already?
    private boolean licenseCheckDone;


	@InjectExtra("IS_PHONE")
	private boolean isPhone;
    
	/**
	 * Shared by init and setEntitiesPermissionsFromCursor; injected before either is called.
	 */
	@Inject protected Entities entities;
	
    /**
     * Test-and-set: the first call returns false and sets the flag, every later call returns true.
     */
    public boolean licenseCheckDone() {
        boolean wasDone = licenseCheckDone;

        licenseCheckDone = true;

        return wasDone;
    }
    
    /**
     * Holds the subscribers that init notifies once the app list is built.
     */
    private Notifier permissionsCheckSubscribtions = new Notifier();
    public void subscribeToPermissionChecking(Notifiable protocol) {
        permissionsCheckSubscribtions.subscribe(protocol);
    }
    public void unsubscribeToPermissionChecking(Notifiable protocol) {
        permissionsCheckSubscribtions.unsubscribe(protocol);
    }

    @Inject
    private UserProfile userProfile;
    
    /**
     * Returns false only for an empty cursor. An exception, such as a null cursor or a missing
     * column, is logged and stops the remaining rows, yet the method still returns true.
     */
    private boolean setEntitiesPermissionsFromCursor(Cursor c) {
    	try {
        /* Retrieve the column data */
        if (c.moveToFirst()) {
            do {
                // getColumnIndex gives -1 for a missing column, and the following get then throws
                // into the catch below.
                String dataObjectName = c.getString(c.getColumnIndex(DataObjectAccessRights.DATAOBJECT.name));
                int permission = c.getInt(c.getColumnIndex(DataObjectAccessRights.PERMISSION.name));

                // Rows naming an unknown entity are skipped, so neither the entity nor the user
                // profile gets their permission.
                if (entities.getEntity(dataObjectName) != null) {
                    entities.getEntity(dataObjectName).setEntityPermission(permission);
                    userProfile.addAppPermission(dataObjectName, permission);
                    XrmLogger.logger().d("setEntitiesPermissionsFromCursor: " + dataObjectName + " [" + permission + "]");
                }
            } while (c.moveToNext());
        }
        else {
            XrmLogger.logger().w("setEntitiesPermissionsFromCursor: EMPTY CURSOR!!");
            return false;
        }
    	} 
    	catch (Exception e) {
    		XrmLogger.logger().e("", e);
    	}
    		
    	return true;

    }
}
