/*
 * Keeps app settings in one private SharedPreferences file behind a lazily created singleton.
 * setPreference picks the typed put from the value's runtime type. getPreference picks the typed
 * get from the type of the key's entry in DEFAULT_VALUES, and registers the caller's default first
 * if the key has none. DEFAULT_VALUES is static and shared, so registered defaults outlast
 * clearInstance. Every write is committed at once.
 */
package de.fentaro.gwx5;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Preferences {

    public static final String PREFERENCE_SUFFIX = "_prefs";
    /**
     * Created from the context of the first getInstance call; later calls return it and ignore
     * their context until clearInstance resets it.
     */
    private static Preferences instance;
	private Context context;

    private static final String GLOBAL_PREFERENCES_NAME = "genesis";
    /**
     * Only these keys pass the public isKeyExists(String); SETTING_START_APP is in DEFAULT_VALUES
     * but not here, so that check returns false for it even when stored.
     */
    private static final List<String> GLOBAL_PREF_KEYS = Arrays.asList(
        "UserName",
        "Password",
        "Server",
        "Path",
        "Client",
        "Port",
        "SSL",
        "AUTOLOGIN_FLAG",
        "SETTING_LEAVE_APP_DONT_ASK",
        "SETTING_DELETE_APP_DONT_ASK",
        "SETTING_DISPLAY_TASKS",
        "SETTING_DISPLAY_ONLY_UNFINISHED_TASKS",
        "SETTING_DISPLAY_FINISHED_BUT_OPEN_TASKS",
        "SETTING_DISPLAY_JOBS",
        "SETTING_DISPLAY_OPPORTUNITIES",
        "SETTING_DISPLAY_PHONECALLS",
        "SETTING_AUTO_LOGIN",
        "SETTING_FORCE_TABLET_MODE",
        "SETTING_CONNECTION_TIMEOUT",
        "LAST_SESSION",
        "LAST_USER_PROFILE",
        "LAST_USER",
        "APP_LICENSES",
        "CHECKSERVERVERSION",
        "SETTING_SHOW_PHONE_CALLS_IN_CALENDAR"
    );

    /**
     * The runtime type of each entry decides which typed getter getValue uses: String, Boolean,
     * Integer or Long. Port is a String here, so Port is read with getString.
     */
    private static final Map<String, Object> DEFAULT_VALUES = new HashMap<String, Object>();
	static { 
		DEFAULT_VALUES.put("UserName", SmartDesignProduct.DEF_USER_NAME);
		DEFAULT_VALUES.put("Password", SmartDesignProduct.DEF_PASSWORD);
		DEFAULT_VALUES.put("Server", SmartDesignProduct.DEF_SERVER);
		DEFAULT_VALUES.put("Path", SmartDesignProduct.DEF_PATH);
		DEFAULT_VALUES.put("Client", SmartDesignProduct.DEF_CLIENT);
		DEFAULT_VALUES.put("Port", SmartDesignProduct.DEF_PORT);
		DEFAULT_VALUES.put("SSL", SmartDesignProduct.DEF_SSL);
		DEFAULT_VALUES.put("AUTOLOGIN_FLAG", false); // the flag is false by default
        DEFAULT_VALUES.put("SETTING_LEAVE_APP_DONT_ASK", false);
        DEFAULT_VALUES.put("SETTING_DELETE_APP_DONT_ASK", false);
        DEFAULT_VALUES.put("SETTING_DISPLAY_TASKS", false);
        DEFAULT_VALUES.put("SETTING_DISPLAY_ONLY_UNFINISHED_TASKS", false);
        DEFAULT_VALUES.put("SETTING_DISPLAY_FINISHED_BUT_OPEN_TASKS", false);
        DEFAULT_VALUES.put("SETTING_DISPLAY_JOBS", false);
        DEFAULT_VALUES.put("SETTING_DISPLAY_OPPORTUNITIES", false);
        DEFAULT_VALUES.put("SETTING_DISPLAY_PHONECALLS", false);
        DEFAULT_VALUES.put("SETTING_AUTO_LOGIN", false);
        DEFAULT_VALUES.put("SETTING_FORCE_TABLET_MODE", false);
        // Use the default App from the product
        DEFAULT_VALUES.put("SETTING_START_APP", SmartDesignProduct.getDefaultAppId());
        DEFAULT_VALUES.put("SETTING_SHOW_PHONE_CALLS_IN_CALENDAR", false);
	}
	
    private SharedPreferences appPrefs;

	private Preferences(Context context) {
		this.context = context;
        appPrefs = context.getSharedPreferences(GLOBAL_PREFERENCES_NAME, Activity.MODE_PRIVATE);

        Editor editor = appPrefs.edit();
		editor.commit();
	}
    
    public static Preferences getInstance(Context context) {
		// No instance yet means the context given here is the one kept for all file access.
		if (instance == null) {
			instance = new Preferences(context);
		}
		return instance;
	}

    /**
     * The next getInstance builds a new instance from its own context; DEFAULT_VALUES keeps every
     * default registered so far.
     */
    public static void clearInstance() {
        instance = null;
    }

	@SuppressWarnings("unused")
	private void wipePrefs(String prefName) {
		SharedPreferences prefs = context.getSharedPreferences(prefName, Activity.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

    // Keeps the password out of the log
    private static Object loggableValue(String key, Object value) {
        // The literal comes first so a null key yields false instead of throwing.
        return "Password".equals(key) ? "***" : value;
    }
	
    public void setPreference(String key, Object value) {
        XrmLogger.logger().w("setPreference(" + key + ", " + loggableValue(key, value) + " ");
        // Goes through setValue, so a value of an unsupported type is only logged and nothing is
        // stored.
        setValue(GLOBAL_PREFERENCES_NAME, key, value);
        // This read takes the stored value as it is and registers no default for the key.
        XrmLogger.logger().w("CHECK(" + key + "):" + isKeyExists(GLOBAL_PREFERENCES_NAME, key) +
                             " , " + loggableValue(key, appPrefs.getAll().get(key)));
    }
	
    /**
     * The first default passed for a key is kept in the shared map, so getPreference("X", 5) fixes
     * X to getInt for later calls, even ones passing a String.
     */
    public Object getPreference(String key, Object defValue) {
        // there must always exist a default value, otherwise we wouldn't know which type this is
		if (!DEFAULT_VALUES.containsKey(key)) {
			DEFAULT_VALUES.put(key, defValue);
		}

		if (!DEFAULT_VALUES.containsKey(key)) {
			DEFAULT_VALUES.put(key, defValue);
		}
		
        // An empty prefix means the key is looked up exactly as given.
        Object value = getValue(GLOBAL_PREFERENCES_NAME, "", key);
        XrmLogger.logger().w("getPreference(" + key + "): " + loggableValue(key, value));
        // The result is null when the key's registered default has an unsupported type; the
        // caller's defValue is then returned instead.
        return (value != null) ? value : defValue;
    }

    public void removePreference(String key) {
        removePreference(GLOBAL_PREFERENCES_NAME, key);
    }

    private void removePreference(String prefName, String key) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Activity.MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            editor.remove(key);
            editor.commit();
        } else {
            XrmLogger.logger().e("REMOVE - " + prefName + " preference set is null!");
        }
    }

	/**
	 * Returns the registered default when the key is not stored. When it is stored, it reads the
	 * value with the getter matching the default's type, so a default of another type (or none)
	 * gives null. Example: Port stored as "8080" with default "80" returns "8080".
	 */
	private Object getValue(String prefName, String keyPrefix, String key) {
        Object defaultValue = null;
		SharedPreferences prefs = context.getSharedPreferences(prefName, Activity.MODE_PRIVATE);
        if (prefs == null) {
            XrmLogger.logger().e("GET - " + prefName + " preference set is null!");
        } else {
            defaultValue = DEFAULT_VALUES.get(key);
            // The default is looked up by the bare key before the prefix is added, so prefixed
            // keys share the default of their bare key.
            key = keyPrefix + key;
            if (prefs.contains(key)) {
                Object value = null;
                // SharedPreferences throws ClassCastException if the stored value has a different
                // type from the one this getter asks for.
                if (defaultValue instanceof String) {
                    value = prefs.getString(key, (String) defaultValue);
                } else if (defaultValue instanceof Boolean) {
                    value = prefs.getBoolean(key, (Boolean) defaultValue);
                } else if (defaultValue instanceof Integer) {
                    value = prefs.getInt(key, (Integer) defaultValue);
                } else if (defaultValue instanceof Long) {
                    value = prefs.getLong(key, (Long) defaultValue);
                }
                defaultValue = value;
            }
        }
        return defaultValue;
	}

    public boolean isKeyExists(String key) {
        if (GLOBAL_PREF_KEYS.contains(key)) {
            return isKeyExists(GLOBAL_PREFERENCES_NAME, key);
        } else {
            XrmLogger.logger().e("CONTAINS - Preference key not found: " + key);
        }
        return false;
    }

    private boolean isKeyExists(String prefName, String key) {
        boolean returnValue = false;
        SharedPreferences prefs = context.getSharedPreferences(prefName, Activity.MODE_PRIVATE);
        if(prefs != null){
            returnValue = prefs.contains(key);
        } else {
            XrmLogger.logger().e("CONTAINS - " + prefName + " preference set is null!");
        }
        return  returnValue;
    }

    /**
     * A null value matches no branch, so it is logged and the commit writes nothing; use
     * removePreference to delete a key.
     */
    private void setValue(String prefName, String key, Object value) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Activity.MODE_PRIVATE);
        Editor editor = prefs.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            XrmLogger.logger().e("Can't match value type!!");
        }
        // commit writes to disk synchronously before returning.
        editor.commit();
    }
    
    /**
     * Replaces the key's registered default. That changes which typed getter later reads use, for
     * every instance.
     */
    public void setDefaultValue(String key, Object value) {
        DEFAULT_VALUES.put(key, value);
    }
    
    /**
     * Stores empty strings instead of removing the keys, so isKeyExists stays true and
     * getPreference returns "" rather than the caller's default. Each call commits separately, six
     * writes in all.
     */
    public void clearLastLoginRelatedPreferences(){
        Preferences.getInstance(context).setPreference("AUTOLOGIN_FLAG", false);

        Preferences.getInstance(context).setPreference("LAST_USER_PROFILE", "");
        Preferences.getInstance(context).setPreference("LAST_USER", "");
        Preferences.getInstance(context).setPreference("LAST_SESSION", "");

        Preferences.getInstance(context).setPreference("APP_LICENSES", "");
        Preferences.getInstance(context).setPreference("CHECKSERVERVERSION", "");
    }
}
