/*
 * Maps buffer-bloat test state and phases to the RTT data, colors and JavaFX shapes used to draw
 * per-phase bars. createBarNodes puts five shapes on a Pane and stores them under the "BarNodes"
 * property key. createLabelNodes builds tick-and-label boxes that each keep their tick under
 * "tick". updateColors reads both keys back to restyle the nodes after a theme change, so it only
 * works once the create methods have run. Colors come from getShapeColors, which checks the
 * current theme on each call.
 */
package ch.dorlavo.uxtest.ui.pages.bufferbloat

import ch.dorlavo.library.desktop.core.fx.add
import ch.dorlavo.library.desktop.core.ui.Theming.colorHeaderBar
import ch.dorlavo.library.desktop.core.ui.Theming.colorItr
import ch.dorlavo.library.desktop.core.ui.Theming.colorItrLight
import ch.dorlavo.library.desktop.core.ui.Theming.colorSoftware
import ch.dorlavo.library.desktop.core.ui.Theming.colorSoftwareLight
import ch.dorlavo.library.desktop.core.ui.Theming.colorSpeed
import ch.dorlavo.library.desktop.core.ui.Theming.colorSpeedLight
import ch.dorlavo.library.desktop.core.ui.Theming.isDarkTheme
import ch.dorlavo.library.desktop.core.ui.Theming.materialHeader700
import ch.dorlavo.library.desktop.core.ui.toCSSColor
import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.bufferbloat.BufferBloatState
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatRTTType
import javafx.css.PseudoClass
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Line
import javafx.scene.shape.Rectangle
import kotlin.math.max
import kotlin.math.min

object BufferBloatConstants {
	/**
	 * The three phases that getData maps to real state; any other phase falls to the placeholder
	 * branches below.
	 */
	val SUPPORTED_PHASES = listOf(
		BufferBloatPhase.UNSATURATED,
		BufferBloatPhase.SATURATED_DL,
		BufferBloatPhase.SATURATED_UL
	)

	val RUNNING = PseudoClass.getPseudoClass("running")
	val FAILURE = PseudoClass.getPseudoClass("failure")

	/**
	 * Number of tick-label boxes createLabelNodes adds; the first is left-aligned, the last
	 * right-aligned and the rest centered.
	 */
	const val LABEL_COUNT = 5

	fun BufferBloatState.getData(phase: BufferBloatPhase): BufferBloatData {
		return when (phase) {
			BufferBloatPhase.UNSATURATED -> {
				BufferBloatData(pingCount, pingRttResults, unsaturated)
			}

			BufferBloatPhase.SATURATED_DL -> {
				BufferBloatData(pingDownloadCount, pingDownloadRttResults, saturatedDownload)
			}

			BufferBloatPhase.SATURATED_UL -> {
				BufferBloatData(pingUploadCount, pingUploadRttResults, saturatedUpload)
			}

			else -> {
				// Any other phase gets count -1, a new empty list and a null result.
				BufferBloatData(-1, mutableListOf(), null)
			}
		}
	}

	fun BufferBloatState.getPerformanceData(phase: BufferBloatPhase): BufferBloatPerformanceData {
		return when (phase) {
			BufferBloatPhase.SATURATED_DL -> {
				// If bufferBloat is null, only the results field is null; the slot and TCP list
				// are still filled.
				BufferBloatPerformanceData(tcpDownloadTimeSlot, tcpDownloadResults, bufferBloat?.downloadResults)
			}

			BufferBloatPhase.SATURATED_UL -> {
				BufferBloatPerformanceData(tcpUploadTimeSlot, tcpUploadResults, bufferBloat?.uploadResults)
			}

			else -> {
				// UNSATURATED also lands here, because only the saturated phases have TCP
				// throughput data.
				BufferBloatPerformanceData(-1, mutableListOf(), null)
			}
		}
	}

	// Calculates the min and max RTT from all the data
	fun BufferBloatState.getMinMax(): Pair<Long, Long> {
		// An empty list counts as 0, so one empty list forces the minimum to 0. For example, pings
		// [20, 30], download [] and upload [40] give (0, 40).
		val min = min(
			pingRttResults.minOrNull() ?: 0L,
			min(
				pingDownloadRttResults.minOrNull() ?: 0L,
				pingUploadRttResults.minOrNull() ?: 0L
			)
		)
		val max = max(
			pingRttResults.maxOrNull() ?: 0L,
			max(
				pingDownloadRttResults.maxOrNull() ?: 0L,
				pingUploadRttResults.maxOrNull() ?: 0L
			)
		)
		return Pair(min, max)
	}

	fun BufferBloatPhase.getColor(light: Boolean = false): Color {
		return when (this) {
			BufferBloatPhase.UNSATURATED -> if (!light) colorSoftware else colorSoftwareLight
			BufferBloatPhase.SATURATED_DL -> if (!light) colorItr else colorItrLight
			BufferBloatPhase.SATURATED_UL -> if (!light) colorSpeed else colorSpeedLight
			else -> if (!light) colorSpeed else colorSpeedLight
		}
	}

	fun BufferBloatRTTType.getColor(light: Boolean = false): Color {
		return when (this) {
			BufferBloatRTTType.RESULT_RTT_UNSATURATED -> if (!light) colorSoftware else colorSoftwareLight
			BufferBloatRTTType.RESULT_RTT_SATURATED_DL -> if (!light) colorItr else colorItrLight
			BufferBloatRTTType.RESULT_RTT_SATURATED_UL -> if (!light) colorSpeed else colorSpeedLight
		}
	}

	/**
	 * Unlike the other getColor overloads, this has no light variant, and every type other than
	 * the two saturated ones maps to colorSoftware.
	 */
	fun BufferBloatToShow.getColor(): Color {
		return when (rttType) {
			BufferBloatRTTType.RESULT_RTT_SATURATED_DL -> colorItr
			BufferBloatRTTType.RESULT_RTT_SATURATED_UL -> colorSpeed
			else -> colorSoftware
		}
	}

	fun getShapeColors(): ShapeColors {
		// Light theme uses header-bar lines on white; dark theme uses white lines on
		// materialHeader700. The !! throws if the chosen theme color is null.
		val line = (if (!isDarkTheme()) colorHeaderBar else Color.WHITE)!!
		val fill = (if (!isDarkTheme()) Color.WHITE else materialHeader700)!!
		return ShapeColors(line, fill)
	}

	@Suppress("LocalVariableName")
	fun Pane.createBarNodes() {
		val (color, colorFill) = getShapeColors()

		// Shapes are placed from the pane's current height. For example, height 40 puts the min,
		// max and median ticks from y=15 to 25, the connector at y=20 and the 10-high rectangle
		// from y=15.
		val height = this.height

		// Every x coordinate and the rectangle width start at 0, so as built the shapes have no
		// horizontal extent.
		val min = Line(0.0, height / 2 - 5, 0.0, height / 2 + 5).apply {
			fill = color
			stroke = color
		}
		val max = Line(0.0, height / 2 - 5, 0.0, height / 2 + 5).apply {
			fill = color
			stroke = color
		}
		val minMaxConnector = Line(0.0, height / 2, 0.0, height / 2).apply {
			fill = color
			stroke = color
		}
		val percentileRect = Rectangle(0.0, height / 2 - 5, 0.0, 10.0).apply {
			style = "-fx-fill: ${colorFill.toCSSColor()}; -fx-stroke: ${color.toCSSColor()}; -fx-stroke-width: 1;"
		}
		val median = Line(0.0, height / 2 - 5, 0.0, height / 2 + 5).apply {
			fill = color
			stroke = color
		}

		// Add order sets the drawing order: the median draws over the rectangle, which draws over
		// the connector.
		children.addAll(min, max, minMaxConnector, percentileRect, median)
		// Stored so updateColors can find the shapes without searching the children.
		this.properties["BarNodes"] = BufferBloatBarNodes(min, max, minMaxConnector, percentileRect, median)
	}

	fun Pane.setLineColor() {
		val (color, _) = getShapeColors()
		// The line pane is drawn by its background color, not by a shape.
		this.style = "-fx-background-color: ${color.toCSSColor()};"
	}

	fun Pane.createLabelNodes() {
		val (color, _) = getShapeColors()
		repeat(LABEL_COUNT) { i ->
			val box = VBox().apply {
				alignment = when (i) {
					0 -> Pos.CENTER_LEFT
					LABEL_COUNT - 1 -> Pos.CENTER_RIGHT
					else -> Pos.CENTER
				}
			}

			val tick = Line(0.0, 0.0, 0.0, 3.0).apply {
				fill = color
				stroke = color
			}
			val label = Label().apply {
				styleClass.add("text-small-9")
			}

			// Keeping the tick lets updateColors recolor it later; the label is stored alongside
			// it.
			box.properties["tick"] = tick
			box.properties["label"] = label

			box.children.addAll(tick, label)
			add(box)
		}
	}

	fun Pane.updateColors(paneLine: Pane, labelNodes: List<Node>) {
		// Returns without change if createBarNodes never ran on this pane.
		val (min, max, minMaxConnector, percentileRect, median) =
			this.properties["BarNodes"] as? BufferBloatBarNodes ?: return

		val (color, colorFill) = getShapeColors()

		min.stroke = color
		min.fill = colorFill
		max.stroke = color
		max.fill = colorFill
		minMaxConnector.stroke = color
		minMaxConnector.fill = colorFill

		percentileRect.style =
			"-fx-fill: ${colorFill.toCSSColor()}; -fx-stroke: ${color.toCSSColor()}; -fx-stroke-width: 1;"

		median.stroke = color
		median.fill = colorFill
		paneLine.style = "-fx-background-color: ${color.toCSSColor()};"

		for (label in labelNodes) {
			// Nodes that are not VBoxes, or boxes without a stored tick, are skipped; labels keep
			// their style-class text color.
			if (label is VBox) {
				val tick = label.properties["tick"] as? Line ?: continue
				tick.fill = color
				tick.stroke = color
			}
		}
	}
}
