/*
 * Creates and wires keyboard shortcuts for the scene of the AppData overlay node. buildKeyCombo
 * wraps an operation in a handler that by default runs through AppData's ifNotIgnoreKeyBindings
 * check. registerKeyCombos attaches handlers once the overlay has a scene, and unregisterKeyCombos
 * detaches them again.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.ui.keys.KeyCombinationHandler
import ch.dorlavo.library.desktop.core.ui.keys.addKeyCombinationHandler
import ch.dorlavo.library.desktop.core.ui.keys.removeKeyCombinationHandler
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.uxtest.model.AppData
import javafx.scene.Scene
import javafx.scene.input.KeyCombination
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object KeyCombinationHelper : KoinComponent {

    private val appData: AppData by inject()

    /**
     * The default name appends the current time in milliseconds, so handlers for the same
     * combination built at different moments get different names.
     */
    fun buildKeyCombo(
        keyCombo: KeyCombination, 
        keyComboName: String = "${keyCombo.displayText} ${System.currentTimeMillis()}", 
        honorIgnoreKeyBindings: Boolean = true, 
        op: Scene.() -> Boolean = { true }
    ): KeyCombinationHandler {
        return object : KeyCombinationHandler(), KoinComponent {
            private val appData: AppData by inject()
            override val keyCombination = keyCombo
            override val name = keyComboName
            /**
             * The Boolean from op, or from ifNotIgnoreKeyBindings when honoring is on, is returned
             * as the handler's result unchanged.
             */
            override fun handle(scene: Scene): Boolean = if (honorIgnoreKeyBindings) appData.ifNotIgnoreKeyBindings { op(scene) } else op(scene)
        }
    }

    fun registerKeyCombos(vararg handlers: KeyCombinationHandler) {
        // Declared before assignment so the listener can unsubscribe itself; when overlay is null
        // nothing is subscribed and no handler is added.
        var sceneSub: Subscription? = null
        // Registers the handlers once the overlay is attached to a scene, then stops listening
        sceneSub = appData.overlay?.sceneProperty()?.subscribeCompat { scene ->
            if (scene == null) return@subscribeCompat
            handlers.forEach { handler -> scene.addKeyCombinationHandler(handler) }
            sceneSub?.unsubscribe()
        }
    }

    fun unregisterKeyCombos(vararg handlers: KeyCombinationHandler) {
        // Each handler removes itself, so no scene reference is needed here.
        handlers.forEach { it.removeKeyCombinationHandler() }
    }
}
