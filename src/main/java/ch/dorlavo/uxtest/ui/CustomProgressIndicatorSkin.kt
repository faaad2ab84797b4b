package ch.dorlavo.uxtest.ui

import javafx.beans.property.DoubleProperty
import javafx.beans.value.ChangeListener
import javafx.scene.control.Skin
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.Arc
import javafx.scene.shape.ArcType
import javafx.scene.shape.Circle
import javafx.scene.shape.StrokeLineCap
import javafx.scene.transform.Rotate

/**
 * A skin for CustomProgressIndicator that uses primitive shapes (Circle and Arc).
 */
internal class CustomProgressIndicatorSkin(
    control: CustomProgressIndicator,
    private val animationPosition: DoubleProperty
) : Skin<CustomProgressIndicator> {

    private val progressIndicator = control
    private val container = StackPane()
    private val circleContainer = Pane()
    private val trackCircle: Circle
    private val progressArc: Arc
    private val rotateTransform = Rotate()

    // Kept as fields so the same instances can be removed again in dispose()
    private val sizeListener = ChangeListener<Number> { _, _, _ -> updateSizes() }
    private val progressListener = ChangeListener<Number> { _, _, _ -> updateProgress() }
    private val animationListener = ChangeListener<Number> { _, _, _ -> updateAnimation() }

    init {
        // Configure container
        container.prefWidthProperty().bind(progressIndicator.widthProperty())
        container.prefHeightProperty().bind(progressIndicator.heightProperty())
        
        // Setup circle container (no fixed size, responds to indicator size)
        circleContainer.prefWidthProperty().bind(progressIndicator.widthProperty())
        // A plain Pane does not reposition the shapes. They are placed only by their own centre
        // coordinates.
        circleContainer.prefHeightProperty().bind(progressIndicator.heightProperty())
        container.children.add(circleContainer)
        
        // Create track circle (background circle)
        trackCircle = Circle().apply {
            fill = Color.TRANSPARENT
        }
        
        // Create progress arc
        progressArc = Arc().apply {
            type = ArcType.OPEN
            fill = Color.TRANSPARENT
            strokeLineCap = StrokeLineCap.ROUND
        }
        
        // Bind stroke properties to progressIndicator
        trackCircle.strokeProperty().bind(progressIndicator.trackColorProperty())
        trackCircle.strokeWidthProperty().bind(progressIndicator.strokeWidthProperty())
        progressArc.strokeProperty().bind(progressIndicator.progressColorProperty())
        progressArc.strokeWidthProperty().bind(progressIndicator.strokeWidthProperty())
        
        // Update sizes when indicator size changes
        progressIndicator.widthProperty().addListener(sizeListener)
        progressIndicator.heightProperty().addListener(sizeListener)
        // Stroke width is included because it changes the radius.
        progressIndicator.strokeWidthProperty().addListener(sizeListener)
        
        // Add shapes to container
        circleContainer.children.addAll(trackCircle, progressArc)
        
        // Apply rotation to arc only (track stays at 0)
        progressArc.transforms.add(rotateTransform)
        
        // Listen to progress changes
        progressIndicator.progressProperty().addListener(progressListener)
        
        // Listen to rotation animation changes
        animationPosition.addListener(animationListener)
        
        // Initial state
        updateSizes()
        // In spinning mode this also applies the initial rotation.
        updateProgress()
    }
    
    private fun updateSizes() {
        val width = progressIndicator.width
        val height = progressIndicator.height
        val strokeWidth = progressIndicator.getStrokeWidth()
        // The smaller side keeps the circle inside both dimensions. The stroke is centred on the
        // outline, so half of it lies outside the radius. Taking the whole stroke width off the
        // diameter keeps it inside: 100x80 with stroke 8 gives size 80, radius 36, and an outer
        // edge at 40.
        val size = minOf(width, height)
        
        // Account for stroke width to keep circles within bounds
        // Reduce radius to fit stroke inside bounds
        val adjustedSize = size - strokeWidth
        // The centre comes from the full width and height, so the circle sits in the middle of a
        // non-square area.
        val centerX = width / 2
        val centerY = height / 2
        
        // Update track circle
        trackCircle.centerX = centerX
        trackCircle.centerY = centerY
        trackCircle.radius = adjustedSize / 2
        
        // Update progress arc
        progressArc.centerX = centerX
        progressArc.centerY = centerY
        progressArc.radiusX = adjustedSize / 2
        progressArc.radiusY = adjustedSize / 2
        
        // Update rotation pivot
        rotateTransform.pivotX = centerX
        // The pivot follows the centre so the arc turns in place instead of swinging around the
        // pane's origin.
        rotateTransform.pivotY = centerY
    }
    
    private fun updateProgress() {
        val progress = progressIndicator.getProgress()
        // Any negative progress selects the spinning mode.
        if (progress >= 0) {
            // Determinate progress
            // Arc starts at top (90°) and goes clockwise
            progressArc.startAngle = 90.0
            // JavaFX arc angles run counter-clockwise, so a negative length draws clockwise.
            // Progress 0.25 gives -90°, a quarter from 12 o'clock to 3 o'clock.
            progressArc.length = -progress * 360.0
            // Clears any angle left over from spinning mode, so a determinate arc always starts at
            // the top.
            rotateTransform.angle = 0.0
        } else {
            // Indeterminate progress (spinning)
            // Set initial arc position
            progressArc.startAngle = 30.0
            // The arc covers a fixed third of the circle. Only rotateTransform moves it.
            progressArc.length = -120.0
            // Applies the current rotation now instead of waiting for the next animationPosition
            // change.
            updateAnimation()
        }
    }
    
    /**
     * Each unit of animationPosition is two full turns, so 0.25 gives 180°.
     */
    private fun updateAnimation() {
        val progress = progressIndicator.getProgress()
        // animationPosition changes still arrive in determinate mode. Ignoring them here keeps the
        // arc anchored at the top.
        if (progress < 0) {
            // Use animation position for continuous smooth rotation
            // Rotate the arc
            rotateTransform.angle = (animationPosition.get() * 360.0 * 2)
        }
    }
    
    override fun getSkinnable(): CustomProgressIndicator {
        return progressIndicator
    }
    
    override fun getNode(): Region {
        return container
    }
    
    /**
     * Removes the exact listener instances added in init.
     */
    override fun dispose() {
        // Clean up listeners
        progressIndicator.progressProperty().removeListener(progressListener)
        progressIndicator.widthProperty().removeListener(sizeListener)
        progressIndicator.heightProperty().removeListener(sizeListener)
        progressIndicator.strokeWidthProperty().removeListener(sizeListener)
        animationPosition.removeListener(animationListener)
    }
}
