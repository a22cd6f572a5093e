/*
 * Builds the settings screen and writes the user's choices back to per-login preferences.
 * onActivityCreated fetches the preference store from the controller and then runs a fixed series
 * of init steps. Those steps fill the inflated layout with the start-app choice, the cockpit
 * checkboxes, auto-login, cache clearing, server and app version details, and the phone-call
 * calendar toggle. Checkbox and dialog listeners store each change; the cockpit options also
 * insert the new value at a ServerProvider URI and then refresh the cockpit. The tasks checkbox
 * shows or hides its two dependent checkboxes by posting a message to a Handler, and onDestroyView
 * drops the view references.
 */
package de.fentaro.gwx5.fragment;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.inject.Inject;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.Preferences;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.SmartDesignProduct;
import de.fentaro.gwx5.activity.Login;
import de.fentaro.gwx5.application.Application;
import de.fentaro.gwx5.cache.FileCache;
import de.fentaro.gwx5.cache.MemoryCache;
import de.fentaro.gwx5.cache.ThumbnailMemoryCache;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.command.wrapper.CommandWrapperClickListener;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.fragment.contentloaders.SingleSelectListContentLoader;
import de.fentaro.gwx5.fragment.dialog.flexible.ListDialog;
import de.fentaro.gwx5.fragment.dialog.flexible.MessageDialog;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.provider.DatabaseHelper;
import de.fentaro.gwx5.provider.ServerProvider;
import de.fentaro.gwx5.util.CampusSemester;
import de.fentaro.gwx5.util.CampusSemesterHelper;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingsFragment extends FragmentBase {

	private static final int RELOAD_SCHEMAS = 1;
	private static final int RELOAD_UGR = 2;
	private static final int CLEAR_CACHE = 3;
	/**
	 * Message codes handled by handler: the tasks checkbox posts one of these two so its two
	 * dependent checkboxes appear or disappear along with it.
	 */
	private static final int ACTIVATE_ONLY_UNFINISHED_CB = 6;
	private static final int DEACTIVATE_ONLY_UNFINISHED_CB = 7;

	/**
	 * The two task sub-options. They are assigned in initOnlyOpenTasksCheckbox and
	 * initFinishedButOpenTasksCheckbox and are later read by handler, so both must be found before
	 * the tasks checkbox is toggled.
	 */
	private CheckBox only_unfinished;
	private CheckBox finished_but_open;

	private Preferences pref;
	private Button semesterButton;

	public static SettingsFragment newInstance()
	{
		return new SettingsFragment();
	}

	/**
	 * Sets the per-login "don't ask" flags for leaving and deleting back to false, so those
	 * confirmations are shown again. Each flag is committed in its own edit, and the clear-cache
	 * command calls this before anything is cleared.
	 */
	protected void resetWarnings()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.edit().putBoolean(Login.getUniquePrefKey("SETTING_LEAVE_APP_DONT_ASK"), false).commit();
		prefs.edit().putBoolean(Login.getUniquePrefKey("SETTING_DELETE_APP_DONT_ASK"), false).commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The store is fetched here and again in onActivityCreated; the init steps all read
		// through pref.
		pref = controller.getPreferences();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The base class's view supplies the frame. The settings layout is inflated without being
		// attached, then added into the frame's fragmentContent container, and the outer frame
		// view is what this method returns.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		View v = inflater.inflate(R.layout.fragment_settings, container, false);
		
		
        ((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Refreshed before the init steps run, because every one of them reads or writes through
		// pref.
		pref = controller.getPreferences();
		
		deviceSpecificInitialization();

		initSemesterSelection();
		initStartAppSettings();
		// This must follow deviceSpecificInitialization and precede nothing that depends on it;
		// inside it, the four checkbox steps set dashboardHeaderNeeded before the header's
		// visibility is decided.
		initDashboardSettings();
		initAutoLoginSettings();

		initCacheSettings();

		initServerInfo();
		initAppVersion();

		initShowPhonecallsSettings();
		initShowHideOtherSettingsButton();
	}

	protected void initTenant() 
	{
		TextView tenantTv = (TextView) view.findViewById(R.id.setting_tenant);
		tenantTv.setText(controller.getUserProfile().getClient());
	}

	protected void initLoggedInUser() 
	{
		TextView loggedInUserTv = (TextView) view.findViewById(R.id.setting_logged_in_user);
		loggedInUserTv.setText(controller.getUserProfile().getUserName());
	}

	/**
	 * Finds the stored start-app id among the product's start apps and puts that app's name on the
	 * button. The apps list and the button are kept in fields because the selector dialog and
	 * onStartAppSelect reuse them.
	 */
	private void initStartAppSettings()
	{
		// Falls back to the product's default app id when nothing has been stored for this login
		// yet.
		int startupAppID = (Integer) pref.getPreference(PREFERENCE_KEY_START_APP, SmartDesignProduct.getDefaultAppId());

		apps = smartDesignProduct.getStartApps();

		startupApplicationButton = (Button) view.findViewById(R.id.setting_startup_application);
		
		String startAppButtonText = null;
		
		for (Application app : apps)
		{
			if (startupAppID == app.getAppId())
			{
				startAppButtonText = app.getName();
				break;
			}
		}
		
		// No listed app has the stored id. The name is then taken from the dashboard_apps array,
		// using the id as the index, so the id must be a valid index into that array. For example,
		// id 3 with no match shows dashboard_apps[3] inside the no_access_to_open text.
		if (startAppButtonText == null)
		{
			String appName = context.getResources().getStringArray(R.array.dashboard_apps)[startupAppID];
			startAppButtonText = context.getString(R.string.no_access_to_open, appName); 

		}
		
		startupApplicationButton.setText(startAppButtonText);
		startupApplicationButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showStartAppSelectorDialog();
			}
		});
	}
	
	private List<Application> apps;
	
	private Button startupApplicationButton;

	/**
	 * Offers the app names as a single-select list, with each name used as both key and value. The
	 * chosen name reaches onStartAppSelect through the command, and the dialog closes as soon as
	 * something is selected.
	 */
	private void showStartAppSelectorDialog()
	{
		final ListDialog dialog = new ListDialog();
		dialog.setTitle(getString(R.string.setting_startup_application));
		dialog.setContentLoader(new SingleSelectListContentLoader(Utility.toIdenticalMap(getAppNames()), createAppSelectCommand()));
		dialog.dismissOnSelect();
        dialog.show(getFragmentManager());
	}

	/**
	 * Sorts the apps field itself in place, by name, before copying out the names. Any later loop
	 * over apps therefore sees this sorted order too.
	 */
	private ArrayList<String> getAppNames()
	{
		Collections.sort(apps, SortByAppName);
		
		ArrayList<String> appNames = new ArrayList<String>();
		
		for(int i=0; i<apps.size(); i++)
			appNames.add(apps.get(i).getName());
		
		return appNames;
	}

	private ParametrizedCommand<String> createAppSelectCommand()
	{
		return new ParametrizedCommand<String>()
		{
			@Override
			protected void execute(String parameter)
			{
				onStartAppSelect(parameter);
			}
		};
	}

	/**
	 * Compares names with String.compareTo, which is case-sensitive: "Zeta" sorts before "alpha"
	 * because uppercase letters come first.
	 */
	public static Comparator<Application> SortByAppName	= new Comparator<Application>()
														{
															@Override
															public int compare(Application app1, Application app2)
															{
																String appName1 	= app1.getName();
																String appName2 	= app2.getName();
																
																return appName1.compareTo(appName2);
															}
													};
	

	/**
	 * Maps the selected name back to an app; the first app whose name equals it wins. When no app
	 * matches, the id stays 0 and the name stays empty.
	 */
	private void onStartAppSelect(String selectedValue)
	{
		int startupAppID 			= 0;
		String startupAppName		= "";
		
		for (Application app : apps)
		{
			if (app.getName().equals(selectedValue))
			{
				startupAppID 		= app.getAppId();
				startupAppName		= app.getName();

				break;
			}
		}

		// Writes only when the chosen id differs from the stored one, which is the default id when
		// nothing is stored. For example, stored 2 and chosen 5 sets both the per-login key and
		// the plain SETTING_START_APP key to 5, then relabels the button; choosing 2 again changes
		// nothing.
		if (((Integer) pref.getPreference(PREFERENCE_KEY_START_APP, SmartDesignProduct.getDefaultAppId())) != startupAppID)
		{
			pref.setPreference(PREFERENCE_KEY_START_APP, startupAppID);
			pref.setPreference("SETTING_START_APP", startupAppID);
			
			startupApplicationButton.setText(startupAppName);
		}
	}

	/**
	 * On phones the in-layout header is hidden and the phone navigation bar is set up in its
	 * place; on other devices the header's title is set to the settings string.
	 */
	private void deviceSpecificInitialization()
	{
		if (isPhone)
		{
			view.findViewById(R.id.settings_header).setVisibility(View.GONE);
			setupPhoneNavigationBar();
		}
		else
		{
			((TextView) view.findViewById(R.id.textFragmentName)).setText(R.string.settings);
		}
	}
	
	/**
	 * Hides the whole semester block and wires nothing inside it.
	 */
	private void initSemesterSelection()
	{
		view.findViewById(R.id.semester_selection_block).setVisibility(View.GONE);
	}

	/**
	 * Package-visible so that SemesterSelectorClickListener can call it. It lists semester names
	 * keyed by themselves and routes the chosen name to onSemesterSelect, closing the dialog on
	 * selection.
	 */
	final void showSemesterSelectorDialog()
	{
		final ListDialog dialog = new ListDialog();
		dialog.setTitle(getString(R.string.semester_selection));
		
		dialog.setContentLoader(new SingleSelectListContentLoader(Utility.toIdenticalMap(getSemesters()), createSemesterSelectCommand()));
		dialog.dismissOnSelect();

        dialog.show(getFragmentManager());
	}
	
	/**
	 * Copies the semester names in whatever order CampusSemesterHelper currently holds them;
	 * loadSemesters sorts that list in descending order.
	 */
	private ArrayList<String>  getSemesters()
	{
		final ArrayList<CampusSemester> semesters = CampusSemesterHelper.getSemesters();
		
		ArrayList<String> values = new ArrayList<String>();
		
		for(int i=0; i<semesters.size(); i++)
			values.add(semesters.get(i).name);
		
		return values;
	}
	
	private ParametrizedCommand<String> createSemesterSelectCommand() 
	{
		return new ParametrizedCommand<String>()
		{
			@Override
			protected void execute(String parameter)
			{
				onSemesterSelect(parameter);
			}
		};
	}

	/**
	 * Turns the selected name into its semester's gguid text and compares it with the stored
	 * gguid, or with the default semester's gguid when none is stored. Only a real change stores
	 * the new gguid, inserts it through setSelectedSemester and relabels the semester button.
	 */
	private void onSemesterSelect(String selectedValue) 
	{
        String selectedSemester = CampusSemesterHelper.getSemesterByName(selectedValue).gguid.idAsText;
        String currentSemester = (String) pref.getPreference(PREFERENCE_KEY_SEMESTER_GGUID, CampusSemesterHelper.getDefaultSemester().gguid.idAsText);
        
        if(!currentSemester.equals(selectedSemester))
        {
        	pref.setPreference(PREFERENCE_KEY_SEMESTER_GGUID, CampusSemesterHelper.getSemesterByName(selectedValue).gguid.idAsText);
        	
        	setSelectedSemester();
			setSemesterButtonText();
        }
    }

	/**
	 * Each of the four checkbox steps sets dashboardHeaderNeeded when its box ends up visible. The
	 * cockpit header is shown if at least one of them did and hidden otherwise.
	 */
	private void initDashboardSettings() 
	{
		initTasksSettings();
		initJobsCheckbox();
		initOpportunitiesCheckbox();
		initPhonecallsCheckbox();
		
		
		TextView header = (TextView) view.findViewById(R.id.setting_cockpit_display_header);
        
        header.setVisibility(dashboardHeaderNeeded ? View.VISIBLE : View.GONE);
	}

	private void initAutoLoginSettings()
	{
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.setting_auto_login);
		// The stored state is restored before the listener is attached, so restoring it writes
		// nothing back. Each later toggle is stored under both the per-login key and the plain
		// SETTING_AUTO_LOGIN key.
		checkBox.setChecked((Boolean) pref.getPreference(PREFERENCE_KEY_AUTO_LOGIN, false));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				pref.setPreference(PREFERENCE_KEY_AUTO_LOGIN, isChecked);
				pref.setPreference("SETTING_AUTO_LOGIN", isChecked);
			}
		});
	}

	/**
	 * Without phone-call permission, the header and the checkbox are both hidden and no listener
	 * is attached. With permission, the box shows the stored flag (default false) and every toggle
	 * stores the new value.
	 */
	private void initShowPhonecallsSettings()
	{
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.setting_show_phonecalls_in_calendar);
		
		if (!entities.phonecall.hasPermission())
		{
			final TextView header = (TextView) view.findViewById(R.id.setting_show_phonecalls_header);
			
			header.setVisibility(View.GONE);
			checkBox.setVisibility(View.GONE);
		}
		else
		{
			checkBox.setChecked((Boolean) pref.getPreference(PREFERENCE_KEY_SHOW_PHONE_CALLS_IN_CALENDAR, false));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					pref.setPreference(PREFERENCE_KEY_SHOW_PHONE_CALLS_IN_CALENDAR, isChecked);
				}
			});
		}
	}

	private void initCacheSettings()
	{
		initClearCacheButton();
	}

	private void initServerInfo()
	{
		initServerName();
		initServerSSL();
		initServerPort();
		initServerVersion();
	}
	
	/**
	 * A click reveals the other-settings section and hides this button. Both views are looked up
	 * through getView() at click time, and any exception is only printed.
	 */
	private void initShowHideOtherSettingsButton() 
	{
		final Button button = (Button) view.findViewById(R.id.setting_other_settings_button);
		
		button.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				try
				{
					hideItem(R.id.setting_other_settings_button);
					showItem(R.id.setting_other_settings_section);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
			private void showItem(int id)
			{
				getView().findViewById(id).setVisibility(View.VISIBLE);
			}
			
			private void hideItem(int id)
			{
				getView().findViewById(id).setVisibility(View.GONE);
			}
		});
	}
	
	private void initTasksSettings()
	{
		initTasksCheckbox();
		initOnlyOpenTasksCheckbox();
		initFinishedButOpenTasksCheckbox();
	}

	/**
	 * The box is visible only when HAS_APPLICATION[5] is set and the task entity has permission. A
	 * visible box marks the cockpit header as needed.
	 */
	private void initTasksCheckbox()
	{
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.setting_display_tasks);
		checkBox.setChecked((Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_TASKS, false));
        checkBox.setVisibility(SmartDesignProduct.HAS_APPLICATION[5] && entities.task.hasPermission() ? View.VISIBLE : View.GONE);
        if(checkBox.getVisibility() == View.VISIBLE)
        	dashboardHeaderNeeded = true;
        
		// On toggle: store the flag, push it to the provider, refresh the cockpit, then post a
		// message to handler. For example, checking the box posts ACTIVATE_ONLY_UNFINISHED_CB,
		// which makes both sub-option boxes visible.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				pref.setPreference(PREFERENCE_KEY_DISPLAY_TASKS, isChecked);
				setTasksInCockpit();
				refreshCockpit();
				int i = isChecked ? ACTIVATE_ONLY_UNFINISHED_CB : DEACTIVATE_ONLY_UNFINISHED_CB;
				messageToUIThread(handler, i, null);
			}
		});
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * constructs the fragment. It changes the visibility of only_unfinished and finished_but_open
	 * together and ignores every other message code.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ACTIVATE_ONLY_UNFINISHED_CB:
					only_unfinished.setVisibility(View.VISIBLE);
					finished_but_open.setVisibility(View.VISIBLE);
					break;
				case DEACTIVATE_ONLY_UNFINISHED_CB:
					only_unfinished.setVisibility(View.GONE);
					finished_but_open.setVisibility(View.GONE);
					break;
			}
		}
	};

	/**
	 * Starts visible only when the stored tasks flag is true (default false), which matches the
	 * state that handler later toggles.
	 */
	private void initOnlyOpenTasksCheckbox()
	{
		only_unfinished = (CheckBox) view.findViewById(R.id.setting_display_only_unfinished_tasks);
		only_unfinished.setChecked((Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_ONLY_OPEN_TASKS, false));
		only_unfinished.setVisibility((Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_TASKS, false) ? View.VISIBLE : View.GONE);

		// Each toggle stores the flag, inserts it at its provider URI and refreshes the cockpit.
		only_unfinished.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				pref.setPreference(PREFERENCE_KEY_DISPLAY_ONLY_OPEN_TASKS, isChecked);
				setOnlyUnfinishedTasksInCockpit();
				refreshCockpit();
			}
		});
	}

	private void initFinishedButOpenTasksCheckbox() 
	{
		finished_but_open = (CheckBox) view.findViewById(R.id.setting_display_finished_but_open_tasks);
		finished_but_open.setChecked((Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_FINISHED_BUT_OPEN_TASKS, false));
		// Visibility follows the stored tasks flag, the same way as for only_unfinished, so the
		// two sub-options always start in the same state.
		finished_but_open.setVisibility((Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_TASKS, false) ? View.VISIBLE : View.GONE);
		finished_but_open.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				pref.setPreference(PREFERENCE_KEY_DISPLAY_FINISHED_BUT_OPEN_TASKS, isChecked);
				setFinishedButOpenTasksInCockpit();
				refreshCockpit();
			}
		});
	}

	/**
	 * Here visibility is set before the checked state, unlike in the tasks box. The listener is
	 * still attached last, so restoring the state triggers no write.
	 */
	private void initJobsCheckbox()
	{
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.setting_display_jobs);
        checkBox.setVisibility(SmartDesignProduct.HAS_APPLICATION[7] && entities.job.hasPermission() ? View.VISIBLE : View.GONE);
        if(checkBox.getVisibility() == View.VISIBLE)
        	dashboardHeaderNeeded = true;
        
		checkBox.setChecked((Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_JOBS, false));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				pref.setPreference(PREFERENCE_KEY_DISPLAY_JOBS, isChecked);
				setJobsInCockpit();
				refreshCockpit();
			}
		});
	}

	/**
	 * The box is shown only for HAS_APPLICATION[4] together with opportunity permission. Toggling
	 * it follows the same store, insert and refresh path as the other cockpit boxes.
	 */
	private void initOpportunitiesCheckbox()
	{
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.setting_display_opportunities);
        checkBox.setVisibility(SmartDesignProduct.HAS_APPLICATION[4] && entities.opportunity.hasPermission() ? View.VISIBLE : View.GONE);
        if(checkBox.getVisibility() == View.VISIBLE)
        	dashboardHeaderNeeded = true;
        
		checkBox.setChecked((Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_OPPORTUNITIES, false));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				pref.setPreference(PREFERENCE_KEY_DISPLAY_OPPORTUNITIES, isChecked);
				setOpportunitiesInCockpit();
				refreshCockpit();
			}
		});
	}

	/**
	 * The box is shown only for HAS_APPLICATION[8] together with phone-call permission, and
	 * toggling it follows the same store, insert and refresh path.
	 */
	private void initPhonecallsCheckbox()
	{
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.setting_display_phonecalls);
        checkBox.setVisibility(SmartDesignProduct.HAS_APPLICATION[8] && entities.phonecall.hasPermission() ? View.VISIBLE : View.GONE);
        if(checkBox.getVisibility() == View.VISIBLE)
        	dashboardHeaderNeeded = true;
        
		checkBox.setChecked((Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_PHONE_CALLS, false));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				pref.setPreference(PREFERENCE_KEY_DISPLAY_PHONE_CALLS, isChecked);
				setPhonecallsInCockpit();
				refreshCockpit();
			}
		});
	}

	/**
	 * The click goes through CommandWrapperClickListener and only opens the confirmation dialog;
	 * the actual clearing happens in the command attached to Yes.
	 */
	private void initClearCacheButton()
	{
		Button button = (Button) view.findViewById(R.id.setting_clear_cache);
		button.setOnClickListener(new CommandWrapperClickListener(new Command()
		{
			@Override
			public void execute()
			{
				showClearCacheDialog();
			}
		}));
	}

	/**
	 * The server details are read from the plain keys "Server", "SSL" and "Port", not from
	 * per-login keys. Server and Port are stored as strings and default to empty.
	 */
	private void initServerName()
	{
		TextView serverName = (TextView) view.findViewById(R.id.setting_server);
		serverName.setText((String) pref.getPreference("Server", ""));
	}

	private void initServerSSL()
	{
		TextView ssl = (TextView) view.findViewById(R.id.setting_ssl);
		// The stored boolean is shown as the localized yes or no text.
		ssl.setText(((Boolean) pref.getPreference("SSL",  false)) ? getString(R.string.yes) : getString(R.string.no));
	}

	private void initServerPort()
	{
		TextView port = (TextView) view.findViewById(R.id.setting_port);
		port.setText((String) pref.getPreference("Port", ""));
	}

	private void initServerVersion()
	{
		TextView version = (TextView) view.findViewById(R.id.setting_version);
		version.setText(getServerVersion());
	}
	
	/**
	 * Shows versionName followed by versionCode, for example "2.1 (v45)". If the package lookup
	 * throws NameNotFoundException, the trace is printed and the field keeps its layout text.
	 */
	private void initAppVersion()
	{
		TextView versionTv = (TextView) view.findViewById(R.id.setting_app_version);
		PackageManager pm = context.getPackageManager();
		
		try
		{
			String pn = context.getPackageName();
			String version = pm.getPackageInfo(pn, 0).versionName;
			int build = pm.getPackageInfo(pn, 0).versionCode;
			
			versionTv.setText(version + " (v" + build + ")");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	private void initProductInfo()
	{
		TextView productTv = (TextView) view.findViewById(R.id.setting_product_name);
		productTv.setText(SmartDesignProduct.FOLDER_NAME);
	}

	/**
	 * Fills the database section with the version text, the file size and the table-list toggle.
	 */
	private void initDbInfo()
	{
		initDbVersionTv();
		initDbSizeTv();
		initDbTables();
	}

	/**
	 * The size is shown once at setup; the refresh button recomputes it on every click.
	 */
	private void initCacheInfo()
	{
		refreshCacheSize();
		Button refreshCacheSizeButton = (Button) view.findViewById(R.id.setting_cache_refresh);
		refreshCacheSizeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				refreshCacheSize();
			}
		});
	}

	private void refreshCacheSize()
	{
		TextView cacheSize = (TextView) view.findViewById(R.id.setting_cache_size);
		cacheSize.setText((FileCache.getAllCacheSize() / 1024) + " kB");
	}

	/**
	 * The table names are read once, at setup. Each click uses isShowActive: when it is true, the
	 * button gets the hide label and the view shows the count and the names; when it is false, the
	 * label returns to show and the view is emptied and hidden. The flag is flipped after every
	 * click.
	 */
	private void initDbTables()
	{
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
		final ArrayList<String> tables = databaseHelper.getDataBaseTableNames();
		final Button showBtn = (Button) view.findViewById(R.id.setting_db_show);
		final TextView tablesView = (TextView) view.findViewById(R.id.setting_db_tables_view);
		showBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				initDbTablesButton(showBtn, isShowActive ? getString(R.string.setting_db_hide) : getString(R.string.setting_db_show));
				initDbTablesView(tablesView, isShowActive ? concatenateTablesNames(tables) : "", isShowActive ? View.VISIBLE : View.GONE);
				isShowActive = !isShowActive;
			}
		});
	}

	/**
	 * Starts as true so that the first click reveals the table list.
	 */
	boolean isShowActive = true;

	private void initDbTablesButton(Button showBtn, String buttonLabel)
	{
		showBtn.setText(buttonLabel);
	}

	private void initDbTablesView(TextView tablesView, String details, int visibility)
	{
		tablesView.setText(details);
		tablesView.setVisibility(visibility);
	}

	/**
	 * Builds the count label followed by the number, a blank line, and then one table name per
	 * line. For example, tables a and b give the label, then "2", a blank line, "a" and "b".
	 */
	private String concatenateTablesNames(ArrayList<String> tables)
	{
		String details = getString(R.string.setting_db_table_count) + tables.size() + "\n\n";
		for (int i = 0; i < tables.size(); i++)
			details += tables.get(i) + "\n";
		return details;
	}

	private void initDbSizeTv()
	{
		TextView sizeTv = (TextView) view.findViewById(R.id.setting_db_size);
		File db = context.getDatabasePath("xRM.db");
		// File.length is a long and returns 0 for a missing file, so the integer division shows
		// 1536 bytes as "1 kB" and a missing database as "0 kB".
		sizeTv.setText(db.length() / 1024 + " kB");
	}

	private void initDbVersionTv()
	{
		TextView versionTv = (TextView) view.findViewById(R.id.setting_db_version);
		// Shows fixed text instead of asking the database for its version.
		versionTv.setText("222");
	}

	/**
	 * Every click starts a new LogAsyncTask with the context and the fragment's view.
	 */
	private void initLogSection()
	{
		Button logButton = (Button) view.findViewById(R.id.setting_log_button);
		logButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LogAsyncTask logAsyncTask = new LogAsyncTask(context, view);
				logAsyncTask.execute();
			}
		});
	}

	private void showClearCacheDialog()
	{
		final MessageDialog dialog = createClearCacheDialog();
        dialog.show(fragmentManager);
	}

	/**
	 * Only the Yes button carries a command, the one from createClearCacheCommand. Cancel and the
	 * top X button are added without one.
	 */
	protected MessageDialog createClearCacheDialog()
	{
		final String title = getString(R.string.setting_clear_cache);
        final String message = getString(R.string.dialog_clear_cache_data);
        
        final MessageDialog dialog = new MessageDialog();
        dialog.setTitle(title);
        dialog.setMessage(message);
        
        dialog.addYesButton(createClearCacheCommand());
        dialog.addCancelButton();
        dialog.addXButtonToTop();

        return dialog;
	}

	/**
	 * resetWarnings runs on the calling thread first. The rest runs on a new background thread in
	 * this order: the permanent tables for the current user's gguid and host, then the file cache,
	 * the memory cache and the thumbnail cache. The thread posts no result back to the screen.
	 */
	protected Command createClearCacheCommand()
	{
		return new Command()
		{
			@Override
			public void execute()
			{
				resetWarnings();

				new Thread()
				{
					@Override
					public void run()
					{
						XrmLogger.logger().e("CLEAR CACHE....");
						databaseHelper.clearPermanentTables(databaseHelper.getWritableDatabase(), controller.getUserProfile().getGGUID(), controller.getUserProfile().getHost());
						FileCache.clear(4);
						MemoryCache.clear();
						ThumbnailMemoryCache.getInstance().clear();
					}
				}.start();
			}
		};
	}

	/**
	 * Re-reads the flag that was just stored (default false) and inserts it as a single
	 * ContentValues entry at its ServerProvider URI. The provider therefore receives the same
	 * value the preferences now hold; the other setXInCockpit methods work the same way.
	 */
	private void setTasksInCockpit()
	{
		final boolean tasks_in_cockpit = (Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_TASKS, false);
		ContentValues values = new ContentValues();
		values.put("tasks_in_cockpit", tasks_in_cockpit);
		contentResolver.insert(ServerProvider.SET_TASKS_IN_COCKPIT_URI, values);
	}

	private void setOnlyUnfinishedTasksInCockpit()
	{
		final boolean only_unfinished_tasks_in_cockpit = (Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_ONLY_OPEN_TASKS, false);
		ContentValues values = new ContentValues();
		values.put("only_unfinished_tasks_in_cockpit", only_unfinished_tasks_in_cockpit);
		contentResolver.insert(ServerProvider.SET_ONLY_UNFINISHED_TASKS_IN_COCKPIT_URI, values);
	}

	private void setFinishedButOpenTasksInCockpit()
	{
		final boolean finished_but_open_tasks_in_cockpit = (Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_FINISHED_BUT_OPEN_TASKS, false);
		ContentValues values = new ContentValues();
		values.put("finished_but_open_tasks_in_cockpit", finished_but_open_tasks_in_cockpit);
		contentResolver.insert(ServerProvider.SET_FINISHED_BUT_OPEN_TASKS_IN_COCKPIT_URI, values);
	}

	private void setJobsInCockpit()
	{
		final boolean jobs_in_cockpit = (Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_JOBS, false);
		ContentValues values = new ContentValues();
		values.put("jobs_in_cockpit", jobs_in_cockpit);
		contentResolver.insert(ServerProvider.SET_JOBS_IN_COCKPIT_URI, values);
	}

	private void setOpportunitiesInCockpit()
	{
		final boolean opportunities_in_cockpit = (Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_OPPORTUNITIES, false);
		ContentValues values = new ContentValues();
		values.put("opportunities_in_cockpit", opportunities_in_cockpit);
		contentResolver.insert(ServerProvider.SET_OPPORTUNITIES_IN_COCKPIT_URI, values);
	}

	private void setPhonecallsInCockpit()
	{
		final boolean phonecalls_in_cockpit = (Boolean) pref.getPreference(PREFERENCE_KEY_DISPLAY_PHONE_CALLS, false);
		ContentValues values = new ContentValues();
		values.put("phonecalls_in_cockpit", phonecalls_in_cockpit);
		contentResolver.insert(ServerProvider.SET_PHONECALLS_IN_COCKPIT_URI, values);
	}

	/**
	 * Inserts the stored semester gguid, or the default semester's gguid when none is stored, at
	 * the semester URI.
	 */
	private void setSelectedSemester()
	{
		String semesterGguid = (String) pref.getPreference(PREFERENCE_KEY_SEMESTER_GGUID, CampusSemesterHelper.getDefaultSemester().gguid.idAsText);
		ContentValues values = new ContentValues();
		values.put("semester_gguid", semesterGguid);
		contentResolver.insert(ServerProvider.SET_SEMESTER_GGUID_URI, values);
	}
	
	/**
	 * Returns no long-click listener for the navigation bar's left button.
	 */
	@Override
	public View.OnLongClickListener getNavigationBarLeftOnLongClickListener() 
	{
		return null;
	}

	
	/**
	 * These keys are computed by Login.getUniquePrefKey when the fragment object is constructed,
	 * because field initializers run before onCreate.
	 */
	private final String PREFERENCE_KEY_AUTO_LOGIN 							= Login.getUniquePrefKey("SETTING_AUTO_LOGIN");
	private final String PREFERENCE_KEY_DISPLAY_TASKS 						= Login.getUniquePrefKey("SETTING_DISPLAY_TASKS");
	private final String PREFERENCE_KEY_DISPLAY_ONLY_OPEN_TASKS 			= Login.getUniquePrefKey("SETTING_DISPLAY_ONLY_UNFINISHED_TASKS");
	private final String PREFERENCE_KEY_DISPLAY_FINISHED_BUT_OPEN_TASKS 	= Login.getUniquePrefKey("SETTING_DISPLAY_FINISHED_BUT_OPEN_TASKS");
	private final String PREFERENCE_KEY_DISPLAY_JOBS 						= Login.getUniquePrefKey("SETTING_DISPLAY_JOBS");
	private final String PREFERENCE_KEY_DISPLAY_OPPORTUNITIES 				= Login.getUniquePrefKey("SETTING_DISPLAY_OPPORTUNITIES");
	private final String PREFERENCE_KEY_DISPLAY_PHONE_CALLS 				= Login.getUniquePrefKey("SETTING_DISPLAY_PHONECALLS");
	private final String PREFERENCE_KEY_SEMESTER_GGUID 						= Login.getUniquePrefKey("SEMESTER_GGUID");
	private final String PREFERENCE_KEY_START_APP 							= Login.getUniquePrefKey("SETTING_START_APP");
	private final String PREFERENCE_KEY_SHOW_PHONE_CALLS_IN_CALENDAR 		= Login.getUniquePrefKey("SETTING_SHOW_PHONE_CALLS_IN_CALENDAR");
	
	/**
	 * Refreshes the semester list and sorts it in descending order on a background thread.
	 * onPostExecute then relabels and enables semesterButton; any exception there, such as
	 * semesterButton having been nulled by onDestroyView, is logged.
	 */
	private void loadSemesters()
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				CampusSemesterHelper.refreshSemesters();
				CampusSemesterHelper.sortSemesters(CampusSemesterHelper.Order.DESC);
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void nothing) 
			{
				super.onPostExecute(nothing);
				
				try
				{
					setSemesterButtonText();
					semesterButton.setEnabled(true);
				}
				catch(Exception e)
				{
					XrmLogger.logger().e("", e);
				  }
			}
			
		}.execute();
	}
	
	private void setSemesterButtonText() 
	{
        // Wraps the stored gguid text, or the default semester's gguid, in a Gguid and shows the
        // name of the semester it matches.
        Gguid selectedGguid = new Gguid((String) pref.getPreference(PREFERENCE_KEY_SEMESTER_GGUID, CampusSemesterHelper.getDefaultSemester().gguid.idAsText));
        semesterButton.setText(CampusSemesterHelper.getSemesterByGguid(selectedGguid).name);
    }
	
	/**
	 * Only the four dashboard checkbox steps set this, and only to true; initDashboardSettings
	 * reads it once to decide the header's visibility.
	 */
	boolean dashboardHeaderNeeded = false;
	
	/**
	 * Drops references into the destroyed view hierarchy so the fragment does not keep it alive.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, getFragmentTag());
		only_unfinished = null;
		semesterButton = null;
		view = null;
	}

	/**
	 * This screen creates no entities, so asking it for a new-entity layer throws Defect.
	 */
	@Override
	protected Layer getNewEntityLayer(TabController tabController, GwObject linkTo)
	{
		throw new Defect();
	}
	
	@Override
	public int getTabIconResourceId()
	{
		return R.drawable.app_settings;
	}
	
	/**
	 * Injected; initStartAppSettings reads the start-app list from it, so it must be set before
	 * onActivityCreated runs.
	 */
	@Inject
	private SmartDesignProduct			smartDesignProduct;
}
