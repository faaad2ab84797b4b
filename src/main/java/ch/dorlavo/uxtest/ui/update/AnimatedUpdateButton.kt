/*
 * Shows a download icon button that, on request, widens to reveal an "update available" label and
 * then shrinks back after a configurable delay. A width property drives the content box's
 * preferred width, and two Timelines animate it in sequence: the expansion timeline starts the
 * contraction timeline when it finishes. An `animationRunning` flag spans both phases, so new
 * triggers are ignored until contraction ends. The colour and hover state decide the icon and
 * label colours.
 */
package ch.dorlavo.uxtest.ui.update

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.applyTo
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.toCSSColor
import ch.dorlavo.library.desktop.core.ui.updateTooltip
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.util.execOnFx
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import javafx.animation.KeyFrame
import javafx.animation.KeyValue
import javafx.animation.Timeline
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import javafx.util.Duration
import org.kordamp.ikonli.javafx.FontIcon
import org.kordamp.ikonli.materialdesign2.MaterialDesignD

/**
 * Button with an update icon that can slide out an "update available" label
 * and collapse it again after a configurable delay.
 */
class AnimatedUpdateButton(private val op: () -> Unit = {}) : Button() {

    // Must be declared above `init`, because `init` reads `color` through this holder when it
    // builds the icon.
    private val colorHolder: ObjectProperty<Color> = SimpleObjectProperty<Color>(this, "color", Theming.colorSpeed)
    private val delayHolder: ObjectProperty<Duration> = SimpleObjectProperty<Duration>(this, "delay", Duration.seconds(5.0))

    private val updateIcon: FontIcon
    private val updateLabel: Label
    private val contentBox: HBox

    // Animated width of the content box, from collapsed (icon only) to expanded (icon plus label).
    private val contentWidthProperty = javafx.beans.property.SimpleDoubleProperty()

    // Animation control
    private var animationRunning = false
    private var timeline: Timeline? = null

    init {
        updateIcon = createMaterialIcon(MaterialDesignD.DOWNLOAD, iconColor = this.color).apply {
            id = "update-icon"
            styleClass.add("update-icon")
        }

        updateLabel = Label("Update available").apply {
            id = "update-label"
            isVisible = false
            // Unmanaged and invisible, the label takes no layout space until the expansion
            // finishes.
            isManaged = false
            minWidth = 0.0
            prefWidth = 125.0
            // `Double.NEGATIVE_INFINITY` is JavaFX's USE_PREF_SIZE, so the label never grows past
            // its preferred width.
            maxWidth = Double.NEGATIVE_INFINITY
        }

        contentBox = HBox().apply box@{
            alignment = Pos.CENTER_LEFT
            spacing = 5.0
            children.addAll(updateIcon, updateLabel)
            // The clip follows the box's size, so anything wider than the animated width is
            // hidden.
            clip = Rectangle().apply {
                widthProperty().bind(this@box.widthProperty())
                heightProperty().bind(this@box.heightProperty())
            }
        }

        styleClass.add("update-button")
        graphic = contentBox

        contentBox.prefWidthProperty().bind(contentWidthProperty)
        // Starts collapsed, at the icon's own preferred width.
        contentWidthProperty.set(updateIcon.prefWidth(0.0))

        // Keeps any handler already set and runs `op` after it; assigning `onAction` later
        // replaces this wrapper, so `op` would no longer run.
        val originalOnAction = onAction
        onAction = EventHandler { event ->
            originalOnAction?.handle(event)
            op()
        }

        hoverProperty().subscribeCompat { value ->
            updateLabel.style = "-fx-text-fill: ${if (value) Theming.colorItr.toCSSColor() else this.color.toCSSColor()};"
        }

        colorHolder.subscribeCompat {
            updateIcon.iconColor = color
            // While hovered, the label keeps the hover colour instead of the new one.
            val c = if (isHover) Theming.colorItr else it
            updateLabel.style = "-fx-text-fill: ${c.toCSSColor()};"
        }
    }

    // Delegates to the holder itself, so callers bind to the same property object.
    val colorProperty: ObjectProperty<Color> by ::colorHolder
    var color: Color
        get() = colorHolder.get()
        set(value) = colorHolder.set(value)

    val delayProperty: ObjectProperty<Duration> by ::delayHolder
    var delay: Duration
        get() = delayHolder.get()
        set(value) = delayHolder.set(value)

    /**
     * Trigger the animation to show "Update available" text
     */
    private fun showUpdateAnimation() {
        animationRunning = true
        val startWidth = updateIcon.prefWidth(0.0)
        // Example: icon 24 and label 125 give 24 + 125 + 15 = 164.
        val targetWidth = startWidth + updateLabel.prefWidth(0.0) + 15.0

        timeline = Timeline().apply {
            cycleCount = 1
            // The style is a non-interpolated String, so it stays transparent until the 150 ms
            // frame; setting it replaces any inline style on the button.
            keyFrames.add(KeyFrame(
                javafx.util.Duration.ZERO,
                KeyValue(contentWidthProperty, startWidth),
                KeyValue(this@AnimatedUpdateButton.styleProperty(), "-fx-background-color: transparent;")
            ))
            // Overshoot by 20 px first, then widen to the full target by 400 ms.
            keyFrames.add(KeyFrame(
                javafx.util.Duration.millis(150.0),
                KeyValue(contentWidthProperty, startWidth + 20),
                KeyValue(this@AnimatedUpdateButton.styleProperty(), "-fx-background-color: -box-background;")
            ))
            keyFrames.add(KeyFrame(
                javafx.util.Duration.millis(400.0),
                KeyValue(contentWidthProperty, targetWidth)
            ))
            // The label only appears once the box has reached full width.
            setOnFinished {
                updateLabel.isVisible = true
                updateLabel.isManaged = true
                execOnFx {  startContractionPhase(startWidth) }
            }
        }
        timeline?.play()
    }

    /**
     * Starts the contraction phase after the delay
     */
    private fun startContractionPhase(startWidth: Double) {
        timeline = Timeline().apply {
            cycleCount = 1
            keyFrames.add(KeyFrame(
                javafx.util.Duration.ZERO
            ))
            // Hides the label just after the start, before the box narrows.
            keyFrames.add(KeyFrame(
                javafx.util.Duration.millis(1.0),
                EventHandler {
                    updateLabel.isVisible = false
                    updateLabel.isManaged = false
                }
            ))
            keyFrames.add(KeyFrame(
                javafx.util.Duration.millis(150.0),
                KeyValue(contentWidthProperty, startWidth + 20)
            ))
            // Ends at the collapsed width with a transparent background, reversing the expansion.
            keyFrames.add(KeyFrame(
                javafx.util.Duration.millis(400.0),
                KeyValue(contentWidthProperty, startWidth),
                KeyValue(this@AnimatedUpdateButton.styleProperty(), "-fx-background-color: transparent;")
            ))
            setOnFinished {
                // Clearing the flag only here keeps the whole expand, wait and collapse cycle from
                // being restarted.
                animationRunning = false
            }
        }
        // The bound delay keeps the label shown for `delay` (5 s by default) before this timeline
        // runs.
        timeline?.delayProperty()?.bind(delayHolder)
        timeline?.play()
    }

    /**
     * Public method to trigger the update animation
     */
    fun triggerUpdateAnimation() {
        // Calls made during a running cycle are dropped, not queued.
        if (!animationRunning) {
            showUpdateAnimation()
        }
    }

    /**
     * Updates text content depending on the currently chosen language
     */
    fun updateLanguage(resource: Resource) {
        updateTooltip(resource, "dialog.version.msg1", FXSize(max = 300))

        "update.check.available".translateWith(resource).replace("UX Test", "").trim().applyTo(updateLabel.textProperty())

        // An optional width override from the resource; blank or non-numeric values keep the
        // current width, which also sets the target for the next expansion.
        resource.getString("update.check.available.prefWidth")?.takeIf { it.isNotBlank() }?.toDoubleOrNull()?.let {
            updateLabel.prefWidth = it
        }
    }



}
