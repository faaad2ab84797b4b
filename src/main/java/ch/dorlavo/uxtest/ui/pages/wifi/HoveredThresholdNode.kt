/*
 * Builds the small marker node for a point on the chart, and the flags decide what it shows. With
 * showBullet false, it holds only a circle that is hidden. With overlay true, the name label is
 * shown in one of two ways: it stays below the circle for a connected entry, or it replaces the
 * circle only while the pointer hovers. Without overlay, the name appears as a tooltip on the
 * circle. A connected entry also gets a Wi-Fi icon whose colour follows the current theme.
 */
package ch.dorlavo.uxtest.ui.pages.wifi

import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.installTooltip
import javafx.beans.binding.Bindings
import javafx.event.EventHandler
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.layout.StackPane
import javafx.scene.paint.Paint
import javafx.scene.shape.Circle
import org.kordamp.ikonli.materialdesign2.MaterialDesignW

class HoveredThresholdNode(
    name: String,
    index: Long,
    overlay: Boolean = true,
    showBullet: Boolean = false,
    isConnected: Boolean = false
) : StackPane() {
    init {
        prefWidth = 2.0
        prefHeight = 2.0
        // Looked-up colours are chosen by the series index, so a label for series 2 gets
        // line-chart-color2 as its background and stroke.
        val style: String = buildString {
            append(String.format("-fx-background-color: line-chart-color%d, white;",
                index)).append("\n")
            append(String.format("-fx-stroke: line-chart-color%d;", index)).append("\n")
        }
        val symbol = Circle(2.0).apply {
            fill = Paint.valueOf("white")
            id = "label-chart-line-desc"
            // Hiding the circle here covers the case where showBullet is false and the circle is
            // the only child.
            isVisible = showBullet
        }
        if (showBullet) {
            if (overlay) {
                val label = Label(name).apply {
                    id = "label-chart-line-desc"
                    // Double.NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE value, so the label
                    // keeps its full text size inside the 2-pixel pane and is not cut off.
                    minHeight = Double.NEGATIVE_INFINITY
                    minWidth = Double.NEGATIVE_INFINITY
                }
                if (isConnected) {
                    label.translateY = 30.0
                    children.setAll(symbol, label)
                    // Inside these handlers, toFront and toBack move the whole marker, so a
                    // hovered label is drawn above neighbouring markers.
                    label.onMouseEntered = EventHandler { toFront() }
                    label.onMouseExited = EventHandler { toBack() }
                } else {
                    label.translateY = 40.0
                    onMouseEntered = EventHandler {
                        // A label's style starts empty, so the colours are set on the first hover
                        // only and kept after that.
                        if (label.style.isEmpty()) {
                            label.style = style
                        }
                        children.setAll(label)
                        toFront()
                    }
                    // Putting the circle back drops the label until the next hover.
                    onMouseExited = EventHandler { children.setAll(symbol) }
                }
            } else {
                installTooltip(symbol, "", Label(name), ContentDisplay.GRAPHIC_ONLY)
                if (isConnected) {
                    children.add(symbol)

                    val icon = createMaterialIcon(MaterialDesignW.WIFI_CHECK, iconColor = Theming.colorText)
                    // Moves the icon 13 pixels up so that it sits above the point rather than on
                    // top of it.
                    icon.translateY = -13.0
                    installTooltip(icon, "", Label(name), ContentDisplay.GRAPHIC_ONLY)
                    // The binding is recomputed whenever themeProperty changes, so the icon colour
                    // switches with the theme without rebuilding the node.
                    icon.iconColorProperty().bind(
                        Bindings.createObjectBinding(
                            { if (Theming.isDarkTheme) Theming.colorIcon else Theming.colorText },
                            Theming.themeProperty
                        )
                    )
                    children.add(icon)
                } else {
                    children.add(symbol)
                }
            }
        } else {
            children.setAll(symbol)
        }
    }
}
