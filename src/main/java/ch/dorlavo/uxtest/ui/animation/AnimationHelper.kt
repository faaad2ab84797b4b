/*
 * Builds JavaFX timelines that move a Paint or double property toward target values, and sets a
 * colour directly from a progress gradient. Each one-shot animation turns its duration into evenly
 * spaced keyframes at a fixed frame rate. A shared map holds at most one running timeline per
 * property, and every start first stops and replaces the previous one. One-shot timelines remove
 * themselves when they finish. The endless colour cycle is stored but not started, and stays in
 * the map until stopAnimation is called.
 */
package ch.dorlavo.uxtest.ui.animation

import ch.dorlavo.uxtest.ui.ProgressColorConfig
import ch.dorlavo.uxtest.ui.ProgressColorMode
import java.util.concurrent.ConcurrentHashMap
import javafx.animation.KeyFrame
import javafx.animation.KeyValue
import javafx.animation.Timeline
import javafx.beans.property.DoubleProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.value.WritableValue
import javafx.scene.paint.Color
import javafx.scene.paint.Paint
import javafx.util.Duration

/**
 * Helper for color animations with predefined color schemes
 * Allows animation of single or multi-color color schemes
 */
class AnimationHelper {
    companion object {
        /**
         * Keyed by the animated property, so starting a new animation on a property can find and
         * stop the old one.
         */
        private val activeAnimations = ConcurrentHashMap<WritableValue<*>, Timeline>()
        private const val DEFAULT_DURATION_MS = 300.0
        private const val ANIMATION_FPS = 30.0
        
        /**
         * Animate from one color to another
         */
        fun animateColor(
            property: ObjectProperty<Paint>,
            fromColor: Color,
            toColor: Color,
            durationMs: Double = DEFAULT_DURATION_MS,
            onFinished: (() -> Unit)? = null
        ) {
            stopAnimation(property)
            
            // For example, 300 ms gives 0.3 * 30 = 9 steps, so there are 10 keyframes at 0, 33.3,
            // and so on up to 300 ms. Durations under about 34 ms are raised to a single step.
            val steps = ((durationMs / 1000.0) * ANIMATION_FPS).toInt().coerceAtLeast(1)
            val stepDuration = durationMs / steps
            
            val timeline = Timeline()
            
            // The inclusive range sets the first keyframe at time 0 to fromColor and the last one
            // at durationMs to toColor.
            for (i in 0..steps) {
                val progress = i.toDouble() / steps.toDouble()
                val time = progress * durationMs
                val currentColor = interpolateColor(fromColor, toColor, progress)
                
                timeline.keyFrames.add(
                    KeyFrame(
                        Duration.millis(time),
                        KeyValue(property, currentColor)
                    )
                )
            }
            
            // The entry is removed only after a natural finish, then the optional callback runs.
            timeline.setOnFinished {
                activeAnimations.remove(property)
                onFinished?.invoke()
            }
            
            activeAnimations[property] = timeline
            timeline.play()
        }
        
        /**
         * Animate a DoubleProperty from one value to another
         */
        fun animateDouble(
            property: DoubleProperty,
            fromValue: Double,
            toValue: Double,
            durationMs: Double = DEFAULT_DURATION_MS,
            onFinished: (() -> Unit)? = null
        ) {
            stopAnimation(property)
            
            val steps = ((durationMs / 1000.0) * ANIMATION_FPS).toInt().coerceAtLeast(1)
            val stepDuration = durationMs / steps
            
            val timeline = Timeline()
            
            for (i in 0..steps) {
                val progress = i.toDouble() / steps.toDouble()
                val time = progress * durationMs
                // This is linear: from 10 to 20 at progress 0.5 gives 15.
                val currentValue = fromValue + (toValue - fromValue) * progress
                
                timeline.keyFrames.add(
                    KeyFrame(
                        Duration.millis(time),
                        KeyValue(property, currentValue)
                    )
                )
            }
            
            timeline.setOnFinished {
                activeAnimations.remove(property)
                onFinished?.invoke()
            }
            
            activeAnimations[property] = timeline
            timeline.play()
        }
        
        /**
         * Animate through multiple colors (cycling)
         */
        fun createColorCycleAnimation(
            property: ObjectProperty<Paint>,
            colors: List<Color>,
            cycleDurationMs: Double
        ): Timeline {
            stopAnimation(property)
            
            // The check runs after stopAnimation, so an existing animation on the property is
            // stopped even when this call throws.
            if (colors.size < 2) {
                throw IllegalArgumentException("Need at least 2 colors for cycling")
            }
            
            // Appending the first colour adds a closing transition, so each cycle ends where the
            // next one starts.
            val extendedColors = colors + colors.first() // Return to first color
            val timeline = Timeline()
            
            val stepDuration = cycleDurationMs / colors.size
            // For example, 3 colours over 1000 ms give 30 total steps, 10 steps per transition and
            // 333.3 ms per transition. Each transition gets 11 keyframes, and the end of one
            // transition shares its time with the start of the next.
            val totalSteps = ((cycleDurationMs / 1000.0) * ANIMATION_FPS).toInt().coerceAtLeast(colors.size + 1)
            val stepsPerTransition = totalSteps / colors.size
            
            for (i in 0 until extendedColors.size - 1) {
                val fromColor = extendedColors[i]
                val toColor = extendedColors[i + 1]
                val startTime = i * stepDuration
                
                for (step in 0..stepsPerTransition) {
                    val progress = step.toDouble() / stepsPerTransition.toDouble()
                    val time = startTime + progress * stepDuration
                    val currentColor = interpolateColor(fromColor, toColor, progress)
                    
                    timeline.keyFrames.add(
                        KeyFrame(
                            Duration.millis(time),
                            KeyValue(property, currentColor)
                        )
                    )
                }
            }
            
            // No onFinished handler is set and the timeline is returned without play. The caller
            // starts it, and only stopAnimation removes the map entry.
            timeline.cycleCount = Timeline.INDEFINITE
            activeAnimations[property] = timeline
            return timeline
        }
        
        /**
         * Update progress-based gradient
         */
        fun updateProgressColor(
            property: ObjectProperty<Paint>,
            progress: Double,
            config: ProgressColorConfig
        ) {
            // Returns without touching the property for any other mode or for fewer than two
            // colours.
            if (config.mode != ProgressColorMode.PROGRESS_GRADIENT) return
            
            val colors = config.gradientColors
            if (colors.size < 2) return
            
            val clampedProgress = progress.coerceIn(0.0, 1.0)
            
            if (colors.size == 2) {
                // Zwei-Farben-Verlauf
                val color = interpolateColor(colors[0], colors[1], clampedProgress)
                property.value = color
            } else {
                // Multi-Color-Verlauf
                val segmentCount = colors.size - 1
                val segmentSize = 1.0 / segmentCount
                // With 4 colours and progress 0.5, the segment size is 1/3, so the index is 1 and
                // the segment progress is 0.5, which gives midway between colors[1] and colors[2].
                // Progress 1.0 gives index 3, which is clamped to 2 with segment progress 1, so
                // the result is colors[3].
                val segmentIndex = (clampedProgress / segmentSize).toInt().coerceIn(0, segmentCount - 1)
                val segmentProgress = (clampedProgress - segmentIndex * segmentSize) / segmentSize
                
                val fromColor = colors[segmentIndex]
                val toColor = colors[segmentIndex + 1]
                val color = interpolateColor(fromColor, toColor, segmentProgress)
                property.value = color
            }
        }
        
        /**
         * Stop animation for a property
         */
        fun stopAnimation(property: WritableValue<*>) {
            // JavaFX does not run onFinished on stop(), so the map entry has to be removed here.
            activeAnimations[property]?.let {
                it.stop()
                activeAnimations.remove(property)
            }
        }
        
        /**
         * Linear interpolation between two colors
         */
        private fun interpolateColor(from: Color, to: Color, progress: Double): Color {
            // Each channel, including opacity, is blended linearly. Callers pass progress in 0..1,
            // which keeps every component inside Color's accepted 0..1 range.
            return Color(
                from.red + (to.red - from.red) * progress,
                from.green + (to.green - from.green) * progress,
                from.blue + (to.blue - from.blue) * progress,
                from.opacity + (to.opacity - from.opacity) * progress
            )
        }
    }
}
