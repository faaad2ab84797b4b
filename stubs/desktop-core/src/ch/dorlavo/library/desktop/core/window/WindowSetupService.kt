// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.window), written from its callers in this program.
package ch.dorlavo.library.desktop.core.window

import ch.dorlavo.library.desktop.core.ui.utils.WindowSetup
import javafx.geometry.Rectangle2D
import javafx.stage.Screen
import javafx.stage.Stage

/** Storage the window geometry is read from and written to, by key. */
interface WindowsSetupAttributeHandler<X> {
    fun <T> get(key: String): T?
    fun <T> set(key: String, value: T): Boolean?
}

/** Reads, applies and saves a window's geometry through a [WindowsSetupAttributeHandler]. */
class WindowSetupService private constructor(
    private val handler: WindowsSetupAttributeHandler<*>,
    private val default: WindowSetup,
) {
    companion object {
        private val keys = mutableMapOf(
            MAXIMIZED to MAXIMIZED, WIDTH to WIDTH, HEIGHT to HEIGHT, POS_X to POS_X, POS_Y to POS_Y,
        )
        private const val MAXIMIZED = "window.maximized"
        private const val WIDTH = "window.width"
        private const val HEIGHT = "window.height"
        private const val POS_X = "window.pos.x"
        private const val POS_Y = "window.pos.y"

        fun getInstance(handler: WindowsSetupAttributeHandler<*>, default: WindowSetup) = WindowSetupService(handler, default)

        /** Maps the geometry's keys (window.maximized, window.width, ...) to the storage's keys. */
        fun updateKeyMap(map: Map<String, String>) {
            keys.putAll(map)
        }
    }

    private fun double(key: String): Double? = handler.get<Any>(keys.getValue(key)).let { v ->
        (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull()
    }

    /** The stored geometry, or null when nothing (complete) is stored. */
    fun <T> read(): WindowSetup? {
        val width = double(WIDTH) ?: return null
        val height = double(HEIGHT) ?: return null
        val maximized = handler.get<Any>(keys.getValue(MAXIMIZED)).let { it == true || it?.toString() == "true" }
        return WindowSetup(width, height, double(POS_X) ?: default.posX, double(POS_Y) ?: default.posY, maximized)
    }

    /** The stored geometry (else the default), set on the stage when [doSet]. */
    fun <T> readAndApply(stage: Stage, doSet: Boolean): WindowSetup {
        val setup = read<T>() ?: WindowSetup(default.width, default.height, default.posX, default.posY, default.isMaximized)
        if (!findAndSetScreen(stage, setup)) {
            // Off every screen now (a screen was removed): centred on the primary one.
            setup.posX = Double.NEGATIVE_INFINITY
            setup.posY = Double.NEGATIVE_INFINITY
            setup.screen = Screen.getPrimary()
        }
        if (doSet) {
            stage.width = setup.width
            stage.height = setup.height
            if (setup.posX.isFinite() && setup.posY.isFinite()) {
                stage.x = setup.posX
                stage.y = setup.posY
            } else {
                stage.centerOnScreen()
            }
            stage.isMaximized = setup.isMaximized
        }
        return setup
    }

    /** The stage's geometry now. */
    fun current(stage: Stage) = WindowSetup(stage.width, stage.height, stage.x, stage.y, stage.isMaximized)

    /** Sets the screen the setup lies on; false when it lies on none (an unset position counts as the primary screen). */
    fun findAndSetScreen(stage: Stage, setup: WindowSetup): Boolean {
        if (!setup.posX.isFinite() || !setup.posY.isFinite()) {
            setup.screen = Screen.getPrimary()
            return true
        }
        val w = if (setup.width > 0) setup.width else stage.width.takeIf { it > 0 } ?: 1.0
        val h = if (setup.height > 0) setup.height else stage.height.takeIf { it > 0 } ?: 1.0
        val screen = Screen.getScreensForRectangle(Rectangle2D(setup.posX, setup.posY, w, h)).firstOrNull() ?: return false
        setup.screen = screen
        return true
    }

    /** Stores the stage's geometry; while maximised only the flag, so the normal size is kept. */
    fun save(stage: Stage) {
        handler.set(keys.getValue(MAXIMIZED), stage.isMaximized)
        if (stage.isMaximized || stage.isIconified) return
        handler.set(keys.getValue(WIDTH), stage.width)
        handler.set(keys.getValue(HEIGHT), stage.height)
        handler.set(keys.getValue(POS_X), stage.x)
        handler.set(keys.getValue(POS_Y), stage.y)
    }
}
