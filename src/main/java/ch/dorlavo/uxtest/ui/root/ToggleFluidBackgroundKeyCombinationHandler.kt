/*
 * Binds Ctrl+B to toggling the fluid background, applying the change through the controller and
 * logging whether it is now enabled.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.library.desktop.core.ui.keys.KeyCombinationHandler
import ch.dorlavo.uxtest.model.ifNotIgnoreKeyBindings
import javafx.scene.Scene
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination
import org.apache.logging.log4j.util.Supplier

class ToggleFluidBackgroundKeyCombinationHandler(
    private val controller: RootController,
) : KeyCombinationHandler() {
    /**
     * Only Control is given here, and JavaFX requires unlisted modifiers to be up, so Ctrl+Shift+B
     * does not trigger this handler.
     */
    override val keyCombination: KeyCombination =
        KeyCodeCombination(
            KeyCode.B,
            KeyCombination.CONTROL_DOWN,
        )
    override val name: String = "CTRL+B Toggle Fluid Background"

    override fun handle(scene: Scene): Boolean =
        ifNotIgnoreKeyBindings {
            controller.fluidBackgroundEnabled = !controller.fluidBackgroundEnabled
            // showFluidBackground is called after the flag flips so that it works from the new
            // value.
            controller.showFluidBackground()
            controller.logger.info(
                Supplier {
                    "Fluid background is ${if (controller.fluidBackgroundEnabled) "enabled" else "disabled"}."
                },
            )
            true
        }
}
