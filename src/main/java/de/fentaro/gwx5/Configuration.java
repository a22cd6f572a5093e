/*
 * Holds build-time switches for the application: release mode, forced phone or tablet layout, the
 * product to build, logging thresholds and outputs, a participant limit, and one named logging
 * category per area of the app. The boolean and int fields are compile-time constants, so Java
 * copies their values into every class that reads them, and a changed value reaches a class only
 * when that class is recompiled. The category objects are not constants; they are created once,
 * when this class is first initialised, and every reader shares the same instances.
 */
package de.fentaro.gwx5;

import android.util.Log;

/**
 * Compile-time configuration values of the application.
 */
public class Configuration {
    // application settings
    public static final boolean CONFIG_IS_RELEASE = true;
    public static final boolean CONFIG_FORCE_PHONE_MODE = false;
    public static final boolean CONFIG_FORCE_TABLET_MODE = false;

    //modes (products) to build:
    // 0: current product
    public static final int CONFIG_CURRENT_PRODUCT = 0;

    // Logging settings.
    public static final boolean LOGGING_ENABLED = true;
        /**
         * The extra indentation is only visual: these fields are independent of LOGGING_ENABLED,
         * and Java gives them no link to it.
         */
        public static final boolean LOGGING_LOG_EVERYTHING = false;
        /**
         * Uses the android.util.Log priority constant, whose levels rise from VERBOSE through
         * DEBUG and INFO to WARN and ERROR, so WARN sits above the three chattier levels.
         */
        public static final int LOGGING_LEVEL = Log.WARN;

        public static final boolean LOGGING_BUILTIN_ENABLED = true;
        /**
         * Derived from CONFIG_IS_RELEASE: with that flag true, as now, this evaluates to false,
         * and setting the release flag to false turns file logging on.
         */
        public static final boolean LOGGING_FILE_ENABLED = CONFIG_IS_RELEASE ? false : true;


    public static final int MAX_PARTICIPANTS = 5;


    // logging categories
    public static final de.fentaro.gwx5.util.log.FileLogger.LoggingCategory LOGGING_APPINIT = new de.fentaro.gwx5.util.log.FileLogger.LoggingCategory("APPINIT", false);
    /**
     * Every category below, like LOGGING_APPINIT above, is built the same way, with false as the
     * second constructor argument, and differs only in its name string.
     */
    public static final de.fentaro.gwx5.util.log.FileLogger.LoggingCategory LOGGING_NETWORKING = new de.fentaro.gwx5.util.log.FileLogger.LoggingCategory("NETWORKING", false);
    public static final de.fentaro.gwx5.util.log.FileLogger.LoggingCategory LOGGING_CONTENT_PROVIDER = new de.fentaro.gwx5.util.log.FileLogger.LoggingCategory("CONTENT_PROVIDER", false);
    public static final de.fentaro.gwx5.util.log.FileLogger.LoggingCategory LOGGING_ADAPTERS_DATA_FLOW = new de.fentaro.gwx5.util.log.FileLogger.LoggingCategory("ADAPTERS_DATA_FLOW", false);
    public static final de.fentaro.gwx5.util.log.FileLogger.LoggingCategory LOGGING_SCHEMA_DATA_FLOW = new de.fentaro.gwx5.util.log.FileLogger.LoggingCategory("SCHEMA_DATA_FLOW", false);

    public static final de.fentaro.gwx5.util.log.FileLogger.LoggingCategory LOGGING_ANIMATION = new de.fentaro.gwx5.util.log.FileLogger.LoggingCategory("ANIMATION", false);
    public static final de.fentaro.gwx5.util.log.FileLogger.LoggingCategory LOGGING_FILESYSTEM = new de.fentaro.gwx5.util.log.FileLogger.LoggingCategory("FILESYSTEM", false);
    public static final de.fentaro.gwx5.util.log.FileLogger.LoggingCategory LOGGING_WIDGET_CALENDAR = new de.fentaro.gwx5.util.log.FileLogger.LoggingCategory("WIDGET_CALENDAR", false);
    public static final de.fentaro.gwx5.util.log.FileLogger.LoggingCategory LOGGING_WIDGET_SLIDER = new de.fentaro.gwx5.util.log.FileLogger.LoggingCategory("WIDGET_SLIDER", false);
    public static final de.fentaro.gwx5.util.log.FileLogger.LoggingCategory LOGGING_UI_TIME = new de.fentaro.gwx5.util.log.FileLogger.LoggingCategory("UI_TIME", false);
    public static final de.fentaro.gwx5.util.log.FileLogger.LoggingCategory LOGGING_LIFECYCLE_CALLBACKS = new de.fentaro.gwx5.util.log.FileLogger.LoggingCategory("LIFECYCLE_CALLBACKS", false);
    public static final de.fentaro.gwx5.util.log.FileLogger.LoggingCategory LOGGING_EVENT_HANDLING = new de.fentaro.gwx5.util.log.FileLogger.LoggingCategory("EVENT_HANDLING", false);
    public static final de.fentaro.gwx5.util.log.FileLogger.LoggingCategory LOGGING_VIEWPAGERS = new de.fentaro.gwx5.util.log.FileLogger.LoggingCategory("VIEWPAGERS", false);
    public static final de.fentaro.gwx5.util.log.FileLogger.LoggingCategory LOGGING_FRAGMENTS_DATA_FLOW = new de.fentaro.gwx5.util.log.FileLogger.LoggingCategory("FRAGMENTS_DATA_FLOW", false);
    public static final de.fentaro.gwx5.util.log.FileLogger.LoggingCategory LOGGING_NAVIGATION_FLOW = new de.fentaro.gwx5.util.log.FileLogger.LoggingCategory("NAVIGATION_FLOW", false);
    public static final de.fentaro.gwx5.util.log.FileLogger.LoggingCategory LOGGING_DETAILED_LOGIN_FLOW = new de.fentaro.gwx5.util.log.FileLogger.LoggingCategory("DETAILED_LOGIN_FLOW", false);

}
