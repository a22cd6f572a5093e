/*
 * Hosts the logged-in XRM browser screen: on creation it restores navigation state, picks the
 * phone or tablet layout from the launching intent and registers itself with the shared Controller
 * and NavigationController, or sends the user back to Login when login has not started. A time or
 * time-zone broadcast, or a change of locale country, also leads back to Login. Incoming intents
 * can be turned into run commands that open GBT records or lists as new layers, on the current
 * screen for phones and on a new tab for tablets. Camera and gallery results go to commands
 * registered beforehand through the setters. Static fields share phone mode, visibility and the
 * last saved navigation bundle across instances.
 */
package de.fentaro.gwx5.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.google.inject.Inject;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Preferences;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.SmartDesignProduct;
import de.fentaro.gwx5.UserProfile;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.adapterlayer.multistepprocess.AndroidProcessResolver;
import de.fentaro.gwx5.application.RunAppCommandParameter;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.command.wrapper.MessageWrapperCommand;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.controller.NavigationController;
import de.fentaro.gwx5.core.entity.GbtListData;
import de.fentaro.gwx5.core.entity.GbtRecordData;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.multistepprocess.refactor.ImageInfo;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.GbtListFragment;
import de.fentaro.gwx5.fragment.dialog.flexible.MessageDialog;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.notifier.ParametrizedNotifier;
import de.fentaro.gwx5.provider.DatabaseHelper;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.util.Compatibility;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

import roboguice.activity.RoboFragmentActivity;

// @formatter:off
/**
 * The main activity of the XRM Android handheld. All the fragments and dialogs, except the Login
 * fragment and login dialogs, are hosted in this activity.
 */
// @formatter:on
public class XRMBrowser extends RoboFragmentActivity
{
    /**
     * Key under which the navigation state bundle is stored in the activity's saved instance
     * state.
     */
    public static final String NAVIGATION_CONTROLLER_BUNDLE = "navigation_controller_bundle";

    @Inject
    protected DatabaseHelper databaseHelper;
    @Inject
    protected Entities entities;

    @Inject
    protected NavigationController navigationController;

    @Inject
    private Controller controller;
    @Inject
    private SmartDesignProduct smartDesignProduct;
    @Inject
    private UserProfile userProfile;
    private Preferences pref;
    private BroadcastReceiver timeChangedReceiver;

    private String starterLocale;
    /**
     * Static copy of the last navigation state saved in onSaveInstanceState, used by initialize
     * when the framework passes no saved state; onDestroy sets it back to null.
     */
    private static Bundle savedInstanceBundle;
    /**
     * Read from the IS_PHONE intent extra in initialize; it selects the layout, the orientation
     * and how GBT layers are opened.
     */
    private static boolean isPhone;
    /**
     * Starts true, is set false in onPause and true again in onResume and onActivityResult.
     */
    private static boolean activityVisible = true;
    /**
     * Pending layer notification set by notifyIfActivityStarted and delivered once in onResume.
     */
    private Layer layerToNotifyWhenActivityStarted = null;
    private FragmentBase fragmentToNotifyWhenActivityStarted;
    private ParametrizedCommand<ImageInfo> pictureSelectionFromGalleryCommand;
    private ParametrizedCommand<ImageInfo> takePhotoCommand;
    /**
     * Stays true unless navigation state was restored or a locale-change logout began; onNewIntent
     * only forces the layer to do additional things while it is true.
     */
    private boolean needsOpenGbtOverExistingLayer = true;

    /**
     * Both commands default to Command.nullCommand, so onActivityResult can execute them even if
     * no setter has run.
     */
    private Command cancelCommand = Command.nullCommand;
    private Command errorCommand = Command.nullCommand;
    /**
     * Receives every touch on the global event catcher view; see setUpEventCatcherView.
     */
    public final ParametrizedNotifier<MotionEvent> onTouchEventNotifier = new ParametrizedNotifier<MotionEvent>();

    @SuppressWarnings({ "deprecation", "null" })
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        XrmLogger.logger()
                .d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        XrmLogger.logger()
                .d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "intent: " + getIntent());
        // Passing null instead of savedInstanceState stops the framework from restoring fragments
        // on its own; navigation state is restored from NAVIGATION_CONTROLLER_BUNDLE in initialize
        // instead.
        super.onCreate(null);

        if (controller.isLoginStarted())
        {
            // Window features must be requested before setContentView, which initialize calls
            // afterwards.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Receives the real saved state, even though super.onCreate got null.
        initialize(savedInstanceState);
    }

    private void initialize(final Bundle savedInstanceState)
    {
        XrmLogger.logger().d("navigationController: " + navigationController);
        XrmLogger.logger().d("savedInstanceState: " + savedInstanceState);
        XrmLogger.logger().d("savedInstanceBundle: " + savedInstanceBundle);
        pref = controller.getPreferences();

        // Prefers the framework's saved state; the static bundle is only the fallback when
        // savedInstanceState is null.
        Bundle savedBundle = savedInstanceBundle;
        if (savedInstanceState != null)
        {
            savedBundle = savedInstanceState.getBundle(NAVIGATION_CONTROLLER_BUNDLE);
        }

        if (savedBundle != null)
        {
            navigationController.setSavedStateBundle(savedBundle);
            // Restored navigation already carries the layers, so later intents must not force
            // additional layer work.
            needsOpenGbtOverExistingLayer = false;
        }

        // Registered before the login check, so it is also registered when reOpenLogin finishes
        // the activity right away; onDestroy unregisters it.
        installTimeChangedReceiver();

        // The launching intent must carry an extras bundle; a missing IS_PHONE key reads as false.
        isPhone = getIntent().getExtras().getBoolean("IS_PHONE");
        XrmLogger.logger().i("isPhone set to: " + isPhone);
        if (controller.isLoginStarted())
        {
            setContentView(isPhone ? R.layout.browser_phone : R.layout.browser_tablet);

            // The Controller needs this activity before init runs, because init initialises
            // browser navigation with it.
            controller.setCurrentActivity(this);

            init();

            // Copies the per-user values, looked up under keys from userProfile.getUniquePrefKey
            // and defaulting to false, into global keys; onBackPressed reads the global
            // SETTING_AUTO_LOGIN.
            pref.setPreference("AUTOLOGIN_FLAG", true);
            pref.setPreference("SETTING_AUTO_LOGIN", pref.getPreference(userProfile.getUniquePrefKey("SETTING_AUTO_LOGIN"), false));
            pref.setPreference("SETTING_FORCE_TABLET_MODE",
                    pref.getPreference(userProfile.getUniquePrefKey("SETTING_FORCE_TABLET_MODE"), false));

        }
        else
        {
            reOpenLogin();
        }
    }

    /**
     * Any change of the system clock or time zone ends this session and reopens Login.
     */
    private void installTimeChangedReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);

        timeChangedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // The filter only lets these two actions through; the check guards the reOpenLogin
                // call anyway.
                if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED))
                {
                    XrmLogger.logger()
                            .d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "installTimeChangedReceiver");

                    reOpenLogin();
                }
            }
        };
        registerReceiver(timeChangedReceiver, intentFilter);
    }

    @Override
    public void onStart()
    {
        // Re-initialised on every start, before super.onStart() starts the hosted fragments.
        XRMDateFormatter.init();
        super.onStart();
        XrmLogger.logger()
                .d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        // Released on both start and stop, so an event lock held across the transition does not
        // block input.
        controller.freeEventLock();
        controller.setCurrentActivity(this);

        // An activity started again after the Controller marked the browser as stopping closes
        // itself at once.
        if (!controller.isBrowserRunning())
        {
            XrmLogger.logger().e("Browser not running, finish stucked browser activity");
            finish();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        XrmLogger.logger()
                .d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        controller.freeEventLock();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        XrmLogger.logger()
                .d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        // The static bundle is cleared too, so a later fresh launch finds no stale navigation
        // state.
        controller.clearOnExitFromBrowser();
        if (timeChangedReceiver != null)
        {
            unregisterReceiver(timeChangedReceiver);
        }
        timeChangedReceiver = null;
        savedInstanceBundle = null;
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        XrmLogger.logger()
                .d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        XrmLogger.logger()
                .d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "savedInstanceBundle: " + savedInstanceBundle);
        XrmLogger.logger()
                .d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "intent: " + intent);
        // Only logs whether the same intent object arrived again; both cases are handled alike.
        if (intent == getIntent())
        {
            XrmLogger.logger()
                    .d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "intent = getIntent()");
        }

        // New intent first and stored intent second, the same order reOpenLogin uses when passing
        // GBT content on to Login.
        Login.copyGbtContent(intent, getIntent());

        if (needsOpenGbtOverExistingLayer)
        {
            navigationController.forceLayerToDoAdditionalThings();
        }

    }

    /**
     * Returns null when the intent counts as reopened by Android or matches no GBT category. The
     * error category wins even without data; for example, an intent with category "GBT list
     * opening" and a GbtListData extra under ON_RUN_COMMAND yields the list-opening command.
     */
    public ParametrizedCommand<RunAppCommandParameter> createOnRunCommand(Intent intent)
    {
        ParametrizedCommand<RunAppCommandParameter> command = null;
        if (!activityReopenedByAndroid(intent))
        {
            Serializable gbtData = intent.getSerializableExtra("ON_RUN_COMMAND");
            if (intent.hasCategory("GBT error in file"))
            {
                command = createGbtErrorCommand();
            }
            else if (gbtData != null)
            {
                if (intent.hasCategory("GBT record opening"))
                {
                    command = createOpenGbtRecordCommand(gbtData);
                }
                else if (intent.hasCategory("GBT list opening"))
                {
                    command = createOpenGbtListCommand(gbtData);
                }
            }
        }
        return command;
    }

    protected boolean activityReopenedByAndroid(Intent intent)
    {
        // A non-null source bounds rectangle on the intent is taken as the sign that Android
        // reopened the activity, not a fresh GBT launch.
        return intent.getSourceBounds() != null;

    }

    /**
     * Casts the extra to GbtRecordData, so a record category with any other data type fails with
     * ClassCastException when this is called. The command builds a layer with details, a
     * one-element list and the dossier for the same gguid.
     */
    protected ParametrizedCommand<RunAppCommandParameter> createOpenGbtRecordCommand(Serializable gbtData)
    {
        final GbtRecordData params = (GbtRecordData) gbtData;
        return new ParametrizedCommand<RunAppCommandParameter>()
        {

            @Override
            protected void execute(RunAppCommandParameter parameter)
            {
                String gbtCategoryTitle = GbtListFragment.createGbtFragmentTitle(parameter.context, params.objectType);
                Layer newLayer = LayerBuilder.aNewLayer(parameter.tabController, parameter.context)
                        .openedFromGbtFile()
                        .with(params.objectType)
                        .with(FragmentFactory.details(params.gguid))
                        .with(FragmentFactory.listFromGguids(new Gguid[] { params.gguid }, null, true))
                        .with(FragmentFactory.dossier(params.gguid))
                        .name(gbtCategoryTitle)
                        .build();

                // Phones open the layer in place; tablets need a free tab and otherwise show the
                // single-record warning.
                if (isPhone)
                {
                    newLayer.create()
                            .open();
                }
                else
                {
                    if (navigationController.maxNumberOfTabsReached())
                    {
                        showMessageNoMoreAvailableTabs(false);
                    }
                    else
                    {
                        newLayer.openOnNewTab();
                    }
                }
            }
        };
    }

    /**
     * Same flow as the record command, but with a list of all given gguids and a fake category
     * list titled from gbt_title; when tabs are full the multiple-records message is shown.
     */
    protected ParametrizedCommand<RunAppCommandParameter> createOpenGbtListCommand(Serializable gbtData)
    {
        final GbtListData params = (GbtListData) gbtData;
        return new ParametrizedCommand<RunAppCommandParameter>()
        {

            @SuppressLint("DefaultLocale")
            @Override
            protected void execute(RunAppCommandParameter parameter)
            {
                String gbtTitle = getResources().getString(R.string.gbt_title);
                String gbtCategoryTitle = GbtListFragment.createGbtFragmentTitle(parameter.context, params.objectType);
                Layer newLayer = LayerBuilder.aNewLayer(parameter.tabController, parameter.context)
                        .openedFromGbtFile()
                        .with(params.objectType)
                        .with(FragmentFactory.listFromGguids(params.gguids, true))
                        .with(FragmentFactory.fakeCategoryList(gbtTitle, gbtCategoryTitle))
                        .name(gbtCategoryTitle)
                        .build();

                if (isPhone)
                {
                    newLayer.create()
                            .open();
                }
                else
                {
                    if (navigationController.maxNumberOfTabsReached())
                    {
                        showMessageNoMoreAvailableTabs(true);
                    }
                    else
                    {
                        newLayer.openOnNewTab();
                    }
                }

            }
        };

    }

    /**
     * Shows a message-only error dialog when the intent was marked as a GBT file with an error.
     */
    protected ParametrizedCommand<RunAppCommandParameter> createGbtErrorCommand()
    {
        return new ParametrizedCommand<RunAppCommandParameter>()
        {
            @Override
            protected void execute(RunAppCommandParameter parameter)
            {
                MessageDialog dialog = MessageDialog.createMessageOnlyDialog(parameter.context.getString(R.string.error),
                        parameter.context.getString(R.string.gbt_file_opening_error_in_gbt_file));
                dialog.show(getSupportFragmentManager());
            }
        };
    }

    private void init()
    {
        XrmLogger.logger()
                .d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        // Phones stay in portrait; tablets use the landscape orientation that Compatibility picks.
        setRequestedOrientation(isPhone ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : Compatibility.getOrientationForLandscape());

        // Only the country is kept; onConfigurationChanged compares it to spot a locale change.
        starterLocale = Locale.getDefault()
                .getCountry();

        setUpEventCatcherView();

        smartDesignProduct.init(getBaseContext());

        // initializing navigation controller
        navigationController.initBrowserNavigation(this);
    }

    /**
     * The catcher view must sit above all other content to see every touch.
     */
    protected void setUpEventCatcherView()
    {
        // must be on top
        final View flingView = findViewById(R.id.globalEventCatcher);
        flingView.bringToFront();
        flingView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                onTouchEventNotifier.deliver(event);
                // Returning false leaves the event unconsumed by the listener, so normal touch
                // handling of the view goes on.
                return false;
            }
        });
    }

    /**
     * Logs an error instead of throwing when the current layout has no action bar include.
     */
    public void hideActionBar(boolean hide)
    {
        View ab = findViewById(R.id.include_actionbar);
        if (ab != null)
        {
            ab.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
        else
        {
            XrmLogger.logger().e("NULL!");
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        // Stored both in the static field and in outState, so initialize can restore from either.
        savedInstanceBundle = navigationController.saveStateToBundle();
        outState.putBundle(NAVIGATION_CONTROLLER_BUNDLE, savedInstanceBundle);
        XrmLogger.logger()
                .d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(final android.content.res.Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        XrmLogger.logger()
                .d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        XrmLogger.logger()
                .v(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "intent: " + getIntent());

        // if the locale was changed, log out
        if (!starterLocale.equalsIgnoreCase(newConfig.locale.getCountry()))
        {
            // Compares country codes ignoring case: starting with "DE", a new "de" keeps the
            // session, while "AT" runs logout through MessageWrapperCommand.
            Command logoutCommand = new Command()
            {
                @Override
                public void execute()
                {
                    logout();
                }
            };
            // Set before logout so an intent arriving during logout does not force layer work.
            needsOpenGbtOverExistingLayer = false;
            new MessageWrapperCommand(logoutCommand).execute();
        }

    }

    /**
     * Clears the login preferences and entity permissions, then returns to Login.
     */
    public void logout()
    {
        XrmLogger.logger()
                .d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        XrmLogger.logger()
                .v(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "intent: " + getIntent());

        pref.clearLastLoginRelatedPreferences();
        clearAppsPermissions();
        reOpenLogin();
    }

    /**
     * Marks the session logged out and the browser as stopping before finishing, so a later
     * onStart on this activity finishes it too. Pending GBT content is copied to the Login intent
     * so it is not lost.
     */
    public void reOpenLogin()
    {
        XrmLogger.logger()
                .d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        XRMApplication.loggedIn = false;
        controller.setBrowserStopping();
        Intent intent = new Intent(this, Login.class);
        Login.copyGbtContent(getIntent(), intent);
        startActivity(intent);
        finish();
    }

    /**
     * Same clearing as logout, but the activity just closes without opening Login.
     */
    public void closeBrowserWithClear()
    {
        pref.clearLastLoginRelatedPreferences();
        clearAppsPermissions();
        closeBrowser();
    }

    public void closeBrowser()
    {
        controller.setBrowserStopping();
        XrmLogger.logger()
                .d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        finish();
        // Set only after finish() is requested; the order has no effect since both run
        // synchronously here.
        XRMApplication.loggedIn = false;
    }

    private void clearAppsPermissions()
    {
        // Each known entity gets the permission value -1.
        for (ProviderEntity entity : entities.getEntities())
        {
            entity.setEntityPermission(-1);
        }
    }

    /**
     * Back first navigates within the current tab; only when nothing is left does it close the
     * browser (auto-login on) or show the logout dialog.
     */
    @Override
    public void onBackPressed()
    {
        // first try to go back on current tab
        if (!navigationController.back())
        {
            // if nowhere to back
            if ((Boolean) pref.getPreference("SETTING_AUTO_LOGIN", false))
            {
                closeBrowser();
            }
            else
            {
                navigationController.showLogoutDialog();
            }
        }
    }

    /**
     * Static, so it reflects whatever the most recently initialised instance read from its intent.
     */
    public static boolean getIsPhoneConstant()
    {
        return isPhone;
    }

    /**
     * Logs and does nothing else, so a touch that reaches this handler has no further effect.
     */
    public void doNothing(View v)
    {
        XrmLogger.logger().w("Touch event sinked. View: " + v.toString());
    }

    public static boolean isActivityVisible()
    {
        return activityVisible;
    }

    /**
     * The pending layer is notified once and then cleared; the fragment field keeps its value
     * until the next notifyIfActivityStarted.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        activityVisible = true;
        if (layerToNotifyWhenActivityStarted != null)
        {
            layerToNotifyWhenActivityStarted.notifyFragmentCreated(fragmentToNotifyWhenActivityStarted);
            layerToNotifyWhenActivityStarted = null;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        activityVisible = false;
    }

    /**
     * Replaces the shared cancel and error commands, which the camera setter also writes, so the
     * last setter called decides what a cancel runs.
     */
    public void setCommandForPictureSelectionFromGallery(ParametrizedCommand<ImageInfo> successCommand, Command cancelCommand, Command errorCommand)
    {
        pictureSelectionFromGalleryCommand = successCommand;
        this.cancelCommand = cancelCommand;
        this.errorCommand = errorCommand;
    }

    /**
     * A cancel runs cancelCommand for any request code. For the camera request, a null command
     * ends the method at once; otherwise the take-photo command runs without image data. A gallery
     * result runs the success command only when the resolved path names an existing file; a null
     * URI gives path "", which does not exist, so error then cancel run.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        activityVisible = true;
        if (resultCode == Activity.RESULT_CANCELED)
        {
            cancelCommand.execute();
        }
        else if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == AndroidProcessResolver.REQUEST_TAKE_PICTURE)
            {
                if (takePhotoCommand == null)
                {
                    return;
                }
                takePhotoCommand.execute();
            }
            if (requestCode == AndroidProcessResolver.REQUEST_GET_PICTURE && pictureSelectionFromGalleryCommand != null)
            {
                Uri uri = intent.getData();

                String filePath = getPathFor(uri);
                if (filePath != null && (new File(filePath)).exists())
                {
                    String title = getTitleFor(uri);
                    pictureSelectionFromGalleryCommand.set(new ImageInfo(title, filePath));
                    pictureSelectionFromGalleryCommand.execute();
                }
                else
                {
                    errorCommand.execute();
                    cancelCommand.execute();
                }
            }
        }
    }

    /**
     * Returns the URI path for "file" URIs and the MediaStore DATA column of the first row for
     * "content" URIs; other schemes, a null URI or an empty query give "". The scheme must not be
     * null.
     */
    protected String getPathFor(Uri uri)
    {
        String result = "";
        if (uri != null)
        {
            String mimeType = uri.getScheme();
            if (mimeType.equals("file"))
            {
                result = uri.getPath();
            }
            if (mimeType.equals("content"))
            {
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);

                // The cursor is closed whether or not a row was found.
                if (cursor != null && cursor.moveToFirst())
                {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    result = cursor.getString(columnIndex);
                }
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * For "file" URIs the last path segment with every ".jpg" removed, for example "IMG_1.jpg"
     * becomes "IMG_1"; for "content" URIs the MediaStore TITLE column of the first row; otherwise
     * "".
     */
    private String getTitleFor(Uri uri)
    {
        String result = "";
        if (uri != null)
        {
            String mimeType = uri.getScheme();
            if (mimeType.equals("file"))
            {
                result = uri.getLastPathSegment()
                        .replace(".jpg", "");
            }
            if (mimeType.equals("content"))
            {
                String[] filePathColumn = { MediaStore.Images.Media.TITLE };
                Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);

                if (cursor != null && cursor.moveToFirst())
                {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.TITLE);
                    result = cursor.getString(columnIndex);
                }
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Leaves errorCommand as it was; only the success and cancel commands are replaced.
     */
    public void setCommandForTakePhoto(ParametrizedCommand<ImageInfo> successCommand, Command cancelCommand)
    {
        takePhotoCommand = successCommand;
        this.cancelCommand = cancelCommand;
    }

    /**
     * The notification is delivered on the next onResume, after which the layer reference is
     * cleared.
     */
    public void notifyIfActivityStarted(Layer layer, FragmentBase fragment)
    {
        layerToNotifyWhenActivityStarted = layer;
        fragmentToNotifyWhenActivityStarted = fragment;
    }

    /**
     * Tells the user that no new tab can be opened, with wording for a list or a single record.
     */
    private void showMessageNoMoreAvailableTabs(boolean isList)
    {
        MessageDialog messgaeDialog = MessageDialog.createMessageOnlyDialog(getString(R.string.gbt_file_opening),
                isList ? getString(R.string.gbt_file_opening_too_many_open_tabs_for_multiple_records)
                        : getString(R.string.gbt_file_opening_too_many_open_tabs_for_single_record));
        messgaeDialog.show(getSupportFragmentManager());
    }

}
