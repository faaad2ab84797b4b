/*
 * Holds the stroke and fill colours used to draw one shape.
 */
package ch.dorlavo.uxtest.ui.pages.bufferbloat

import javafx.scene.paint.Color

data class ShapeColors(
    val stroke: Color,
    val fill: Color
)
