/*
 * Tracks startup readiness flags as JavaFX boolean properties and turns changes in them into
 * callbacks. Four init properties share one listener, which calls onInitChange with the current
 * hasReadSettings, ready and serverInitDone. The preloaderReady flag drives onPreloaderReady. That
 * callback runs on the FX thread when the flag turns true, or right away if the callback is
 * assigned after the flag is already true, so the order of the two steps does not matter. The
 * update result, the install-type flags and the start-duration handle are plain state with no
 * callbacks.
 */
package ch.dorlavo.uxtest.model

import ch.dorlavo.library.desktop.core.util.execOnFx
import ch.dorlavo.uxtest.services.AnalyticsService
import javafx.beans.property.BooleanProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener

/**
 * Holds different states of an application component till it's ready to be used.
 */
class AppReady() {
    /**
     * Only a change from false to true runs onPreloaderReady.
     */
    private val preloaderReady: BooleanProperty = SimpleBooleanProperty(this, "preloaderReady", false)

    /**
     * Defaults to UpdateCheckResult(false), so updateCheckResult is never null.
     */
    private val updateCheckResultHolder: ObjectProperty<UpdateCheckResult> =
        SimpleObjectProperty(this, "update", UpdateCheckResult(false))

    private val appReadSettings: BooleanProperty = SimpleBooleanProperty(this, "appReadSettings", false)

    private val appReady: BooleanProperty = SimpleBooleanProperty(this, "appReady", false)

    private val serverInitDoneHolder: BooleanProperty = SimpleBooleanProperty(this, "serverInitDone", false)

    /**
     * Registered with initListener, so a change to it calls onInitChange, but its value is not
     * among the three arguments passed.
     */
    private val connectionInitDone: BooleanProperty = SimpleBooleanProperty(this, "connectionInitDone", false)

    /**
     * Arguments in order: hasReadSettings, ready, serverInitDone. Assigning it does not call it;
     * only a later change to one of the four flags does.
     */
    var onInitChange: ((Boolean, Boolean, Boolean) -> Unit)? = null
        set(value) {
            field = value
        }

    /**
     * Ignores the listener's old and new values and reads the current ones instead, so the
     * callback sees every flag after the change. It runs on whichever thread set the property.
     */
    private val initListener: ChangeListener<Boolean> = ChangeListener { _, _, _ -> onInitChange?.invoke(hasReadSettings, ready, serverInitDone) }

    var onPreloaderReady: (() -> Unit)? = null
        set(value) {
            // Covers late registration: if the preloader is already ready, the new callback is
            // scheduled at once through execOnFx. Assigning null schedules nothing.
            if (value != null && preloaderReady.value) {
                execOnFx { value() }
            }
            // Stored after scheduling, and the scheduled call holds the local value, so replacing
            // the callback later does not cancel that call.
            field = value
        }

    /**
     * A change from true to false calls nothing; setting isPreloaderReady from false to true
     * schedules the current callback, if there is one.
     */
    private val preloaderReadyListener: ChangeListener<Boolean> = ChangeListener { _, _, new ->
        if(new) onPreloaderReady?.let { execOnFx { it() } }
    }

    /**
     * Attaching the listeners here means the initial false values never fire; only changes made
     * after construction do.
     */
    init {
        preloaderReady.addListener(preloaderReadyListener)

        appReadSettings.addListener(initListener)
        appReady.addListener(initListener)
        serverInitDoneHolder.addListener(initListener)
        connectionInitDone.addListener(initListener)
    }

    var isPreloaderReady: Boolean
        get() = preloaderReady.value
        set(value) { preloaderReady.value = value }

    val updateCheckResultProperty
        get() = updateCheckResultHolder

    var updateCheckResult: UpdateCheckResult
        get() = updateCheckResultHolder.value
        set(value) { updateCheckResultHolder.value = value }

    /**
     * Each change here triggers onInitChange; setting the same value again does not, because
     * JavaFX reports only real changes.
     */
    var hasReadSettings: Boolean
        get() = appReadSettings.value
        set(value) { appReadSettings.value = value }

    var ready: Boolean
        get() = appReady.value
        set(value) { appReady.value = value }

    var serverInitDone: Boolean
        get() = serverInitDoneHolder.value
        set(value) { serverInitDoneHolder.value = value }

    /**
     * A plain nullable handle; setting it notifies nobody.
     */
    var appStartDurationHandle: AnalyticsService.Handle? = null

    /**
     * Plain fields rather than properties, so changes to forceUpdate, isMSI or isAppImage fire no
     * listener.
     */
    private var iForceUpdate: Boolean = false
    private var iIsMSI: Boolean = false
    private var iIsAppImage: Boolean = false

    var forceUpdate: Boolean
        get() = iForceUpdate
        set(value) { iForceUpdate = value }

    var isMSI: Boolean
        get() = iIsMSI
        set(value) { iIsMSI = value }

    var isAppImage: Boolean
        get() = iIsAppImage
        set(value) { iIsAppImage = value }
}
