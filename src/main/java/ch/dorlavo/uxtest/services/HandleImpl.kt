/*
 * Builds one analytics event through chained setters and then hands it to the AnalyticsService
 * taken from Koin. The start time is fixed when the object is created, and duration(null) measures
 * from it. The name must be set before send or toString reads it, because it is a lateinit field.
 * Data entries gather in one map until send picks the matching service call.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.uxtest.model.AppSettings
import org.apache.logging.log4j.Logger
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import java.time.Duration
import java.time.LocalDateTime

internal class HandleImpl : AnalyticsService.Handle, KoinComponent {
    private val logger: Logger by lazy { createLogger(this) }

    private var mStart: LocalDateTime = LocalDateTime.now()
    private var mEnd: LocalDateTime? = null
    private var mDuration: Duration? = null

    private lateinit var mName: String

    /**
     * Keys stay in insertion order, and a repeated key overwrites the earlier value.
     */
    private val mData: MutableMap<String, Any?> = LinkedHashMap()
    private var mIsView: Boolean = false

    override val name: String
        get() = mName

    override val timestamp: LocalDateTime
        get() = mStart

    override val isView: Boolean
        get() = mIsView

    override fun name(name: String): AnalyticsService.Handle = apply {
        mName = name
    }

    override fun isView(isView: Boolean): AnalyticsService.Handle = apply {
        mIsView = isView
    }

    override fun addData(key: String, value: Any?): AnalyticsService.Handle = apply {
        mData[key] = value
    }

    override fun addData(dataMap: Map<String, Any?>): AnalyticsService.Handle = apply {
        mData.putAll(dataMap)
    }

    override fun addData(op: MutableMap<String, Any?>.() -> Unit): AnalyticsService.Handle = apply {
        mData.op()
    }

    /**
     * A null argument measures the time from creation until now and records that end time; created
     * at 10:00:00 and called at 10:00:05, this stores 5 seconds.
     */
    override fun duration(duration: Duration?): AnalyticsService.Handle = apply {
        mDuration = duration ?: Duration.between(mStart, LocalDateTime.now().also {
            mEnd = it
        })
    }

    /**
     * When withUserId is true and the settings hold no user ID, a warning is logged and nothing is
     * sent.
     */
    override fun send(withUserId: Boolean) {
        val userId = if (withUserId) {
            val id = get<AppSettings>().userId
            if (id == null) {
                logger.warn("Missing User-ID! Event will be lost: $this")
                return
            }
            id
        } else null

        val service = get<AnalyticsService>()
        // The last two branches are reached only when mDuration is non-null, so the !! there
        // holds.
        when {
            mData.isEmpty() && mDuration == null -> service.sendEvent(name, userId, mIsView)
            mData.isNotEmpty() && mDuration == null -> service.sendEvent(name, mData, userId, mIsView)
            mData.isEmpty() -> service.sendEventWithTiming(name, mDuration!!, userId, mIsView)
            else -> service.sendEventWithTiming(name, mDuration!!, mData, userId, mIsView)
        }
    }

    override fun toString(): String =
        "HandleImpl(name='$mName', timestamp=$mStart, isView=$mIsView, data=$mData, duration=$mDuration)"
}
