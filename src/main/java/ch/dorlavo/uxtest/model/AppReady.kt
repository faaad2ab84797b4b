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
    private val preloaderReady: BooleanProperty = SimpleBooleanProperty(this, "preloaderReady", false)

    /**
     * Defaults to UpdateCheckResult(false), so getUpdateCheckResult never returns null.
     */
    private val updateCheckResultHolder: ObjectProperty<UpdateCheckResult> =
        SimpleObjectProperty(this, "update", UpdateCheckResult(false))

    private val appReadSettings: BooleanProperty = SimpleBooleanProperty(this, "appReadSettings", false)

    private val appReady: BooleanProperty = SimpleBooleanProperty(this, "appReady", false)

    private val serverInitDone: BooleanProperty = SimpleBooleanProperty(this, "serverInitDone", false)

    private val connectionInitDone: BooleanProperty = SimpleBooleanProperty(this, "connectionInitDone", false)

    /**
     * Assigning only stores the callback. Unlike onPreloaderReady, the current state is not
     * replayed.
     */
    var onInitChange: ((Boolean, Boolean, Boolean) -> Unit)? = null
        set(value) {
            field = value
        }

    /**
     * Shared by all four init flags. JavaFX calls it only when a flag's value actually changes. A
     * change of connectionInitDone also triggers it, though that value is not among the arguments.
     */
    private val initListener: ChangeListener<Boolean> = ChangeListener { _, _, _ -> onInitChange?.invoke(getHasReadSettings(), isReady(), isServerInitDone()) }

    var onPreloaderReady: (() -> Unit)? = null
        set(value) {
            // If the preloader is already ready, the listener will not fire again, so the callback
            // is run at once via execOnFx.
            if (value != null && preloaderReady.value) {
                execOnFx { value() }
            }
            field = value
        }

    /**
     * Runs the callback only on a change to true. Going back to false does nothing.
     */
    private val preloaderReadyListener: ChangeListener<Boolean> = ChangeListener { _, _, new ->
        if(new) onPreloaderReady?.let { execOnFx { it() } }
    }

    /**
     * Must stay below the listener declarations. Properties initialize in declaration order, so an
     * earlier init block would see them unset.
     */
    init {
        preloaderReady.addListener(preloaderReadyListener)

        appReadSettings.addListener(initListener)
        appReady.addListener(initListener)
        serverInitDone.addListener(initListener)
        connectionInitDone.addListener(initListener)
    }

    var isPreloaderReady: Boolean
        get() = preloaderReady.value
        set(value) { preloaderReady.value = value }

    val updateCheckResultProperty
        get() = updateCheckResultHolder

    fun setUpdateCheckResult(value: UpdateCheckResult) {
        updateCheckResultHolder.value = value
    }
    fun getUpdateCheckResult(): UpdateCheckResult = updateCheckResultHolder.value

    fun setHasReadSettings(value: Boolean) { appReadSettings.value = value }
    fun getHasReadSettings(): Boolean = appReadSettings.value

    fun setReady(value: Boolean) { appReady.value = value }
    fun isReady(): Boolean = appReady.value

    fun setServerInitDone(value: Boolean) { serverInitDone.value = value }
    fun isServerInitDone(): Boolean = serverInitDone.value

    var appStartDurationHandle: AnalyticsService.Handle? = null

    /**
     * Plain fields: changing them notifies no listener.
     */
    private var iForceUpdate: Boolean = false
    private var iIsMSI: Boolean = false
    private var iIsAppImage: Boolean = false

    fun setForceUpdate(value: Boolean) { iForceUpdate = value }
    fun getForceUpdate(): Boolean = iForceUpdate

    fun setIsMSI(value: Boolean) { iIsMSI = value }
    fun isMSI(): Boolean = iIsMSI

    fun setIsAppImage(value: Boolean) { iIsAppImage = value }
    fun isAppImage(): Boolean = iIsAppImage
}
