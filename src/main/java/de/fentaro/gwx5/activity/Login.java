/*
 * Runs the sign-in screen. It restores the last server, tenant, port and user from Preferences,
 * slides between the login form and the settings form, and runs the sign-in on a LoginTask. The
 * task writes a server row and an account row through the ContentResolver and reads any error code
 * back. On network-type errors it retries the next port from a fixed list, and it reports through
 * LoginEventListener. Background steps reach the views only through baseHandler messages. On
 * success the form values are saved, a UserProfile is stored on the application,
 * XRMApplication.loggedIn is set and XRMBrowser is started with this intent's GBT extras.
 */
package de.fentaro.gwx5.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.Preferences;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.SmartDesignProduct;
import de.fentaro.gwx5.UserProfile;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.adapter.LazyLoaderCursorAdapter;
import de.fentaro.gwx5.animation.Animations;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.NullCommand;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.fragment.dialog.flexible.MessageDialog;
import de.fentaro.gwx5.interfaces.LoginEventListener;
import de.fentaro.gwx5.provider.DatabaseHelper;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.ServerProvider;
import de.fentaro.gwx5.provider.entity.Account;
import de.fentaro.gwx5.provider.entity.ErrorLog;
import de.fentaro.gwx5.provider.entity.Server;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.CampusSemesterHelper;
import de.fentaro.gwx5.util.Compatibility;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.ExternalAppHandler;
import de.fentaro.gwx5.util.Graphics;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.gwx5.widget.LoginProgressBar;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.io.IOException;
import java.util.Locale;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

/**
 * The activity is its own LoginEventListener, so every LoginTask it starts sends progress text to
 * onUpdate and error codes to onError.
 */
public class Login extends RoboFragmentActivity implements LoginEventListener {
    /**
     * Width in dp set aside for the home and back buttons. maxTabCount subtracts it, together with
     * LOGOUT_BUTTON_PLACEHOLDER_SIZE_IN_DP, from the screen width before dividing by the tab
     * width.
     */
    private static final int HOME_AND_BACK_BUTTON_SIZE_IN_DP = 130;

    private static final int LOGOUT_BUTTON_PLACEHOLDER_SIZE_IN_DP = 150;

    private static final int TAB_SIZE_OVERHEAD_IN_DP = 50;

    @InjectView(R.id.login_ll)
    protected LinearLayout loginLayout;

    @InjectView(R.id.ssl_cb)
    protected CheckBox sslCheck;

    @InjectView(R.id.form_ll)
    protected LinearLayout formLayout;

    @InjectView(R.id.pref_ll)
    protected LinearLayout pref_ll;

    @InjectView(R.id.logo_rl)
    protected RelativeLayout logoLayout;

    @InjectView(R.id.login_btn)
    protected Button login_btn;

    @InjectView(R.id.prefOk_btn)
    protected Button prefOk_btn;

    @InjectView(R.id.pref_btn)
    protected ImageButton pref_btn;

    @InjectView(R.id.username_tv)
    protected TextView username_et;

    /**
     * Is inited in onCreate!
     */
    protected TextView client_et;

    @InjectView(R.id.server_tv)
    protected TextView server_et;

    @Inject
    protected Entities entities;

    @Inject
    protected FragmentManager fragmentManager;

    @InjectView(R.id.path_tv)
    protected TextView path_et;

    @InjectView(R.id.port_tv)
    protected TextView port_et;

    @InjectView(R.id.password_tv)
    protected TextView password_et;

    @InjectView(R.id.info_ll)
    protected RelativeLayout info_ll;

    @InjectView(R.id.info_tv)
    protected TextView info_tv;

    @InjectView(R.id.cancel_btn)
    protected ImageButton cancel_btn;

    @InjectView(R.id.progress_pb)
    protected LoginProgressBar xrmProgressBar;
    @Inject
    private DatabaseHelper databaseHelper;

    @Inject
    private ContentResolver contentResolver;
    /**
     * Shared ServerCalls object. checkLogin and onWindowFocusChanged hand it the
     * ConnectivityManager before asking whether the device is online.
     */
    private ServerCalls serverCalls = ServerCalls.getInstance();

    /**
     * Lets the automatic-login branch of onWindowFocusChanged run only on the first focus gain.
     * That branch clears the flag before it starts a task.
     */
    private boolean checkAutologin = true;

    /**
     * The default/most used ports.
     */
    private static final int[] DEFAULT_PORTS = {80, 8080, 81, 82, 83};

    /**
     * SSL ports
     */
    private static final int[] SSL_DEFAULT_PORTS = {443, 8443};

    /**
     * Set once in onCreate from detectIfRunningOnPhone. It selects the layout, the orientation,
     * the animation axis and the IS_PHONE/IS_TABLET extras.
     */
    private boolean isPhone = false;

    /**
     * Static, so every Login instance shares it. onResume sets it and onPause clears it, and the
     * download and SSL dialogs appear only while it is true.
     */
    private static boolean activityVisible = true;

    /**
     * Screen size in pixels, taken in onCreate. maxTabCount reads widthPixels statically, so the
     * value comes from the most recently created Login.
     */
    public static int widthPixels;

    public static int heightPixels;

    /**
     * The pixel width of 180dp on this screen, filled in during onCreate.
     */
    public static int maxTabWidthPX;

    private static final String PIA_CHECK_LOGIN_URL_SUFFIX = "/externalservice/IPHONE/subscription";

    /**
     * Assigned in onCreate only when no session is active yet. The click handlers, baseHandler and
     * the focus logic all read and write preferences through it.
     */
    private Preferences pref;

    @Inject
    private Controller controller;

    private DisplayMetrics metrics;

    /**
     * Holds the latest LoginTask. The cancel button calls forceStop on it. The login button,
     * automatic login and the SSL dialog each replace it with a new task.
     */
    private LoginTask async;

    /**
     * Country of the default locale at creation time. onConfigurationChanged compares it against
     * the new configuration.
     */
    private String starterLocale;

    @Inject
    private Resources resources;

    // =================================================================================================================

    private boolean loginPressed;

    /**
     * Records the display size and device type. If XRMApplication.loggedIn is already set, it goes
     * straight to XRMBrowser. Otherwise it builds the phone or tablet layout, wires the buttons
     * and fills the fields from preferences.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        XrmLogger.logger().v(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "intent: " + getIntent());

        starterLocale = Locale.getDefault().getCountry();

        // Registering this activity lets startXrmBrowser later check which activity is current
        // before starting another browser.
        controller.setCurrentActivity(this);

        isPhone = detectIfRunningOnPhone();
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        widthPixels = metrics.widthPixels;
        heightPixels = metrics.heightPixels;

        maxTabWidthPX = (int) Graphics.convertDpToPixel(180);

        // On this path setContentView is never called and pref stays unassigned, so none of the
        // form setup below takes place.
        if (XRMApplication.loggedIn) {
            startXrmBrowser();
        } else {
            pref = controller.getPreferences();

            // Stored on this activity's own intent, so later readers of getIntent also see the
            // device type.
            getIntent().putExtra("IS_PHONE", isPhone);
            getRequestedOrientation();

            // Phones are locked to portrait. Tablets use whatever landscape orientation constant
            // Compatibility returns for the running platform.
            setRequestedOrientation(isPhone ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : Compatibility.getOrientationForLandscape());

            setContentView(isPhone ? R.layout.loginscreen_phone : R.layout.loginscreen_tablet);

            // show the app version and build
            try {
                PackageManager pm = getPackageManager();
                String pn = getPackageName();
                // The label reads, for example, "2.4 (v57)": versionName followed by versionCode
                // in brackets. getAppVersion builds the same format.
                String version = pm.getPackageInfo(pn, 0).versionName;
                int build = pm.getPackageInfo(pn, 0).versionCode;
                ((TextView) findViewById(R.id.version_tv)).setText(version + " (v" + build + ")");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The tenant field sits in one of two slots. In the first-slot layout the placeholder
            // is hidden, the phone image is dropped and the login block gets 10 extra pixels of
            // top padding.
            if (SmartDesignProduct.TENANT_ON_SECOND) {
                client_et = (TextView) findViewById(R.id.mandant2);
            } else {
                client_et = (TextView) findViewById(R.id.mandant1);
                findViewById(R.id.placeholder_tv).setVisibility(View.GONE);

                if (isPhone)
                    findViewById(R.id.imageView1).setVisibility(View.GONE);

                // add extra top padding to the login layout
                loginLayout.setPadding(loginLayout.getPaddingLeft(), 10 + loginLayout.getPaddingTop(), loginLayout.getPaddingRight(), loginLayout.getPaddingBottom());
            }

            client_et.setVisibility(View.VISIBLE);
            // The path field appears only for products with HAS_PATH. Without it, checkLogin sends
            // a fixed path instead of the typed one.
            path_et.setVisibility(SmartDesignProduct.HAS_PATH ? View.VISIBLE : View.GONE);

            // SSL check listener - to set valid simple ports
            sslCheck.setOnClickListener(new OnClickListener() {
                // Each toggle overwrites the port with 443 or 80 whatever was typed. A custom port
                // such as 8443 is replaced and must be entered again after switching.
                public void onClick(final View v) {
                    String port = port_et.getText().toString();
                    if (port != null)
                        port_et.setText(sslCheck.isChecked() ? "443" : "80");
                }
            });

            // Login button behavior
            login_btn.setOnClickListener(new OnClickListener() {
                // loginPressed blocks repeated taps until the attempt ends. onPostExecute,
                // onCancelled or forceStop clear it again, and so does this handler when the
                // controller refuses the event lock.
                public void onClick(final View arg0) {
                    if (!loginPressed) {
                        loginPressed = true;
                        if (controller.getEventLock(1)) {
                            // Resets the last-login preferences before the new task reads the
                            // form.
                            pref.clearLastLoginRelatedPreferences();

                            async = new LoginTask(Login.this, false);
                            async.setLoginEventListener(Login.this);
                            async.execute();

                            // The lock is held only while the task is launched. execute returns at
                            // once and the network work continues on the background thread.
                            controller.freeEventLock();
                        } else {
                            loginPressed = false;
                        }
                    }
                }
            });

            // Pref button behavior
            final OnClickListener okListener = new OnClickListener() {
                // Both the settings button and the settings OK button run change(). It slides the
                // forms apart, swaps the login and settings blocks and slides them back.
                public void onClick(final View arg0) {
                    change();
                }
            };
            pref_btn.setOnClickListener(okListener);
            prefOk_btn.setOnClickListener(okListener);
            cancel_btn.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    // forceStop acts only while the task is still running. It stops the retry
                    // loop, puts the typed port back and reopens the form.
                    async.forceStop();
                    XrmLogger.logger().e("CANCEL CLICKED!!");
                }
            });

            checkAutologin = true;

            // Fills the form from the saved preferences before the first focus event decides
            // whether to log in automatically.
            updateDisplay();

            // Old report history entries are pruned each time the form is built.
            entities.reportHistory.removeOldEntries(getApplicationContext());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resets the progress bar whenever the screen becomes visible again, so an earlier
        // attempt's state is not kept.
        xrmProgressBar.resetState();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        XrmLogger.logger().v(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "intent: " + intent);

        // A new intent delivered to the running screen has its GBT extras moved onto the current
        // intent. startXrmBrowser later forwards them from there.
        Login.copyGbtContent(intent, this.getIntent());
    }

    /**
     * Moves the ON_RUN_COMMAND extra and the three GBT categories from fromIntent to toIntent.
     * toIntent's GBT categories are removed first, so it ends up with exactly the ones fromIntent
     * had.
     */
    public static void copyGbtContent(final Intent fromIntent, final Intent toIntent) {
        XrmLogger.logger().v(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "fromIntent: " + fromIntent + "toIntent: " + toIntent);

        toIntent.putExtra("ON_RUN_COMMAND", fromIntent.getSerializableExtra("ON_RUN_COMMAND"));

        toIntent.removeCategory("GBT record opening");
        toIntent.removeCategory("GBT list opening");
        toIntent.removeCategory("GBT error in file");

        if (fromIntent.hasCategory("GBT record opening"))
            toIntent.addCategory("GBT record opening");
        if (fromIntent.hasCategory("GBT list opening"))
            toIntent.addCategory("GBT list opening");
        if (fromIntent.hasCategory("GBT error in file"))
            toIntent.addCategory("GBT error in file");

        // After the copy, fromIntent no longer holds the extra or the categories. A second copy
        // from the same intent therefore adds no categories.
        fromIntent.removeExtra("ON_RUN_COMMAND");
        fromIntent.removeCategory("GBT error in file");
        fromIntent.removeCategory("GBT record opening");
        fromIntent.removeCategory("GBT list opening");

        toIntent.setSourceBounds(null);
    }

    /**
     * Triggers a message to UI Thread
     *
     * @param handler        Desired Handler
     * @param messageID      Desired Message ID
     * @param messageContent Attached Object of Message
     */
    public void messageToUIThread(final Handler handler, final int messageID, final Object messageContent) {
        // Convenience overload that sends with no delay.
        messageToUIThread(handler, messageID, messageContent, 0L);
    }

    /**
     * Takes a pooled Message, sets what and, when given, obj, and queues it on the handler after
     * delay milliseconds. The handler's thread runs it, so the LoginTask background thread can use
     * this to change views.
     */
    public void messageToUIThread(final Handler handler, final int messageID, final Object messageContent, final long delay) {
        final Message message = Message.obtain();
        message.what = messageID;
        if (messageContent != null) {
            message.obj = messageContent;
        }
        handler.sendMessageDelayed(message, delay);
    }

    /*
     * Message Handler (for the non-async part)
     */
    private Handler baseHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case Constants.TASK_ID_SET_LOGIN_INFO_TEXT:
                    String text = (String) msg.obj;
                    info_tv.setText(text);
                    break;

                // Both port messages show the given port in the field and also save it as the Port
                // preference. After a successful rotation, this stores the port that actually
                // worked.
                case Constants.TASK_ID_WRITE_BACK_ORIGINAL_PORT:
                case Constants.TASK_ID_WRITE_ORIGINAL_PORT:
                    text = (String) msg.obj;

                    port_et.setText(text);
                    pref.setPreference("Port", msg.obj);
                    break;

                case Constants.TASK_ID_SET_LOGIN_INFO_VISIBILITY:
                    Integer visible = (Integer) msg.obj;
                    // The object is a View visibility constant boxed as an Integer. GONE hides the
                    // info panel and the cancel button. Any other value shows both and fades them
                    // in from alpha 0 to 1.
                    if (visible.equals(View.GONE)) {
                        info_ll.setVisibility(View.GONE);

                        cancel_btn.setVisibility(View.GONE);
                        final ObjectAnimator fadeout1 = ObjectAnimator.ofFloat(info_ll, "alpha", 1, 0);
                        final ObjectAnimator fadeout2 = ObjectAnimator.ofFloat(cancel_btn, "alpha", 1, 0);
                        Animations.animateTogether(fadeout1, fadeout2);
                    } else {
                        info_ll.setVisibility(View.VISIBLE);

                        cancel_btn.setVisibility(View.VISIBLE);
                        final ObjectAnimator fadein1 = ObjectAnimator.ofFloat(info_ll, "alpha", 0, 1);
                        final ObjectAnimator fadein2 = ObjectAnimator.ofFloat(cancel_btn, "alpha", 0, 1);
                        Animations.animateTogether(fadein1, fadein2);
                    }
                    break;
            }
        }
    };

    /**
     * Updates the Text
     */
    protected void updateDisplay() {

        // Each text field falls back to an empty string and SSL to false when nothing has been
        // saved yet. The password field is not filled here.
        username_et.setText((String) pref.getPreference("UserName", ""));
        client_et.setText((String) pref.getPreference("Client", ""));
        server_et.setText((String) pref.getPreference("Server", ""));
        path_et.setText((String) pref.getPreference("Path", ""));
        port_et.setText((String) pref.getPreference("Port", ""));
        sslCheck.setChecked((Boolean) pref.getPreference("SSL", false));
    }

    /**
     * Slides the logo and the form back to their resting place, then enables the form once its
     * animation ends. On a tablet with density 2.0 the logo starts 360px right and the form 360px
     * left, both ending at 0. On a phone they move vertically by half their heights.
     */
    public void open(final boolean instant) {
        xrmProgressBar.dismiss();
        ObjectAnimator logoLeft;
        ObjectAnimator loginRight;

        if (isPhone) {
            logoLeft = ObjectAnimator.ofFloat(logoLayout, "translationY", logoLayout.getHeight() / 2, 0);
            loginRight = ObjectAnimator.ofFloat(formLayout, "translationY", -formLayout.getHeight() / 2, 0);
        } else {
            logoLeft = ObjectAnimator.ofFloat(logoLayout, "translationX", 180.0F * metrics.density, 0);
            loginRight = ObjectAnimator.ofFloat(formLayout, "translationX", -180.0F * metrics.density, 0);
        }

        loginRight.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Utility.enableView(formLayout, true);
            }
        });

        // With instant set, both animators get duration 0 before they are handed to
        // animateTogether.
        if (instant) {
            logoLeft.setDuration(0);
            loginRight.setDuration(0);
        }

        final int length = XRMApplication.getAppContext().getResources().getInteger(R.integer.animation_duration_login);

        Animations.animateTogether(length, logoLeft, loginRight);
    }

    /**
     * The reverse of open: the logo and form slide from 0 out to the offsets open starts from. The
     * form is disabled as soon as its animation begins.
     */
    private void change() {
        ObjectAnimator logoRight;
        ObjectAnimator loginLeft;

        if (isPhone) {
            logoRight = ObjectAnimator.ofFloat(logoLayout, "translationY", 0, logoLayout.getHeight() / 2);
            loginLeft = ObjectAnimator.ofFloat(formLayout, "translationY", 0, -formLayout.getHeight() / 2);
        } else {
            logoRight = ObjectAnimator.ofFloat(logoLayout, "translationX", 0, 180.0F * metrics.density);
            loginLeft = ObjectAnimator.ofFloat(formLayout, "translationX", 0, -180.0F * metrics.density);
        }

        // When the slide-out ends, the login and settings blocks swap and open(false) slides them
        // back. The swap therefore happens while the two are apart.
        loginLeft.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                Utility.enableView(formLayout, false);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                changeVisibleForm();
                open(false);
            }
        });

        final int length = XRMApplication.getAppContext().getResources().getInteger(R.integer.animation_duration_login);
        Animations.animateTogether(length, logoRight, loginLeft);
    }

    /**
     * Saves every form field, the SSL flag and the current app version string, then starts
     * XRMBrowser. It runs from doInBackground after a successful sign-in.
     */
    private void savePreferencesAndStartXRMBrowser() {
        final Preferences pref = controller.getPreferences();
        pref.setPreference("UserName", username_et.getText().toString());
        pref.setPreference("Client", client_et.getText().toString());
        pref.setPreference("Server", server_et.getText().toString());
        pref.setPreference("Path", path_et.getText().toString());
        pref.setPreference("Port", port_et.getText().toString());
        pref.setPreference("Password", password_et.getText().toString());
        pref.setPreference("SSL", sslCheck.isChecked());
        // onWindowFocusChanged compares this saved version text with the installed one before it
        // attempts a relogin.
        pref.setPreference("LAST_INSTALLED_APP_VERSION", getAppVersion());
        startXrmBrowser();
    }

    /**
     * Puts SSL=true and the two device-type flags on the intent and forwards this intent's GBT
     * content.
     */
    protected void startXrmBrowser() {
        final Intent intent = new Intent(this, XRMBrowser.class);

        intent.putExtra("SSL", true);
        intent.putExtra("IS_PHONE", isPhone);
        intent.putExtra("IS_TABLET", !isPhone);

        Login.copyGbtContent(this.getIntent(), intent);

        // XRMBrowser is started, and this screen finished, only when the controller's current
        // activity is not already an XRMBrowser.
        if (!(controller.getCurrentActivity() instanceof XRMBrowser)) {
            startActivity(intent);
            finish();
        }
    }

    /**
     * Toggles between the login block and the settings block. Exactly one of them is visible
     * afterwards.
     */
    private void changeVisibleForm() {
        if (loginLayout.getVisibility() == View.VISIBLE) {
            loginLayout.setVisibility(View.GONE);
            pref_ll.setVisibility(View.VISIBLE);
        } else {
            loginLayout.setVisibility(View.VISIBLE);
            pref_ll.setVisibility(View.GONE);
        }
    }

    /**
     * Returns to the login block with the info panel hidden, and lays out the form with
     * zero-duration animations.
     */
    public void openAgain() {
        loginLayout.setVisibility(View.VISIBLE);
        pref_ll.setVisibility(View.GONE);
        info_ll.setVisibility(View.GONE);

        open(true);
    }

    /**
     * Sets the rows per page for the session and the list adapters.
     */
    private void setRowsPerPage() {
        // A fixed page size of 50 goes to both the session and LazyLoaderCursorAdapter. Outside an
        // incoming binder call, getCallingPid returns this process's own id, which is the key the
        // other ServerCalls lookups here use as well.
        final int rows_per_page = 50;
        serverCalls.getSession(Binder.getCallingPid()).setRowsPerPage(rows_per_page);
        LazyLoaderCursorAdapter.setRowsPerPage(rows_per_page);
    }

    /**
     * Passes the "tasks in cockpit" setting to the server provider.
     */
    private void setTasksInCockpit() {
        // Reads a per-user flag, defaulting to false, from the key built by getUniquePrefKey. It
        // hands the flag to ServerProvider by inserting one value at a dedicated URI. The other
        // cockpit setters below follow the same pattern with their own key and URI.
        final boolean tasks_in_cockpit = (Boolean) pref.getPreference(getUniquePrefKey("SETTING_DISPLAY_TASKS"), false);

        final ContentValues values = new ContentValues();
        values.put("tasks_in_cockpit", tasks_in_cockpit);
        contentResolver.insert(ServerProvider.SET_TASKS_IN_COCKPIT_URI, values);
    }

    /**
     * Passes the "only unfinished tasks" setting to the server provider.
     */
    private void setOnlyUnfinishedTasksInCockpit() {
        final boolean only_unfinished_tasks_in_cockpit = (Boolean) pref.getPreference(getUniquePrefKey("SETTING_DISPLAY_ONLY_UNFINISHED_TASKS"), false);

        final ContentValues values = new ContentValues();
        values.put("only_unfinished_tasks_in_cockpit", only_unfinished_tasks_in_cockpit);
        contentResolver.insert(ServerProvider.SET_ONLY_UNFINISHED_TASKS_IN_COCKPIT_URI, values);
    }

    /**
     * Passes the "finished but open tasks" setting to the server provider.
     */
    private void setFinishedButOpenTasksInCockpit() {
        final boolean finished_but_open_tasks_in_cockpit = (Boolean) pref.getPreference(getUniquePrefKey("SETTING_DISPLAY_FINISHED_BUT_OPEN_TASKS"), false);

        final ContentValues values = new ContentValues();
        values.put("finished_but_open_tasks_in_cockpit", finished_but_open_tasks_in_cockpit);
        contentResolver.insert(ServerProvider.SET_FINISHED_BUT_OPEN_TASKS_IN_COCKPIT_URI, values);
    }

    /**
     * Passes the "jobs in cockpit" setting to the server provider.
     */
    private void setJobsInCockpit() {
        final boolean jobs_in_cockpit = (Boolean) pref.getPreference(getUniquePrefKey("SETTING_DISPLAY_JOBS"), false);

        final ContentValues values = new ContentValues();
        values.put("jobs_in_cockpit", jobs_in_cockpit);
        contentResolver.insert(ServerProvider.SET_JOBS_IN_COCKPIT_URI, values);
    }

    /**
     * Passes the "opportunities in cockpit" setting to the server provider.
     */
    private void setOpportunitiesInCockpit() {
        final boolean opportunities_in_cockpit = (Boolean) pref.getPreference(getUniquePrefKey("SETTING_DISPLAY_OPPORTUNITIES"), false);

        final ContentValues values = new ContentValues();
        values.put("opportunities_in_cockpit", opportunities_in_cockpit);
        contentResolver.insert(ServerProvider.SET_OPPORTUNITIES_IN_COCKPIT_URI, values);
    }

    /**
     * Passes the "phone calls in cockpit" setting to the server provider.
     */
    private void setPhonecallsInCockpit() {
        final boolean phonecalls_in_cockpit = (Boolean) pref.getPreference(getUniquePrefKey("SETTING_DISPLAY_PHONECALLS"), false);

        final ContentValues values = new ContentValues();
        values.put("phonecalls_in_cockpit", phonecalls_in_cockpit);
        contentResolver.insert(ServerProvider.SET_PHONECALLS_IN_COCKPIT_URI, values);
    }

    /**
     * Passes the connection timeout to the server provider.
     */
    private void setConnectionTimeout() {
        // Sent once before the first login attempt in doInBackground, so every port tried in the
        // rotation uses the same value.
        final int connection_timeout = 60000;

        final ContentValues values = new ContentValues();
        values.put("connection_timeout", connection_timeout);
        contentResolver.insert(ServerProvider.SET_CONNECTION_TIMEOUT_URI, values);
    }

    /**
     * Passes the selected semester (or the default one) to the server provider.
     */
    private void setSemesterGgguid() {
        String semesterGguid = (String) pref.getPreference(getUniquePrefKey("SEMESTER_GGUID"), "");

        if (Utility.isEmpty(semesterGguid)) {
            semesterGguid = CampusSemesterHelper.getDefaultSemester().gguid.idAsText;
            Preferences.getInstance(this).setPreference(getUniquePrefKey("SEMESTER_GGUID"), semesterGguid);
        }

        final ContentValues values = new ContentValues();
        values.put("semester_gguid", semesterGguid);
        contentResolver.insert(ServerProvider.SET_SEMESTER_GGUID_URI, values);
    }

    // =================================================================================================================

    private boolean createUserProfile(Context context) {
        // Returns false only when an IllegalStateException escapes. A JSONException while
        // serializing is logged and the method still returns true, after the profile has already
        // been stored on the application.
        boolean created = false;

        try {
            final UserProfile profile = new UserProfile();

            profile.setUserName(username_et.getText().toString());
            profile.setPassword(password_et.getText().toString());
            profile.setClient(client_et.getText().toString());
            profile.setHost(server_et.getText().toString());

            // An empty port leaves the profile's port unset. A non-numeric port is logged and also
            // left unset, without failing profile creation.
            final String port = port_et.getText().toString();
            if (port != null) {
                try {
                    if (!port.equals(""))
                        profile.setPort(Integer.parseInt(port));
                } catch (final NumberFormatException e) {
                    XrmLogger.logger().e("INVALID INT: " + port);
                }
            }

            profile.setPath(null);
            profile.setSSL(sslCheck.isChecked());

            // These defaults are kept when the account table returns no row. Otherwise only the
            // first row's values are used.
            String team_filter = "";
            String domainName = "";
            String display_name = "";
            String email_address = "";
            String description = "";
            Gguid gguidOfAddressRecord = Gguid.nullGguid;

            final Cursor c = this.managedQuery(
                    entities.account.getContentUri(),
                    new String[] {Account.GGUID.name, Account.DOMAINNAME.name, Account.DISPLAYNAME.name, Account.EMAILADDRESS.name, Account.DESCRIPTION.name, Account.GGUIDOFADDRESSRECORD.name},
                    null, null, null);

            if (c != null && c.getCount() > 0) {
                c.moveToFirst();

                team_filter = CursorUtility.getString(c, Account.GGUID.name);
                domainName = CursorUtility.getString(c, Account.DOMAINNAME.name);
                display_name = CursorUtility.getString(c, Account.DISPLAYNAME.name);
                email_address = CursorUtility.getString(c, Account.EMAILADDRESS.name);
                description = CursorUtility.getString(c, Account.DESCRIPTION.name);
                gguidOfAddressRecord = CursorUtility.getGguid(c, Account.GGUIDOFADDRESSRECORD.name);
            }

            profile.setGGUID(team_filter);
            profile.setGgiudOfAddressRecord(gguidOfAddressRecord);
            profile.setDomainName(domainName);
            profile.setDisplayName(display_name);
            profile.setEmailAddress(email_address);
            profile.setDescription(description);
            // The license flags are checked here and saved in the profile JSON.
            // loadUserProfileFromPreferences reads them back from there instead of checking again.
            profile.setExchangeConnectTaskLicensed(Utility.checkUserLicenseActivated("exchangeconnecttodo"));
            profile.setExchangeConnectAppointmentLicensed(Utility.checkUserLicenseActivated("exchangeconnectappointment"));

            profile.setPremiumLicensed(Utility.checkUserLicenseActivated("171"));

            profile.loadExchangeSyncLicense();

            // Starts the background loads only when online. The profile is stored below without
            // waiting for them.
            loadUgrListAndHintTextToProfile(profile);

            ((XRMApplication) getApplication()).storeUserProfile(profile);
            // Serialized under LAST_USER_PROFILE. loadUserProfileFromPreferences parses it during
            // the next relogin.
            pref.setPreference("LAST_USER_PROFILE", profile.toJSON().toString());

        } catch (final IllegalStateException e) {
            return created;
        } catch (final JSONException e) {
            XrmLogger.logger().e("createUserProfile(): " + e);
        }
        return true;
    }

    /**
     * Rebuilds the profile for a relogin from the JSON saved by createUserProfile plus the first
     * account row. It returns false when JSONObject cannot parse the stored text or an
     * IllegalStateException occurs. Keys missing from the JSON become empty strings or false
     * through optString and optBoolean.
     */
    private boolean loadUserProfileFromPreferences() {
        final UserProfile profile = new UserProfile();

        final String profileJson = (String) pref.getPreference("LAST_USER_PROFILE", "");

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(profileJson);
        } catch (final JSONException e1) {
            XrmLogger.logger().e("" + e1);
            return false;
        }

        profile.setUserName(jsonObj.optString("userName"));
        profile.setPassword(jsonObj.optString("password"));
        profile.setClient(jsonObj.optString("client"));
        profile.setHost(jsonObj.optString("host"));

        profile.setPath(null);

        loadUgrListAndHintTextToProfile(profile);

        boolean loaded = false;

        try {
            // SSL comes from the current checkbox state, not from the stored JSON.
            profile.setSSL(sslCheck.isChecked());

            String team_filter = "";
            String display_name = "";
            String domainName = "";
            String description = "";

            // Unlike createUserProfile, this reads only id, domain, display name and description.
            // Email and address record therefore stay unset on this path.
            final Cursor c = this.managedQuery(
                    entities.account.getContentUri(),
                    new String[] {Account.GGUID.name, Account.DOMAINNAME.name, Account.DISPLAYNAME.name, Account.DESCRIPTION.name},
                    null, null, null);

            if (c != null && c.getCount() > 0) {
                c.moveToFirst();

                team_filter = CursorUtility.getString(c, Account.GGUID.name);
                domainName = CursorUtility.getString(c, Account.DOMAINNAME.name);
                display_name = CursorUtility.getString(c, Account.DISPLAYNAME.name);
                description = CursorUtility.getString(c, Account.DESCRIPTION.name);
            }

            profile.setGGUID(team_filter);
            profile.setDisplayName(display_name);
            profile.setDomainName(domainName);
            profile.setDescription(description);

	            // License flags come from the stored JSON, so a relogin makes no new license
	            // check.
	            profile.setExchangeConnectTaskLicensed(jsonObj.optBoolean("isExchangeConnectTaskLicensed"));
	            profile.setExchangeConnectAppointmentLicensed(jsonObj.optBoolean("isExchangeConnectAppointmentLicensed"));

	            profile.setPremiumLicensed(jsonObj.optBoolean("isPremiumLicensed"));

	            ((XRMApplication) getApplication()).storeUserProfile(profile);

            loaded = true;

        } catch (final IllegalStateException e) {
        }
        return loaded;
    }

    /**
     * Runs loadDescriptions and then loadUgrList on a new thread and returns at once. When
     * offline, nothing is loaded.
     */
    private void loadUgrListAndHintTextToProfile(final UserProfile profile) {
        if (serverCalls.isOnline()) {
            new Thread(new Runnable() {
                public void run() {
                    profile.loadDescriptions();
                    profile.loadUgrList();
                }
            }).start();
        }
    }

    /**
     * On focus gain, if the device is online, AUTOLOGIN_FLAG is set and the stored app version
     * matches the installed one, it logs in again with the saved credentials. Otherwise, on the
     * first focus gain only, it either starts an automatic LoginTask or slides the form open.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "focus" + hasFocus);

        super.onWindowFocusChanged(hasFocus);

        final String currentAppVersion = (String) pref.getPreference("LAST_INSTALLED_APP_VERSION", "");
        final String lastInstallAppVersion = getAppVersion();

        // currentAppVersion holds the version saved at the last login and lastInstallAppVersion
        // the installed one. A relogin happens only when they are equal.
        if (serverCalls.isOnline() && hasFocus && isLoggedIn() && currentAppVersion.equals(lastInstallAppVersion)) {
            final ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            ServerCalls.setConnectivityManager(connMgr);

            boolean reloggedIn = false;
            try {
                // Called directly on the main thread. Any of the four caught exceptions leaves
                // reloggedIn false, and the form is opened instead.
                serverCalls.login(Binder.getCallingPid(), pref.getPreference("UserName", "").toString(), pref.getPreference("Password", "").toString(), false);
                reloggedIn = true;

            } catch (final IllegalStateException e) {
                XrmLogger.logger().e("" + e);
            } catch (final JSONException e) {
                XrmLogger.logger().e("" + e);
            } catch (final ServerException e) {
                XrmLogger.logger().e("" + e);
            } catch (final IOException e) {
                XrmLogger.logger().e("" + e);
            }

            // On success the profile is rebuilt from preferences and the form is skipped. The
            // boolean result of loadUserProfileFromPreferences is not checked.
            if (reloggedIn) {
                loadUserProfileFromPreferences();

                startXrmBrowser();
            } else {
                open(false);
            }
        } else if (hasFocus && checkAutologin) {
            // Cleared before branching, so later focus changes never start automatic login again
            // for this instance.
            this.checkAutologin = false;

            XrmLogger.logger().w("pref.getPreference(Constants.KEY_AUTO_LOGIN)" + pref.getPreference("SETTING_AUTO_LOGIN", false));
            XrmLogger.logger().w("pref.getPreference(Constants.KEY_LOGIN_FLAG)" + pref.getPreference("AUTOLOGIN_FLAG", false));

            // Automatic login needs both the SETTING_AUTO_LOGIN setting and AUTOLOGIN_FLAG. The
            // saved password is copied into the field because checkLogin and createUserProfile
            // read the password from the view.
            if ((Boolean) pref.getPreference("SETTING_AUTO_LOGIN", false) &&
                    (Boolean) pref.getPreference("AUTOLOGIN_FLAG", false)) {
                XrmLogger.logger().d("AUTOLOGIN -ON-");

                password_et.setText((String) pref.getPreference("Password", ""));
                this.async = new LoginTask(this, false);
                this.async.setLoginEventListener(this);
                this.async.execute();
            } else {
                XrmLogger.logger().d("AUTOLOGIN -OFF-");
                open(false);
            }
        }
    }

    /**
     * Reads only AUTOLOGIN_FLAG and makes no server call.
     */
    private boolean isLoggedIn() {
        return (Boolean) pref.getPreference("AUTOLOGIN_FLAG", false);
    }

    /**
     * Builds the same "name (vcode)" text as the version label in onCreate, for example "2.4
     * (v57)". If the package is not found, version stays null and build 0, giving "null (v0)".
     */
    public String getAppVersion() {
        final PackageManager pm = getPackageManager();
        final String pn = getPackageName();
        String version = null;
        int build = 0;
        try {
            version = pm.getPackageInfo(pn, 0).versionName;
            build = pm.getPackageInfo(pn, 0).versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            XrmLogger.logger().e("" + e);
        }

        final String fullAppVersion = version + " (v" + build + ")";
        return fullAppVersion;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        XrmLogger.logger().d("finishing()" + isFinishing());
    }

    @Override
    public void onConfigurationChanged(final android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

        // Only the country code is compared. A language change within the same country keeps the
        // screen, while a change of country finishes it.
        if (!this.starterLocale.equalsIgnoreCase(newConfig.locale.getCountry())) {
            finish();
        }

    }

    /**
     * Converts both screen sides to dp and classifies by the larger side only. 640x360dp gives a
     * phone, 1280x800dp a tablet, and a larger side of exactly 900dp counts as a tablet.
     */
    private boolean detectIfRunningOnPhone() {
        final Display display = getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        boolean is_phone;

        XrmLogger.logger().i("Screen:");

        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        XrmLogger.logger().i("* ScreenSize: " + width + "px x " + height + "px");

        final double smallerSideInDp = Graphics.convertPixelsToDp(Math.min(width, height));
        final double largerSideInDp = Graphics.convertPixelsToDp(Math.max(width, height));
        XrmLogger.logger().i("* SizeInDp: " + smallerSideInDp + "dp x " + largerSideInDp + "dp");

        is_phone = largerSideInDp < 900;    // devices whose larger side is below 900dp count as phones
        XrmLogger.logger().i("-> Device type is " + (is_phone ? "phone" : "tablet"));

        return is_phone;
    }

    /**
     * onPreExecute captures the typed port and the port list on the main thread. doInBackground
     * calls checkLogin and moves to the next port on network-type errors, and onPostExecute
     * reports the result and restores the form. running is the stop flag shared with forceStop;
     * once it is false, the loop ends and onPostExecute does nothing.
     */
    class LoginTask extends AsyncTask<Void, String, Void> {
        /**
         * Counts attempts. An attempt made with a port outside PORTS is not counted, so the loop
         * still reaches every listed port.
         */
        int tries = 0;
        protected boolean running;
        protected LoginEventListener listener;
        /**
         * Set by doInBackground on a retryable error. onPostExecute combines it with tries to tell
         * an exhausted rotation from a normal end.
         */
        boolean try_another_port;
        String error_code = null;
        /**
         * The port typed when the task started. It is restored to the field when the task is
         * stopped or the rotation runs out.
         */
        String original_port;
        String actual_port;
        /**
         * Either DEFAULT_PORTS or SSL_DEFAULT_PORTS, chosen from the checkbox in onPreExecute. Its
         * length is the attempt limit, five without SSL and two with it.
         */
        protected int[] PORTS;
        private Context mContext = null;
        /**
         * Passed to checkLogin and stored with the account as UNTRUSTED_CONNECT. It is true only
         * for the task started from the SSL dialog.
         */
        private boolean connectToUntrustedServer;
        private boolean loginSucceeded = false;

        public LoginTask(Context context, boolean connectToUntrustedServer) {
            mContext = context;
            this.connectToUntrustedServer = connectToUntrustedServer;
        }

        public void setLoginEventListener(final LoginEventListener eventListener) {
            this.listener = eventListener;
        }

        /**
         * Runs on the main thread before doInBackground, so the port and the SSL choice are read
         * from the views here and not later.
         */
        protected void onPreExecute() {
            this.running = true;

            PORTS = sslCheck.isChecked() ? SSL_DEFAULT_PORTS : DEFAULT_PORTS;
            tries = 0;

            original_port = port_et.getText().toString();

            actual_port = original_port;
            // show the login info after a delay
            messageToUIThread(baseHandler, Constants.TASK_ID_SET_LOGIN_INFO_VISIBILITY, View.VISIBLE, 15000);
            // The info text is set right away, but the panel appears only after 15000 ms.
            // forceHideLoginInfoAndReenableFormViews removes that pending message, so a login that
            // ends sooner never shows the panel.
            listener.onUpdate(Login.this.resources.getString(R.string.connecting_takes_longer_than_usual));
            final LinearLayout layout = (LinearLayout) findViewById(R.id.form_ll);
            // The form stays disabled during the attempt until onPostExecute, onCancelled or
            // forceStop enables it again.
            Utility.enableView(layout, false);

            xrmProgressBar.startAnimation();

            Compatibility.slipAnimation(isPhone, logoLayout, formLayout);

            XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, actual_port + " port");
        }

        /**
         * Performs the same cleanup as forceStop: it restores the typed port, unlocks the login
         * button, dismisses the progress bar, reopens the form and hides the info panel.
         */
        protected void onCancelled() {
            XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "");
            this.running = false;
            actual_port = original_port;
            messageToUIThread(baseHandler, Constants.TASK_ID_WRITE_BACK_ORIGINAL_PORT, actual_port);
            loginPressed = false;
            xrmProgressBar.dismiss();
            open(false);
            forceHideLoginInfoAndReenableFormViews();
        }

        /**
         * Any exception thrown in the loop ends it and is only printed. onPostExecute then works
         * with whatever error_code and port were last set.
         */
        protected Void doInBackground(final Void... params) {
            XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "");

            try {
                XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "setConnectionTimeout()");
                setConnectionTimeout();
                XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "setConnectionTimeout() DONE");

                // checkLogin returns null on success or an error code. The loop repeats while the
                // task is running, the last error was retryable, and tries is below PORTS.length.
                do {
                    this.try_another_port = false;

                    XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "checkLogin call " + actual_port + "port");
                    this.error_code = checkLogin(actual_port, connectToUntrustedServer);
                    XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "checkLogin return" + this.error_code);

                    this.tries++;

                    XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "tries:" + this.tries
                            + " error_code:" + this.error_code
                            + " isRunning?" + this.running);
                    // After a successful check, the access-rights list is fetched and its cursor
                    // closed. The profile is then created and the cockpit settings are pushed to
                    // ServerProvider.
                    if (this.error_code == null && this.running) {
                        listener.onUpdate(Login.this.resources.getString(R.string.connected_to_the_server) + " \u2714 \n" + Login.this.resources.getString(R.string.load_ugr_list));

                        XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "createUserProfile()");

                        Cursor accessRights = Entities.getInstance().dataObjectAccessRights.queryListNet(getBaseContext(), null, null, null, null, null);  // load the data object access rights after login
                        if (accessRights != null)
                            accessRights.close();

                        if (createUserProfile(mContext)) {
                            XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "createUserProfile() done");

                            setRowsPerPage();
                            XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "setRowsPerPage()");

                            setTasksInCockpit();
                            XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "setTasksInCockpit()");

                            setOnlyUnfinishedTasksInCockpit();
                            XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "setOnlyUnfinishedTasksInCockpit()");

                            setFinishedButOpenTasksInCockpit();
                            XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "setFinishedButOpenTasksInCockpit()");

                            setJobsInCockpit();
                            XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "setJobsInCockpit()");

                            setOpportunitiesInCockpit();
                            XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "setOpportunitiesInCockpit()");

                            setPhonecallsInCockpit();
                            XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "setPhonecallsInCockpit()");

                            // If forceStop ran during the profile and settings steps, nothing is
                            // saved and XRMBrowser is not started, although those steps have
                            // already run.
                            if (this.running) {
                                XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "Everything is OK! login()");
                                savePreferencesAndStartXRMBrowser();
                                loginSucceeded = true;
                                // Despite the constant's name, this sends actual_port, the port
                                // that just succeeded. After a rotation it can differ from the
                                // typed one.
                                messageToUIThread(baseHandler, Constants.TASK_ID_WRITE_BACK_ORIGINAL_PORT, actual_port);
                            }
                        }
                    } else {
                        if (this.error_code != null) {
                            // aborted-request ends the loop without a retry. Codes outside the
                            // listed network ones, such as invalid-credential, also end it and are
                            // reported by onPostExecute.
                            if (this.error_code.equals("aborted-request")) {
                                XrmLogger.logger().w("Login request was aborted: finish login thread");
                            } else if (this.error_code.equals("bad-request")
                                    || this.error_code.equals("unknown-host")
                                    || this.error_code.equals("timeout")
                                    || this.error_code.equals("connect")
                                    || this.error_code.equals("not-found")
                                    || this.error_code.equals("unknown")
                                    || this.error_code.equals("port-not-int")) {
                                this.try_another_port = true;

                                // port-not-int is handled as an empty port and restarts at
                                // PORTS[0]. Example with SSL off and 8080 typed: failures move on
                                // to 81, 82 and 83, then wrap to 80, and after the fifth failure
                                // tries reaches 5 and the loop stops.
                                String port = this.error_code.equals("port-not-int") ? null : actual_port;
                                try {
                                    int i_port;
                                    if (!Utility.isEmpty(port)) {
                                        i_port = Integer.parseInt(port);
                                        boolean found = false;
                                        for (int i = 0; i < PORTS.length; i++) {
                                            if (PORTS[i] == i_port) {
                                                // The modulo wraps the last entry back to the first,
                                                // so with SSL on, 8443 is followed by 443.
                                                i_port = PORTS[(i + 1) % PORTS.length];
                                                found = true;
                                                break;
                                            }
                                        }

                                        // A typed port not in PORTS, such as 9000, is replaced by
                                        // PORTS[0] and the attempt is uncounted. With SSL off this
                                        // gives six attempts in all: 9000, 80, 8080, 81, 82, 83.
                                        if (!found) {
                                            i_port = PORTS[0];
                                            tries--;
                                        }
                                    } else {
                                        i_port = PORTS[0];
                                        tries--;
                                    }

                                    actual_port = "" + i_port;

                                } catch (final NumberFormatException e) {
                                    XrmLogger.logger().e("INVALID INT: " + port);
                                }
                            }
                        }
                    }
                } while (this.running && this.try_another_port && this.tries < PORTS.length);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only a fully completed login marks the application as logged in. onCreate then skips
            // the form the next time this screen is created.
            if (loginSucceeded)
                XRMApplication.loggedIn = true;

            return null;
        }

        protected void onProgressUpdate(final String... values) {
            XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "");
        }

        /**
         * Skipped entirely when the task was stopped, since forceStop has already restored the
         * form. On success the form is not reopened, because XRMBrowser is starting.
         */
        protected void onPostExecute(final Void result) {
            XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "");
            if (this.running) {
                // The field shows the last port tried, unless the rotation ran out with a
                // retryable error. In that case the typed port comes back.
                if (!this.try_another_port || this.tries < PORTS.length) {
                    messageToUIThread(baseHandler, Constants.TASK_ID_WRITE_ORIGINAL_PORT, actual_port);
                } else {
                    actual_port = original_port;
                    messageToUIThread(baseHandler, Constants.TASK_ID_WRITE_BACK_ORIGINAL_PORT, actual_port);
                }

                if (this.error_code != null) {
                    listener.onError(this.error_code);
                    open(false);
                }

                xrmProgressBar.dismiss();

                loginPressed = false;

                forceHideLoginInfoAndReenableFormViews();
            }
        }

        /**
         * Called from the cancel button on the main thread. Clearing running makes the background
         * loop stop after its current checkLogin and makes onPostExecute skip its cleanup, so the
         * cleanup here replaces it.
         */
        public void forceStop() {
            XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "");
            if (this.running) {
                this.running = false;
                actual_port = original_port;
                messageToUIThread(baseHandler, Constants.TASK_ID_WRITE_BACK_ORIGINAL_PORT, actual_port);
                loginPressed = false;
                xrmProgressBar.dismiss();
                open(false);
                messageToUIThread(baseHandler, Constants.TASK_ID_SET_LOGIN_INFO_VISIBILITY, View.GONE);
                Utility.enableView((LinearLayout) findViewById(R.id.form_ll), true);
            }
        }
    }

    /**
     * Checks the port and writes the server row and then the account row through the
     * ContentResolver. It returns the provider's error code, or null when the account insert
     * returns no Uri. It produces no-internet-connection and port-not-int itself, and uses unknown
     * when the error row cannot be read.
     */
    private String checkLogin(final String actual_port, boolean connectToUntrustedServer) {
        final ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        ServerCalls.setConnectivityManager(connMgr);
        if (!serverCalls.isOnline()) {
            return "no-internet-connection";
        } else {
            // CHECK LOGIN FORM --------------------------
            String error_code = null;
            // The port must parse as 1 to 65535 once newlines are removed. "0", "70000" or "abc"
            // all give port-not-int.
            final String portValue = actual_port.replace("\n", "");
            try {
                final int port = Integer.parseInt(portValue);
                if (port < 1 || port > 65535) {
                    return "port-not-int";
                }
            } catch (final NumberFormatException e) {
                return "port-not-int";
            }

            controller.clearOnLogin();

            final ContentValues values = new ContentValues();
            String host = server_et.getText().toString().replaceAll(" ", "").replaceAll("/pia/", "/").replaceAll("/rest/", "/").replaceAll(":8080", "").replaceAll("genesisrest.svc", "");
            if (host.contains("http://")) {
                host = host.substring(host.indexOf("http://") + 7);
            }
            if (host.contains("https://")) {
                host = host.substring(host.indexOf("https://") + 8);
            }
            host = host.replaceAll("/", "").replace("\n", "");
            values.put(Server.HOST.name, (sslCheck.isChecked() ? "https://" : "http://") + host);
            XrmLogger.logger().i(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "host: " + host);

            values.put(Server.PORT.name, portValue);
            String path;
            // With HAS_PATH the typed path is trimmed and forced to end in "/rest": "/crm" and
            // "/crm/" both become "/crm/rest", while "/crm/rest" is kept. Without HAS_PATH the
            // fixed "genesisrest.svc" is sent.
            if (SmartDesignProduct.HAS_PATH) {
                path = path_et.getText().toString().trim();
                if (!path.endsWith("/rest")) {
                    if (path.endsWith("/")) {
                        path += "rest";
                    } else {
                        path += "/rest";
                    }
                }
                path = path.replace("\n", "");
            } else {
                path = "genesisrest.svc";
            }
            values.put(Server.PATH.name, path);

            values.put(Server.CLIENT.name, client_et.getText().toString().replace("\n", ""));

            XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "cr.insert(server)");
            // The server row is written before the account row, and the account insert yields the
            // error Uri read below.
            contentResolver.insert(entities.server.getContentUri(), values);
            XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "cr.insert(server) DONE");

            final ContentValues values1 = new ContentValues();
            values1.put(Account.USERNAME.name, username_et.getText().toString().replace("\n", ""));
            values1.put(Account.PASSWORD.name, password_et.getText().toString().replace("\n", ""));
            // False for normal attempts. The retry from the SSL dialog sends true.
            values1.put(Account.UNTRUSTED_CONNECT.name, connectToUntrustedServer);

            XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "cr.insert(account)");
            final Uri error_uri = contentResolver.insert(entities.account.getContentUri(), values1);
            XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "cr.insert(account) DONE");

            // A non-null Uri points at an error log entry. An empty result and a null code both
            // map to unknown, which doInBackground treats as retryable.
            if (error_uri != null) {
                final Cursor c = contentResolver.query(error_uri, new String[] {ErrorLog.CODE.name}, null, null, null);
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    error_code = CursorUtility.getString(c, ErrorLog.CODE.name);
                    XrmLogger.logger().d(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "ERROR CODE: " + error_code);
                    error_code = error_code != null ? error_code : "unknown";
                } else {
                    error_code = "unknown";
                }
                if (c != null)
                    c.close();
            }
            return error_code;
        }
    }

    // =================================================================================================================

    public static String getUniquePrefKey(final String prefix) {
        final UserProfile userProfile = XRMApplication.getAppInjector().getInstance(UserProfile.class);
        return userProfile.getUniquePrefKey(prefix);
    }

    /**
     * Removes a still-pending show-info message first, so the delayed VISIBLE posted in
     * onPreExecute cannot arrive after this GONE.
     */
    private void forceHideLoginInfoAndReenableFormViews() {
        baseHandler.removeMessages(Constants.TASK_ID_SET_LOGIN_INFO_VISIBILITY);
        messageToUIThread(baseHandler, Constants.TASK_ID_SET_LOGIN_INFO_VISIBILITY, View.GONE);
        Utility.enableView((LinearLayout) findViewById(R.id.form_ll), true);
    }

    // =================================================================================================================
    // LoginEventListener method implementations

    @Override
    public void onBegin() {
        XrmLogger.logger().v("");
    }

    @Override
    public void onCancel() {
        XrmLogger.logger().w("");
    }

    /**
     * Called from both the main and the background thread. The text reaches info_tv through
     * baseHandler either way.
     */
    @Override
    public void onUpdate(final String progress) {
        XrmLogger.logger().w(Configuration.LOGGING_DETAILED_LOGIN_FLOW, progress);
        messageToUIThread(baseHandler, Constants.TASK_ID_SET_LOGIN_INFO_TEXT, progress);
    }

    @Override
    public void onFinished() {
        XrmLogger.logger().v("");
    }

    /**
     * aborted-request shows nothing. low-server-version offers the store dialog,
     * ssl-peer-unverified offers the connect-anyway dialog, and every other code gets a plain
     * message with a title and text from the two lookups below.
     */
    @Override
    public void onError(final String errorCode) {
        if (errorCode != null && !errorCode.equals("aborted-request")) {
            final String errorTitle = getErrorTitleToCode(errorCode);
            final String errorMsg = getErrorMessageToCode(errorCode);

            if (errorCode.equals("low-server-version")) {
                showDownloadPrevVersionDialog(errorTitle, errorMsg);
            } else if (errorCode.equals("ssl-peer-unverified")) {
                showSSLUnverifiedDialog(errorTitle, errorMsg);
            } else {
                showInformationDialog(errorTitle, errorMsg);
            }
        }
    }

    /**
     * Falls back to the generic login-failed title. Four codes get their own title, and two of
     * those share the plain error title.
     */
    private String getErrorTitleToCode(final String errorCode) {
        String errorTitle = getString(R.string.error_login_failed);

        if (errorCode.equals("no-internet-connection")) {
            errorTitle = getString(R.string.error_login_conn_interrupted);
        } else if (errorCode.equals("lowe-than-min-supported-server-version")) {
            errorTitle = getString(R.string.error);
        } else if (errorCode.equals("low-server-version")) {
            errorTitle = getString(R.string.error);
        } else if (errorCode.equals("ssl-peer-unverified")) {
            errorTitle = getString(R.string.error_xrm_failure_reason_ssl_peer_unverified_title);
        }

        return errorTitle;
    }

    /**
     * Most codes append a line to the general error text; timeout, for instance, gives the general
     * text, a newline, then the timeout text. Unlisted codes get the general text alone.
     * low-server-version replaces the general text with the requirement, the server version and a
     * download question.
     */
    private String getErrorMessageToCode(final String errorCode) {
        String errorMsg = getString(R.string.error_general);
        if (errorCode.equals("invalid-credential")) {
            errorMsg += "\n";
            errorMsg += getString(R.string.error_credentials);
        } else if (errorCode.equals("unknown-host")) {
            errorMsg += "\n";
            errorMsg += getString(R.string.error_no_host);
        } else if (errorCode.equals("timeout")) {
            errorMsg += "\n";
            errorMsg += getString(R.string.error_timeout);
        } else if (errorCode.equals("url-format")) {
            errorMsg += "\n";
            errorMsg += getString(R.string.error_url_format);
        } else if (errorCode.equals("invalid-licence")) {
            errorMsg += "\n";
            errorMsg += getString(R.string.error_license);
        } else if (errorCode.equals("no-internet-connection")) {
            errorMsg += "\n";
            errorMsg += getString(R.string.error_no_internet_connection);
        } else if (errorCode.equals("lowe-than-min-supported-server-version")) {
            errorMsg += "\n";

            final String appNameAndVersion = getAppNameAndMinimumServerVersion();
            errorMsg += getString(R.string.requires_minimum_server_version, appNameAndVersion);
        } else if (errorCode.equals("low-server-version")) {
            final String appNameAndVersion = getAppNameAndMinimumServerVersion();

            errorMsg = getString(R.string.requires_minimum_server_version, appNameAndVersion);
            errorMsg += " " + getString(R.string.other_app_in_playstore, serverCalls.getServerVersionString(Binder.getCallingPid()));
            errorMsg += "\n\n" + getString(R.string.download_it_question);
        } else if (errorCode.equals("ssl-peer-unverified")) {
            errorMsg += "\n";
            errorMsg += getString(R.string.error_xrm_failure_reason_ssl_peer_unverified_message, server_et.getText().toString());
        }

        return errorMsg;
    }

    /**
     * Uses the first entry of SUPPORTED_SERVER_VERSIONS. With minimums 5, 2 and 1 the result is
     * the app name followed by " 5.2.1".
     */
    private String getAppNameAndMinimumServerVersion() {
        final String appName = getString(R.string.app_name);
        return appName + " " + SmartDesignProduct.SUPPORTED_SERVER_VERSIONS[0].minProductVersion + "." +
                SmartDesignProduct.SUPPORTED_SERVER_VERSIONS[0].minMajor + "." +
                SmartDesignProduct.SUPPORTED_SERVER_VERSIONS[0].minMinor;
    }

    /**
     * Shown only while activityVisible is true. Yes runs downloadPrevVersion and No does nothing.
     */
    private void showDownloadPrevVersionDialog(final String title, final String message) {
        if (activityVisible) {
            final MessageDialog dialog = createDownloadPrevVersionDialog(title, message);
            dialog.show(this.getSupportFragmentManager());
        }
    }

    private MessageDialog createDownloadPrevVersionDialog(final String title, final String message) {
        final MessageDialog dialog = new MessageDialog();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.addXButtonToTop();
        dialog.addYesButton(createDownloadPrevVersionCommand());
        dialog.addNoButton(new NullCommand());
        return dialog;
    }

    private Command createDownloadPrevVersionCommand() {
        final Command command = new Command() {
            @Override
            public void execute() {
                downloadPrevVersion();
            }
        };
        return command;
    }

    private void downloadPrevVersion() {
        final ExternalAppHandler externalAppHandler = new ExternalAppHandler(Login.this);
        // The result of checkServerVersion is used as an index into SUPPORTED_SERVER_VERSIONS to
        // pick the package to open in the store.
        final String packageNameToOpen = SmartDesignProduct.SUPPORTED_SERVER_VERSIONS[serverCalls.checkServerVersion(Binder.getCallingPid())].packageName;
        externalAppHandler.openConcreteAppInPlayStore(packageNameToOpen);
    }

    private void showSSLUnverifiedDialog(final String title, final String message) {
        if (activityVisible) {
            MessageDialog dialog = createSSLUnverifiedDialog(title, message);
            dialog.show(this.getSupportFragmentManager());
        }
    }

    /**
     * Offers a connect button that retries the login with the untrusted-connection flag, plus a
     * cancel button.
     */
    private MessageDialog createSSLUnverifiedDialog(final String title, final String message) {
        final MessageDialog dialog = new MessageDialog();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.addXButtonToTop();
        dialog.addButton(getString(R.string.error_xrm_failure_reason_ssl_peer_unverified_btn_connect), createSSLUnverifiedDialogCommand());
        dialog.addCancelButton();
        return dialog;
    }

    /**
     * Starts a fresh LoginTask with connectToUntrustedServer set to true and replaces async, so
     * the cancel button then stops this new task.
     */
    private Command createSSLUnverifiedDialogCommand() {
        final Command command = new Command() {
            @Override
            public void execute() {
                Login.this.async = new LoginTask(Login.this, true);
                Login.this.async.setLoginEventListener(Login.this);
                Login.this.async.execute();
            }
        };
        return command;
    }

    /**
     * This plain message dialog does not check activityVisible before it is shown.
     */
    private void showInformationDialog(final String title, final String message) {
        final MessageDialog dialog = MessageDialog.createMessageOnlyDialog(title, message);
        dialog.show(this.getSupportFragmentManager());
    }

    /**
     * Converts the stored pixel width to dp, subtracts 130 and 150 dp for the fixed buttons,
     * divides by MAX_TAB_WIDTH_DP, truncates, then caps the result at MAX_TAB_NUMBER. On a
     * 1280dp-wide screen, 1000dp remain to be divided among the tabs.
     */
    public static int maxTabCount() {
        int maxTabCount = (int) ((Graphics.convertPixelsToDp(widthPixels) - HOME_AND_BACK_BUTTON_SIZE_IN_DP - LOGOUT_BUTTON_PLACEHOLDER_SIZE_IN_DP) / Constants.MAX_TAB_WIDTH_DP);
        return Math.min(Constants.MAX_TAB_NUMBER, maxTabCount);
    }

    /**
     * @param visible the activityVisible to set
     */
    public static void setActivityVisible(boolean visible) {
        Login.activityVisible = visible;
    }

    /**
     * @return the activityVisible
     */
    public static boolean isActivityVisible() {
        return Login.activityVisible;
    }

    /**
     * The visibility flag follows resume and pause, so the download and SSL dialogs are suppressed
     * while this screen is not in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Login.setActivityVisible(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Login.setActivityVisible(false);
    }
}
