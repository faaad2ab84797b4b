package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.utils.ReportService
import javafx.beans.property.ReadOnlyBooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import ly.count.sdk.java.Config
import ly.count.sdk.java.Countly
import ly.count.sdk.java.internal.CountlyFeedbackWidget
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.time.Duration
import java.util.Locale

/**
 * Hands the program's events, timings, crash reports and feedback-widget requests to the Countly SDK.
 * Events carry the user id as the SDK's device id.
 */
class AnalyticsServiceImpl : AnalyticsService, CountlyService, ReportService, KoinComponent {
    private val logger by lazy { createLogger(this) }
    private val versionInfo: VersionInfoData by inject()
    // Resolved only on a language change: building the resource sends events through this service.
    private val resource: Resource by inject()
    private val initialized = SimpleBooleanProperty(this, "isInitialized", false)

    override fun isInitialized(): ReadOnlyBooleanProperty = initialized

    override fun init(): Boolean {
        if (!Countly.instance().isInitialized()) {
            Countly.instance().init(
                Config(SERVER_URL, APP_KEY)
                    .setApplicationVersion(versionInfo.appVersion)
                    .setLocale(Locale.getDefault().language)
            )
        }
        initialized.set(true)
        return true
    }

    override fun reInit() {
        val deviceId = Countly.instance().deviceId().getID()
        dispose()
        init()
        deviceId?.let { Countly.instance().deviceId().changeWithMerge(it) }
    }

    override fun updateLanguage() {
        Countly.instance().config?.setLocale(resource.locale?.language)
    }

    override fun dispose() {
        Countly.instance().halt()
        initialized.set(false)
    }

    /** Returns false when the SDK isn't running, so the event is lost. */
    private fun ready(userId: Long?): Boolean {
        if (!Countly.instance().isInitialized()) {
            logger.warn("Analytics not initialized, event lost.")
            return false
        }
        userId?.toString()?.let { if (Countly.instance().deviceId().getID() != it) Countly.instance().deviceId().changeWithMerge(it) }
        return true
    }

    override fun sendEvent(name: String, userId: Long?, isView: Boolean) = sendEvent(name, emptyMap(), userId, isView)

    override fun sendEvent(name: String, data: Map<String, Any?>, userId: Long?, isView: Boolean) {
        if (!ready(userId)) return
        if (isView) Countly.instance().views().startView(name, data) else Countly.instance().events().recordEvent(name, data)
    }

    override fun sendEventWithTiming(name: String, duration: Duration, userId: Long?, isView: Boolean) =
        sendEventWithTiming(name, duration, emptyMap(), userId, isView)

    override fun sendEventWithTiming(name: String, duration: Duration, data: Map<String, Any?>, userId: Long?, isView: Boolean) {
        if (!ready(userId)) return
        Countly.instance().events().recordEvent(name, data, duration.toMillis() / 1000.0)
    }

    override fun sendCrashReport(throwable: Throwable, fatal: Boolean, name: String?, notes: Array<String>?) {
        if (!ready(null)) return
        val logs = notes?.toList() ?: emptyList()
        if (fatal) Countly.instance().crashes().recordUnhandledException(throwable, name, logs)
        else Countly.instance().crashes().recordHandledException(throwable, name, logs)
    }

    override fun sendUserLocation(latitude: Double, longitude: Double) {
        if (ready(null)) Countly.instance().location().setLocation(latitude, longitude)
    }

    override fun getFeedbackWidgets(op: (List<CountlyFeedbackWidget>) -> Unit) {
        Countly.instance().feedback().getAvailableFeedbackWidgets { widgets, error ->
            if (error != null) logger.warn("Feedback widgets not available: $error")
            op(widgets ?: emptyList())
        }
    }

    override fun getUrlForWidget(widget: CountlyFeedbackWidget): String? {
        var url: String? = null
        Countly.instance().feedback().constructFeedbackWidgetUrl(widget) { u, error ->
            if (error != null) logger.warn("No address for feedback widget ${widget.widgetId}: $error")
            url = u
        }
        return url
    }

    private companion object {
        // The analytics service the SDK reports to; the stand-in SDK sends nothing.
        const val SERVER_URL = "https://analytics.example"
        const val APP_KEY = "ux-test-desktop"
    }
}
