package ch.dorlavo.uxtest.ui

import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.beans.property.DoubleProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.css.CssMetaData
import javafx.css.SimpleStyleableDoubleProperty
import javafx.css.SimpleStyleableObjectProperty
import javafx.css.Styleable
import javafx.css.StyleableDoubleProperty
import javafx.css.StyleableObjectProperty
import javafx.css.StyleableProperty
import javafx.css.converter.PaintConverter
import javafx.css.converter.SizeConverter
import javafx.event.EventHandler
import javafx.scene.control.Control
import javafx.scene.control.Skin
import javafx.scene.paint.Color
import javafx.scene.paint.Paint
import javafx.util.Duration

/**
 * A custom progress bar component with modern styling capabilities.
 *
 * This progress bar extends JavaFX's Control class and provides an alternative
 * to the standard JavaFX ProgressBar with additional styling options and
 * animation capabilities.
 *
 * ## Usage
 *
 * ```kotlin
 * val progressBar = CustomProgressBar()
 * progressBar.setProgress(0.5)  // 50% progress
 * progressBar.setProgress(-1.0)  // Indeterminate state with animation
 * ```
 *
 * ## Styling
 *
 * The progress bar can be styled using CSS with the following properties:
 *
 * - `-fx-progress-color`: The color of the progress fill
 * - `-fx-track-color`: The color of the background track
 * - `-fx-corner-radius`: The radius of the rounded corners
 * - `-fx-bar-height`: The height of the progress bar
 *
 * Example CSS:
 * ```css
 * .custom-progress-bar {
 *     -fx-progress-color: #2196F3;
 *     -fx-track-color: #E0E0E0;
 *     -fx-corner-radius: 4px;
 *     -fx-bar-height: 8px;
 * }
 * ```
 *
 * ## Animation
 *
 * When progress is set to -1 (indeterminate state), a continuous animation
 * begins that sweeps across the progress bar.
 *
 * @constructor Creates a new CustomProgressBar with default styling.
 */
class CustomProgressBar : Control() {
    /**
     * Holds -1.0 for indeterminate or a value in [0, 1] when set through setProgress.
     */
    private val progress: DoubleProperty = SimpleDoubleProperty(0.0)
    private val barHeight: DoubleProperty = SimpleDoubleProperty(DEFAULT_HEIGHT)
    private val cornerRadius: DoubleProperty = SimpleDoubleProperty(DEFAULT_CORNER_RADIUS)
    private val progressColor: ObjectProperty<Paint> = SimpleObjectProperty(Color.DODGERBLUE)
    private val trackColor: ObjectProperty<Paint> = SimpleObjectProperty(Color.LIGHTGRAY)
    /**
     * Stays in [0, 1) because every update is taken modulo 1.0.
     */
    private val animationPosition = SimpleDoubleProperty(0.0) // For indeterminate animation

    // CSS-specific properties
    private val cssBarHeight = SimpleStyleableDoubleProperty(
        StyleableProperties.BAR_HEIGHT,
        this,
        "barHeight",
        DEFAULT_HEIGHT
    )

    private val cssCornerRadius = SimpleStyleableDoubleProperty(
        StyleableProperties.CORNER_RADIUS,
        this,
        "cornerRadius",
        DEFAULT_CORNER_RADIUS
    )

    private val cssProgressColor = SimpleStyleableObjectProperty<Paint>(
        StyleableProperties.PROGRESS_COLOR,
        this,
        "progressColor",
        Color.DODGERBLUE
    )

    private val cssTrackColor = SimpleStyleableObjectProperty<Paint>(
        StyleableProperties.TRACK_COLOR,
        this,
        "trackColor",
        Color.LIGHTGRAY
    )

    /**
     * Null whenever progress is not indeterminate; set only by startAnimation and cleared by
     * stopAnimation.
     */
    private var animationTimeline: Timeline? = null

    init {
        prefHeight = DEFAULT_HEIGHT
        styleClass.add(DEFAULT_STYLE_CLASS)

        // Bind CSS properties to regular properties
        cssBarHeight.addListener { _, _, newValue ->
            if (barHeight.isBound) {
                // A bound JavaFX property throws if set, so the binding is dropped and the CSS
                // value wins over it.
                barHeight.unbind()
            }
            barHeight.set(newValue.toDouble())
            // prefHeight follows barHeight so a CSS height change also reaches layout, matching
            // setBarHeight.
            prefHeight = newValue.toDouble()
        }

        cssCornerRadius.addListener { _, _, newValue ->
            if (cornerRadius.isBound) {
                cornerRadius.unbind()
            }
            cornerRadius.set(newValue.toDouble())
        }

        cssProgressColor.addListener { _, _, newValue ->
            if (progressColor.isBound) {
                progressColor.unbind()
            }
            progressColor.set(newValue)
        }

        cssTrackColor.addListener { _, _, newValue ->
            if (trackColor.isBound) {
                trackColor.unbind()
            }
            trackColor.set(newValue)
        }
    }

    /**
     * Property representing the current progress value.
     */
    fun progressProperty(): DoubleProperty = progress

    /**
     * Gets the current progress value.
     * @return The progress in range -1 to 1
     */
    fun getProgress(): Double = progress.get()

    /**
     * Sets the progress value.
     *
     * @param value The progress value (0-1 to display, -1 for indeterminate)
     * @note Values below 0 are turned into -1 (indeterminate progress),
     *       values above 1 are clamped to 1.
     */
    fun setProgress(value: Double) {
        val newValue = when {
            // Every negative input, such as -0.3, becomes exactly -1.0, which lets the equality
            // check below use == on a Double.
            value < 0.0 -> -1.0  // Allow exactly -1 but no values between -1 and 0
            value > 1.0 -> 1.0
            else -> value
        }

        progress.set(newValue)

        // Update animation based on progress state
        if (newValue == -1.0) {
            startAnimation()
        } else {
            stopAnimation()
        }
    }

    /**
     * Property representing the height of the progress bar.
     */
    fun barHeightProperty(): DoubleProperty = barHeight

    /**
     * Gets the height of the progress bar in pixels.
     */
    fun getBarHeight(): Double = barHeight.get()

    /**
     * Sets the height of the progress bar.
     */
    fun setBarHeight(value: Double) {
        // prefHeight is updated with barHeight so the preferred size and the compute*Height
        // results agree.
        barHeight.set(value)
        prefHeight = value
    }

    /**
     * Property representing the corner radius of the progress bar.
     */
    fun cornerRadiusProperty(): DoubleProperty = cornerRadius

    /**
     * Gets the corner radius of the progress bar in pixels.
     */
    fun getCornerRadius(): Double = cornerRadius.get()

    /**
     * Sets the corner radius of the progress bar.
     */
    fun setCornerRadius(value: Double) {
        cornerRadius.set(value)
    }

    /**
     * Property representing the color of the progress fill.
     */
    fun progressColorProperty(): ObjectProperty<Paint> = progressColor

    /**
     * Gets the color of the progress fill.
     */
    fun getProgressColor(): Paint = progressColor.get()

    /**
     * Sets the color of the progress fill.
     */
    fun setProgressColor(value: Paint) {
        progressColor.set(value)
    }

    /**
     * Property representing the color of the background track.
     */
    fun trackColorProperty(): ObjectProperty<Paint> = trackColor

    /**
     * Gets the color of the background track.
     */
    fun getTrackColor(): Paint = trackColor.get()

    /**
     * Sets the color of the background track.
     */
    fun setTrackColor(value: Paint) {
        trackColor.set(value)
    }

    /**
     * Creates the default skin for this control.
     *
     * @return The default skin implementation
     */
    override fun createDefaultSkin(): Skin<*> {
        // The skin is the only consumer of animationPosition and reads it to place the
        // indeterminate sweep.
        return CustomProgressBarSkin(this, animationPosition)
    }

    /**
     * Starts the animation for indeterminate progress.
     * Creates a continuous animation timeline with smooth motion.
     */
    private fun startAnimation() {
        // Stopping first keeps repeated setProgress(-1.0) calls from leaving an earlier timeline
        // still running alongside the new one.
        stopAnimation()

        animationTimeline = Timeline(
            KeyFrame(
                Duration.millis(1000.0 / ANIMATION_FPS),
                EventHandler {
                    val currentPos = animationPosition.get()
                    // Each frame advances by 1 / (1500 / (1000 / 30)) = 1/45 ≈ 0.0222, so a full 0
                    // to 1 sweep takes 45 frames ≈ 1500 ms; % 1.0 wraps the position back to the
                    // start.
                    val newPos = (currentPos + 1.0 / (ANIMATION_DURATION_MS / (1000.0 / ANIMATION_FPS))) % 1.0
                    animationPosition.set(newPos)
                }
            )
        ).apply {
            // Runs until stopAnimation is called; no end condition is set on the timeline itself.
            cycleCount = javafx.animation.Animation.INDEFINITE
            play()
        }
    }

    /**
     * Stops the animation for indeterminate progress.
     */
    private fun stopAnimation() {
        // Does nothing when no timeline exists, so it can run on every determinate progress
        // update.
        animationTimeline?.stop()
        animationTimeline = null
    }

    /**
     * Computes the minimum height of this control.
     *
     * @param width The width (unused)
     * @return The minimum height in pixels
     */
    override fun computeMinHeight(width: Double): Double {
        // Min, pref and max height all equal barHeight, so layout can never stretch or shrink the
        // bar vertically.
        return barHeight.get()
    }

    /**
     * Computes the preferred height of this control.
     *
     * @param width The width (unused)
     * @return The preferred height in pixels
     */
    override fun computePrefHeight(width: Double): Double {
        return barHeight.get()
    }

    /**
     * Computes the maximum height of this control.
     *
     * @param width The width (unused)
     * @return The maximum height in pixels
     */
    override fun computeMaxHeight(width: Double): Double {
        return barHeight.get()
    }

    /**
     * Gets the CSS metadata for this control.
     *
     * @return The CSS metadata list
     */
    override fun getControlCssMetaData(): MutableList<CssMetaData<out Styleable, *>> {
        return StyleableProperties.STYLEABLES
    }

    /**
     * Holds the CSS metadata for this control.
     */
    private object StyleableProperties {
        val BAR_HEIGHT: CssMetaData<CustomProgressBar, Number> =
            object : CssMetaData<CustomProgressBar, Number>(
                BAR_HEIGHT_PROPERTY,
                SizeConverter.getInstance(),
                DEFAULT_HEIGHT
            ) {
                // Always settable, so a later stylesheet pass that changes the value is forwarded
                // by the listeners in init and overwrites a value set from code.
                override fun isSettable(styleable: CustomProgressBar): Boolean {
                    return true
                }

                override fun getStyleableProperty(styleable: CustomProgressBar): StyleableProperty<Number> {
                    return styleable.cssBarHeight
                }
            }

        val CORNER_RADIUS: CssMetaData<CustomProgressBar, Number> =
            object : CssMetaData<CustomProgressBar, Number>(
                CORNER_RADIUS_PROPERTY,
                SizeConverter.getInstance(),
                DEFAULT_CORNER_RADIUS
            ) {
                override fun isSettable(styleable: CustomProgressBar): Boolean {
                    return true
                }

                override fun getStyleableProperty(styleable: CustomProgressBar): StyleableProperty<Number> {
                    return styleable.cssCornerRadius
                }
            }

        val PROGRESS_COLOR: CssMetaData<CustomProgressBar, Paint> =
            object : CssMetaData<CustomProgressBar, Paint>(
                PROGRESS_COLOR_PROPERTY,
                PaintConverter.getInstance(),
                Color.DODGERBLUE
            ) {
                override fun isSettable(styleable: CustomProgressBar): Boolean {
                    return true
                }

                override fun getStyleableProperty(styleable: CustomProgressBar): StyleableProperty<Paint> {
                    return styleable.cssProgressColor
                }
            }

        val TRACK_COLOR: CssMetaData<CustomProgressBar, Paint> =
            object : CssMetaData<CustomProgressBar, Paint>(
                TRACK_COLOR_PROPERTY,
                PaintConverter.getInstance(),
                Color.LIGHTGRAY
            ) {
                override fun isSettable(styleable: CustomProgressBar): Boolean {
                    return true
                }

                override fun getStyleableProperty(styleable: CustomProgressBar): StyleableProperty<Paint> {
                    return styleable.cssTrackColor
                }
            }

        /**
         * Starts from Control's own metadata so inherited CSS properties keep working; the four
         * entries must be declared above this line or they would still be null when added.
         */
        val STYLEABLES: MutableList<CssMetaData<out Styleable, *>> = ArrayList<CssMetaData<out Styleable, *>>(getClassCssMetaData()).apply {
            add(BAR_HEIGHT)
            add(CORNER_RADIUS)
            add(PROGRESS_COLOR)
            add(TRACK_COLOR)
        }
    }

    /**
     * ANIMATION_FPS and ANIMATION_DURATION_MS together fix the per-frame step used in
     * startAnimation.
     */
    companion object {
        /**
         * Default height of the progress bar in pixels.
         */
        private const val DEFAULT_HEIGHT = 8.0

        /**
         * Default corner radius of the progress bar in pixels.
         */
        private const val DEFAULT_CORNER_RADIUS = 4.0

        /**
         * Frames per second for the animation.
         */
        private const val ANIMATION_FPS = 30.0

        /**
         * Duration of one animation cycle in milliseconds.
         */
        private const val ANIMATION_DURATION_MS = 1500.0

        /**
         * Default CSS style class for this control.
         */
        private const val DEFAULT_STYLE_CLASS = "custom-progress-bar"

        /**
         * CSS property name for progress color.
         */
        private const val PROGRESS_COLOR_PROPERTY = "-fx-progress-color"

        /**
         * CSS property name for track color.
         */
        private const val TRACK_COLOR_PROPERTY = "-fx-track-color"

        /**
         * CSS property name for corner radius.
         */
        private const val CORNER_RADIUS_PROPERTY = "-fx-corner-radius"

        /**
         * CSS property name for bar height.
         */
        private const val BAR_HEIGHT_PROPERTY = "-fx-bar-height"
    }
}
