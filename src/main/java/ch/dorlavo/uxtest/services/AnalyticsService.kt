/*
 * Defines the app's analytics contract for named events, timed events, crash reports and user
 * location, plus a Koin module that exposes one lazily built implementation under three service
 * types. The companion object turns private event-name constants into ready-made Handle builders,
 * and marks most page handles as views. A caller reads a handle property, may chain name, view
 * flag, data and duration onto it, then calls send. Setup runs through init when the first of the
 * three bindings is resolved, and its progress can be watched through isInitialized.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.speedtest.library.utils.ReportService
import java.time.Duration
import java.time.LocalDateTime
import javafx.beans.property.ReadOnlyBooleanProperty
import org.koin.dsl.module

interface AnalyticsService : Disposable {
    companion object {
        /**
         * The lazy value is local to this module lambda, so all three single definitions return
         * the same object, and init() runs once, when the first of them is resolved. If each
         * single built its own AnalyticsServiceImpl, asking for CountlyService and then
         * ReportService would give two separate, separately initialized instances.
         */
        val module = module {
            // a single instance is enough, so we're defining it in a separate variable
            val analyticsService by lazy { AnalyticsServiceImpl().apply { init() } }

            single<AnalyticsService> { analyticsService }
            // Binding these types to analyticsService only compiles because AnalyticsServiceImpl
            // implements CountlyService and ReportService as well as AnalyticsService.
            single<CountlyService> { analyticsService }
            single<ReportService> { analyticsService }
        }

        /**
         * Each call constructs a new HandleImpl, so no two callers ever get the same handle
         * object. The result is whatever the handle's name() returns, which is typed as Handle.
         */
        private fun handleFor(name: String) = HandleImpl().name(name)

        /**
         * These are getters, not stored values, so every read of APP_START builds a new handle.
         * Storing one handle in a field would share a single builder, and its added data, among
         * all callers.
         */
        val APP_START get() = handleFor(E_APP_START)

        val APP_START_NEW_USER get() = handleFor(E_APP_START_NEW_USER)

        val APP_CLOSE get() = handleFor(E_APP_CLOSE)

        val APP_READY get() = handleFor(E_APP_READY)

        val APP_OVERRIDES_PRESENT get() = handleFor(E_APP_OVERRIDES_PRESENT)

        val APP_CLIENT_ADDRESS_INFO_SERVICE_WAIT_TIMEOUT get() = handleFor(E_APP_CLIENT_ADDRESS_INFO_SERVICE_WAIT_TIMEOUT)

        val APP_MEASUREMENT_PERFORMANCE_START get() = handleFor(E_APP_MEASUREMENT_PERFORMANCE_START)

        val APP_MEASUREMENT_PERFORMANCE_MULTI_START get() = handleFor(E_APP_MEASUREMENT_PERFORMANCE_MULTI_START)

        val APP_MEASUREMENT_PERFORMANCE_ABORT get() = handleFor(E_APP_MEASUREMENT_PERFORMANCE_ABORT)

        val APP_MEASUREMENT_PERFORMANCE_NOTIFICATION get() = handleFor(E_APP_MEASUREMENT_PERFORMANCE_NOTIFICATION)

        val APP_MEASUREMENT_BUFFERBLOAT_START get() = handleFor(E_APP_MEASUREMENT_BUFFERBLOAT_START)

        val APP_MEASUREMENT_BUFFERBLOAT_MULTI_START get() = handleFor(E_APP_MEASUREMENT_BUFFERBLOAT_MULTI_START)

        val APP_MEASUREMENT_BUFFERBLOAT_ABORT get() = handleFor(E_APP_MEASUREMENT_BUFFERBLOAT_ABORT)

        val APP_MEASUREMENT_BUFFERBLOAT_NOTIFICATION get() = handleFor(E_APP_MEASUREMENT_BUFFERBLOAT_NOTIFICATION)

        val APP_UPDATE_SHOW get() = handleFor(E_APP_UPDATE_SHOW)

        val APP_UPDATE_DOWNLOAD get() = handleFor(E_APP_UPDATE_DOWNLOAD)

        val APP_UPDATE_INSTALL get() = handleFor(E_APP_UPDATE_INSTALL)

        val APP_RATINGS_SHOW get() = handleFor(E_APP_RATINGS_SHOW)

        val APP_LANGUAGE_CHANGE get() = handleFor(E_APP_LANGUAGE_CHANGE)

        val APP_SHOW_MENU get() = handleFor(E_APP_SHOW_MENU)

        val APP_WIFI_INFO_REFRESH get() = handleFor(E_APP_WIFI_INFO_REFRESH)

        val APP_WIFI_INFO_HELP get() = handleFor(E_APP_WIFI_INFO_HELP)

        val APP_NETWORK_INFO_REFRESH get() = handleFor(E_APP_NETWORK_INFO_REFRESH)

        val APP_NETWORK_INFO_CLIPBOARD get() = handleFor(E_APP_NETWORK_INFO_CLIPBOARD)

        val APP_LINK_CLICKED get() = handleFor(E_APP_LINK_CLICKED)

        val APP_SETTINGS_DEFAULTS get() = handleFor(E_APP_SETTINGS_DEFAULTS)

        val APP_SETTINGS_HELP_REFERENCE_SYSTEM get() = handleFor(E_APP_SETTINGS_HELP_REFERENCE_SYSTEM)

        val APP_SETTINGS_HELP_PERFORMANCE get() = handleFor(E_APP_SETTINGS_HELP_PERFORMANCE)

        val APP_SETTINGS_HELP_PERFORMANCE_SERIES get() = handleFor(E_APP_SETTINGS_HELP_PERFORMANCE_SERIES)

        val APP_DB_EXPORTED get() = handleFor(E_APP_DB_EXPORTED)

        val APP_DB_IMPORTED get() = handleFor(E_APP_DB_IMPORTED)

        val APP_RESULTS_EXPORTED get() = handleFor(E_APP_RESULTS_EXPORTED)

        val APP_SETTINGS_CHANGED get() = handleFor(E_APP_SETTINGS_CHANGED)

        val APP_SETTINGS_SERIES_INCREASED get() = handleFor(E_APP_SETTINGS_SERIES_INCREASED)

        val APP_SETTINGS_TRAY_ICON get() = handleFor(E_APP_SETTINGS_TRAY_ICON)

        val APP_SETTINGS_SELECTED_THEME get() = handleFor(E_APP_SETTINGS_SELECTED_THEME)

        val APP_SETTINGS_ALLOW_POWERSHELL_SCRIPTS get() = handleFor(E_APP_SETTINGS_ALLOW_POWERSHELL_SCRIPTS)

        val APP_POWERSHELL_MISSING get() = handleFor(E_APP_POWERSHELL_MISSING)

        val APP_HIGH_PERSISTENT_COMMAND_PROCESS_FAILURE_RATE get() = handleFor(E_APP_HIGH_PERSISTENT_COMMAND_PROCESS_FAILURE_RATE)

        val APP_FALLBACK_PERSISTENT_COMMAND_PROCESS_ACTIVATED get() = handleFor(E_APP_FALLBACK_PERSISTENT_COMMAND_PROCESS_ACTIVATED)

        val APP_RESULT_DELETION_SUCCESS get() = handleFor(E_APP_RESULT_DELETION_SUCCESS)

        val APP_RESULT_DELETION_FAILURE get() = handleFor(E_APP_RESULT_DELETION_FAILURE)

        /**
         * Page handles call isView(true) on the new handle. The other app_ events above keep
         * whatever view flag HandleImpl starts with.
         */
        val PAGE_PERFORMANCE get() = handleFor(E_PAGE_PERFORMANCE).isView(true)

        val PAGE_BUFFERBLOAT get() = handleFor(E_PAGE_BUFFERBLOAT).isView(true)

        val PAGE_PERFORMANCE_LIMITATIONS get() = handleFor(E_PAGE_PERFORMANCE_LIMITATIONS).isView(true)

        val PAGE_RESULTS_PERFORMANCE_OVERVIEW get() = handleFor(E_PAGE_RESULTS_PERFORMANCE_OVERVIEW).isView(true)

        val PAGE_RESULTS_PERFORMANCE_LIST get() = handleFor(E_PAGE_RESULTS_PERFORMANCE_LIST).isView(true)

        /**
         * The two details pages, this one and PAGE_RESULTS_BUFFERBLOAT_DETAILS, are the only page_
         * handles that do not call isView(true).
         */
        val PAGE_RESULTS_PERFORMANCE_DETAILS get() = handleFor(E_PAGE_RESULTS_PERFORMANCE_DETAILS)

        val PAGE_RESULTS_BUFFERBLOAT_LIST get() = handleFor(E_PAGE_RESULTS_BUFFERBLOAT_LIST).isView(true)

        val PAGE_RESULTS_BUFFERBLOAT_DETAILS get() = handleFor(E_PAGE_RESULTS_BUFFERBLOAT_DETAILS)

        val PAGE_WIFI_INFO get() = handleFor(E_PAGE_WIFI_INFO).isView(true)

        val PAGE_NETWORK_INFO get() = handleFor(E_PAGE_NETWORK_INFO).isView(true)

        /**
         * Handles with the web_ prefix, like the dialog and wizard handles below, are built
         * without isView(true).
         */
        val WEB_PUBLIC_STATISTICS get() = handleFor(E_WEB_PUBLIC_STATISTICS)

        val WEB_UX_USER_RESULTS get() = handleFor(E_WEB_UX_USER_RESULTS)

        val WEB_UX_DESCRIPTION get() = handleFor(E_WEB_UX_DESCRIPTION)

        val WEB_UX_WIKI get() = handleFor(E_WEB_UX_WIKI)

        val PAGE_MESSAGE_HISTORY get() = handleFor(E_PAGE_MESSAGE_HISTORY).isView(true)

        val PAGE_VERSION_HISTORY get() = handleFor(E_PAGE_VERSION_HISTORY).isView(true)

        val WEB_UX_VERSION_HISTORY get() = handleFor(E_WEB_UX_VERSION_HISTORY)

        val PAGE_OPEN_SOURCE get() = handleFor(E_PAGE_OPEN_SOURCE).isView(true)

        val DIALOG_FEEDBACK_APP get() = handleFor(E_DIALOG_FEEDBACK_APP)

        val DIALOG_DELETE_RESULTS get() = handleFor(E_DIALOG_DELETE_RESULTS)

        val WEB_FEEDBACK_ISP get() = handleFor(E_WEB_FEEDBACK_ISP)

        val WEB_ABOUT_DORLAVO_PERFORMANCE get() = handleFor(E_WEB_ABOUT_DORLAVO_PERFORMANCE)

        val WEB_ABOUT_FINANCING get() = handleFor(E_WEB_ABOUT_FINANCING)

        val WEB_ABOUT_PRIVACY_POLICY get() = handleFor(E_WEB_ABOUT_PRIVACY_POLICY)

        val PAGE_SETTINGS get() = handleFor(E_PAGE_SETTINGS).isView(true)

        val WIZARD_EXPORT get() = handleFor(E_WIZARD_EXPORT)

        val WIZARD_IMPORT get() = handleFor(E_WIZARD_IMPORT)

        // timed events

        val DURATION_APP_START get() = handleFor(E_DURATION_APP_START)

        /**
         * Duration handles are built the same way as the plain ones. The handle is told how long
         * the event lasted only through Handle.duration before send.
         */
        val DURATION_APP_OPEN get() = handleFor(E_DURATION_APP_OPEN)

        val DURATION_MEASUREMENT_PERFORMANCE get() = handleFor(E_DURATION_MEASUREMENT_PERFORMANCE)

        val DURATION_MEASUREMENT_BUFFERBLOAT get() = handleFor(E_DURATION_MEASUREMENT_BUFFERBLOAT)

        val DURATION_PAGE_VISIBILITY get() = handleFor(E_DURATION_PAGE_VISIBILITY)

        val DURATION_TRACEROUTE get() = handleFor(E_DURATION_TRACEROUTE)

        // region event names

        private const val E_APP_START = "app_start"
        /**
         * The E_ strings are private, so the companion properties are the only way callers in
         * other files reach these names. Each string is the literal event name the handle carries,
         * so editing one changes what is reported.
         */
        private const val E_APP_START_NEW_USER = "app_start_new_user"
        private const val E_APP_CLOSE = "app_close"
        private const val E_APP_READY = "app_ready"
        private const val E_APP_OVERRIDES_PRESENT = "app_overrides_present"
        /**
         * Names are lowercase snake case and match the property name without the E_ prefix.
         */
        private const val E_APP_CLIENT_ADDRESS_INFO_SERVICE_WAIT_TIMEOUT = "app_client_address_info_service_wait_timeout"
        private const val E_APP_MEASUREMENT_PERFORMANCE_START = "app_measurement_performance_start"
        private const val E_APP_MEASUREMENT_PERFORMANCE_MULTI_START = "app_measurement_performance_multi_start"
        private const val E_APP_MEASUREMENT_PERFORMANCE_ABORT = "app_measurement_performance_abort"
        private const val E_APP_MEASUREMENT_PERFORMANCE_NOTIFICATION = "app_measurement_performance_notification"
        private const val E_APP_MEASUREMENT_BUFFERBLOAT_START = "app_measurement_bufferbloat_start"
        private const val E_APP_MEASUREMENT_BUFFERBLOAT_MULTI_START = "app_measurement_bufferbloat_multi_start"
        private const val E_APP_MEASUREMENT_BUFFERBLOAT_ABORT = "app_measurement_bufferbloat_abort"
        private const val E_APP_MEASUREMENT_BUFFERBLOAT_NOTIFICATION = "app_measurement_bufferbloat_notification"
        private const val E_APP_UPDATE_SHOW = "app_update_show"
        private const val E_APP_UPDATE_DOWNLOAD = "app_update_download"
        private const val E_APP_UPDATE_INSTALL = "app_update_install"
        private const val E_APP_RATINGS_SHOW = "app_ratings_show"
        private const val E_APP_LANGUAGE_CHANGE = "app_language_change"
        private const val E_APP_SHOW_MENU = "app_show_menu"
        private const val E_APP_WIFI_INFO_REFRESH = "app_wifi_info_refresh"
        private const val E_APP_WIFI_INFO_HELP = "app_wifi_info_help"
        private const val E_APP_NETWORK_INFO_REFRESH = "app_network_info_refresh"
        private const val E_APP_NETWORK_INFO_CLIPBOARD = "app_network_info_clipboard"
        private const val E_APP_LINK_CLICKED = "app_link_clicked"
        private const val E_APP_SETTINGS_DEFAULTS = "app_settings_defaults"
        private const val E_APP_SETTINGS_HELP_REFERENCE_SYSTEM = "app_settings_help_reference_system"
        private const val E_APP_SETTINGS_HELP_PERFORMANCE = "app_settings_help_performance"
        private const val E_APP_SETTINGS_HELP_PERFORMANCE_SERIES = "app_settings_help_performance_series"
        private const val E_APP_DB_EXPORTED = "app_db_exported"
        private const val E_APP_DB_IMPORTED = "app_db_imported"
        private const val E_APP_RESULTS_EXPORTED = "app_results_exported"
        private const val E_APP_SETTINGS_CHANGED = "app_settings_changed"
        private const val E_APP_SETTINGS_SERIES_INCREASED = "app_settings_series_increased"
        private const val E_APP_SETTINGS_TRAY_ICON = "app_settings_tray_icon"
        private const val E_APP_SETTINGS_SELECTED_THEME = "app_settings_selected_theme"
        private const val E_APP_SETTINGS_ALLOW_POWERSHELL_SCRIPTS = "app_settings_allow_powershell_scripts"
        private const val E_APP_POWERSHELL_MISSING = "app_powershell_missing"
        private const val E_APP_HIGH_PERSISTENT_COMMAND_PROCESS_FAILURE_RATE = "app_high_persistent_command_process_failure_rate"
        private const val E_APP_FALLBACK_PERSISTENT_COMMAND_PROCESS_ACTIVATED = "app_fallback_persistent_command_process_activated"
        private const val E_APP_RESULT_DELETION_SUCCESS = "app_result_deletion_success"
        private const val E_APP_RESULT_DELETION_FAILURE = "app_result_deletion_failure"
        /**
         * The page_ names pair with the PAGE_ handles, most of which are flagged as views.
         */
        private const val E_PAGE_PERFORMANCE = "page_performance"
        private const val E_PAGE_BUFFERBLOAT = "page_bufferbloat"
        private const val E_PAGE_PERFORMANCE_LIMITATIONS = "page_performance_limitations"
        private const val E_PAGE_RESULTS_PERFORMANCE_OVERVIEW = "page_results_performance_overview"
        private const val E_PAGE_RESULTS_PERFORMANCE_LIST = "page_results_performance_list"
        private const val E_PAGE_RESULTS_PERFORMANCE_DETAILS = "page_results_performance_details"
        private const val E_PAGE_RESULTS_BUFFERBLOAT_LIST = "page_results_bufferbloat_list"
        private const val E_PAGE_RESULTS_BUFFERBLOAT_DETAILS = "page_results_bufferbloat_details"
        private const val E_PAGE_WIFI_INFO = "page_wifi_info"
        private const val E_PAGE_NETWORK_INFO = "page_network_info"
        private const val E_WEB_PUBLIC_STATISTICS = "web_public_statistics"
        private const val E_WEB_UX_USER_RESULTS = "web_ux_user_results"
        private const val E_WEB_UX_DESCRIPTION = "web_ux_description"
        private const val E_WEB_UX_WIKI = "web_ux_wiki"
        private const val E_PAGE_MESSAGE_HISTORY = "page_message_history"
        private const val E_PAGE_VERSION_HISTORY = "page_version_history"
        private const val E_WEB_UX_VERSION_HISTORY = "web_ux_version_history"
        private const val E_PAGE_OPEN_SOURCE = "page_open_source"
        private const val E_DIALOG_FEEDBACK_APP = "dialog_feedback_app"
        private const val E_DIALOG_DELETE_RESULTS = "dialog_delete_results"
        private const val E_WEB_FEEDBACK_ISP = "web_feedback_isp"
        private const val E_WEB_ABOUT_DORLAVO_PERFORMANCE = "web_about_dorlavo_performance"
        private const val E_WEB_ABOUT_FINANCING = "web_about_financing"
        private const val E_WEB_ABOUT_PRIVACY_POLICY = "web_about_privacy_policy"
        private const val E_PAGE_SETTINGS = "page_settings"
        private const val E_WIZARD_EXPORT = "wizard_export"
        private const val E_WIZARD_IMPORT = "wizard_import"

        // timed events

        private const val E_DURATION_APP_START = "duration_app_start"
        /**
         * Names of the timed events behind the DURATION_ handles.
         */
        private const val E_DURATION_APP_OPEN = "duration_app_open"
        private const val E_DURATION_MEASUREMENT_PERFORMANCE = "duration_measurement_performance"
        private const val E_DURATION_MEASUREMENT_BUFFERBLOAT = "duration_measurement_bufferbloat"
        private const val E_DURATION_PAGE_VISIBILITY = "duration_page_visibility"
        private const val E_DURATION_TRACEROUTE = "duration_traceroute"

        // endregion
    }

    /**
     * The module calls init() and discards the Boolean it returns, so a failed setup does not stop
     * Koin from handing out the instance.
     */
    fun init(): Boolean

    /**
     * A second setup entry point that returns nothing, unlike init.
     */
    fun reInit()

    fun updateLanguage()

    /**
     * userId defaults to null and isView to false, so a bare sendEvent(name) sends a non-view
     * event with no user id.
     */
    fun sendEvent(name: String, userId: Long? = null, isView: Boolean = false)

    /**
     * Data values are typed Any?, so entries with null values can be passed in.
     */
    fun sendEvent(name: String, data: Map<String, Any?>, userId: Long? = null, isView: Boolean = false)

    /**
     * Same parameters as sendEvent, plus a java.time.Duration that is required here.
     */
    fun sendEventWithTiming(name: String, duration: Duration, userId: Long? = null, isView: Boolean = false)

    /**
     * Timed variant that also takes a data map, with the same defaults for userId and isView.
     */
    fun sendEventWithTiming(name: String, duration: Duration, data: Map<String, Any?>, userId: Long? = null, isView: Boolean = false)

    /**
     * The default name is read from the throwable argument, so it is null when the throwable has
     * no message. fatal defaults to false and notes to null.
     */
    fun sendCrashReport(throwable: Throwable, fatal: Boolean = false, name: String? = throwable.message, notes: Array<String>? = null)

    /**
     * Latitude and longitude arrive as plain doubles and are not range checked by this signature.
     */
    fun sendUserLocation(latitude: Double, longitude: Double)

    /**
     * Fluent builder: every mutator returns a Handle, so calls can be chained and ended with
     * send().
     */
    interface Handle {
        val name: String
        // Exposed with a getter only; no method here sets it.
        val timestamp: LocalDateTime
        val isView: Boolean

        // Lets the event name be set or replaced after creation; handleFor uses it to set the
        // initial name.
        fun name(name: String): Handle
        fun isView(isView: Boolean): Handle

        // Adds one key and value; the value may be null.
        fun addData(key: String, value: Any?): Handle
        // Adds all entries of an existing map in one call.
        fun addData(dataMap: Map<String, Any?>): Handle
        // The lambda runs with a MutableMap as receiver, so callers can write put or index
        // assignments inside the block.
        fun addData(op: MutableMap<String, Any?>.() -> Unit): Handle

        // The duration is nullable and defaults to null, so calling duration() with no argument
        // passes null.
        fun duration(duration: Duration? = null): Handle

        // withUserId defaults to true, so a plain send() asks for the user id to be attached.
        fun send(withUserId: Boolean = true)
    }

    /**
     * A JavaFX read-only property, so UI code can bind to it or add listeners to react to
     * initialization, but cannot set it.
     */
    fun isInitialized(): ReadOnlyBooleanProperty
}
