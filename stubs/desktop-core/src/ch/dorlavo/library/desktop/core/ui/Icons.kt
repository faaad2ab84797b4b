// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.ui), written from its callers in this program.
package ch.dorlavo.library.desktop.core.ui

import ch.dorlavo.library.desktop.core.fx.addChildIfPossible
import ch.dorlavo.library.desktop.core.util.execOnFx
import javafx.animation.Animation
import javafx.animation.KeyFrame
import javafx.animation.KeyValue
import javafx.animation.Timeline
import javafx.css.PseudoClass
import javafx.event.EventTarget
import javafx.scene.control.Button
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ToggleButton
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.paint.Paint
import javafx.scene.shape.Circle
import javafx.util.Duration
import org.kordamp.ikonli.Ikon
import org.kordamp.ikonli.javafx.FontIcon

/** A material design icon of [size] pixels, in [color] when given (else the stylesheet's colour). */
fun createMaterialIcon(materialDesignIcon: Ikon, size: Int = 16, iconColor: Paint? = null): FontIcon = FontIcon(materialDesignIcon).apply {
    iconSize = size
    iconColor?.let { this.iconColor = it }
}

/** A flat button showing only the icon. */
fun createMaterialButton(iconCode: Ikon, size: Int = 16, color: Paint? = null, op: Button.() -> Unit = {}): Button =
    Button().apply {
        graphic = createMaterialIcon(iconCode, size, color)
        contentDisplay = ContentDisplay.GRAPHIC_ONLY
        styleClass.addAll("material-button", "transparent")
        op()
    }

/** [createMaterialButton], added to the receiver. */
fun EventTarget.materialButton(icon: Ikon, iconSize: Int = 16, op: Button.() -> Unit = {}): Button =
    createMaterialButton(icon, iconSize).also { addChildIfPossible(it); it.op() }

/** The theme colour a chip is drawn in; set as a pseudo class on the chip. */
enum class ChipPseudoClasses(val color: Color) {
    SPEED(Theming.colorSpeed), ITR(Theming.colorItr), PERFORMANCE(Theming.colorPerformance),
    SOFTWARE(Theming.colorSoftware), SECURITY(Theming.colorSecurity);

    val pseudoClass: PseudoClass = PseudoClass.getPseudoClass(name.lowercase())
}

private fun chipStyle(color: Color) =
    "-fx-background-color: ${color.toCSSColor()}; -fx-background-radius: 16px; -fx-text-fill: white; -fx-padding: 4 12 4 8;"

/** A rounded button with an icon and a text in a theme colour. */
open class Chip(text: String, icon: Ikon, pseudoClasses: ChipPseudoClasses) : Button(text) {
    init {
        graphic = createMaterialIcon(icon, 16, Color.WHITE)
        styleClass.add("chip")
        style = chipStyle(pseudoClasses.color)
        pseudoClassStateChanged(pseudoClasses.pseudoClass, true)
    }
}

/** A [Chip] that stays selected; unselected it is drawn faded. */
open class ToggleChip(text: String, icon: Ikon, pseudoClass: ChipPseudoClasses) : ToggleButton(text) {
    init {
        graphic = createMaterialIcon(icon, 16, Color.WHITE)
        styleClass.addAll("chip", "toggle-chip")
        style = chipStyle(pseudoClass.color)
        pseudoClassStateChanged(pseudoClass.pseudoClass, true)
        opacityProperty().bind(selectedProperty().map { if (it) 1.0 else 0.55 })
    }
}

/** The waiting indicator: [dots] dots pulsing one after the other while it is shown. */
class DorlavoIcon(dots: Int) : StackPane() {
    private val timeline = Timeline().apply { cycleCount = Animation.INDEFINITE }

    var iconScaleX: Double
        get() = scaleX
        set(value) { scaleX = value }
    var iconScaleY: Double
        get() = scaleY
        set(value) { scaleY = value }

    init {
        val row = HBox(40.0)
        repeat(dots) { i ->
            val dot = Circle(40.0, Theming.colorItr)
            row.children += dot
            val start = Duration.millis(200.0 * i)
            timeline.keyFrames.addAll(
                KeyFrame(start, KeyValue(dot.opacityProperty(), 0.25)),
                KeyFrame(start.add(Duration.millis(300.0)), KeyValue(dot.opacityProperty(), 1.0)),
                KeyFrame(start.add(Duration.millis(600.0)), KeyValue(dot.opacityProperty(), 0.25)),
            )
        }
        children += row
        // Scaled down by the callers; the unscaled extent would still claim layout space.
        minWidthProperty().bind(row.widthProperty().multiply(scaleXProperty()))
        maxWidthProperty().bind(minWidthProperty())
        minHeightProperty().bind(row.heightProperty().multiply(scaleYProperty()))
        maxHeightProperty().bind(minHeightProperty())
        // Runs only while shown in a scene; animations are started and stopped on the FX thread.
        sceneProperty().isNotNull.and(visibleProperty()).subscribe { running -> execOnFx { if (running) timeline.play() else timeline.stop() } }
    }
}
