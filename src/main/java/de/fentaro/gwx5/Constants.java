/*
 * Collects shared string keys and numeric identifiers: preference keys, row data keys, row holder
 * types, task ids, animation ids, request and result ids, loader ids, tab limits and permission
 * bit masks. Because they are declared in an interface, every field is implicitly public, static
 * and final, so classes can read them as Constants.X or, by implementing the interface,
 * unqualified. All values are compile-time constants, so Java copies them into each class that
 * uses them, and a changed value reaches a class only when that class is recompiled. Values repeat
 * across groups, but within the task group and within the loader group each value appears once.
 */
package de.fentaro.gwx5;

public interface Constants {

    /**
     * The string, not the constant name, is the key; several differ from their names, for example
     * PREF_KEY_LOGIN_FLAG holds AUTOLOGIN_FLAG and PREF_KEY_STARTUP_APPLICATION holds
     * SETTING_START_APP, so trace a key by its string value.
     */
    public static final String PREF_KEY_SERVER_INTERFACE_VERSION = "SERVER_INTERFACE_VERSION";
    public static final String PREF_KEY_LAST_INSTALLED_APP_VERSION = "LAST_INSTALLED_APP_VERSION";
    public static final String PREF_KEY_SEMESTER_GGUID = "SEMESTER_GGUID";
    public static final String PREF_KEY_LAST_SESSION = "LAST_SESSION";
    public static final String PREF_KEY_STARTUP_APPLICATION = "SETTING_START_APP";
    /**
     * PREF_FIRST_START drops the PREF_KEY_ prefix of its neighbours but is still a plain string
     * key like them.
     */
    public static final String PREF_FIRST_START = "FIRST_START";

    public static final String PREF_KEY_LAST_USER = "LAST_USER";
    public static final String PREF_KEY_LAST_USER_PROFILE = "LAST_USER_PROFILE";
    public static final String PREF_KEY_LOGIN_FLAG = "AUTOLOGIN_FLAG";
    public static final String PREF_KEY_AUTO_LOGIN = "SETTING_AUTO_LOGIN";
    public static final String PREF_KEY_FOR_CHECKSERVERVERSION = "CHECKSERVERVERSION";

    public static final String PREF_KEY_LEAVE_APP_DONT_ASK = "SETTING_LEAVE_APP_DONT_ASK";
    public static final String PREF_KEY_CONNECTION_TIMEOUT = "SETTING_CONNECTION_TIMEOUT";
    public static final String PREF_KEY_FORCE_TABLET_MODE = "SETTING_FORCE_TABLET_MODE";
    public static final String PREF_KEY_APP_LICENSES = "APP_LICENSES";

    public static final String PREF_KEY_SHOW_PHONE_CALLS_IN_CALENDAR = "SETTING_SHOW_PHONE_CALLS_IN_CALENDAR";
    public static final String PREF_KEY_DISPLAY_JOBS = "SETTING_DISPLAY_JOBS";
    public static final String PREF_KEY_DISPLAY_TASKS = "SETTING_DISPLAY_TASKS";
    public static final String PREF_KEY_DISPLAY_PHONECALLS = "SETTING_DISPLAY_PHONECALLS";
    public static final String PREF_KEY_DISPLAY_OPPORTUNITIES = "SETTING_DISPLAY_OPPORTUNITIES";

    public static final String PREF_KEY_DELETE_APP_DONT_ASK = "SETTING_DELETE_APP_DONT_ASK";

    public static final String PREF_KEY_DISPLAY_ONLY_UNFINISHED_TASKS = "SETTING_DISPLAY_ONLY_UNFINISHED_TASKS";
    public static final String PREF_KEY_DISPLAY_FINISHED_BUT_OPEN_TASKS = "SETTING_DISPLAY_FINISHED_BUT_OPEN_TASKS";

    /**
     * These lower-case keys also differ from their constant names, for example KEY_NAME holds
     * fullname and KEY_OPEN below holds openingContact.
     */
    public static final String KEY_NAME = "fullname";
    public static final String KEY_POSITION = "position";

    public static final String KEY_PHONE_NUMBER = "phone_number";
    public static final String KEY_MULTISELECT = "has_multiselect";

    public static final String KEY_GGUID = "gguid";

    public static final String KEY_TYPE_CATEGORY = "type_category";
    public static final String KEY_ADAPTER_CATEGORY = "adapter_category";
    public static final String KEY_ADAPTER_SEPARATOR = "adapter_separator";
    public static final String KEY_ADAPTER_LASTFIVE_ITEM = "lastfive_item";

    /**
     * These two hold upper-case strings, unlike the lower-case keys above, and string keys match
     * only with exactly the same case.
     */
    public static final String KEY_COLUMN_LABEL = "LABEL";
    public static final String KEY_COLUMN_SEPARATOR = "SEPARATOR";

    public static final String KEY_OPEN = "openingContact";

    // holder ids for different types of rows
    public static final int DATA_ID_PARTICIPANT = 0;
    public static final int DATA_ID_LINKED_CONTACT = 1;
    public static final int DATA_ID_LIST_BUTTON = 2;
    public static final int DATA_ID_STUDY_ELEMENT = 3;
    public static final int DATA_ID_MODULE_STATUS = 4;
    public static final int DATA_ID_EXAM_LIST_ITEM = 5;
    public static final int DATA_ID_LECTURER = 6;
    public static final int DATA_ID_APPOINTMENT = 7;
    public static final int DATA_ID_ADD_MORE = 8;
    public static final int DATA_ID_PARTICIPANT_TITLE = 9;

    // task ids
    public static final int TASK_ID_CONTACT_IMAGE_LOADED = 1;

    public static final int TASK_ID_ADDRESSID_ACQUIRED_FROM_PARTICIPANTID = 2;
    /**
     * This id, 45, sits next to 2 by topic rather than by number; task ids here are grouped by
     * meaning, not by value.
     */
    public static final int TASK_ID_ADDRESSID_ACQUIRED_FROM_COMPANY_CONTACT_PERSONID  = 45;

    public static final int TASK_ID_PROCESS_CURSOR = 3;
    public static final int TASK_ID_ANIMATION_CLOSE = 4;
    public static final int TASK_ID_ANIMATION_CLOSE_AND_LOGIN = 5;
    public static final int TASK_ID_ANIMATION_OPEN_AGAIN = 6;
    public static final int TASK_ID_CLOSE_EDIT = 7;
    public static final int TASK_ID_START_NEW_MODE = 8;
    public static final int TASK_ID_DISPLAY_MAP = 9;
    public static final int TASK_ID_DISPLAY_PARTICIPANTS_DIALOG = 10;
    public static final int TASK_ID_DISPLAY_ERROR = 11;
    public static final int TASK_ID_JUMP_TO_COMPANY = 12;
    public static final int TASK_ID_JUMP_TO_CONTACT = 46;
    public static final int TASK_ID_END_NEW_MODE = 13;
    public static final int TASK_ID_ENABLE_EDIT_BUTTON = 15;
    public static final int TASK_ID_IMAGE_SELECTED = 17;
    public static final int TASK_ID_IMAGE_CREATED = 18;
    public static final int TASK_ID_DISMISS = 19;
    public static final int TASK_ID_REFRESH_ADAPTER = 20;
    public static final int TASK_ID_WRITE_BACK_ORIGINAL_PORT = 21;
    public static final int TASK_ID_WRITE_ORIGINAL_PORT = 22;
    public static final int TASK_ID_THREAD_FINISHED = 26;
    public static final int TASK_ID_LEAVE_APPOINTMENT = 28;
    public static final int TASK_ID_DELETE_APPOINTMENT = 29;
    public static final int TASK_ID_COULDNT_DELETE = 36;
    public static final int TASK_ID_COULDNT_LEAVE = 37;
    public static final int TASK_ID_SET_LOGIN_INFO_TEXT = 38;
    public static final int TASK_ID_SET_LOGIN_INFO_VISIBILITY = 39;
    public static final int TASK_ID_GET_APPS_LICENSES = 40;
    public static final int TASK_ID_OPEN_DETAILS = 41;
    public static final int TASK_ID_DISPLAY_CLOSE_DIALOG = 34;
    public static final int TASK_ID_DISPLAY_SELECT_CONTACT_DIALOG = 47;
    public static final int TASK_ID_OPEN_APPLICATON = 33;
    public static final int TASK_ID_LAYER_AFTER_FRAGMENT_RECREATION = 52;
    public static final int TASK_ID_LAYER_PLAY_ANIMATION = 53;
    public static final int TASK_ID_LAYER_MAKE_PREVIEW_IMAGE = 54;
    public static final int TASK_ID_LAYER_ADD_FRAGMENTS = 55;
    public static final int TASK_ID_CLOSE_FRAGMENT = 32;
    public static final int TASK_ID_REFRESH_CALENDAR_TITLE = 16;
    public static final int TASK_ID_DELETE_ERROR = 66;
    public static final int TASK_ID_DELETE_SUCCESS = 65;
    public static final int TASK_ID_SAVE_SUCCESS = 58;
    public static final int TASK_ID_SAVE_ERROR = 59;
    public static final int TASK_ID_END_NEW_MODE_SUCCESS = 56;
    public static final int TASK_ID_END_NEW_MODE_ERROR = 57;
    public static final int TASK_ID_OPEN_NEW_APPOINTMENT = 60;
    public static final int TASK_ID_DESCRIPTIONS_LOADED = 61;
    public static final int TASK_ID_RUN_COMMAND = 67;

    public static final int TASK_ID_THUMBNAIL_LOADED = 14;

    public static final int TASK_ID_CONTACT_IMAGE_LOADING = 49;
    public static final int TASK_ID_CONTACT_IMAGE_NOT_EXISTS = 50;
    public static final int TASK_ID_CONTACT_IMAGE_OUT_OF_MEMORY = 63;
    public static final int TASK_ID_CONTACT_IMAGE_REFRESH_FROM_FILE = 62;
    public static final int TASK_ID_CONTACT_IMAGE_START_DOWNLOAD = 64;

    public static final int TASK_ID_DOCUMENT_LOAD_ERROR = 48;
    public static final int TASK_ID_PHOTO_UPLOAD_ENTER_NAME = 51;




    /**
     * Held as a String, so a status must be compared with equals against "2", not with == and not
     * as an int.
     */
    public final static String HOLIDAY_STATUS_APPROVED = "2";

    public final static String KEY_CLIENT = "Client";

    public static final String KEY_SERVER = "Server";
    public static final String KEY_PORT = "Port";
    public static final String KEY_PATH = "Path";

    public static final String KEY_SSL = "SSL";

    public static final String KEY_USER_NAME = "UserName";
    public static final String KEY_PASSWORD = "Password";

    public static final String KEY_IS_TABLET = "IS_TABLET";
    public static final String KEY_IS_PHONE = "IS_PHONE";

    /**
     * KEY_GBT_DATA holds the string ON_RUN_COMMAND, whose text differs from the constant name, so
     * a search for one does not find the other.
     */
    public static final String KEY_GBT_DATA = "ON_RUN_COMMAND";

    public static final String THUMBNAIL_OPTION_HIDE_BORDER = "HIDE_BORDER";

    // animation ids for the main layer
    public static final int ANIMATION_ID_TABCHANGE = 1;
    public static final int ANIMATION_ID_FORWARD = 2;
    public static final int ANIMATION_ID_BACKWARD = 3;
    public static final int ANIMATION_ID_FADE = 4;
    public static final int NO_ANIMATION_ID = 5;

    // request and result ids
    public static final int REQUEST_ID_QUIT_OR_LOGOUT = 1;
    public static final int RESULT_ID_LOGOUT = 1;
    public static final int RESULT_ID_AUTO_LOGOUT = 2;
    public static final int RESULT_ID_QUIT = 3;
    public static final int RESULT_ID_QUIT_DIALOG = 4;


    // ids for loaders
    public static final int LOADER_ID_APPOINTMENT_LIST = 1;
    public static final int LOADER_ID_DOSSIER_LIST = 4;
    public static final int LOADER_ID_PARTICIPANT_LIST = 3;
    public static final int LOADER_ID_CONTACT_CATEGORIES = 5;
    public static final int LOADER_ID_CONTACT_CATEGORY = 6;
    public static final int LOADER_ID_HOLIDAY_LIST = 9;
    public static final int LOADER_ID_COCKPIT_LIST = 10;
    public static final int LOADER_ID_CALENDAR_LIST = 11;
    public static final int LOADER_ID_UGR_LIST = 12;
    public static final int LOADER_ID_SCHEMA = 8;
    public static final int LOADER_ID_IMAGES_FROM_DEVICE = 14;
    public static final int LOADER_ID_DESCRIPTION = 56;

    /**
     * Cache loaders are not at a fixed offset from their live ones: APPOINTMENT_LIST 1 pairs with
     * 101 and EXTERNALOWNER_LIST 71 with 171, but DOSSIER_LIST 4 pairs with 102 and
     * PARTICIPANT_LIST 3 with 103, so one id cannot be derived from the other.
     */
    public static final int LOADER_ID_APPOINTMENT_LIST_FROM_CACHE = 101;
    public static final int LOADER_ID_DOSSIER_LIST_FROM_CACHE = 102;
    public static final int LOADER_ID_PARTICIPANT_LIST_FROM_CACHE = 103;
    public static final int LOADER_ID_HOLIDAY_LIST_FROM_CACHE = 104;
    public static final int LOADER_ID_COCKPIT_LIST_FROM_CACHE = 105;
    public static final int LOADER_ID_CALENDAR_LIST_FROM_CACHE = 106;
    public static final int LOADER_ID_EXTERNALOWNER_LIST = 71;
    public static final int LOADER_ID_EXTERNALOWNER_LIST_FROM_CACHE = 171;

    /**
     * At the maximum width, five tabs would span 5 times 230 = 1150 dp.
     */
    public static final int MAX_TAB_NUMBER = 5;
    public static final int MAX_TAB_WIDTH_DP = 230;


    public static final int LOADER_ID_CACHED_CATEGORIES = 107;
    public static final int LOADER_ID_CACHED_CATEGORY = 108;
    public static final int LOADER_ID_CACHED_DETAILS = 109;
    public static final int LOADER_ID_CACHED_SEARCH = 110;
    public static final int LOADER_ID_CACHED_LAST_FIVE = 111;
    public static final int LOADER_ID_FILTERED_DOSSIER_LIST = 112;
    public static final int LOADER_ID_FILTERED_DOSSIER_LIST_FROM_CACHE = 113;
    public static final int LOADER_ID_DOSSIER_TEMP_LIST = 114;
    public static final int LOADER_ID_DOSSIER_TEMP_LIST_FROM_CACHE = 115;

    public static final int LOADER_ID_REPORT_LIST = 50;
    public static final int LOADER_ID_REPORT_CATEGORIES = 51;
    public static final int LOADER_ID_REPORT_CATEGORY_FROM_CACHE = 52;
    public static final int LOADER_ID_REPORT_CATEGORY_LIST_FROM_CACHE = 53;

    public static final int LOADER_ID_LINKED_CONTACTS_LIST = 57;
    public static final int LOADER_ID_LINKED_CONTACTS_LIST_TYPE_REPORTTXT_RECP = 59;
    public static final int LOADER_ID_LINKED_CONTACTS_LIST_TYPE_REPORTTXT_SRCOB = 60;
    public static final int LOADER_ID_LINKED_CONTACTS_LIST_TYPE_TRSVOLCUSTOMER = 61;
    public static final int LOADER_ID_LINKED_CONTACTS_LIST_TYPE_TRSVOLPARTNER = 62;
    public static final int LOADER_ID_LINKED_DOCUMENTS_LIST = 58;

    public static final int LOADER_ID_ADDITIONAL_FIELDS = 16;

    public static final int LOADER_ID_PHONECALL_LIST = 69;
    /**
     * Here the cached variant is simply the next number, 69 then 70, a pairing unlike the
     * 100-block above.
     */
    public static final int LOADER_ID_PHONECALL_LIST_FROM_CACHE = 70;

    public static final int LOADER_ID_PERMISSION = 15;
    /**
     * PERMISSION is 15 while its cached form is 116, again not a fixed offset.
     */
    public static final int LOADER_ID_PERMISSION_FROM_CACHE = 116;

    public static final int LOADER_ID_SHORT_DETAILS = 73;

    public static final int LOADER_ID_DETAILS = 19;

    public static final int LOADER_ID_LINKED_CONTACTS_LIST_TYPE_SHORTREFOBJECTS = 64;
    public static final int LOADER_ID_LINKED_ENTITY_LIST_TYPE_SHORTPRIMOBJ = 63;

    public static final int LOADER_ID_COMPANY_CONTACTS_LIST = 55;

    public static final int LOADER_ID_STUDY_DEATAILS = 65;
    public static final int LOADER_ID_EXAM_LIST = 66;
    public static final int LOADER_ID_LECTURER_LIST  = 67;
    public static final int LOADER_ID_CONTACT_LIST = 68;
    public static final int LOADER_ID_POSITION_LIST = 54;

    public static final int LOADER_ID_PRE_EXTERNALOWNER_LIST = 72;

    public static final int LOADER_ID_CATEGORIES = 17;
    public static final int LOADER_ID_CATEGORY = 18;

    public static final int LOADER_ID_LAST_FIVE = 21;
    public static final int LOADER_ID_SEARCH = 20;

    /**
     * 21000 days is a little under 58 years (21000 / 365.25 is about 57.5).
     */
    public static final int VIEWPAGER_DAYS_COUNT = 21000;

    /**
     * PERMISSION_PRIVATE sets all 32 bits, which as a Java int equals -1; PERMISSION_FULL_ACCESS
     * sets the low 16 bits and so contains each single-bit mask below (0x40, 0x80, 0x800, 0x2000,
     * 0x8000).
     */
    public final static int PERMISSION_PRIVATE=0xffffffff;
    public final static int PERMISSION_FULL_ACCESS=0x0000ffff;
    public final static int PERMISSION_READ_AND_INSERT=0x00000080;
    public final static int PERMISSION_READ=0x00000040;
    public final static int PERMISSION_DELETE=0x00002000;
    public final static int PERMISSION_EDIT=0x00000800;
    public final static int PERMISSION_APP_PERMISSION_FULL_RIGHTS=0x00008000;
    /**
     * PERMISSION_CONFIDENTIAL is zero, so a bitwise AND with it always gives zero and it shares no
     * bit with any other mask.
     */
    public final static int PERMISSION_CONFIDENTIAL=0x00000000;
}
