/*
 * Builds a tiny chart marker that reveals a value on hover. In overlay mode the pane swaps its
 * circle for a label or node while the mouse is over it; otherwise the circle carries a tooltip
 * and optional click handling. Long values are formatted with SpeedFormatter, Node values are
 * shown as they are, and anything else uses toString.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.installTooltip
import ch.dorlavo.library.desktop.core.ui.toCSSColor
import ch.dorlavo.uxtest.utils.SpeedFormatter
import javafx.event.EventHandler
import javafx.scene.Cursor
import javafx.scene.Node
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.layout.Background
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.Circle

/**
 * A small circle to be attached to chart nodes.
 * In [overlay] mode the value label replaces the circle while hovered,
 * otherwise the value is shown as a tooltip on the circle.
 */
class HoveredThresholdNode(
    value: Any,
    private val color: Color = Theming.colorSpeed,
    styleColor: String? = null,
    showCircle: Boolean = true,
    val overlay: Boolean = false,
    private val onClick: (() -> Unit)? = null,
) : StackPane() {

    init {
        background = Background.EMPTY
        prefWidth = 4.0
        prefHeight = 4.0
        // An explicit styleColor takes precedence over color for the circle fill, but color still
        // sets the label borders in overlay mode.
        val circle = Circle(2.0).apply {
            if (styleColor != null) style = "-fx-fill: $styleColor;"
            else fill = color
            isVisible = showCircle
        }
        if (overlay) {
            // The hover node is built once here and reused on every hover, so each mouse event
            // only swaps the pane's children.
            val node = when (value) {
                is Node -> value
                is Long -> createLongLabel(value)
                else -> createOtherLabel(value)
            }
            // toFront raises this pane above sibling chart nodes so the label is not covered by
            // them.
            setOnMouseEntered { children.setAll(node); toFront() }
            setOnMouseExited { children.setAll(circle) }
            if (onClick != null) setOnMouseClicked { onClick() }
        } else {
            val content = when (value) {
                is Node -> ""
                is Long -> SpeedFormatter.formatSpeed(value)
                else -> value.toString()
            }
            // A Node value becomes the tooltip graphic with empty text, while any other value
            // becomes plain text shown to the left of no graphic.
            circle.installTooltip(content, value as? Node, if (value is Node) ContentDisplay.GRAPHIC_ONLY else ContentDisplay.LEFT)
            // The hand cursor and the click handler are set only when onClick is given; otherwise
            // all three handlers are set to null.
            circle.onMouseEntered = if (onClick != null) EventHandler { circle.cursor = Cursor.HAND } else null
            circle.onMouseExited = if (onClick != null) EventHandler { circle.cursor = Cursor.DEFAULT } else null
            circle.onMouseClicked = if (onClick != null) EventHandler { onClick() } else null
        }
        // With showCircle false the pane starts with no children, though overlay mode still puts
        // the invisible circle back on mouse exit.
        if (showCircle) children.setAll(circle)
    }

    /**
     * Create a speed label.
     */
    private fun createLongLabel(value: Long): Label {
        // Speed Label
        return Label(SpeedFormatter.formatSpeed(value, 3)).apply {
            style = "-fx-border-color: ${color.toCSSColor()}; -fx-background-color: white;"
            // USE_PREF_SIZE keeps the 4x4 parent from shrinking the label below its text width.
            minWidth = Region.USE_PREF_SIZE
            minHeight = Region.USE_PREF_SIZE
            // Shifts the label 10 pixels up from the marker's position.
            translateY = -10.0
        }
    }

    /**
     * Create a label showing the value's text.
     */
    private fun createOtherLabel(value: Any): Label {
        return Label(value.toString()).apply {
            style = "-fx-border-color: ${color.toCSSColor()}; -fx-background-color: white;"
            minWidth = Region.USE_PREF_SIZE
            minHeight = Region.USE_PREF_SIZE
            translateY = -10.0
        }
    }
}
