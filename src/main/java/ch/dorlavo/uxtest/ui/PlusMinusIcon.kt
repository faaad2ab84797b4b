/*
 * Draws a toggle icon from two stacked minus glyphs and switches between a minus and a plus by
 * rotating them. When inactive, both glyphs sit at 0 degrees and overlap as a minus. When active,
 * one turns to -90 and the other to -180, which forms a plus. The colour property is bound to the
 * glyphs' fill, while a size change rebuilds both glyphs. Setting isActive calls toggle, and
 * toggle writes isActive back with the ignore flag raised so that the setter does not start a
 * second toggle.
 */
package ch.dorlavo.uxtest.ui

import javafx.animation.ParallelTransition
import javafx.animation.RotateTransition
import javafx.beans.property.BooleanProperty
import javafx.beans.property.IntegerProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.util.Duration
import kotlin.math.abs
import org.kordamp.ikonli.Ikon
import org.kordamp.ikonli.javafx.FontIcon
import org.kordamp.ikonli.materialdesign2.MaterialDesignM

class PlusMinusIcon : StackPane() {

    private var icon90: FontIcon? = null
    private var icon180: FontIcon? = null

    val iconSizeProperty: IntegerProperty = SimpleIntegerProperty(this, "iconSize", 20)
    val iconColorProperty: ObjectProperty<Color> = SimpleObjectProperty<Color>(this, "iconColor", Color.WHITE)

    val iconAnimationDurationProperty: ObjectProperty<Duration> =
            SimpleObjectProperty<Duration>(this, "iconAnimationDuration", Duration.millis(100.0))

    val isActiveProperty: BooleanProperty = SimpleBooleanProperty(this, "isActive", false)

    var iconSize: Int
        get() = iconSizeProperty.get()
        set(value) {
            this.iconSizeProperty.set(value)
        }

    var iconColor: Color
        get() = iconColorProperty.value
        set(value) {
            iconColorProperty.value = value
        }

    var iconAnimationDuration: Duration
        get() = iconAnimationDurationProperty.value
        set(value) {
            iconAnimationDurationProperty.value = value
        }

    var isActive: Boolean
        get() = isActiveProperty.value
        set(value) {
            this.isActiveProperty.value = value
            // The setter animates toward the new state unless toggle itself is writing the value.
            if (!ignore) toggle(value)
        }

    init {
        // Create the icons and rebuild them whenever the icon size changes
        createIcons()

        iconSizeProperty.addListener { _, _, _ ->
            this.children.clear()
            // Rebuilt glyphs start at 0 degrees, which is the inactive minus shape.
            createIcons()
        }
    }

    private fun createIcons() {
        icon90 = createIcon()
        icon180 = createIcon()

        this.children.setAll(icon90, icon180)
    }

    /**
     * The fill is bound, so colour changes apply without a rebuild, but the size is fixed when the
     * glyph is created.
     */
    private fun createIcon(ikon: Ikon = MaterialDesignM.MINUS): FontIcon? {
        return FontIcon.of(ikon, iconSize, iconColor)?.apply {
            fillProperty().bind(iconColorProperty)
        }
    }

    /**
     * Raised only while toggle writes isActive, so that the setter skips its own toggle call.
     */
    private var ignore = false

    fun toggle(active: Boolean? = null, animate: Boolean = true) {
        val startAngle = 0.0
        val endAngle180 = -180.0
        val endAngle90 = -90.0

        // State comes from icon90's current angle rather than from isActive, and any non-zero
        // angle, including one partway through an animation, counts as active.
        val wasActive = abs(icon90!!.rotate) > 0

        if (animate) {
            val t1 =
                    RotateTransition(iconAnimationDuration, icon90).apply {
                        // With active null, each glyph flips on its own: an angle of 0 goes to
                        // -90, and any other angle goes back to 0. For example, -45 partway
                        // through an animation yields a target of 0.
                        toAngle = if (active ?: (abs(icon90!!.rotate) <= 0.0)) endAngle90 else startAngle
                    }
            val t2 =
                    RotateTransition(iconAnimationDuration, icon180).apply {
                        toAngle = if (active ?: (abs(icon180!!.rotate) <= 0.0)) endAngle180 else startAngle
                    }

            ParallelTransition(t1, t2).apply {
                isAutoReverse = false
                cycleCount = 1
                // After both rotations end, isActive is set to wasActive, the state read before
                // the animation started, and ignore stops the setter from calling toggle again.
                onFinished = EventHandler<ActionEvent> {
                    ignore = true
                    isActive = wasActive
                    ignore = false
                }
                play()
            }

        } else {
            // Without animation the angles are set at once, and with active null the result is the
            // opposite of wasActive.
            icon90?.rotate = if (active ?: !wasActive) endAngle90 else startAngle
            icon180?.rotate = if (active ?: !wasActive) endAngle180 else startAngle
            // isActive is written back only when an explicit state was passed; a plain flip leaves
            // it unchanged.
            if (active != null) {
                ignore = true
                isActive = wasActive
                ignore = false
            }
        }
    }
}
