/*
 * Holds mutable settings for coloring a progress display: the active mode and the colors and cycle
 * period each mode uses.
 */
package ch.dorlavo.uxtest.ui

import javafx.scene.paint.Color
import javafx.scene.paint.Paint

class ProgressColorConfig {
    var mode: ProgressColorMode = ProgressColorMode.FIXED
    var fixedColor: Paint = Color.DODGERBLUE
    var gradientColors: List<Color> = listOf(Color.RED, Color.YELLOW, Color.LIMEGREEN)
    var cycleColors: List<Color> = listOf(Color.DODGERBLUE, Color.PURPLE, Color.TOMATO, Color.LIMEGREEN)
    var cycleTimeMs: Double = 3000.0
}
