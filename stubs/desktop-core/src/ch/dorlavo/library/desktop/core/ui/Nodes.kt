// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.ui), written from its callers in this program.
package ch.dorlavo.library.desktop.core.ui

import javafx.beans.value.ObservableValue
import javafx.collections.ObservableList
import javafx.event.Event
import javafx.geometry.Point2D
import javafx.scene.Node
import javafx.scene.control.ComboBox
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Labeled
import javafx.scene.control.ScrollPane
import javafx.scene.effect.DropShadow
import javafx.scene.input.MouseEvent
import javafx.scene.input.ScrollEvent
import javafx.scene.input.TouchEvent
import javafx.scene.layout.Region
import javafx.scene.paint.Color
import javafx.scene.text.TextAlignment
import javafx.stage.Screen
import javafx.stage.Window
import javafx.stage.WindowEvent
import javafx.util.Duration
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo

/** Rounded shapes (menu entries, window corners) instead of plain rectangles. */
var defaultShapeIsRoundedRectangle: Boolean = false
const val defaultRoundedArcValue: Double = 10.0
const val defaultRoundedArcMultiplier: Double = 0.3
const val defaultBackgroundRadius: Double = 10.0
const val defaultCardCSSBackgroundRadiusAll: String = "10px"
const val defaultSimpleCSSBackgroundRadius: String = "10px"
val defaultMenuSubHeaderColor: Color = Color.web("#7f8c99")
val defaultMenuSubHeaderCSSTextFill: String = defaultMenuSubHeaderColor.toCSSColor()

/** Minimum, preferred and maximum extent of a region; null leaves that bound alone. */
data class FXSize(val min: Number? = null, val pref: Number? = null, val max: Number? = null)

fun Region.applySize(width: FXSize? = null, height: FXSize? = null) {
    width?.let { s ->
        s.min?.let { minWidth = it.toDouble() }
        s.pref?.let { prefWidth = it.toDouble() }
        s.max?.let { maxWidth = it.toDouble() }
    }
    height?.let { s ->
        s.min?.let { minHeight = it.toDouble() }
        s.pref?.let { prefHeight = it.toDouble() }
        s.max?.let { maxHeight = it.toDouble() }
    }
}

/** Wraps the text within the given bounds; returns the receiver. */
fun <T : Labeled> T.wrapping(width: FXSize? = null, height: FXSize? = null, textAlignment: TextAlignment? = null): T {
    isWrapText = true
    // A wrapped text takes the height of all its lines.
    minHeight = Region.USE_PREF_SIZE
    applySize(width, height)
    textAlignment?.let { this.textAlignment = it }
    return this
}

/** A tooltip that shows without the platform's long delay. */
open class Tooltip(text: String = "", graphic: Node? = null, contentDisplay: ContentDisplay? = null) : javafx.scene.control.Tooltip(text) {
    init {
        this.graphic = graphic
        contentDisplay?.let { this.contentDisplay = it }
        isWrapText = true
        showDelay = Duration.millis(250.0)
        showDuration = Duration.INDEFINITE
    }
}

fun Node.installTooltip(tooltip: javafx.scene.control.Tooltip) = javafx.scene.control.Tooltip.install(this, tooltip)
fun Node.installTooltip(text: String) = installTooltip(Tooltip(text))
fun Node.installTooltip(text: String, graphic: Node?, contentDisplay: ContentDisplay) =
    installTooltip(Tooltip(text, graphic, contentDisplay))
@JvmName("installTooltipOn")
fun installTooltip(node: Node, text: String) = node.installTooltip(text)
@JvmName("installTooltipOn")
fun installTooltip(node: Node, text: String, graphic: Node?, contentDisplay: ContentDisplay) =
    node.installTooltip(text, graphic, contentDisplay)

/** Shows the node only while [expr] is true. */
fun Node.visibleWhen(expr: ObservableValue<Boolean>) = visibleProperty().bind(expr)
@JvmName("visibleWhenOf")
fun visibleWhen(node: Node, expr: ObservableValue<Boolean>) = node.visibleWhen(expr)

fun Color.toCSSColor(): String = "rgba(%d,%d,%d,%s)".format(
    (red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt(), opacity.toString()
)

/** Replaces the items, keeping the selected value when it is still offered. */
fun <T> ComboBox<T>.update(items: ObservableList<T>) {
    val selected = value
    this.items = items
    if (selected != null && selected in items) value = selected
}

fun <T> selectValue(comboBox: ComboBox<T>, value: T?) = comboBox.selectionModel.select(value)
fun <T> selectIndex(comboBox: ComboBox<T>, index: Int) = comboBox.selectionModel.select(index)
fun <T> selectedItem(comboBox: ComboBox<T>): T? = comboBox.selectionModel.selectedItem
fun <T> selectedIndex(comboBox: ComboBox<T>): Int = comboBox.selectionModel.selectedIndex

/** Mouse-wheel scrolling over this content moves [scroll] by a fixed number of pixels per notch. */
fun Node.adjustScrollSpeed(scroll: ScrollPane, pixelsPerNotch: Double = 3.0) {
    addEventFilter(ScrollEvent.SCROLL) { e ->
        val content = scroll.content?.layoutBounds ?: return@addEventFilter
        val free = content.height - scroll.viewportBounds.height
        if (free <= 0 || e.deltaY == 0.0) return@addEventFilter
        scroll.vvalue = (scroll.vvalue - e.deltaY * pixelsPerNotch / free * (scroll.vmax - scroll.vmin))
            .coerceIn(scroll.vmin, scroll.vmax)
        e.consume()
    }
}

/** Runs [op] on a mouse click or a touch. */
fun Node.onClickOrTouch(op: () -> Unit) {
    addEventHandler(MouseEvent.MOUSE_CLICKED) { if (!it.isSynthesized) op() }
    addEventHandler(TouchEvent.TOUCH_RELEASED) { op() }
}

fun Node.mainDropShadow() { effect = DropShadow(12.0, 0.0, 2.0, Color.rgb(0, 0, 0, 0.35)) }
fun Node.lightDropShadow() { effect = DropShadow(6.0, 0.0, 1.0, Color.rgb(0, 0, 0, 0.18)) }
fun Node.widgetDropShadow() { effect = DropShadow(8.0, 0.0, 2.0, Color.rgb(0, 0, 0, 0.25)) }

/** Asks the window to close, as its close button would: close-request handlers run and may veto. */
fun fireWindowCloseEvent(window: Window) = Event.fireEvent(window, WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST))
fun fireWindowCloseEvent(node: Node) { node.scene?.window?.let { fireWindowCloseEvent(it) } }
@JvmName("fireCloseEventOf")
fun Node.fireWindowCloseEvent() = fireWindowCloseEvent(this)
@JvmName("fireCloseEventOf")
fun Window.fireWindowCloseEvent() = fireWindowCloseEvent(this)

enum class ScreenPosition { UPPER_LEFT, UPPER_RIGHT, LOWER_LEFT, LOWER_RIGHT }

/** The pointer position on the desktop, or null when it cannot be read (no display). */
val mouseLocation: Point2D?
    get() = if (GraphicsEnvironment.isHeadless()) null else
        runCatching { MouseInfo.getPointerInfo()?.location?.let { Point2D(it.getX(), it.getY()) } }.getOrNull()

fun getScreenFromPoint(point: Point2D): Screen? =
    Screen.getScreensForRectangle(point.x, point.y, 1.0, 1.0).firstOrNull()

/** The quarter of [screen] that [point] lies in, or null when it lies outside. */
fun getPositionWithinScreen(point: Point2D, screen: Screen): ScreenPosition? {
    val b = screen.bounds
    if (!b.contains(point)) return null
    val upper = point.y < b.minY + b.height / 2
    val left = point.x < b.minX + b.width / 2
    return when {
        upper && left -> ScreenPosition.UPPER_LEFT
        upper -> ScreenPosition.UPPER_RIGHT
        left -> ScreenPosition.LOWER_LEFT
        else -> ScreenPosition.LOWER_RIGHT
    }
}

/** The corner notifications go to: beside a task bar at the top, else the lower right. */
val Screen.notificationPosition: ScreenPosition
    get() = if (visualBounds.minY > bounds.minY) ScreenPosition.UPPER_RIGHT else ScreenPosition.LOWER_RIGHT
