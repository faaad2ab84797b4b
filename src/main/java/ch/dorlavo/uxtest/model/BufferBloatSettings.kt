/*
 * Holds nullable settings for a buffer bloat test as observable properties, each of which reports
 * every assignment through the inherited notifyListener(false). DEFAULT carries preset values, and
 * getInstance copies them into a new instance between setNotify(false) and setNotify(true).
 */
package ch.dorlavo.uxtest.model

import ch.dorlavo.library.desktop.core.model.ChangeProvider
import kotlin.properties.Delegates

class BufferBloatSettings : ChangeProvider() {

    /**
     * Delegates.observable runs the callback on every set, even when the new value equals the old
     * one.
     */
    var type : String? by Delegates.observable(null) { _, _, _ -> notifyListener(false) }
    var streamsDown : Long? by Delegates.observable(null) { _, _, _ -> notifyListener(false) }
    var streamsUp : Long? by Delegates.observable(null) { _, _, _ -> notifyListener(false) }
    var pingCount : Long? by Delegates.observable(null) { _, _, _ -> notifyListener(false) }
    var pingInterval : Long? by Delegates.observable(null) { _, _, _ -> notifyListener(false) }
    var multiValue : String? by Delegates.observable(null) { _, _, _ -> notifyListener(false) }
    var multiMode : Long? by Delegates.observable(null) { _, _, _ -> notifyListener(false) }
    var useTls: Boolean? by Delegates.observable(null) { _, _, _ -> notifyListener(false) }
    var series: Long? by Delegates.observable(null) { _, _, _ -> notifyListener(false) }
    var measurement: Long? by Delegates.observable(null) { _, _, _ -> notifyListener(false) }

    companion object {

        /**
         * DEFAULT is a shared, mutable instance, so changing its properties changes what later
         * getInstance calls copy.
         */
        val DEFAULT = BufferBloatSettings().apply {
            type = "ICMP"
            streamsDown = 4L
            streamsUp = 4L
            pingCount = 50L
            pingInterval = 200L
            multiValue = "2:6"
            multiMode = 0L
            useTls = false
            series = 1L
            measurement = 0L
        }

        /**
         * Returns a separate object each call, with all ten properties copied from DEFAULT.
         */
        fun getInstance() = BufferBloatSettings().apply {
            setNotify(false)
            type = DEFAULT.type
            streamsDown = DEFAULT.streamsDown
            streamsUp = DEFAULT.streamsUp
            pingCount = DEFAULT.pingCount
            pingInterval = DEFAULT.pingInterval
            multiValue = DEFAULT.multiValue
            multiMode = DEFAULT.multiMode
            useTls = DEFAULT.useTls
            series = DEFAULT.series
            measurement = DEFAULT.measurement
            setNotify(true)
        }

    }

}
