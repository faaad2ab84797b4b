// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.ui.keys), written from its callers in this program.
package ch.dorlavo.library.desktop.core.ui.keys

import ch.dorlavo.library.desktop.core.event.EventDispatcher
import ch.dorlavo.library.desktop.core.model.AppDataCore
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.fireWindowCloseEvent
import javafx.event.EventHandler
import javafx.scene.Scene
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination
import javafx.scene.input.KeyEvent

/** A key combination and what it does in a scene; [handle] returns true when it consumed the key. */
abstract class KeyCombinationHandler {
    abstract val keyCombination: KeyCombination
    abstract val name: String
    abstract fun handle(scene: Scene): Boolean

    internal var scene: Scene? = null
    internal var filter: EventHandler<KeyEvent>? = null
}

/** Registers [handler] as a key filter of the scene (moving it from a scene it was on before). */
fun Scene.addKeyCombinationHandler(handler: KeyCombinationHandler) {
    handler.removeKeyCombinationHandler()
    val scene = this
    val filter = EventHandler<KeyEvent> { e ->
        if (handler.keyCombination.match(e) && handler.handle(scene)) e.consume()
    }
    addEventFilter(KeyEvent.KEY_PRESSED, filter)
    handler.scene = this
    handler.filter = filter
}

@JvmName("addKeyCombinationHandlerTo")
fun addKeyCombinationHandler(scene: Scene, handler: KeyCombinationHandler) = scene.addKeyCombinationHandler(handler)

fun Scene.registerKeyCombinationHandler(vararg handlers: KeyCombinationHandler) = handlers.forEach { addKeyCombinationHandler(it) }

/** Removes the handler from the scene it was registered on. */
fun KeyCombinationHandler.removeKeyCombinationHandler() {
    val filter = filter ?: return
    scene?.removeEventFilter(KeyEvent.KEY_PRESSED, filter)
    scene = null
    this.filter = null
}

@JvmName("removeKeyCombinationHandlerOf")
fun removeKeyCombinationHandler(handler: KeyCombinationHandler) = handler.removeKeyCombinationHandler()

object DefaultKeyCombinations {
    /** Alt+X asks the window to close, as its close button would. */
    val alt_X___Close_Application: KeyCombinationHandler = object : KeyCombinationHandler() {
        override val keyCombination: KeyCombination = KeyCodeCombination(KeyCode.X, KeyCombination.ALT_DOWN)
        override val name = "ALT+X Close Application"
        override fun handle(scene: Scene): Boolean {
            val window = scene.window ?: return false
            fireWindowCloseEvent(window)
            return true
        }
    }

    /** Esc closes the topmost overlay dialog of the scene, if that dialog may be popped. */
    val escape___Pop_Last_Dialog: KeyCombinationHandler = object : KeyCombinationHandler() {
        override val keyCombination: KeyCombination = KeyCodeCombination(KeyCode.ESCAPE)
        override val name = "ESC Pop Last Dialog"
        override fun handle(scene: Scene): Boolean = OverlayDialog.popLastDialog(scene)
    }
}

/** Holds the application data and the [EventDispatcher] for key events; the program only binds it in its container. */
class KeyEventDispatcher private constructor(val appData: AppDataCore<*>, val dispatcher: EventDispatcher?) {
    companion object {
        fun getInstance(appData: AppDataCore<*>, dispatcher: EventDispatcher?) = KeyEventDispatcher(appData, dispatcher)
    }
}
