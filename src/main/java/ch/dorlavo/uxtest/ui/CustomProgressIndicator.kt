/*
 * A circular JavaFX control that shows either determinate progress in the range 0 to 1 or an
 * indeterminate state, where a timeline keeps advancing a shared animationPosition value that is
 * handed to the skin. Public properties hold size, stroke width and the two paints. Parallel
 * styleable properties receive stylesheet values, and their listeners copy each value into the
 * matching public property, unbinding it first. Any progress change starts the timeline when the
 * value is negative and stops it otherwise, and the window's showing state does the same. Width is
 * bound to height, and resize takes the smaller side, so the control stays square.
 */
package ch.dorlavo.uxtest.ui

import java.util.ArrayList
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
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.Control
import javafx.scene.control.Skin
import javafx.scene.paint.Color
import javafx.scene.paint.Paint
import javafx.util.Duration

/**
 * Una progress indicator personalizzata con controllo completo sul design.
 * Questa classe crea un cerchio che può mostrare sia il progresso determinato che indeterminato.
 */
class CustomProgressIndicator : Control() {

    // Proprietà principali
    private val progress: DoubleProperty = SimpleDoubleProperty(0.0)
    private val size: DoubleProperty = SimpleDoubleProperty(DEFAULT_SIZE)
    private val strokeWidth: DoubleProperty = SimpleDoubleProperty(DEFAULT_STROKE_WIDTH)
    private val progressColor: ObjectProperty<Paint> = SimpleObjectProperty<Paint>(Color.DODGERBLUE)
    /**
     * deriveColor keeps the hue, saturation and brightness and multiplies the opacity by 0.3, so
     * the opaque light gray becomes 30% opaque.
     */
    private val trackColor: ObjectProperty<Paint> = SimpleObjectProperty<Paint>(Color.LIGHTGRAY.deriveColor(0.0, 1.0, 1.0, 0.3))
    /**
     * A fraction in [0, 1) that only the timeline writes; the same instance is given to the skin
     * in createDefaultSkin.
     */
    private val animationPosition = SimpleDoubleProperty(0.0)

    // Supporto CSS
    internal val cssSize: StyleableDoubleProperty = SimpleStyleableDoubleProperty(StyleableProperties.SIZE, this, "size", DEFAULT_SIZE)
    /**
     * Each styleable property is the CSS-side twin of a public property above, and the listeners
     * in init copy its changes across; a change made through the public setters is not copied back
     * here.
     */
    internal val cssStrokeWidth: StyleableDoubleProperty = SimpleStyleableDoubleProperty(StyleableProperties.STROKE_WIDTH, this, "strokeWidth", DEFAULT_STROKE_WIDTH)
    private val cssProgressColor: StyleableObjectProperty<Paint> = SimpleStyleableObjectProperty<Paint>(StyleableProperties.PROGRESS_COLOR, this, "progressColor", Color.DODGERBLUE)
    private val cssTrackColor: StyleableObjectProperty<Paint> = SimpleStyleableObjectProperty<Paint>(StyleableProperties.TRACK_COLOR, this, "trackColor", Color.LIGHTGRAY.deriveColor(0.0, 1.0, 1.0, 0.3))

    // Timeline per l'animazione
    private var animationTimeline: Timeline? = null

    /**
     * The width bindings below make min, pref and max width mirror the heights, so setting only a
     * height, as setSize and the size listener do, sizes both axes.
     */
    init {
        // Impostazioni predefinite
        setPrefSize(DEFAULT_SIZE, DEFAULT_SIZE)
        styleClass.add("custom-progress-indicator")

        // Assicura che il controllo mantenga proporzioni
        minWidthProperty().bind(minHeightProperty())
        prefWidthProperty().bind(prefHeightProperty())
        maxWidthProperty().bind(maxHeightProperty())

        // Listener per sincronizzare le proprietà CSS con le proprietà Java
        cssSize.addListener { _, _, newValue ->
            if (size.isBound) size.unbind()
            // The unbind above is required because setting a bound JavaFX property throws, so a
            // stylesheet value replaces any binding a caller made on size.
            size.set(newValue.toDouble())
            // La larghezza segue l'altezza tramite il binding
            prefHeight = newValue.toDouble()
        }

        cssStrokeWidth.addListener { _, _, newValue ->
            if (strokeWidth.isBound) strokeWidth.unbind()
            strokeWidth.set(newValue.toDouble())
        }

        cssProgressColor.addListener { _, _, newValue ->
            if (progressColor.isBound) progressColor.unbind()
            progressColor.set(newValue)
        }

        cssTrackColor.addListener { _, _, newValue ->
            if (trackColor.isBound) trackColor.unbind()
            trackColor.set(newValue)
        }

        // A progress bound or set through progressProperty() starts and stops the spinning too,
        // and the timeline stops while the control is not showing and starts again when it shows.
        progress.addListener { _, _, newValue -> if (newValue.toDouble() < 0) startAnimation() else stopAnimation() }
        // flatMap yields null while the scene or window is absent, so the listener also fires on
        // attach, detach and every show or hide; for example, hiding the window while progress is
        // -1 stops the timeline, and showing it again restarts it.
        sceneProperty().flatMap { it.windowProperty() }.flatMap { it.showingProperty() }.addListener { _, _, _ ->
            if (getProgress() < 0) startAnimation() else stopAnimation()
        }
    }

    /**
     * Proprietà progress: indica la percentuale di completamento (0.0-1.0)
     */
    fun progressProperty(): DoubleProperty = progress

    // A bound value above one reads as one, as setProgress stores it.
    fun getProgress(): Double = progress.get().coerceAtMost(1.0)

    /**
     * Inputs are clamped: -0.3 is stored as -1.0 and starts spinning, 1.7 is stored as 1.0, and
     * 0.4 is kept. The explicit start or stop below also covers a call that stores an unchanged
     * value, when the progress listener does not fire. When it does fire, startAnimation runs
     * twice, which is harmless because it stops any running timeline first.
     */
    fun setProgress(value: Double) {
        // Valore negativo indica progresso indeterminato
        val newValue = when {
            value < 0 -> -1.0
            value > 1 -> 1.0
            else -> value
        }

        progress.set(newValue)

        // Controlla se avviare l'animazione per progresso indeterminato
        if (newValue == -1.0) {
            startAnimation()
        } else {
            stopAnimation()
        }
    }

    /**
     * Proprietà size: dimensione del progress indicator
     */
    fun sizeProperty(): DoubleProperty = size

    fun getSize(): Double = size.get()

    /**
     * Setting prefHeight lets the binding in init carry the same value to prefWidth; cssSize keeps
     * its own value.
     */
    fun setSize(value: Double) {
        size.set(value)
        // La larghezza segue l'altezza tramite il binding
        prefHeight = value
    }

    /**
     * Proprietà strokeWidth: spessore della linea di progresso
     */
    fun strokeWidthProperty(): DoubleProperty = strokeWidth

    fun getStrokeWidth(): Double = strokeWidth.get()

    fun setStrokeWidth(value: Double) {
        strokeWidth.set(value)
    }

    /**
     * Proprietà progressColor: colore della linea di progresso
     */
    fun progressColorProperty(): ObjectProperty<Paint> = progressColor

    fun getProgressColor(): Paint = progressColor.get()

    fun setProgressColor(value: Paint) {
        progressColor.set(value)
    }

    /**
     * Proprietà trackColor: colore dello sfondo del tracciato
     */
    fun trackColorProperty(): ObjectProperty<Paint> = trackColor

    fun getTrackColor(): Paint = trackColor.get()

    fun setTrackColor(value: Paint) {
        trackColor.set(value)
    }

    /**
     * Passing animationPosition is the only way the skin reaches the private animation value.
     */
    override fun createDefaultSkin(): Skin<*> {
        return CustomProgressIndicatorSkin(this, animationPosition)
    }

    /**
     * Avvia l'animazione per il progresso indeterminato
     */
    private fun startAnimation() {
        // Stopping first means repeated indeterminate calls never leave two timelines writing to
        // animationPosition. A control that is not showing gets its timeline once it shows.
        stopAnimation()
        // This returns when there is no scene, no window, or the window is hidden; the showing
        // listener calls again once it shows.
        if (scene?.window?.isShowing != true) return

        val timeline = Timeline(
            KeyFrame(Duration.millis(1000.0 / ANIMATION_FPS), EventHandler<ActionEvent> {
                val currentPos = animationPosition.get()
                // Each step adds 1 / (1500 / 33.3) = 1/45 ≈ 0.0222, so 45 steps make one
                // 1.5-second turn, and % 1.0 wraps 0.99 + 0.0222 to about 0.0122.
                val newPos = (currentPos + (1.0 / (ANIMATION_DURATION_MS / (1000.0 / ANIMATION_FPS)))) % 1.0
                animationPosition.set(newPos)
            })
        )

        timeline.cycleCount = Timeline.INDEFINITE
        timeline.play()

        animationTimeline = timeline
    }

    /**
     * Ferma l'animazione
     */
    private fun stopAnimation() {
        // animationPosition keeps its last value, so a later start continues from where the spin
        // stopped.
        animationTimeline?.stop()
        animationTimeline = null
    }

    /**
     * The smaller side wins, so a 120 × 80 layout slot becomes 80 × 80.
     */
    override fun resize(width: Double, height: Double) {
        val size = width.coerceAtMost(height)
        super.resize(size, size)
    }

    override fun computeMinWidth(height: Double): Double {
        return computeMinHeight(height)
    }

    /**
     * Half the size, for example 20 for the default 40; min width returns the same value through
     * computeMinWidth.
     */
    override fun computeMinHeight(width: Double): Double {
        return size.get() / 2
    }

    override fun computePrefWidth(height: Double): Double {
        return computePrefHeight(height)
    }

    override fun computePrefHeight(width: Double): Double {
        return size.get()
    }

    override fun computeMaxWidth(height: Double): Double {
        return computeMaxHeight(height)
    }

    /**
     * Unbounded, so a layout may grow the control, while resize still keeps it square.
     */
    override fun computeMaxHeight(width: Double): Double {
        return Double.MAX_VALUE
    }

    /**
     * This returns the shared list built once in StyleableProperties, which holds the Control base
     * entries followed by the four custom ones.
     */
    override fun getControlCssMetaData(): MutableList<CssMetaData<out Styleable, *>> {
        return StyleableProperties.STYLEABLES
    }

    /**
     * Proprietà CSS stilizzabili
     */
    private object StyleableProperties {
        /**
         * This maps -fx-size through SizeConverter into cssSize, whose listener updates size and
         * prefHeight; isSettable returns true unconditionally, so a stylesheet value applies even
         * when size is bound.
         */
        val SIZE = object : CssMetaData<CustomProgressIndicator, Number>(
            "-fx-size", SizeConverter.getInstance(), DEFAULT_SIZE
        ) {
            override fun isSettable(styleable: CustomProgressIndicator): Boolean = true

            override fun getStyleableProperty(styleable: CustomProgressIndicator): StyleableProperty<Number> {
                return styleable.cssSize
            }
        }

        val STROKE_WIDTH = object : CssMetaData<CustomProgressIndicator, Number>(
            "-fx-stroke-width", SizeConverter.getInstance(), DEFAULT_STROKE_WIDTH
        ) {
            override fun isSettable(styleable: CustomProgressIndicator): Boolean = true

            override fun getStyleableProperty(styleable: CustomProgressIndicator): StyleableProperty<Number> {
                return styleable.cssStrokeWidth
            }
        }

        /**
         * PaintConverter accepts any paint, so a gradient reaches progressColor as well as a plain
         * color.
         */
        val PROGRESS_COLOR = object : CssMetaData<CustomProgressIndicator, Paint>("-fx-progress-color", PaintConverter.getInstance(), Color.DODGERBLUE) {
            override fun isSettable(styleable: CustomProgressIndicator): Boolean = true

            override fun getStyleableProperty(styleable: CustomProgressIndicator): StyleableProperty<Paint> {
                return styleable.cssProgressColor
            }
        }

        val TRACK_COLOR = object : CssMetaData<CustomProgressIndicator, Paint>(
            "-fx-track-color", PaintConverter.getInstance(), Color.LIGHTGRAY.deriveColor(0.0, 1.0, 1.0, 0.3)
        ) {
            override fun isSettable(styleable: CustomProgressIndicator): Boolean = true

            override fun getStyleableProperty(styleable: CustomProgressIndicator): StyleableProperty<Paint> {
                return styleable.cssTrackColor
            }
        }

        val STYLEABLES: MutableList<CssMetaData<out Styleable, *>>

        init {
            // Starting from a copy of the Control list keeps the inherited CSS properties
            // styleable alongside the four added here.
            val styleables = ArrayList<CssMetaData<out Styleable, *>>(Control.getClassCssMetaData())
            styleables.add(SIZE)
            styleables.add(STROKE_WIDTH)
            styleables.add(PROGRESS_COLOR)
            styleables.add(TRACK_COLOR)
            STYLEABLES = styleables
        }
    }

    companion object {
        private const val DEFAULT_SIZE = 40.0
        private const val DEFAULT_STROKE_WIDTH = 4.0
        private const val ANIMATION_FPS = 30.0
        /**
         * One full turn of animationPosition, from 0 back to 0, used with ANIMATION_FPS to size
         * each step.
         */
        private const val ANIMATION_DURATION_MS = 1500.0

        private const val DEFAULT_STYLE_CLASS = "custom-progress-indicator"

        // Nomi delle proprietà CSS
        private const val PROGRESS_COLOR_PROPERTY = "-fx-progress-color"
        private const val TRACK_COLOR_PROPERTY = "-fx-track-color"
        private const val STROKE_WIDTH_PROPERTY = "-fx-stroke-width"
        private const val SIZE_PROPERTY = "-fx-size"
    }
}
