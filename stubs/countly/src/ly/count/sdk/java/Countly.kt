// Stand-in for the Countly Java SDK (package ly.count.sdk.java): the analytics and feedback service it talks to can't
// be had here, so this SDK sends nothing. It keeps, in memory, what the program hands it (events, views, crash reports,
// the location) and answers feedback-widget requests with the widgets it holds (none unless a caller adds some).
package ly.count.sdk.java

import ly.count.sdk.java.internal.CountlyFeedbackWidget
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** What the SDK is started with. */
class Config(val serverUrl: String, val appKey: String) {
    var deviceId: String? = null
    var applicationVersion: String? = null
    var locale: String? = null

    fun setDeviceId(id: String?) = apply { deviceId = id }
    fun setApplicationVersion(version: String?) = apply { applicationVersion = version }
    fun setLocale(locale: String?) = apply { this.locale = locale }
}

/** One recorded event; a view is an event with [isView] set. */
data class RecordedEvent(val key: String, val segmentation: Map<String, Any?>, val durationSeconds: Double?, val deviceId: String?, val isView: Boolean)

/** One recorded crash report. */
data class RecordedCrash(val throwable: Throwable, val fatal: Boolean, val name: String?, val logs: List<String>, val deviceId: String?)

class Countly private constructor() {
    companion object {
        private val instance = Countly()
        @JvmStatic
        fun instance(): Countly = instance
    }

    var config: Config? = null
        private set
    val events: MutableList<RecordedEvent> = java.util.Collections.synchronizedList(mutableListOf())
    val crashes: MutableList<RecordedCrash> = java.util.Collections.synchronizedList(mutableListOf())
    /** The feedback widgets the service would offer. */
    val feedbackWidgets: MutableList<CountlyFeedbackWidget> = java.util.Collections.synchronizedList(mutableListOf())
    var location: Pair<Double, Double>? = null
        private set

    fun init(config: Config) {
        this.config = config
    }

    fun isInitialized(): Boolean = config != null

    /** Stops the SDK; what it recorded stays readable. */
    fun halt() {
        config = null
    }

    private fun started(): Config = checkNotNull(config) { "Countly is not initialized" }

    fun events() = Events()
    fun views() = Views()
    fun crashes() = Crashes()
    fun feedback() = Feedback()
    fun location() = Location()
    fun deviceId() = DeviceId()

    inner class DeviceId {
        fun getID(): String? = config?.deviceId
        fun changeWithMerge(id: String) {
            started().deviceId = id
        }
    }

    inner class Events {
        fun recordEvent(key: String, segmentation: Map<String, Any?> = emptyMap(), durationSeconds: Double? = null) {
            events += RecordedEvent(key, segmentation.toMap(), durationSeconds, started().deviceId, false)
        }
    }

    inner class Views {
        fun startView(name: String, segmentation: Map<String, Any?> = emptyMap()) {
            events += RecordedEvent(name, segmentation.toMap(), null, started().deviceId, true)
        }
    }

    inner class Crashes {
        fun recordHandledException(t: Throwable, name: String?, logs: List<String>) {
            crashes += RecordedCrash(t, false, name, logs, started().deviceId)
        }

        fun recordUnhandledException(t: Throwable, name: String?, logs: List<String>) {
            crashes += RecordedCrash(t, true, name, logs, started().deviceId)
        }
    }

    inner class Feedback {
        /**
         * Calls back at once, on the calling thread, with a copy of feedbackWidgets, or with an
         * error text when not started. The Countly SDK instead asks the Countly server for the
         * widgets and calls back once the server answers.
         */
        fun getAvailableFeedbackWidgets(callback: (List<CountlyFeedbackWidget>?, String?) -> Unit) {
            if (!isInitialized()) callback(null, "Countly is not initialized") else callback(feedbackWidgets.toList(), null)
        }

        /** The address under which the service shows the widget to the device. */
        fun constructFeedbackWidgetUrl(widget: CountlyFeedbackWidget, callback: (String?, String?) -> Unit) {
            val config = config ?: return callback(null, "Countly is not initialized")
            fun enc(s: String?) = URLEncoder.encode(s ?: "", StandardCharsets.UTF_8)
            callback("${config.serverUrl.trimEnd('/')}/feedback/${widget.type.name}?widget_id=${enc(widget.widgetId)}" +
                "&device_id=${enc(config.deviceId)}&app_key=${enc(config.appKey)}&app_version=${enc(config.applicationVersion)}", null)
        }
    }

    inner class Location {
        fun setLocation(latitude: Double, longitude: Double) {
            started()
            location = latitude to longitude
        }
    }
}
