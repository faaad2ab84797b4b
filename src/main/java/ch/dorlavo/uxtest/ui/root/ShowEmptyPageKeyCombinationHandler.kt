/*
 * Binds Ctrl+Alt+E to switching the controller's current UI to the empty page.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.library.desktop.core.ui.keys.KeyCombinationHandler
import ch.dorlavo.uxtest.model.ifNotIgnoreKeyBindings
import ch.dorlavo.uxtest.ui.UIType
import javafx.scene.Scene
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination

class ShowEmptyPageKeyCombinationHandler(
    private val controller: RootController,
) : KeyCombinationHandler() {
    override val keyCombination: KeyCombination =
        KeyCodeCombination(
            KeyCode.E,
            KeyCombination.CONTROL_DOWN,
            KeyCombination.ALT_DOWN,
        )
    override val name: String = "CTRL+ALT+E Show Empty Page"

    /**
     * The UI switch runs inside ifNotIgnoreKeyBindings, which decides whether the block is applied
     * and supplies the handler's result; when the block runs it returns true.
     */
    override fun handle(scene: Scene): Boolean =
        ifNotIgnoreKeyBindings {
            controller.appData.currentUI = UIType.EMPTY
            true
        }
}
