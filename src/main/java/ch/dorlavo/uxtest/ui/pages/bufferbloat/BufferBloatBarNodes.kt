/*
 * Bundles the five JavaFX shapes that together draw one RTT bar.
 */
package ch.dorlavo.uxtest.ui.pages.bufferbloat

import javafx.scene.shape.Line
import javafx.scene.shape.Rectangle

data class BufferBloatBarNodes(
	val min: Line,
	val max: Line,
	val minMaxConnector: Line,
	val percentileRect: Rectangle,
	val median: Line
)
