package ch.dorlavo.uxtest.ui.animation

import javafx.beans.property.BooleanProperty
import javafx.scene.layout.Pane
import org.controlsfx.control.ToggleSwitch

/**
 * An on/off switch whose thumb slides when it is toggled (ControlsFX's ToggleSwitch), with its selected
 * state offered as a property.
 */
class Switch : ToggleSwitch() {
    val selectedProperty: BooleanProperty get() = selectedProperty()
}

/** Creates a switch and adds it to this pane. */
fun Pane.switch(op: Switch.() -> Unit = {}): Switch = Switch().also {
    children += it
    it.op()
}
