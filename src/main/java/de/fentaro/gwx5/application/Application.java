/*
 * Describes one dashboard app, chosen by an integer id, and prepares how it is launched. The
 * constructor uses the id as an index into the icon table and the dashboard_apps string array. A
 * switch then picks the fragment builder, the launch command and the data object type. Launching
 * goes through startAppRunnerCommand, which hands a tab controller and context to the command: the
 * phone variant opens a new layer, and the tablet variant reloads the tab's top layer. Calendar
 * instead gets hand-built commands that open a calendar layer, and it has no fragment builder.
 */
package de.fentaro.gwx5.application;

import android.content.Context;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.UserProfile;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.activity.XRMBrowser;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.CampusAppointmentsPagerMainFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.CampusCampchronologyListFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.CampusCourseStructureGroupListMainFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.CampusSearchPagerMainFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.CampusStudyDetailsMainFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.CockpitPagerMainFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.ReportsMainFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.SettingsMainFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.util.DateConverter;

import java.io.Serializable;
import java.util.Date;

public class Application implements Serializable {

    /**
     * Ids run from 0 to 17 without gaps and double as indices into the icon array and the
     * dashboard_apps string array, so their order must match that resource.
     */
    public static final int ID_COCKPIT = 0;
    public static final int ID_CONTACTS = 1;
    public static final int ID_CALENDAR = 2;
    public static final int ID_DOCUMENTS = 3;
    public static final int ID_OPPORTUNITIES = 4;
    public static final int ID_TASKS = 5;
    public static final int ID_PROJECTS = 6;
    public static final int ID_JOBS = 7;
    public static final int ID_PHONECALLS = 8;
    public static final int ID_REPORTS = 9;
    public static final int ID_VOUCHERS = 10;
    public static final int ID_QUESTIONAIRES = 11;
    public static final int ID_APPOINTMENTS = 12;
    public static final int ID_SEARCH = 13;
    public static final int ID_STUDIES = 14;
    public static final int ID_PROSPECTUS = 15;
    public static final int ID_COURSE = 16;
    public static final int ID_SETTINGS = 17;

    /**
     * Size of the icon array; it must stay one more than the highest id, or the static block
     * writes past the end.
     */
    public static final int ID_COUNT = 18;

    private static int[] app_icon_resources = new int[ID_COUNT];
    static {
        app_icon_resources[ID_COCKPIT] = R.drawable.app_cockpit;
        app_icon_resources[ID_CONTACTS] = R.drawable.app_contacts;
        app_icon_resources[ID_CALENDAR] = R.drawable.app_calendar;
        app_icon_resources[ID_DOCUMENTS] = R.drawable.app_documents;
        app_icon_resources[ID_OPPORTUNITIES] = R.drawable.app_opportunities;
        app_icon_resources[ID_TASKS] = R.drawable.app_tasks;
        app_icon_resources[ID_PROJECTS] = R.drawable.app_projects;
        app_icon_resources[ID_JOBS] = R.drawable.app_jobs;
        app_icon_resources[ID_PHONECALLS] = R.drawable.app_phonecalls;
        app_icon_resources[ID_REPORTS] = R.drawable.app_reports;
        app_icon_resources[ID_VOUCHERS] = R.drawable.app_receipt;
        app_icon_resources[ID_QUESTIONAIRES] = R.drawable.app_questionnaires;
        app_icon_resources[ID_APPOINTMENTS] = R.drawable.app_appointments;
        app_icon_resources[ID_SEARCH] = R.drawable.app_search;
        app_icon_resources[ID_STUDIES] = R.drawable.app_studies;
        app_icon_resources[ID_PROSPECTUS] = R.drawable.app_prospectus;
        app_icon_resources[ID_COURSE] = R.drawable.app_course;
        app_icon_resources[ID_SETTINGS] = R.drawable.app_settings;
    }

    private int appId;
    private int iconResourceId;
    private String name;
    /**
     * Every case of the constructor's switch sets this, so any valid id yields a runnable command.
     */
    private ParametrizedCommand<RunAppCommandParameter> appRunnerCommand = null;
    /**
     * Stays null for the calendar app, which builds its layer directly instead.
     */
    private CockpitFragmentBuilderSyntax cockpitFragmentBuilder;
    /**
     * Only the calendar app sets this; for every other id the getter returns null.
     */
    private ParametrizedCommand<RunAppCommandParameter> layerToOpenOnStartupCommand;

    private Entities entities = Entities.getInstance();
    private UserProfile userProfile = XRMApplication.getAppInjector().getInstance(UserProfile.class);
    /**
     * Stays null for cockpit, search, studies and settings.
     */
    private String objectType = null;


    public Application(int appId) {
        this.appId = appId;
        // An id below 0 or at least ID_COUNT throws ArrayIndexOutOfBoundsException here, before
        // the switch is reached.
        iconResourceId = app_icon_resources[appId];
        // The name must be set before the switch, because buildAppRunnerCommand passes it into the
        // command it creates.
        name = XRMApplication.getAppContext().getResources().getStringArray(R.array.dashboard_apps)[appId];

        switch (appId) {
            // Cockpit builds its pager builder directly and sets no object type.
            case ID_COCKPIT: {
                cockpitFragmentBuilder = new CockpitPagerMainFragmentBuilder();
                appRunnerCommand = buildAppRunnerCommand(cockpitFragmentBuilder);
            }; break;
            // The categories apps share one pattern: a categories cockpit builder for the given
            // object type, a phone or tablet run command, and that type's data object type string.
            case ID_CONTACTS: {
                cockpitFragmentBuilder = buildCategoriesAppRunnerCommand(ObjectType.objectTypeAddress);
                appRunnerCommand = buildAppRunnerCommand(cockpitFragmentBuilder);
                objectType = ObjectType.objectTypeAddress.getDataObjectType();
            }; break;
            case ID_CALENDAR: {
                // Calendar gets a startup command that opens a new layer on the tab showing the
                // calendar from the start of today, named according to whether the device is a
                // phone.
                layerToOpenOnStartupCommand = new ParametrizedCommand<RunAppCommandParameter>() {
                    @Override
                    protected void execute(RunAppCommandParameter parameter) {
                        LayerBuilder.aNewLayer(parameter.tabController, parameter.context) // create a new Layer on the tab
                                .with(FragmentFactory.calendar(new Date(DateConverter.startOfToday())))
                                .name(XRMBrowser.getIsPhoneConstant()?R.string.my_calendar:R.string.calendar)
                                .build() // build the Layer (now it is only a LayerBuilder)
                                .create() // create the instance of the layer (not on screen, not in a tab, just a bare instance)
                                .open(); // open the layer on current tab and make the layer visible
                    }
                };
                // Same chain as the startup command, so running the app and running the startup
                // command produce the same kind of layer.
                appRunnerCommand = new ParametrizedCommand<RunAppCommandParameter>() {
                    @Override
                    protected void execute(RunAppCommandParameter parameter) {
                        LayerBuilder.aNewLayer(parameter.tabController, parameter.context) // create a new Layer on the tab
                                .with(FragmentFactory.calendar(new Date(DateConverter.startOfToday())))
                                .name(XRMBrowser.getIsPhoneConstant()?R.string.my_calendar:R.string.calendar)
                                .build() // build the Layer (now it is only a LayerBuilder)
                                .create() // create the instance of the layer (not on screen, not in a tab, just a bare instance)
                                .open(); // open the layer on current tab and make the layer visible
                    }
                };
                // Calendar and appointments both report the appointment object type.
                objectType = ObjectType.objectTypeAppointment.getDataObjectType();
            }; break;
            case ID_DOCUMENTS: {
                cockpitFragmentBuilder = buildCategoriesAppRunnerCommand(ObjectType.objectTypeDocument);
                appRunnerCommand = buildAppRunnerCommand(cockpitFragmentBuilder);
                objectType = ObjectType.objectTypeDocument.getDataObjectType();
            }; break;
            case ID_OPPORTUNITIES: {
                cockpitFragmentBuilder = buildCategoriesAppRunnerCommand(ObjectType.objectTypeOpportunity);
                appRunnerCommand = buildAppRunnerCommand(cockpitFragmentBuilder);
                objectType = ObjectType.objectTypeOpportunity.getDataObjectType();
            }; break;
            case ID_TASKS: {
                cockpitFragmentBuilder = buildCategoriesAppRunnerCommand(ObjectType.objectTypeTask);
                appRunnerCommand = buildAppRunnerCommand(cockpitFragmentBuilder);
                objectType = ObjectType.objectTypeTask.getDataObjectType();
            }; break;
            case ID_PROJECTS: {
                cockpitFragmentBuilder = buildCategoriesAppRunnerCommand(ObjectType.objectTypeProject);
                appRunnerCommand = buildAppRunnerCommand(cockpitFragmentBuilder);
                objectType = ObjectType.objectTypeProject.getDataObjectType();
            }; break;
            case ID_JOBS: {
                cockpitFragmentBuilder = buildCategoriesAppRunnerCommand(ObjectType.objectTypeJob);
                appRunnerCommand = buildAppRunnerCommand(cockpitFragmentBuilder);
                objectType = ObjectType.objectTypeJob.getDataObjectType();
            }; break;
            case ID_PHONECALLS: {
                cockpitFragmentBuilder = buildCategoriesAppRunnerCommand(ObjectType.objectTypePhonecall);
                appRunnerCommand = buildAppRunnerCommand(cockpitFragmentBuilder);
                objectType = ObjectType.objectTypePhonecall.getDataObjectType();
            }; break;
            // Reports and the campus apps use their own builders rather than the shared categories
            // cockpit.
            case ID_REPORTS: {
                cockpitFragmentBuilder = new ReportsMainFragmentBuilder();
                appRunnerCommand = buildAppRunnerCommand(cockpitFragmentBuilder);
                objectType = ObjectType.objectTypeReport.getDataObjectType();
            }; break;
            case ID_VOUCHERS: {
                cockpitFragmentBuilder = buildCategoriesAppRunnerCommand(ObjectType.objectTypeVoucher);
                appRunnerCommand = buildAppRunnerCommand(cockpitFragmentBuilder);
                objectType = ObjectType.objectTypeVoucher.getDataObjectType();
            }; break;
            case ID_QUESTIONAIRES: {
                cockpitFragmentBuilder = buildCategoriesAppRunnerCommand(ObjectType.objectTypeQuestionaire);
                appRunnerCommand = buildAppRunnerCommand(cockpitFragmentBuilder);
                objectType = ObjectType.objectTypeQuestionaire.getDataObjectType();
            }; break;
            case ID_APPOINTMENTS: {
                cockpitFragmentBuilder = new CampusAppointmentsPagerMainFragmentBuilder();
                appRunnerCommand = buildAppRunnerCommand(cockpitFragmentBuilder);
                objectType = ObjectType.objectTypeAppointment.getDataObjectType();
            }; break;
            // Search, studies and settings set no object type.
            case ID_SEARCH: {
            	cockpitFragmentBuilder = new CampusSearchPagerMainFragmentBuilder();
                appRunnerCommand = buildAppRunnerCommand(cockpitFragmentBuilder);
            }; break;
            case ID_STUDIES: {
                cockpitFragmentBuilder = new CampusStudyDetailsMainFragmentBuilder();
                appRunnerCommand = buildAppRunnerCommand(cockpitFragmentBuilder);
            }; break;
            case ID_PROSPECTUS: {
                cockpitFragmentBuilder = new CampusCourseStructureGroupListMainFragmentBuilder();
                appRunnerCommand = buildAppRunnerCommand(cockpitFragmentBuilder);
                objectType =  ObjectType.objectTypeCampusCourseStructure.getDataObjectType();
            }; break;
            case ID_COURSE: {
                cockpitFragmentBuilder = new CampusCampchronologyListFragmentBuilder();
                appRunnerCommand = buildAppRunnerCommand(cockpitFragmentBuilder);
                // Course shares the campus course structure object type with prospectus.
                objectType = ObjectType.objectTypeCampusCourseStructure.getDataObjectType();
            }; break;
            case ID_SETTINGS: {
                cockpitFragmentBuilder = new SettingsMainFragmentBuilder();
                appRunnerCommand = buildAppRunnerCommand(cockpitFragmentBuilder);
            }; break;
        }

    }

    /**
     * Sets the object type on FragmentFactory's static field and only then asks for the categories
     * cockpit builder; because the field is static, every Application built writes to the same
     * slot.
     */
    private CockpitFragmentBuilderSyntax buildCategoriesAppRunnerCommand(ObjectType objectType) {
        FragmentFactory.gwObjectTypeForFragmentFactory = objectType;
        return FragmentFactory.categoriesCockpit(null, -1, false);
    }

    /**
     * Phone and tablet variants wrap the same name and builder; the choice is fixed at
     * construction by XRMBrowser's phone flag.
     */
    private RunAppCommand buildAppRunnerCommand(CockpitFragmentBuilderSyntax fragmentBuilder) {
        return XRMBrowser.getIsPhoneConstant() ? new RunAppOnPhoneCommand(name, fragmentBuilder) : new RunAppOnTabletCommand(name, fragmentBuilder);
    }

    public int getAppId()
    {
        return appId;
    }

    /**
     * Drawable resource id taken from the icon table at construction.
     */
    public int getIconResourceId() {
        return iconResourceId;
    }

    /**
     * Localized entry from dashboard_apps at the same index as the id.
     */
    public String getName() {
        return name;
    }
    
	/**
	 * Binds a fresh parameter holding the tab controller and context to the command, then executes
	 * it straight away.
	 */
	public void startAppRunnerCommand(TabController tabController, Context context) {
        appRunnerCommand.set(new RunAppCommandParameter(tabController, context)).execute();
    }

    /**
     * Null for calendar, so callers must check before using it.
     */
    public CockpitFragmentBuilderSyntax getCockpitFragmentBuilder() {
        return cockpitFragmentBuilder;
    }

    public ParametrizedCommand<RunAppCommandParameter> getLayerToOpenOnStartupCommand() {
        return layerToOpenOnStartupCommand;
    }

    public String getObjectType() {
        return objectType;
    }
	
    
}
