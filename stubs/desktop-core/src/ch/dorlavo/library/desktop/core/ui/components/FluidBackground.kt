// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.ui.components), written from its callers in this program.
package ch.dorlavo.library.desktop.core.ui.components

import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.execOnFx
import javafx.animation.AnimationTimer
import javafx.scene.CacheHint
import javafx.scene.effect.GaussianBlur
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.Pane
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import javafx.scene.shape.Rectangle
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * A window background of large blurred colour blobs that drift at [speed] pixels a second
 * ([Mode.DYNAMIC]) or stand still ([Mode.STATIC]).
 */
class FluidBackground(base: Color, colors: List<Color>, private val speed: Double) : Pane(), Disposable {
    enum class Mode { STATIC, DYNAMIC }

    /** Colour sets, each for a light or a dark theme. */
    enum class Themes(val theme: Theming.Theme, private val base: String, private vararg val colors: String) {
        DORLAVO_BRANDING_COLORS(Theming.Theme.LIGHT, "#f4f6f9", "#8fc0e8", "#f5c27f", "#7fcf9f", "#b9a0d8"),
        MORNING_MIST(Theming.Theme.LIGHT, "#f7f7f2", "#cfe3f3", "#f3dccf", "#dcefd9"),
        NIGHT_SKY(Theming.Theme.DARK, "#141b24", "#1d5687", "#55377a", "#1f6e3f"),
        DEEP_SEA(Theming.Theme.DARK, "#0f1a1f", "#1d4f5e", "#263f73", "#3b2a57");

        fun build(speed: Double = 30.0) = FluidBackground(Color.web(base), colors.map { Color.web(it) }, speed)
    }

    private val blobs = colors.map { Circle(200.0, it.deriveColor(0.0, 1.0, 1.0, 0.55)) }
    private val headings = blobs.map { Random.nextDouble(0.0, 2 * Math.PI) }.toMutableList()
    private var last = 0L
    private val timer = object : AnimationTimer() {
        override fun handle(now: Long) {
            // A step every 1/15 s: the slow blurred drift stays smooth, and the whole window in
            // front of it is redrawn far less often than every frame.
            if (last != 0L && now - last < 66_000_000L) return
            if (last != 0L) drift((now - last) / 1e9)
            last = now
        }
    }

    var mode: Mode = Mode.DYNAMIC
        set(value) {
            field = value
            run(value == Mode.DYNAMIC && scene != null)
        }

    init {
        styleClass.add("fluid-background")
        isMouseTransparent = true
        background = Background(BackgroundFill(base, null, null))
        children.addAll(blobs)
        // Each blurred blob is drawn once into a cached image that the drift only moves, so the
        // blur is not redone every frame.
        blobs.forEach { it.effect = GaussianBlur(63.0); it.isCache = true; it.cacheHint = CacheHint.SPEED }
        clip = Rectangle().also { it.widthProperty().bind(widthProperty()); it.heightProperty().bind(heightProperty()) }
        layoutBoundsProperty().subscribe { _, b ->
            blobs.forEachIndexed { i, blob ->
                if (blob.centerX == 0.0) {
                    blob.centerX = b.width * (i + 0.5) / blobs.size
                    blob.centerY = b.height * (if (i % 2 == 0) 0.3 else 0.7)
                }
                blob.radius = maxOf(b.width, b.height) / 3
            }
        }
        sceneProperty().subscribe { scene -> run(scene != null && mode == Mode.DYNAMIC) }
    }

    /** Starts or stops the drift, on the FX thread. */
    private fun run(drifting: Boolean) = execOnFx { if (drifting) timer.start() else { timer.stop(); last = 0L } }

    /** Moves each blob along its heading, turning it back at the edges. */
    private fun drift(seconds: Double) {
        blobs.forEachIndexed { i, blob ->
            headings[i] += Random.nextDouble(-0.3, 0.3) * seconds
            var x = blob.centerX + blob.translateX + cos(headings[i]) * speed * seconds
            var y = blob.centerY + blob.translateY + sin(headings[i]) * speed * seconds
            if (x !in 0.0..width || y !in 0.0..height) {
                headings[i] += Math.PI
                x = x.coerceIn(0.0, width)
                y = y.coerceIn(0.0, height)
            }
            blob.translateX = x - blob.centerX
            blob.translateY = y - blob.centerY
        }
    }

    override fun dispose() {
        execOnFx { timer.stop() }
    }
}
