/*
 * Draws a CustomProgressBar as two rectangles stacked in a Pane: a background track and a filled
 * bar on top. Height, fill and corner rounding are bound straight to the control's properties. One
 * shared listener on width, bar height, progress, corner radius and the external animation
 * position recomputes the filled bar's width and horizontal offset. A negative progress turns the
 * bar into a segment that slides back and forth with the animation value. dispose() detaches that
 * listener from the same five properties.
 */
package ch.dorlavo.uxtest.ui

import javafx.beans.property.DoubleProperty
import javafx.beans.value.ChangeListener
import javafx.scene.control.Skin
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.scene.shape.Rectangle
import kotlin.math.sin

class CustomProgressBarSkin(
    control: CustomProgressBar,
    private val animationPosition: DoubleProperty
) : Skin<CustomProgressBar> {

    private val progressBar = control
    private val container = Pane()
    private val track = Rectangle()
    private val progress = Rectangle()

    // Kept as a single instance so dispose() can remove exactly what was added
    private val updateListener = ChangeListener<Number> { _, _, _ -> updateProgressBar() }

    init {
        // Track (background)
        track.widthProperty().bind(progressBar.widthProperty())
        track.heightProperty().bind(progressBar.barHeightProperty())
        track.fillProperty().bind(progressBar.trackColorProperty())
        // Rectangle arcs are sized by diameter, so the radius is doubled to round each corner by
        // that radius.
        track.arcWidthProperty().bind(progressBar.cornerRadiusProperty().multiply(2))
        track.arcHeightProperty().bind(progressBar.cornerRadiusProperty().multiply(2))

        // Progress (filled part)
        progress.heightProperty().bind(progressBar.barHeightProperty())
        progress.fillProperty().bind(progressBar.progressColorProperty())
        progress.arcWidthProperty().bind(progressBar.cornerRadiusProperty().multiply(2))
        progress.arcHeightProperty().bind(progressBar.cornerRadiusProperty().multiply(2))

        container.children.addAll(track, progress)

        // Listen for changes
        progressBar.widthProperty().addListener(updateListener)
        progressBar.barHeightProperty().addListener(updateListener)
        progressBar.progressProperty().addListener(updateListener)
        progressBar.cornerRadiusProperty().addListener(updateListener)
        animationPosition.addListener(updateListener)

        // Runs once so the bar is sized before any watched property changes.
        updateProgressBar()
    }

    private fun updateProgressBar() {
        val width = progressBar.width
        val barHeight = progressBar.getBarHeight()
        val progress = progressBar.getProgress()

        // Update container preferred height
        container.prefHeight = barHeight

        // For zero or above, the bar covers that fraction of the width, e.g. width 200 and
        // progress 0.25 give 50.
        if (progress >= 0) {
            // Determinate progress
            this.progress.width = width * progress
            // Clears any offset left over from indeterminate mode.
            this.progress.translateX = 0.0
        } else {
            // Indeterminate progress - animate across width
            val progressWidth = width * 0.3
            val translateMax = width - progressWidth
            // Maps the animation value onto 0..1 with one full swing per unit: 0.25 gives 1 (right
            // end), 0.75 gives 0 (left end).
            val position = (sin(animationPosition.get() * 2 * Math.PI) + 1) / 2
            this.progress.width = progressWidth
            this.progress.translateX = position * translateMax
        }
    }

    override fun getSkinnable(): CustomProgressBar = progressBar

    override fun getNode(): Region = container

    override fun dispose() {
        progressBar.progressProperty().removeListener(updateListener)
        progressBar.widthProperty().removeListener(updateListener)
        progressBar.barHeightProperty().removeListener(updateListener)
        progressBar.cornerRadiusProperty().removeListener(updateListener)
        animationPosition.removeListener(updateListener)
    }
}
