/*
 * Extension functions start or stop a property's animation through AnimationHelper. The Paint and
 * double variants first write the start value when needed, then hand the timeline over to the
 * shared helper.
 */
package ch.dorlavo.uxtest.ui.animation

import javafx.beans.property.DoubleProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.value.WritableValue
import javafx.scene.paint.Color
import javafx.scene.paint.Paint

// Extension functions for easier usage
fun ObjectProperty<Paint>.animate(
    from: Color,
    to: Color,
    durationMs: Double = 300.0,
    onFinished: (() -> Unit)? = null
) {
    // Start-Farbe setzen, falls noch keine gesetzt ist
    if (value == null) {
        value = from
    }
    AnimationHelper.animateColor(this, from, to, durationMs, onFinished)
}

fun DoubleProperty.animate(
    from: Double,
    to: Double,
    durationMs: Double = 300.0,
    onFinished: (() -> Unit)? = null
) {
    // Wichtig: Start-Wert setzen
    if (value != from) {
        value = from
    }
    // The helper stops any running timeline on this property first, so repeated calls restart from
    // the given value.
    AnimationHelper.animateDouble(this, from, to, durationMs, onFinished)
}

fun WritableValue<*>.stopAnimation() {
    AnimationHelper.stopAnimation(this)
}
