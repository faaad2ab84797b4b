/*
 * Binds Ctrl+Shift+B to flipping the controller's flag for showing the fluid background while a
 * measurement runs, then logs the new setting.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.library.desktop.core.ui.keys.KeyCombinationHandler
import ch.dorlavo.uxtest.model.ifNotIgnoreKeyBindings
import javafx.scene.Scene
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination
import org.apache.logging.log4j.util.Supplier

class ToggleFluidBackgroundDuringMeasurementKeyCombinationHandler(
    private val controller: RootController,
) : KeyCombinationHandler() {
    override val keyCombination: KeyCombination =
        KeyCodeCombination(
            KeyCode.B,
            KeyCombination.CONTROL_DOWN,
            KeyCombination.SHIFT_DOWN,
        )
    override val name: String = "CTRL+SHIFT+B Toggle Fluid Background During Measurement"

    override fun handle(scene: Scene): Boolean =
        ifNotIgnoreKeyBindings {
            // The message reads the flag again after this flip, so it reports the new state; for
            // example false becomes true and the log says "enabled".
            controller.fluidBackgroundDuringMeasurement = !controller.fluidBackgroundDuringMeasurement
            // Passing a log4j Supplier defers building the message until the logger actually emits
            // it at info level.
            controller.logger.info(
                Supplier {
                    "Fluid background is ${if (controller.fluidBackgroundDuringMeasurement) "enabled" else "disabled"} " +
                        "during measurement."
                },
            )
            true
        }
}
