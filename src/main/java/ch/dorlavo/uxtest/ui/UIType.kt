/*
 * Lists the screens of the app, each tied to the component class that implements it, and keeps a
 * lazily built table that hands out component instances by type. Most entries resolve to one
 * instance created on the first access to the table and reused afterwards; the two results types
 * share a class but get separate instances bound to different measurement types.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.ui.pages.BufferBloat
import ch.dorlavo.uxtest.ui.pages.Empty
import ch.dorlavo.uxtest.ui.pages.License
import ch.dorlavo.uxtest.ui.pages.MeasurementResults
import ch.dorlavo.uxtest.ui.pages.MessageHistory
import ch.dorlavo.uxtest.ui.pages.NetworkInformation
import ch.dorlavo.uxtest.ui.pages.OpenSource
import ch.dorlavo.uxtest.ui.pages.Performance
import ch.dorlavo.uxtest.ui.pages.PerformanceResultsOverview
import ch.dorlavo.uxtest.ui.pages.Settings
import ch.dorlavo.uxtest.ui.pages.VersionHistory
import ch.dorlavo.uxtest.ui.pages.WifiEnvironment
import ch.dorlavo.uxtest.ui.pages.performance.limits.LimitationsDialog
import ch.dorlavo.uxtest.ui.pages.results.BufferBloatResultDetails
import ch.dorlavo.uxtest.ui.pages.results.PerformanceResultDetails
import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance

/**
 * kClass is what createInstance uses below, so every mapped class other than MeasurementResults
 * needs a constructor whose parameters are all optional, or creation throws.
 */
enum class UIType(val kClass: KClass<out UIComponent<*, *>>) : ch.dorlavo.library.desktop.core.ui.UIType {
    PERFORMANCE(Performance::class),
    BUFFER_BLOAT(BufferBloat::class),

    LIMITATIONS_DIALOG(LimitationsDialog::class),

    /**
     * Shares its class with BUFFER_BLOAT_RESULTS; the two differ only by the MeasurementType
     * passed when the table builds them.
     */
    PERFORMANCE_RESULTS(MeasurementResults::class),
    PERFORMANCE_RESULT_DETAILS(PerformanceResultDetails::class),
    PERFORMANCE_RESULTS_OVERVIEW(PerformanceResultsOverview::class),
    BUFFER_BLOAT_RESULTS(MeasurementResults::class),
    BUFFER_BLOAT_RESULT_DETAILS(BufferBloatResultDetails::class),

    WIFI_ENVIRONMENT(WifiEnvironment::class),
    NETWORK_INFO(NetworkInformation::class),
    VERSION_HISTORY(VersionHistory::class),
    MESSAGE_HISTORY(MessageHistory::class),
    OPEN_SOURCE(OpenSource::class),
    APP_LICENSE(License::class),

    SETTINGS(Settings::class),

    EMPTY(Empty::class);

    override fun buildUI(): UIComponent<*, *> = super.buildUI()

    companion object {
        // Shared page instances; only SETTINGS is created anew on every lookup
        private val uiTypeMapping: Map<UIType, () -> UIComponent<*, *>> by lazy {
            // All of these are built together on the first read of the table, and lazy's default
            // synchronized mode means this happens once even with concurrent readers.
            val performance = PERFORMANCE.kClass.createInstance()
            val bufferBloat = BUFFER_BLOAT.kClass.createInstance()
            // Built directly because MeasurementResults needs a MeasurementType argument, which
            // createInstance cannot supply.
            val performanceResults = MeasurementResults(MeasurementType.PERFORMANCE)
            val performanceResultsOverview = PERFORMANCE_RESULTS_OVERVIEW.kClass.createInstance()
            val bufferBloatResults = MeasurementResults(MeasurementType.BUFFER_BLOAT)
            val wifiEnvironment = WIFI_ENVIRONMENT.kClass.createInstance()
            val networkInfo = NETWORK_INFO.kClass.createInstance()
            val versionHistory = VERSION_HISTORY.kClass.createInstance()
            val messageHistory = MESSAGE_HISTORY.kClass.createInstance()
            val openSource = OPEN_SOURCE.kClass.createInstance()
            val license = APP_LICENSE.kClass.createInstance()
            val empty = EMPTY.kClass.createInstance()
            // LIMITATIONS_DIALOG and the two result-details types have no entry, so looking them
            // up in this map yields null.
            mapOf(
                PERFORMANCE to { performance },
                BUFFER_BLOAT to { bufferBloat },
                PERFORMANCE_RESULTS to { performanceResults },
                PERFORMANCE_RESULTS_OVERVIEW to { performanceResultsOverview },
                BUFFER_BLOAT_RESULTS to { bufferBloatResults },
                WIFI_ENVIRONMENT to { wifiEnvironment },
                NETWORK_INFO to { networkInfo },
                VERSION_HISTORY to { versionHistory },
                MESSAGE_HISTORY to { messageHistory },
                OPEN_SOURCE to { openSource },
                APP_LICENSE to { license },
                SETTINGS to { SETTINGS.kClass.createInstance() },
                EMPTY to { empty }
            )
        }

        // Returns the same map on every call; the first call anywhere triggers creation of all
        // shared pages.
        fun getUITypeMapping(): Map<UIType, () -> UIComponent<*, *>> = uiTypeMapping
    }
}
