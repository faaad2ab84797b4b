package ch.dorlavo.performanceapplet.fx.util;

import java.util.Locale;

/**
 * Container for program internal constants.
 *
 */
public final class SpeedTestConstants
{
    /* GLOBAL VARS FOR SPEEDTEST */
    public static final int UPLOAD_VOLUME = 160000;

    /**
     * Literal String and int constants here are compile-time constants and get inlined into other
     * classes, so changing one needs those classes recompiled. PREF_APP_UI_TABLET_DETAILS and the
     * MEASUREMENT_CONNECTION_MIXED values are computed at class load instead.
     */
    public static final String DORLAVO_PERFORMANCE_URL = "performance.speedtest.example";
    /**
     * Host name only, with no scheme or path.
     */
    public static final String GOOGLE_URL = "google.com";

    /**
     * Standard HTTP port.
     */
    public static final int URL_PORT = 80;

    /**
     * Host only; the scheme and separators are added by whoever joins these parts.
     */
    public static final String CGI_SERVER = "ux.speedtest.example";
    /**
     * No leading or trailing slash, so one must be inserted on each side when joining with the
     * host and endpoint.
     */
    public static final String CGI_PATH = "speedtest";
    public static final String CGI_ENDPOINT = "getIDwithUUID.jsp";
    /**
     * Carries both the "?" and the "=", so the UUID is appended directly: the endpoint plus this
     * plus the id gives "getIDwithUUID.jsp?UUID=" followed by the id.
     */
    public static final String CGI_PARAMETER = "?UUID=";

    /**
     * Bare script names with no host or directory; a base address has to be prefixed before use.
     */
    public static final String REMOTEINIT_FILENAME = "initialise.php";
    public static final String DOWNLOAD_FILENAME = "downloadtest.php";
    public static final String UPLOAD_FILENAME = "uploadtest.php";
    public static final String UPLOADRESULT_FILENAME = "getuploadresult.php";
    public static final String UPLOAD_RESULTS_FILENAME = "redirect.php";

    /* -------------------------------------------------------------------------
     * GLOBAL VARIABLES
     * ------------------------------------------------------------------------- */

    /**
     * Preference default values for not existing preferences
     */
    public static final int PREF_DEFAULT_INTEGER = -1;
    /**
     * Long twin of PREF_DEFAULT_INTEGER. With -1 used as the read default, a stored -1 reads the
     * same as a missing preference.
     */
    public static final long PREF_DEFAULT_LONG = -1;
    /**
     * Default for PREF_MARKER_LIMIT. Unlike the -1 defaults, this is a real usable value.
     */
    public static final int PREF_DEFAULT_MARKER_LIMIT = 250;

    /**
     * Value / Constant for series merge in database
     */
    public static final long DB_MERGE_SERIES = 0;

    /**
     * Name extenstion for all application UI shared preferences.
     * Prepend with application name and trailing dot (.). e.g. app.name.prefs
     */
    public static final String PREFERENCE_NAME_APPENDIX = ".prefs";

    /**
     * Preference for storing the current application version from the manifest as string
     */
    public static final String PREF_APP_VERSION = "AppVersion";
    /**
     * Preference for storing the current application version morphed from version code
     */
    public static final String PREF_APP_VERSION_CODE = PREF_APP_VERSION + ".code";

    /**
     * Preference appendix for user interface settings.
     */
    public static final String PREF_APP_UI = "AppUI";
    /**
     * Preference for showing the options.
     */
    public static final String PREF_APP_UI_SHOW_OPTIONS = PREF_APP_UI + ".showOptions";
    /**
     * Preference for showing fourth tablet action bar measurement option
     */
    public static final String PREF_APP_UI_TABLET_SHOW_MEASUREMENT_ACTION =
            PREF_APP_UI + ".showMeasurementOption";


    /**
     * Default shared preference for user interface definition.
     *
     */
    public enum AppUIType {

        /**
         * Phone ui
         */
        PREF_DEFAULT_UI_PHONE(PREF_APP_UI + ".phone"),

        /**
         * Tablet ui
         */
        PREF_DEFAULT_UI_TABLET(PREF_APP_UI + ".tablet"),

        /**
         * Tablet portrait ui
         */
        PREF_DEFAULT_UI_TABLET_PORT(PREF_DEFAULT_UI_TABLET + ".port");

        /**
         * For PREF_DEFAULT_UI_TABLET_PORT, concatenating the enum constant uses its toString,
         * which is its name here, so the value is "PREF_DEFAULT_UI_TABLET.port" rather than
         * "AppUI.tablet.port". That constant must stay after PREF_DEFAULT_UI_TABLET, since naming
         * a later constant in an initializer is an illegal forward reference.
         */
        private final String value;

        private AppUIType(final String str)
        {
            this.value = str;
        }

        /**
         * PREF_APP_UI_TABLET_DETAILS goes through this getter and so gets "AppUI.tablet.details";
         * plain concatenation of the constant would give its name instead.
         */
        public String getValue()
        {
            return value;
        }
    }

    /**
     * Default shared preference for user interface tablet definition of ui details.
     *
    */
    public enum AppUITabletDetailsType {

        /**
         * Show details in a dialog
         */
        PREF_DEFAULT_UI_TABLET_DETAILS_DIALOG("dialog"),

        /**
         * Show details in an integrated form
         */
        PREF_DEFAULT_UI_TABLET_DETAILS_INTEGRATED("integrated"),

        /**
         * The value starts with "dialog", the value of PREF_DEFAULT_UI_TABLET_DETAILS_DIALOG, so
         * only an exact comparison tells the two apart.
         */
        PREF_DEFAULT_UI_TABLET_DETAILS_DIALOG_MAP("dialog.map");

        /**
         * Unlike AppUIType, these values are bare option words with no "AppUI" prefix.
         */
        private final String value;

        private AppUITabletDetailsType(final String str)
        {
            this.value = str;
        }

        public String getValue()
        {
            return value;
        }
    }

    /**
     * Default show dedicated data view details in tablet UI.
     */
    public static final String PREF_APP_UI_TABLET_DETAILS =
            AppUIType.PREF_DEFAULT_UI_TABLET.getValue() + ".details";

    /**
     * Preference for showing / hiding graph chart at bottom and hiding map.
     */
    public static final String PREF_APP_UI_SHOW_GRAPH = PREF_APP_UI + ".showGraph";

    /**
     * Preference appendix for map visualization settings.
     */
    public static final String PREF_MAP_OPTION = "mapOption";
    /**
     * Preference for showing / hiding traffic information in map visualization.
     */
    public static final String PREF_MAP_OPTION_SHOW_TRAFFIC = PREF_MAP_OPTION + ".showTraffic";
    /**
     * Preference for showing / hiding indoor information in map visualization.
     */
    public static final String PREF_MAP_OPTION_SHOW_INDOOR = PREF_MAP_OPTION + ".showIndoor";
    /**
     * Preference for the map visualization type.
     */
    public static final String PREF_MAP_OPTION_TYPE = PREF_MAP_OPTION + ".type";

    /**
     * Preference for storing the user location Service Provider, Postal Code and Radio Type
     */
    public static final String PREF_USER_LOCATION = "UserLocation";

    /**
     * Preference for storing the user ID
     */
    public static final String PREF_USERID = "UserId";

    /**
     * Preference for storing the Device ID
     */
    public static final String PREF_DEVICEID = "DeviceId";

    /**
     * Preference for storing the Test ID
     */
    public static final String PREF_TESTID = "TestId";

    /**
     * Preference for storing the Series ID
     */
    public static final String PREF_SERIESID = "SeriesId";

    /**
     * Preference for storing the Server ID of the last used server.
     */
    public static final String PREF_SERVER_ID = "ServerId";

    /**
     * Preference for storing the server name of the last used server.
     */
    public static final String PREF_SERVER = "Server";

    /**
     * Preference for storing the server port of the last used server.
     */
    public static final String PREF_SERVER_PORT = "ServerPort";

    /**
     * Preference for storing advanced mode usage.
     */
    public static final String PREF_ADVANCED_MODE = "AdvancedMode";

    /**
     * Preference for storing average mode usage.
     */
    public static final String PREF_AVERAGE_MODE = "AverageMode";

    /**
     * Preference for showing the run dialog.
     */
    public static final String PREF_SHOW_RUN_DIALOG = "ShowRunDialog";

    /**
     * Preference for storing maximum location markers to display on the map.
     */
    public static final String PREF_MARKER_LIMIT = "MarkerLimit";

    /**
     * Preference for storing if we have shown a cost alert.
     */
    public static final String PREF_COSTALERT_SHOWN = "CostAlertShown";

    /**
     * Preference for the test download duration.
     */
    public static final String PREF_DL_DURATION = "DownloadDuration";

    /**
     * Preference for the test upload duration.
     */
    public static final String PREF_UL_DURATION = "UploadDuration";

    /**
     * Preference for the download streams.
     */
    public static final String PREF_STREAM_COUNT_DOWN = "StreamCountDown";

    /**
     * Preference for the upload streams.
     */
    public static final String PREF_STREAM_COUNT_UP = "StreamCountUp";

    /**
     * Preference for storing the scheduler mode.
     */
    public static final String PREF_SCHEDULER_MODE = "SchedulerMode";

    /**
     * Preference for storing the scheduler interval.
     */
    public static final String PREF_SCHEDULER_INTERVAL = "SchedulerInterval";

    /**
     * Preference for storing the scheduler duration.
     */
    public static final String PREF_SCHEDULER_DURATION = "SchedulerDuration";

    /**
     * Preference for storing the subscription mode initialized flag
     */
    public static final String PREF_SUBSCRIPTION_MODE_INITIALIZED = "SubscriptionModeInitialized";

    /**
     * Preference for storing the subscription mode
     */
    public static final String PREF_SUBSCRIPTION_MODE = "SubscriptionMode";

    /**
     * Preference for storing the subscription status
     */
    public static final String PREF_SUBSCRIPTION_STATUS = "SubscriptionStatus";

    /**
     * Preference for storing the subscription MSISDN
     */
    public static final String PREF_SUBSCRIPTION_MSISDN = "SubscriptionMSISDN";

    /**
     * Preference for storing the subscription type
     */
    public static final String PREF_SUBSCRIPTION_TYPE = "SubscriptionType";

    /**
     * Preference for storing the subscription profile
     */
    public static final String PREF_SUBSCRIPTION_PROFILE = "SubscriptionProfile";

    /**
     * Preference for storing the subscription QoS
     */
    public static final String PREF_SUBSCRIPTION_QOS = "SubscriptionQos";

    /**
     * Preference for storing the subscription maximum download speed
     */
    public static final String PREF_SUBSCRIPTION_MAX_DOWNLOAD = "SubscriptionMaxDownload";

    /**
     * Preference for storing the subscription maximum upload speed
     */
    public static final String PREF_SUBSCRIPTION_MAX_UPLOAD = "SubscriptionMaxUpload";

    /**
     * Preference for storing the subscription data volume
     */
    public static final String PREF_SUBSCRIPTION_DATA_VOLUME = "SubscriptionDataVolume";

    /**
     * Preference default value for the subscription status
     */
    public static final String PREF_SUBSCRIPTION_STATUS_MANUAL = "manual";

    /**
     * Preference value for the subscription status
     */
    public static final String PREF_SUBSCRIPTION_STATUS_ACTIVE = "active";

    /*-------------------------------------------------------------------------
     * DATABASE
     *------------------------------------------------------------------------*/

    /**
     * The authority for the speedtest2 content provider
     */
    public static final String DB_AUTHORITY = "ch.dorlavo.speedtest2.db.SpeedTestDBContentProvider";

    /**
     * The database name
     */
    public static final String DB_NAME = "speedtest2.db";

    /**
     * The manifest file in the export archive
     */
    public static final String DB_EXPORT_MANIFEST_NAME = "manifest.xml";

    /**
     * The xml portion of the exported archive
     */
    public static final String DB_EXPORT_XML = ".export.xml";

    /**
     * The sqlite portion of the exported archive
     */
    public static final String DB_EXPORT_SQLITE = ".export.sqlite";

    /**
     * The compressed form suffix database export
     */
    public static final String DB_EXPORT_SUFFIX = ".zip";

    /**
     * The compressed form suffix xml export
     */
    public static final String DB_XML_EXPORT_SUFFIX = ".xml.gz";

    /**
     * The compressed xml file name
     */
    public static final String DB_XML_EXPORT_NAME = "speedtest2.db.xml.gz";

    /**
     * The dir for the database export file
     */
    public static final String DB_EXPORT_DIR = "dorlavoSpeedTest";

    /**
     * The creation sql file for the server table
     */
    public static final String DB_CREATE_SERVER_TABLE = "server.sql";

    /**
     * The creation sql file for the serverdefault table
     */
    public static final String DB_CREATE_SERVER_TABLE_DEFAULT = "server_default.sql";

    /**
     * The creation sql file for the test_result table
     */
    public static final String DB_CREATE_RESULT_TABLE = "test_result.sql";

    /**
     * The creation sql file for the test_result_detail table
     */
    public static final String DB_CREATE_RESULT_DETAIL_TABLE = "test_result_detail.sql";

    /**
     * The creation sql file for the subscription table
     */
    public static final String DB_CREATE_SUBSCRIPTION_TABLE = "subscription.sql";

    /**
     * The creation sql file for the subscription_default table
     */
    public static final String DB_CREATE_SUBSCRIPTION_TABLE_DEFAULT = "subscription_default.sql";

    /**
     * Result detail type identifiers for upper app usage
     */
    public static final String RESULT_DETAIL_TYPE_STRING = "s";

    /**
     * Each one-letter tag must differ from the others, including RESULT_DETAIL_TYPE_STRING.
     */
    public static final String RESULT_DETAIL_TYPE_LONG = "l";

    public static final String RESULT_DETAIL_TYPE_FLOAT = "f";

    /**
     * Database constants.
     */
    public static final String SQL_COMMENT_LINE = "--";

    /**
     * Trailing space only, so it goes before a condition: "NOT " + "a=?" gives "NOT a=?".
     */
    public static final String SQL_NOT = "NOT ";

    /**
     * Padded on both sides, so conditions join without extra spaces: "a" + SQL_EQUAL_QM + SQL_AND
     * + "b" + SQL_EQUAL_QM gives "a=? AND b=?".
     */
    public static final String SQL_AND = " AND ";

    public static final String SQL_OR = " OR ";

    /**
     * Not padded, so the column name and value sit directly against it.
     */
    public static final String SQL_EQUAL = "=";

    public static final String SQL_NOT_EQUAL = "!=";

    /**
     * The "?" is a positional SQL parameter, and each one needs a bound argument in the same
     * order.
     */
    public static final String SQL_EQUAL_QM = SQL_EQUAL + "?";

    public static final String SQL_NOT_EQUAL_QM = SQL_NOT_EQUAL + "?";

    /**
     * The leading space lets it follow a column name directly: "time" + SQL_ASC gives "time ASC".
     */
    public static final String SQL_ASC = " ASC";

    public static final String SQL_DESC = " DESC";

    /**
     * Padded on both sides, so the count goes right after it: " LIMIT " + 250 ends the query with
     * "LIMIT 250".
     */
    public static final String SQL_LIMIT = " LIMIT ";

    /*-------------------------------------------------------------------------
     * LOG TAGS
     *------------------------------------------------------------------------*/

    /**
     * Default log tag
     */
    public static final String TAG = "SpeedTest";

    /**
     * Log tag for DB operations
     */
    public static final String TAG_DB = TAG + ":DbAdapter";

    /**
     * Log tag for init
     */
    public static final String TAG_INITVALS = TAG + ":Init";

    /**
     * Log tag for download
     */
    public static final String TAG_DOWNLOAD = TAG + ":Down";

    /**
     * Log tag for upload
     */
    public static final String TAG_UPLOAD = TAG + ":Up";

    /*
     * Log tag for RTT
     */
    public static final String TAG_RTT = TAG + ":RTT";

    /*
     * Log tag for ICMP
     */
    public static final String TAG_ICMP = TAG + ":ICMP";

    /**
     * Log tag for measuring
     */
    public static final String TAG_RESULTLOG = TAG + ":ResultLog";

    /**
     * Log tag for test result
     */
    public static final String TAG_RESULT = TAG + ":Result";

    /**
     * Log tag for settings
     */
    public static final String TAG_SETTINGS = TAG + ":Settings";

    /**
     * Log tag for Utils
     */
    public static final String TAG_UTILS = TAG + ":Utils";

    /*-------------------------------------------------------------------------
     * HANDLER MESSAGES
     *------------------------------------------------------------------------*/

    /* Event badge for all events to prevent true interference while registering local broadcast or
     * similar incidents.
     */
    public static final int EVT_FIRST = 1337;

    /* Event badge for connection string update
     * int statusEventType = EVT_UPDATE_STATUS
     * String status
     */
    public static final int EVT_UPDATE_STATUS = EVT_FIRST + 10;

    /* Event badge for handler progress update
     * int progressEventType = EVENT_PROGRESS_VAL
     * int progress
     */
    public static final int EVT_UPDATE_PROGRESS_VAL = EVT_FIRST + 11;

    /* Event badge to update upload and download
     * int progressEventType = EVENT_PROGRESS_MAX
     * int upload
     * int download
     */
    public static final int EVT_UPDATE_PROGRESS_MAX = EVT_FIRST + 12;

    /* Event badge for handler progress update
     * int progressEventType = EVENT_PROGRESS_VALMAX
     * int progress
     * int maxprogress
     */
    public static final int EVT_UPDATE_PROGRESS_VALMAX = EVT_FIRST + 13;

    /* Event badge for updating download value
     * int downloadTextEventType = EVENT_UPDATE_DOWN_VAL
     * String downloadTextVal
     */
    public static final int EVT_UPDATE_DOWN_VAL = 14;

    /* Event badge for updating upload value
     * int uploadTextEventType = EVENT_UPDATE_UP_VAL
     * String uploadTextVal
     */
    public static final int EVT_UPDATE_UP_VAL = 15;


    /*
     *  No Internet available error
     */
    public static final int EVT_NO_INTERNET = 16;

    /*
     * Event badge for enabling the user interface
     */
    public static final int EVT_UI_ENABLED = EVT_FIRST + 20;

    /*
     * Event for location question dialog
     */
    public static final int EVT_UI_LOCATION_QUESTION = EVT_FIRST + 21;

    /*
     * Event badge for updating scheduled time label view
     *
     * int EVT_SCHEDULED_TEXT
     * String scheduledTimeStamp
     */
    public static final int EVT_SCHEDULED_TEXT = EVT_FIRST + 29;

    /*
     * Event badge for updating download label view
     *
     * int EVT_DOWNLOAD_TEXT
     * String downloadValue
     */
    public static final int EVT_DOWNLOAD_TEXT = EVT_FIRST + 30;

    /*
     * Event badge for updating upload label view
     *
     * int EVT_UPLOAD_TEXT
     * String uploadValue
     */
    public static final int EVT_UPLOAD_TEXT = EVT_FIRST + 31;

    /*
     * Event badge for updating latency label view
     *
     * int EVT_RTT_TEXT
     * String latencyValue
     */
    public static final int EVT_RTT_TEXT = EVT_FIRST + 32;

    /*
     * Event badge for updating transfer label view
     *
     * int EVT_DATATRANSFER_TEXT
     * String dataValue
     */
    public static final int EVT_DATATRANSFER_TEXT = EVT_FIRST + 33;

    /*
     * Event badge for updating download max label view
     *
     * int EVT_DOWNLOAD_MAX_TEXT
     * String downloadMaxValue
     */
    public static final int EVT_DOWNLOAD_MAX_TEXT = EVT_FIRST + 34;

    /*
     * Event badge for updating upload max label view
     *
     * int EVT_UPLOAD_MAX_TEXT
     * String uploadMaxValue
     */
    public static final int EVT_UPLOAD_MAX_TEXT = EVT_FIRST + 35;

    /*
     * Event badge for updating latency min label view
     *
     * int EVT_RTT_MIN_TEXT
     * String latencyMinValue
     */
    public static final int EVT_RTT_MIN_TEXT = EVT_FIRST + 36;

    /*
     * Event badge for updating FCT label view
     *
     * int EVT_FCT_TEXT
     * String fctValue
     */
    public static final int EVT_FCT_TEXT = EVT_FIRST + 37;

    /**
     * Event codes must stay distinct. Most derive from EVT_FIRST (1337), so changing it shifts
     * them. EVT_UPDATE_DOWN_VAL, EVT_UPDATE_UP_VAL and EVT_NO_INTERNET are fixed at 14 to 16 and
     * do not move. This one is 1337 + 39 = 1376; offset +38 is not taken by any constant here.
     */
    public static final int EVT_LOCATION_TEXT = EVT_FIRST + 39;

    /**
     * 1377; the ICMP and trace codes continue in steps of one up to 1382.
     */
    public static final int EVT_ICMP_TEXT = EVT_FIRST + 40;

    public static final int EVT_ICMP_MIN_TEXT = EVT_FIRST + 41;

    public static final int EVT_ICMP_GATEWAY_TEXT = EVT_FIRST + 42;

    public static final int EVT_ICMP_GATEWAY_MIN_TEXT = EVT_FIRST + 43;

    public static final int EVT_ICMP_GATEWAY_PACKETLOSS = EVT_FIRST + 44;

    /**
     * 1382. EVT_ERROR_REFSERVER follows at +46 and EVT_UPDATE_MAIN_UI sits at +99. The counter
     * group starts at 1337 + 666 = 2003 and the wifi group at 2003 + 134 = 2137, so a new offset
     * below +666 cannot reach them but must skip those already used.
     */
    public static final int EVT_TRACE_HOP_TEXT = EVT_FIRST + 45;

    /*
     * Invalid reference server via CGI
     */
    public static final int EVT_ERROR_REFSERVER = EVT_FIRST + 46;

    /* Event badge to update MAIN Module
     * int event = EVT_UPDATE_MAIN_UI
     */
    public static final int EVT_UPDATE_MAIN_UI = EVT_FIRST + 99;

    /* Event badge for counter operations
     * int progressEventType = EVENT_START_STOP_COUNTER
     * int signal
     */
    public static final int EVT_START_STOP_COUNTER = EVT_FIRST + 666;

    /* Event values for stop counter
     * int progressEventType = EVT_TEST_CANCELED
     */
    public static final int EVT_TEST_CANCELED = EVT_START_STOP_COUNTER + 1;

    /* Event values for stop counter
     * int progressEventType = EVT_TEST_STOPPED
     */
    public static final int EVT_TEST_STOPPED = EVT_START_STOP_COUNTER + 2;

    /*
     * Event values for successful after test id has been acquired.
     */
    public static final int EVT_TEST_SETUP = EVT_START_STOP_COUNTER + 3;

    /*
     * Event values for download started.
     */
    public static final int EVT_DOWNLOAD_START = EVT_START_STOP_COUNTER + 34;

    /*
     * Event values for upload started.
     */
    public static final int EVT_UPLOAD_START = EVT_START_STOP_COUNTER + 35;

    /*
     * Event values for previous test implicit detail image downloads done.
     */
    public static final int EVT_TEST_DETAILS = EVT_START_STOP_COUNTER + 36;

    /*
     * Event values for starting rtt and icmp tests
     */
    public static final int EVT_ADDITIONAL_TESTS_START = EVT_START_STOP_COUNTER + 37;

    /* Event values for RTT and ICMP test started
     * int progressEventType = EVT_RTT_ICMP_TEST_START
     * String testText
     */
    public static final int EVT_RTT_ICMP_TEST_START = EVT_START_STOP_COUNTER + 38;

    /* Event values for traceroute hops test started
     * int progressEventType = EVT_TRACE_HOP_TEST_START
     * String testText
     */
    public static final int EVT_TRACE_HOP_TEST_START = EVT_START_STOP_COUNTER + 39;

    /* Event badge for wifi settings
     * int wifiEventType = EVT_WIFI
     */
    public static final int EVT_WIFI = EVT_START_STOP_COUNTER + 134;

    /* Event values for wifi state
     * int wifiEventType = EVT_WIFI_STATE
     */
    public static final int EVT_WIFI_STATE = EVT_WIFI + 1;

    /* Event values for wifi info
     * int wifiEventType = EVT_WIFI_INFO
     * String wifiInformation
     */
    public static final int EVT_WIFI_INFO = EVT_WIFI + 2;

    /* Event values for wifi info type label color
     * int progressEventType = EVENT_WIFI_INFO_TYPE
     * int wifiType
     */
    public static final int EVT_WIFI_INFO_TYPE = EVT_WIFI + 3;

    /* Event badge for measurement limited
     * int measurementLimitedEventType = EVT_MEASUREMENT_LIMITED
     */
    public static final int EVT_MEASUREMENT_LIMITED = EVT_WIFI + 10;

    /* Event badge for measurement limited type label color
     * int progressEventType = EVT_MEASUREMENT_LIMITED_TYPE
     * int measurementLimitedType
     */
    public static final int EVT_MEASUREMENT_LIMITED_TYPE = EVT_MEASUREMENT_LIMITED + 1;

    /* Event badge for measurement limited information
     * int progressEventType = EVT_MEASUREMENT_INFO
     * String measurementLimitedInformation
     */
    public static final int EVT_MEASUREMENT_INFO = EVT_MEASUREMENT_LIMITED + 2;

    /* Event badge for successful switch of toggle
     * int progressEvent = EVT_IS_MEASUREMENT_SAT
     * int switchRes
     */
    public static final int EVT_IS_MEASUREMENT_SAT = EVT_WIFI + 101;

    /*-------------------------------------------------------------------------
     * UI definitions
     *------------------------------------------------------------------------*/

    /**
     * Field containing an empty string, ""
     */
    public static final String EMPTY_STRING = "";

    /**
     * Field containing "-"
     */
    public static final String DASH_STRING = "-";

    /**
     * Field containing "--"
     */
    public static final String DOUBLE_DASH_STRING = "--";

    /**
     * Field containing "|"
     */
    public static final String VALUE_SEPARATOR_STRING = "|";

    /**
     * Field containing one space
     */
    public static final String ONESPACE_STRING = " ";

    /**
     * Field containing a new line escape character
     */
    public static final String NEWLINE_CHAR = "\n";

    /**
     * Field containing a comma for the CSV export
     */
    public static final String COMMA_STRING = ",";

    /**
     * Field containing a underscore for the CSV export
     */
    public static final String UNDERSCORE_STRING = "_";

    /**
     * Field containing not available string
     */
    public static final String NOT_AVAILABLE = "n/a";

    /**
     * Field containing the connection type WIFI
     */
    public static final String CONNTYPE_WIFI = "WIFI";

    /**
     * Field containing the connection type LTE
     */
    public static final String CONNTYPE_LTE = "LTE";

    /**
     * Field containing the connection type GPRS
     */
    public static final String CONNTYPE_GPRS = "GPRS";

    /**
     * Field containing the connection type HSPA
     */
    public static final String CONNTYPE_HSPA = "HSPA";

    /**
     * Field containing the connection type HSDPA
     */
    public static final String CONNTYPE_HSDPA = "HSDPA";

    /**
     * Field containing the connection type UMTS
     */
    public static final String CONNTYPE_UMTS = "UMTS";

    /**
     * Field containing the connection type EDGE
     */
    public static final String CONNTYPE_EDGE = "EDGE";

    /**
     * Field containing the provider's name Other
     */
    public static final String OP_OTHER = "Other";

    /**
     * Field containing the provider's name Swisscom
     */
    public static final String OP_SWISSCOM = "Swisscom";

    /**
     * Field containing the provider's name Sunrise
     */
    public static final String OP_SUNRISE = "Sunrise";

    /**
     * Field containing the provider's name Orange
     */
    public static final String OP_ORANGE = "Orange";

    /*
     * Field containing the connection WIFI Type.
     */
    public static final String MEASUREMENT_CONNECTION_WIFI = "WIFI";

    /*
     * Field containing the connection Mobile Type.
     */
    public static final String MEASUREMENT_CONNECTION_MOBILE_BASE = "Mobile";

    /*
     * Field containing the connection Mobile Type format.
     */
    public static final String MEASUREMENT_CONNECTION_MOBILE_FORMAT = MEASUREMENT_CONNECTION_MOBILE_BASE + "(%s)";

    /*
     * Field containing the connection Mixed Type.
     */
    public static final String MEASUREMENT_CONNECTION_MIXED_BASE = "Mixed";

    /*
     * Field containing the connection Mixed Mobile Type.
     */
    public static final String MEASUREMENT_CONNECTION_MIXED_MOBILE =
            String.format(Locale.ENGLISH, MEASUREMENT_CONNECTION_MOBILE_FORMAT,
                    MEASUREMENT_CONNECTION_MIXED_BASE.toLowerCase(Locale.ENGLISH));

    /*
     * Field containing the connection Mixed WIFI and Mobile Type.
     */
    public static final String MEASUREMENT_CONNECTION_MIXED_WIFI =
            String.format(Locale.ENGLISH, "%s(%s,%s)",
                    MEASUREMENT_CONNECTION_MIXED_BASE,
                    MEASUREMENT_CONNECTION_WIFI,
                    MEASUREMENT_CONNECTION_MOBILE_BASE);

    /**
     * Private constructor to avoid instance creation.
     */
    private SpeedTestConstants()
    {
    }
}
