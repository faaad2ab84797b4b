/*
 * Loads and saves the user's measurement, buffer-bloat and application settings, moving values
 * between two preference stores and the shared settings objects that Koin injects. The load
 * methods read each key through the getPreference helper and fill AppSettings, BufferBloatSettings
 * and AppData while their notify flag is off. They then turn notify back on and make one
 * notifyListener(true) call. The save methods write fields back through setPreference, and a null
 * result from a failed write counts as failure. Series and test counters are advanced here, and
 * the in-memory value changes only after its write succeeds. Most public methods lock on the
 * performance DAO, while the buffer-bloat counter methods lock on the buffer-bloat DAO.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.toEpochMillis
import ch.dorlavo.library.desktop.core.util.toLocalDateTime
import ch.dorlavo.performanceapplet.fx.db.BufferBloatDAO
import ch.dorlavo.performanceapplet.fx.db.PerformanceDAO
import ch.dorlavo.performanceapplet.fx.db.PreferencesDAO
import ch.dorlavo.performanceapplet.fx.model.json.HSIServer
import ch.dorlavo.performanceapplet.fx.ui.utils.ServerToggle
import ch.dorlavo.speedtest.library.utils.os.SystemDetection
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.BufferBloatSettings
import ch.dorlavo.uxtest.ui.pages.results.FilterParameters
import ch.dorlavo.uxtest.utils.Constants
import ch.dorlavo.uxtest.utils.createDefaultObjectMapper
import ch.dorlavo.uxtest.utils.createNewUserId
import tools.jackson.module.kotlin.readValue

import java.time.Duration
import java.time.LocalDateTime
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.runBlocking

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Holds no settings of its own: every value lives either in the injected settings objects or in
 * one of the two preference stores. The same AppSettings instance is filled by both
 * loadMeasurementSettings and loadAppSettings, so the two loads add to one object rather than
 * replacing each other's fields.
 */
class SettingsService : KoinComponent {
    /**
     * Lazy, so the logger is only created once a read or write first fails and is logged.
     */
    internal val logger by lazy { createLogger(this) }

    /**
     * Injected shared instances; the load methods mutate them in place instead of creating new
     * ones.
     */
    private val appSettings: AppSettings by inject()
    private val bufferBloatSettings: BufferBloatSettings by inject()
    private val version: VersionInfoData by inject()
    private val appData: AppData by inject()

    /**
     * The performance store serves general application keys as well as measurement keys, and its
     * monitor is the lock that most methods below take.
     */
    private val dao: PerformanceDAO by inject()
    private val bbDao: BufferBloatDAO by inject()
    private val resource: Resource by inject()

    /**
     * Reads every measurement key into the shared AppSettings, then every buffer-bloat key into
     * BufferBloatSettings, and returns the AppSettings instance.
     */
    fun loadMeasurementSettings(): AppSettings {
        // The lock is on dao even though the buffer-bloat keys below are read from bbDao.
        synchronized(dao) {
            appSettings.also {
                // Notify stays off while the fields are filled and is restored, followed by one
                // notifyListener(true) call, once the block ends.
                it.notify = false
                it.streamsDown = getPreference("settings.down", default = AppSettings.DEFAULT.streamsDown)
                it.streamsUp = getPreference("settings.up", default = AppSettings.DEFAULT.streamsUp)
                it.bufferSize = getPreference("settings.buffersize", default = AppSettings.DEFAULT.bufferSize)
                it.duration = getPreference("settings.duration", default = AppSettings.DEFAULT.duration)
                it.pingCount = getPreference("settings.pingCount", default = AppSettings.DEFAULT.pingCount)
                // Auto-start is stored as a Long, so a Boolean default is converted to 1 or 0. A
                // null default stays null, and then no default reaches getPreference.
                var defaultAutoStartDbValue: Long? = null
                AppSettings.DEFAULT.autoStart?.let { defaultAutoStartDbValue = if (it) 1 else 0 }
                // Any stored value other than 1 reads as false. A failed read yields null and
                // leaves autoStart null.
                it.autoStart = getPreference("settings.autostart", default = defaultAutoStartDbValue)
                    ?.let { autoStart -> autoStart == 1L }

                // Goes through the useLocation property, which takes its own lock on dao; that is
                // allowed here because the monitor is re-entrant.
                it.useLocation = useLocation
                it.useTls = getPreference("settings.https", default = AppSettings.DEFAULT.useTls)
                it.multiValue = getPreference("settings.multi.value", default = AppSettings.DEFAULT.multiValue)
                // No default is passed, so a missing key or a failed read leaves multiMode null.
                it.multiMode = getPreference("settings.multi-mode")

                // Declared as var because an unrecognised server toggle below overrides the stored
                // choice.
                var useAutomaticServerSelection: Boolean? =
                    getPreference("settings.automatic.server", default = AppSettings.DEFAULT.useAutomaticServerSelection)

                val serverToggleName = getPreference("settings.toggle.server", default = "DEFAULT")
                // safeValueOf is given null as its fallback, so an unknown stored name is what
                // makes serverToggle null. For example, a stored "FOO" gives null, which switches
                // to automatic selection with ServerToggle.DEFAULT.
                var serverToggle = ServerToggle.safeValueOf(serverToggleName, null)
                if (serverToggle == null) {
                    useAutomaticServerSelection = true
                    serverToggle = ServerToggle.DEFAULT
                }

                it.useAutomaticServerSelection = useAutomaticServerSelection
                it.serverType = serverToggle

                // The version bookkeeping is skipped entirely when the version string equals the
                // literal below.
                val currentVersionString = version.appVersionString(true, true)
                if ("0.0.0 #dev" != currentVersionString) {
                    var lastVersionString: String? = getPreference("app.lastVersion")
                    // On the first run with no stored version, the current version is recorded and
                    // taken as the last one, so versionChange is not raised.
                    if (lastVersionString == null) {
                        lastVersionString = currentVersionString
                        setPreference("app.lastVersion", currentVersionString)
                    }
                    // Raised only when a different version was stored before. The new version is
                    // stored right away, so the flag appears on one load only.
                    if (lastVersionString != currentVersionString) {
                        it.versionChange = true
                        setPreference("app.lastVersion", currentVersionString)
                    }
                }

                it.notify = true
                it.notifyListener(true)
            }

            // Each field falls back first to the BufferBloatSettings default and then to a
            // literal, because getPreference returns null when a read throws.
            bufferBloatSettings.also {
                it.notify = false
                // The series starts at 1 and the measurement at 0. These match the values that
                // increaseBufferBloatSeries resets to.
                it.series = getPreference("BufferBloat.Series", 1L, source = bbDao) ?: 1L
                it.measurement = getPreference("BufferBloat.Measurement", 0L, source = bbDao) ?: 0L
                it.type = getPreference("BufferBloat.type", BufferBloatSettings.DEFAULT.type ?: "ICMP", source = bbDao)
                    ?: BufferBloatSettings.DEFAULT.type ?: "ICMP"
                it.streamsDown =
                    getPreference("BufferBloat.streamsDown", BufferBloatSettings.DEFAULT.streamsDown ?: 4L, source = bbDao)
                        ?: BufferBloatSettings.DEFAULT.streamsDown ?: 4L
                it.streamsUp =
                    getPreference("BufferBloat.streamsUp", BufferBloatSettings.DEFAULT.streamsUp ?: 4L, source = bbDao)
                        ?: BufferBloatSettings.DEFAULT.streamsUp ?: 4L
                it.pingCount =
                    getPreference("BufferBloat.pingCount", BufferBloatSettings.DEFAULT.pingCount ?: 50L, source = bbDao)
                        ?: BufferBloatSettings.DEFAULT.pingCount ?: 50L
                it.pingInterval =
                    getPreference("BufferBloat.pingInterval", BufferBloatSettings.DEFAULT.pingInterval ?: 200L, source = bbDao)
                        ?: BufferBloatSettings.DEFAULT.pingInterval ?: 200L
                it.multiValue =
                    getPreference("BufferBloat.multiValue", BufferBloatSettings.DEFAULT.multiValue ?: "2:6", source = bbDao)
                        ?: BufferBloatSettings.DEFAULT.multiValue ?: "2:6"
                it.multiMode =
                    getPreference("BufferBloat.multiMode", BufferBloatSettings.DEFAULT.multiMode ?: 0L, source = bbDao)
                        ?: BufferBloatSettings.DEFAULT.multiMode ?: 0L
                // useTls is read with false as its default unless the default is explicitly true.
                it.useTls =
                    getPreference(
                        "BufferBloat.useTls",
                        BufferBloatSettings.DEFAULT.useTls == true,
                        source = bbDao
                    ) ?: (BufferBloatSettings.DEFAULT.useTls == true)

                it.notify = true
                it.notifyListener(true)
            }

            return appSettings
        }
    }

    /**
     * Loads language, home URL, server, user identity, counters and connection details into
     * AppSettings, then the filter and menu state into AppData.
     */
    fun loadAppSettings(): AppSettings {
        synchronized(dao) {
            // The resource string is a comma-separated list of language codes, for example
            // "en,de,fr". When it is missing, the list is empty and every stored language counts
            // as invalid.
            val themesString = resource.getString("menu.basic.language.available")
            val themes = themesString?.split("[,]".toRegex()) ?: emptyList()

            val english = Locale.ENGLISH.language
            val systemLang = Locale.getDefault().language

            appSettings.also {
                it.notify = false
                // A missing, empty or unlisted language is replaced. The system language is chosen
                // if it is listed, otherwise English. For example, a stored "xx" with the list
                // "en,de" and a German system gives "de".
                var appLanguage: String? = getPreference("Language")
                if (appLanguage.isNullOrEmpty() || !themes.contains(appLanguage)) {
                    appLanguage = english
                    if (themes.contains(systemLang)) {
                        appLanguage = systemLang
                    }
                    // Written through dao directly, not through the guarded helper, so an
                    // exception here escapes to the caller.
                    dao.setPreference("Language", appLanguage)
                }
                var appUrl: String? = getPreference("HomeUrl")
                // An empty value, or this one fixed host, is replaced by the other host and saved.
                if (appUrl.isNullOrEmpty() || appUrl == "www.vendor.example") {
                    appUrl = "ux.vendor.example"
                    dao.setPreference("HomeUrl", appUrl)
                }

                // The server is stored as JSON and read directly from dao. A parse failure here is
                // not caught.
                val serverAsString: String? = dao.getPreference("settings.selected-server")
                val server = serverAsString?.let {
                    val mapper = createDefaultObjectMapper()
                    mapper.readValue(it, HSIServer::class.java)
                }
                it.selectedServer = server
                it.language = appLanguage
                it.home = appUrl
                // The supplied block only runs when no user ID is stored, so the new-user
                // analytics event is sent once per install.
                it.userId = dao.getPreferenceOrSave("UserId") {
                    createNewUserId().also { newId ->
                        // track user ID: the event is sent with the user id, so it is known here already
                        it.userId = newId
                        AnalyticsService.APP_START_NEW_USER.addData {
                            put("os_name", SystemDetection.getSystemName())
                            put("os_arch", SystemDetection.getSystemArchitecture())
                            put("os_version", SystemDetection.getSystemVersion())
                            // runBlocking bridges the suspend call into this locked,
                            // non-suspending code, holding the dao lock until the language lookup
                            // returns. A null result is reported as "unknown".
                            val language = runBlocking { SystemDetection.getSystemLanguage() }
                            put("os_language", language ?: "unknown")
                        }.send()
                    }
                }
                // Counters default to series 1 and test 0, the same starting point that
                // increasePerformanceSeries resets the test number to.
                it.performanceSeriesId = getPreference("SeriesId", 1L)
                it.performanceTestId = getPreference("TestId", 0L)
                it.openLinksInBrowser = getPreference("desktop.bool.openLinkInExternalBrowser", false)
                it.connectionType = getPreference("ConnectionType")
                it.connectionSpeeds = getPreference("ConnectionSpeed")
                it.connectedVia = getPreference("ConnectionVia")

                // The stored speed has the form "down/up". For example, "100/40" gives a download
                // of 100 and an upload of 40, and a part that is not a number becomes 0. A null
                // value or "other" sets both speeds to 0.
                if (it.connectionSpeeds != null && "other" != it.connectionSpeeds) {
                    // Inside this let, it is the split list, not AppSettings, which is why the
                    // assignments name appSettings explicitly.
                    it.connectionSpeeds?.split("[/]".toRegex())?.let {
                        var index = 0
                        appSettings.connectionSpeedDown = it[index++].toLongOrNull() ?: 0L
                        appSettings.connectionSpeedUp = it[index].toLongOrNull() ?: 0L
                    }
                } else {
                    appSettings.connectionSpeedDown = 0L
                    appSettings.connectionSpeedUp = 0L
                }

                // Goes through the property getter, which takes the same re-entrant lock.
                it.allowSignedPowerShellScripts = allowSignedPowerShellScripts
                it.notify = true
                it.notifyListener(true)
            }

            // Filters and menu visibility live in AppData, not AppSettings, and are assigned
            // without the notify handling.
            appData.also {
                it.filterPerformance = loadFilterParameters("settings.filter.performance")
                it.filterBufferBloat = loadFilterParameters("settings.filter.bufferBloat")
                it.isMenuVisible = loadMenuVisibility()
            }

            return appSettings
        }
    }

    /**
     * Writes all settings in a fixed order and returns true only if every write succeeded.
     */
    fun saveSettings(): Boolean {
        synchronized(dao) {
            // Each step is chained with &&, so after the first failed write every later key is
            // skipped. For example, if "settings.up" fails, nothing after it is written and false
            // is returned.
            var success = true
            appSettings.also {
                success = success && setPreference("settings.down", it.streamsDown ?: AppSettings.DEFAULT.streamsDown) == true
                success = success && setPreference("settings.up", it.streamsUp ?: AppSettings.DEFAULT.streamsUp) == true
                success = success && setPreference("settings.buffersize", it.bufferSize ?: AppSettings.DEFAULT.bufferSize) == true
                success = success && setPreference("settings.duration", it.duration ?: AppSettings.DEFAULT.duration) == true
                success = success && setPreference("settings.pingCount", it.pingCount ?: AppSettings.DEFAULT.pingCount) == true
                // Stores 0 only when a server is selected and autoStart is not true; every other
                // combination stores 1.
                success = success && setPreference(
                    "settings.autostart",
                    if (it.selectedServer != null && it.autoStart != true) 0L else 1L
                ) == true
                success = success && setPreference("settings.location", it.useLocation ?: AppSettings.DEFAULT.useLocation ?: true) == true
                success = success && setPreference("settings.https", it.useTls ?: AppSettings.DEFAULT.useTls) == true
                success = success && setPreference("settings.multi.value", it.multiValue ?: AppSettings.DEFAULT.multiValue) == true
                success = success && setPreference("settings.multi-mode", it.multiMode ?: AppSettings.DEFAULT.multiMode) == true
                // Writes the three server keys inside the lock held here. saveServerSelection
                // takes no lock of its own.
                success = success && saveServerSelection()
                success = success && setPreference("Language", it.language) == true
                success = success && setPreference("HomeUrl", it.home) == true
                success = success && setPreference("UserId", it.userId) == true
                success = success && setPreference("SeriesId", it.performanceSeriesId) == true
                success = success && setPreference("TestId", it.performanceTestId) == true
                success = success && setPreference("ConnectionType", it.connectionType) == true
                success = success && setPreference("ConnectionSpeed", it.connectionSpeeds) == true
                success = success && setPreference("ConnectionVia", it.connectedVia) == true
            }

            // These buffer-bloat fields are written without any default substitution, so a null
            // field is passed on as null.
            bufferBloatSettings.also {
                success = success && setPreference("BufferBloat.Series", it.series ?: 1L, source = bbDao) == true
                success = success && setPreference("BufferBloat.Measurement", it.measurement ?: 0L, source = bbDao) == true
                success = success && setPreference("BufferBloat.type", it.type, source = bbDao) == true
                success = success && setPreference("BufferBloat.streamsDown", it.streamsDown, source = bbDao) == true
                success = success && setPreference("BufferBloat.streamsUp", it.streamsUp, source = bbDao) == true
                success = success && setPreference("BufferBloat.pingCount", it.pingCount, source = bbDao) == true
                success = success && setPreference("BufferBloat.pingInterval", it.pingInterval, source = bbDao) == true
                success = success && setPreference("BufferBloat.multiValue", it.multiValue, source = bbDao) == true
                success = success && setPreference("BufferBloat.multiMode", it.multiMode, source = bbDao) == true
                success = success && setPreference("BufferBloat.useTls", it.useTls, source = bbDao) == true
            }

            // The filter and menu writes come last, so they are skipped if any earlier write
            // failed.
            success = success && saveFilterParameters()

            success = success && saveMenuVisibility()

            return success
        }
    }

    /**
     * Writes a single measurement key from the current AppSettings, with the same defaults and
     * autostart rule as saveSettings. An unknown key returns false without writing anything. It
     * takes no lock.
     */
    fun savePerformanceSetting(preference: String): Boolean {
        // The when yields the Boolean? from setPreference, so comparing it with true turns both a
        // failed write and null into false.
        return when (preference) {
            "settings.down" -> setPreference(
                preference, appSettings.streamsDown ?: AppSettings.DEFAULT.streamsDown
            )
            "settings.pingCount" -> setPreference(preference, appSettings.pingCount ?: AppSettings.DEFAULT.pingCount)
            "settings.up" -> setPreference(preference, appSettings.streamsUp ?: AppSettings.DEFAULT.streamsUp)
            "settings.multi.value" -> setPreference(preference, appSettings.multiValue ?: AppSettings.DEFAULT.multiValue)
            "settings.multi-mode" -> setPreference(preference, appSettings.multiMode ?: AppSettings.DEFAULT.multiMode)
            "settings.buffersize" -> setPreference(preference, appSettings.bufferSize ?: AppSettings.DEFAULT.bufferSize)
            "settings.duration" -> setPreference(preference, appSettings.duration ?: AppSettings.DEFAULT.duration)
            "settings.https" -> setPreference(preference, appSettings.useTls ?: AppSettings.DEFAULT.useTls)
            "settings.autostart" -> setPreference(
                preference, if (appSettings.selectedServer != null && appSettings.autoStart != true) 0L else 1L
            )
            else -> false
        } == true
    }

    /**
     * This is the buffer-bloat counterpart of savePerformanceSetting. It handles only the eight
     * configuration keys, not the series or measurement counters, and writes values without
     * defaults.
     */
    fun saveBufferBloatSetting(preference: String): Boolean {
        return when (preference) {
            "BufferBloat.multiMode" -> setPreference(preference, bufferBloatSettings.multiMode, source = bbDao)
            "BufferBloat.pingCount" -> setPreference(preference, bufferBloatSettings.pingCount, source = bbDao)
            "BufferBloat.streamsUp" -> setPreference(preference, bufferBloatSettings.streamsUp, source = bbDao)
            "BufferBloat.useTls" -> setPreference(preference, bufferBloatSettings.useTls, source = bbDao)
            "BufferBloat.streamsDown" -> setPreference(preference, bufferBloatSettings.streamsDown, source = bbDao)
            "BufferBloat.type" -> setPreference(preference, bufferBloatSettings.type, source = bbDao)
            "BufferBloat.multiValue" -> setPreference(preference, bufferBloatSettings.multiValue, source = bbDao)
            "BufferBloat.pingInterval" -> setPreference(preference, bufferBloatSettings.pingInterval, source = bbDao)
            else -> false
        } == true
    }

    /**
     * Stores the automatic-selection flag, the toggle name and the selected server as JSON. It
     * stops at the first failure and does not lock on its own.
     */
    fun saveServerSelection(): Boolean {
        var success = true
        appSettings.also {
            success = success && setPreference(
                "settings.automatic.server",
                it.useAutomaticServerSelection ?: AppSettings.DEFAULT.useAutomaticServerSelection
            ) == true
            // The toggle is stored by enum name, so loadMeasurementSettings can map it back with
            // safeValueOf. A null toggle is stored as DEFAULT.
            success = success && if (success) setPreference(
                "settings.toggle.server",
                it.serverType?.name ?: ServerToggle.DEFAULT.name
            ) == true else false
            // With no server selected, null is written for this key, and loadAppSettings then
            // reads the server as null.
            success = success && setPreference(
                "settings.selected-server",
                it.selectedServer?.let {
                    createDefaultObjectMapper().writeValueAsString(it)
                }
            ) == true
        }
        return success
    }

    /**
     * A missing key, a false value or a failed read all mean the menu is hidden.
     */
    private fun loadMenuVisibility(): Boolean {
        return getPreference<Boolean>("menu.is-visible") == true
    }

    fun saveMenuVisibility(): Boolean {
        return setPreference("menu.is-visible", appData.isMenuVisible) == true
    }

    /**
     * The bufferBloat filter is written only if the performance filter was saved.
     */
    fun saveFilterParameters(): Boolean {
        var success = true
        success = saveFilterParameters("settings.filter.performance", appData.filterPerformance)
        success = success && saveFilterParameters("settings.filter.bufferBloat", appData.filterBufferBloat)

        return success
    }

    /**
     * A missing key or a failed read gives a fresh FilterParameters(). A stored value that cannot
     * be parsed as JSON throws from readValue.
     */
    private fun loadFilterParameters(key: String): FilterParameters {
        return getPreference<String>(key, default = null)?.let {
            val objectMapper = createDefaultObjectMapper()
            objectMapper.readValue<FilterParameters>(it)
        } ?: FilterParameters()
    }

    /**
     * Filters are saved as JSON strings, the form that loadFilterParameters parses.
     */
    private fun saveFilterParameters(key: String, filter: FilterParameters): Boolean {
        val filterValue = createDefaultObjectMapper().writeValueAsString(filter)
        return setPreference(key, filterValue) == true
    }

    /**
     * Returns the raw stored value without the validation that loadAppSettings applies, so it can
     * be null or an unlisted language.
     */
    fun getStoredLanguageOrNull(): String? {
        synchronized(dao) {
            return getPreference("Language")
        }
    }

    fun getStoredLanguageOrUnknown(): String {
        return getStoredLanguageOrNull() ?: "Unknown"
    }

    /**
     * return `true` if the language tag of the provided [new] locale was stored successfully, returns `false` if not
     */
    fun updateLanguage(new: Locale): Boolean {
        // Stores the full language tag, such as "de-CH", not just the language code.
        synchronized(dao) {
            val languageTag = new.toLanguageTag()
            var success = setPreference("Language", languageTag) == true
            // The in-memory language changes only after the write succeeds, which keeps it in step
            // with the store.
            if (success) {
                appSettings.language = languageTag
            }
            return success
        }
    }

    /**
     * Moves to the next performance series and restarts its test count. For example, series 4
     * becomes 5 with test 0, and a null series becomes 1.
     */
    fun increasePerformanceSeries(): Boolean {
        synchronized(dao) {
            var success = setPreference("SeriesId", (appSettings.performanceSeriesId ?: 0L) + 1L) == true
            // Memory is updated only after the write succeeds. If the SeriesId write fails, TestId
            // is left untouched.
            if (success) {
                appSettings.performanceSeriesId = (appSettings.performanceSeriesId ?: 0L) + 1L
            }
            success = success && setPreference("TestId", 0L) == true
            if (success) {
                appSettings.performanceTestId = 0L
            }
            return success
        }
    }

    /**
     * Sets both counters to the given values, series first. A failed series write leaves the test
     * ID unchanged.
     */
    fun adjustPerformanceSeries(seriesId: Long, testId: Long): Boolean {
        synchronized(dao) {
            var success = setPreference("SeriesId", seriesId) == true
            if (success) {
                appSettings.performanceSeriesId = seriesId
            }
            success = success && setPreference("TestId", testId) == true
            if (success) {
                appSettings.performanceTestId = testId
            }
            return success
        }
    }

    /**
     * Performs the same two writes as adjustPerformanceSeries: SeriesId first, then TestId,
     * updating each in-memory value only on success.
     */
    fun updatePerformanceSeries(seriesId: Long, testId: Long): Boolean {
        synchronized(dao) {
            var success = setPreference("SeriesId", seriesId) == true
            if (success) {
                appSettings.performanceSeriesId = seriesId
            }
            success = success && setPreference("TestId", testId) == true
            if (success) {
                appSettings.performanceTestId = testId
            }
            return success
        }
    }

    /**
     * Locks bbDao rather than dao, since the buffer-bloat counters live in that store. For
     * example, series 2 becomes 3 with measurement 0, and a null series becomes 1.
     */
    fun increaseBufferBloatSeries(): Boolean {
        synchronized(bbDao) {
            var success = setPreference("BufferBloat.Series", (bufferBloatSettings.series ?: 0L) + 1L, source = bbDao) == true
            if (success) {
                bufferBloatSettings.series = (bufferBloatSettings.series ?: 0L) + 1L
            }

            success = success && setPreference("BufferBloat.Measurement", 0L, source = bbDao) == true
            if (success) {
                bufferBloatSettings.measurement = 0L
            }
            return success
        }
    }

    /**
     * Sets the buffer-bloat series and measurement to the given values. The measurement is written
     * only if the series write succeeded.
     */
    fun adjustBufferBloatSeries(series: Long, measurement: Long): Boolean {
        synchronized(bbDao) {
            var success = setPreference("BufferBloat.Series", series, source = bbDao) == true
            if (success) {
                bufferBloatSettings.series = series
            }
            success = success && setPreference("BufferBloat.Measurement", measurement, source = bbDao) == true
            if (success) {
                bufferBloatSettings.measurement = measurement
            }
            return success
        }
    }

    /**
     * Performs the same two writes as adjustBufferBloatSeries, updating memory only after each
     * successful write.
     */
    fun updateBufferBloatSeries(series: Long, measurement: Long): Boolean {
        synchronized(bbDao) {
            var success = setPreference("BufferBloat.Series", series, source = bbDao) == true
            if (success) {
                bufferBloatSettings.series = series
            }
            success = success && setPreference("BufferBloat.Measurement", measurement, source = bbDao) == true
            if (success) {
                bufferBloatSettings.measurement = measurement
            }
            return success
        }
    }

    /**
     * A failed read is reported as 0 failures.
     */
    fun getPreferenceMigrationIssueCount(): Long {
        synchronized(dao) {
            return getPreference("debug.pref-migration-failures", default = 0L) ?: 0L
        }
    }

    /**
     * Returns null rather than false when the write throws.
     */
    fun resetPreferenceMigrationIssueCount(): Boolean? {
        synchronized(dao) {
            return setPreference("debug.pref-migration-failures", 0L)
        }
    }

    /**
     * Read like the preference-migration count, with 0 as the default when the read fails.
     */
    fun getDBMigrationIssueCount(): Long {
        synchronized(dao) {
            return getPreference("debug.db-migration-failures", default = 0L) ?: 0L
        }
    }

    fun resetDBMigrationIssueCount(): Boolean? {
        synchronized(dao) {
            return setPreference("debug.db-migration-failures", 0L)
        }
    }

    /**
     * Stored as epoch milliseconds. A missing key or failed read gives null, meaning nothing is
     * silenced.
     */
    fun recurringIssueSilencedUntil(): LocalDateTime? {
        synchronized(dao) {
            return getPreference<Long>("debug.silence-recurring-issues")?.toLocalDateTime()
        }
    }

    /**
     * Stores the given moment as epoch milliseconds, the form the getter above converts back.
     */
    fun recurringIssueSilencedUntil(date: LocalDateTime): Boolean? {
        synchronized(dao) {
            return setPreference("debug.silence-recurring-issues", date.toEpochMillis())
        }
    }

    /**
     * A failed read counts as not accepted. The setter ignores whether the write succeeded.
     */
    var isAgreementAccepted: Boolean
        get() = synchronized(dao) { getPreference("isAgreementAccepted", default = false) == true }
        set(value) { synchronized(dao) { setPreference("isAgreementAccepted", value) } }

    /**
     * True only while a timestamp is stored and less than Constants.hideRatingsDuration has passed
     * since that moment. A missing or unreadable timestamp shows the message again.
     */
    val hideRatingsMessage: Boolean
        get() = synchronized(dao) {
            val startDate = getPreference<Long>("app.hide.ratings.ts")?.let { toLocalDateTime(Date(it)) }
            startDate != null && Duration.between(startDate, LocalDateTime.now()) < Constants.hideRatingsDuration
        }

    fun setHideRatingsMessageTimestamp(value: LocalDateTime): Boolean? {
        synchronized(dao) {
            return setPreference("app.hide.ratings.ts", value.toEpochMillis())
        }
    }

    /**
     * The theme is stored by enum name. A missing name, an unknown name or a failed read gives
     * Theming.Theme.SYSTEM.
     */
    var selectedTheme: Theming.Theme
        get() = synchronized(dao) {
            val values = Theming.Theme.entries
            getPreference<String>("app.selectedTheme")?.let { name ->
                values.firstOrNull { it.name == name }
            } ?: Theming.Theme.SYSTEM
        }
        set(value) { synchronized(dao) { setPreference("app.selectedTheme", value.name) } }

    /**
     * A failed read yields null, which compares as false, so location use is then off.
     */
    var useLocation: Boolean
        get() = synchronized(dao) { getPreference("settings.location", default = AppSettings.DEFAULT.useLocation) == true }
        set(value) { synchronized(dao) { setPreference("settings.location", value) } }

    /**
     * Nullable, unlike the other properties, so a failed read can be told apart from a stored
     * false.
     */
    var allowSignedPowerShellScripts: Boolean?
        get() = synchronized(dao) {
            getPreference("settings.win.allowSignedPowershellScripts", AppSettings.DEFAULT.allowSignedPowerShellScripts)
        }
        set(value) { synchronized(dao) { setPreference("settings.win.allowSignedPowershellScripts", value) } }

    /**
     * The tray setting is kept as "app.showTrayMenu", the key the tray switch on the Settings page writes.
     */
    suspend fun isTrayVisible(): Boolean = synchronized(dao) { getPreference<Boolean>("app.showTrayMenu") == true }

    /**
     * The flag and its timestamp are stored under separate keys by the two setters; nothing in
     * this class reads either of them.
     */
    fun setHideWin32DeprecationWarning(value: Boolean): Boolean? {
        synchronized(dao) {
            return setPreference("app.hide.win32Deprecation", value)
        }
    }

    /**
     * Stored as epoch milliseconds, like the other timestamps in this class.
     */
    fun setHideWin32DeprecationWarningDate(value: LocalDateTime): Boolean? {
        synchronized(dao) {
            return setPreference("app.hide.win32Deprecation.ts", value.toEpochMillis())
        }
    }

    /**
     * Simple helper method to avoid crashes when reading values from the database fails
     */
    private fun <T : Any?> getPreference(key: String, default: T? = null, source: PreferencesDAO = dao): T? {
        // Failures are logged and turned into null, so callers that use ?: recover their default
        // instead of failing.
        return try {
            // With a default, the call goes to getPreferenceOrSave and passes the default along;
            // without one, it is a plain read. The result is cast to T? without a check.
            if (default != null) {
                source.getPreferenceOrSave(key, default)
            } else {
                source.getPreference(key)
            } as T?
        } catch (e: Exception) {
            val message = "Couldn't read preference '$key': ${e.message}"
            logger.warn(message, e)
            return null
        }
    }

    /**
     * Simple helper method to avoid crashes when writing values to the database fails
     */
    private fun <T : Any?> setPreference(key: String, value: T, source: PreferencesDAO = dao): Boolean? {
        // Returns the store's own Boolean? result, or null when the write throws. Callers compare
        // it with true, so null counts as failure.
        return try {
            source.setPreference(key, value)
        } catch (e: Exception) {
            val message = "Couldn't save preference '$key' with value '$value': ${e.message}"
            logger.warn(message, e)
            return null
        }
    }
}
