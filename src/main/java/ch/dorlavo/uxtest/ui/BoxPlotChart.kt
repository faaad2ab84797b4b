package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.fx.setPaddingAll
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.toCSSColor
import java.util.Timer
import java.util.TimerTask
import javafx.animation.KeyFrame
import javafx.animation.KeyValue
import javafx.animation.Timeline
import javafx.application.Platform
import javafx.beans.property.SimpleDoubleProperty
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.canvas.Canvas
import javafx.scene.canvas.GraphicsContext
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.text.Font
import javafx.scene.text.TextAlignment
import kotlin.properties.Delegates
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * A custom JavaFX node that renders a collection of box plots on a canvas.
 *
 * The chart supports both horizontal and vertical orientations, configurable
 * axes, and simple tap and hover interaction with an optional tooltip.
 *
 * @param initialData Initial set of [BoxPlotData] to visualize.
 * @param orientation Horizontal or vertical layout of the box plots.
 * @param spacing Spacing between box plots for vertical orientation.
 * @param boxWidth Width of each box plot element.
 * @param animationDuration Duration of the initial reveal animation.
 * @param initialXAxisLabel Optional label rendered on the x-axis.
 * @param initialYAxisLabel Optional label rendered on the y-axis.
 * @param initialValueFormatter Formatting function for axis tick values.
 * @param plotPadding Padding around the plotting area.
 * @param initialMinValue Optional minimum value override for the axis.
 * @param initialMaxValue Optional maximum value override for the axis.
 * @param centered Whether the canvas should be centered within the pane.
 * @param initialAxesColor Color of the axis lines.
 * @param initialAxesTickColor Color of the axis tick marks.
 * @param initialAxesTextColor Color of textual labels on the axes.
 * @param initialAxesTextFont [Font] for textual labels.
 * @param onBoxPlotTapped Optional callback for taps on a box plot.
 * @param showTooltipOnTap Whether tapping a plot shows a tooltip.
 * @param showTooltipOnHover Whether hovering shows a tooltip.
 * @param tooltipWidth Tooltip width setting; not applied to the tooltip layout.
 * @param autohideTooltipDuration Delay before tooltips auto-hide.
 * @param tooltipBuilder Optional custom tooltip node builder.
 */
class BoxPlotChart(
    initialData: List<BoxPlotData>,
    val orientation: Orientation = Orientation.HORIZONTAL,
    val spacing: Double = 60.0,
    val boxWidth: Double = 40.0,
    val animationDuration: Duration = 300.milliseconds,
    initialXAxisLabel: String? = null,
    initialYAxisLabel: String? = null,
    initialValueFormatter: (Double) -> String = { it.toString() },
    val plotPadding: Insets = Insets(20.0, 20.0, 40.0, 60.0),
    initialMinValue: Double? = null,
    initialMaxValue: Double? = null,
    centered: Boolean = false,
    initialAxesColor: Color = Theming.colorText,
    initialAxesTickColor: Color = Theming.colorText,
    initialAxesTextColor: Color = Theming.colorText,
    initialAxesTextFont: Font = Font.font("Ubuntu", 10.0),
    val onBoxPlotTapped: ((MouseEvent, BoxPlotData) -> Unit)? = null,
    val showTooltipOnTap: Boolean = false,
    val showTooltipOnHover: Boolean = false,
    val tooltipWidth: Double = 200.0,
    val autohideTooltipDuration: Duration? = 5.seconds,
    val tooltipBuilder: ((BoxPlotData) -> Node)? = null,
) : StackPane() {

    // region Node properties

    var noRedraw = false

    // The animation list is rebuilt to match the new size, because drawBoxPlots reads
    // animations[i] for every data index. New data gets progress 1.0, so it appears fully drawn
    // with no reveal. While noRedraw is set, the list is still rebuilt but the canvas is not redrawn.
    var data: List<BoxPlotData> by Delegates.observable(initialData) { _, _, _ ->
        animations.clear()
        for (i in data) {
            animations.add(SimpleDoubleProperty(1.0)) // No animations
        }
        if (!noRedraw) {
            redraw()
        }
    }

    var xAxisLabel: String? by Delegates.observable(initialXAxisLabel) { _, _, _ ->
        if (!noRedraw) {
            redraw()
        }
    }

    var yAxisLabel: String? by Delegates.observable(initialYAxisLabel) { _, _, _ ->
        if (!noRedraw) {
            redraw()
        }
    }

    var valueFormatter: (Double) -> String by Delegates.observable(initialValueFormatter) { _, _, _ ->
        if (!noRedraw) {
            redraw()
        }
    }

    var minValue: Double? by Delegates.observable(initialMinValue) { _, _, _ ->
        if (!noRedraw) {
            redraw()
        }
    }

    var maxValue: Double? by Delegates.observable(initialMaxValue) { _, _, _ ->
        if (!noRedraw) {
            redraw()
        }
    }

    var axesColor: Color by Delegates.observable(initialAxesColor) { _, _, _ ->
        if (!noRedraw) {
            redraw()
        }
    }

    var axesTickColor: Color by Delegates.observable(initialAxesTickColor) { _, _, _ ->
        if (!noRedraw) {
            redraw()
        }
    }

    var axesTextColor: Color by Delegates.observable(initialAxesTextColor) { _, _, _ ->
        if (!noRedraw) {
            redraw()
        }
    }

    var axesTextFont: Font by Delegates.observable(initialAxesTextFont) { _, _, _ ->
        if (!noRedraw) {
            redraw()
        }
    }

    // endregion

    private val canvas = Canvas()
    // Holds one reveal progress value, 0..1, per data entry, at the same index as the entry.
    private val animations = mutableListOf<SimpleDoubleProperty>()
    private var timeline: Timeline? = null

    private var minValueCalculated = 0.0
    private var maxValueCalculated = 0.0
    private var valueRange = 0.0

    // Area used for drawing the plot
    private var plotArea = Rect(0.0, 0.0, 0.0, 0.0)

    private var redrawTimer: Timer? = null
    private var tooltipTimer: Timer? = null
    private var preventTooltipTimer: Timer? = null

    /**
     * Initialises the node and sets up event handlers for resizing and
     * animations.
     */
    init {
        // Create animations for each dataset
        for (i in data) {
            animations.add(SimpleDoubleProperty(1.0))
        }

        // Assign callbacks for raw JavaFX mouse events
        canvas.setOnMouseClicked { handleMouseClicked(it) }
        canvas.setOnMouseMoved { handleMouseMoved(it) }
        canvas.setOnMouseExited { handleMouseExited(it) }

        if (centered) {
            setAlignment(canvas, Pos.CENTER)
        }
        children.add(canvas)
        prefHeight = 100.0
        prefWidth = 150.0
        canvas.prefHeight(prefHeight)
        canvas.prefWidth(prefWidth)

        // Listen on width and height change of the view and redraw the chart as soon as this happens.
        widthProperty().addListener { _, _, n ->
            triggerRedraw {
                // The canvas is kept 5 px smaller than the pane and never negative. Example: a
                // pane 300 wide gives a canvas 295 wide, and a pane 4 wide gives 0.
                it.width = if (n.toDouble() > 5) n.toDouble() - 5 else 0.0
            }
        }

        heightProperty().addListener { _, _, n ->
            triggerRedraw {
                canvas.height = if (n.toDouble() > 5) n.toDouble() - 5 else 0.0
            }
        }

        // The reveal starts at construction and sets every progress value to 0 first.
        startAnimation()
    }

    /**
     * Clears the canvas and redraws the chart after a short delay. Used to
     * avoid flickering while resizing the node.
     */
    private fun triggerRedraw(onCanvas: (Canvas) -> Unit) {
        // Each resize clears the canvas and hides it. Every call cancels the pending redraw and
        // restarts the 100 ms delay, so a burst of resize events produces one redraw after the
        // last one. The canvas is added back on the FX thread.
        val gc = canvas.graphicsContext2D
        gc.run {
            clearRect(0.0, 0.0, canvas.width, canvas.height)
        }
        onCanvas(canvas)
        children.remove(canvas)
        this@BoxPlotChart.redrawTimer?.cancel()
        this@BoxPlotChart.redrawTimer = createTimer(100.milliseconds) {
            Platform.runLater {
                redraw()
                // A redraw posted just before a cancel still runs, so the canvas may be back already.
                if (canvas !in children) children.add(canvas)
            }
        }
    }

    /**
     * Starts the animation for the chart.
     */
    private fun startAnimation() {
        // The previous timeline is stopped so two timelines never drive the same properties.
        timeline?.stop()

        // Set all the animation properties to 0
        animations.forEach { it.set(0.0) }
        // All progress values move from 0 to 1 in parallel over animationDuration. The chart is
        // redrawn when the timeline finishes, at which point every value is 1.0.
        timeline = Timeline().apply {
            animations.forEachIndexed { _, prop ->
                keyFrames.add(
                    KeyFrame(
                        javafx.util.Duration.millis(this@BoxPlotChart.animationDuration.inWholeMilliseconds.toDouble()),
                        KeyValue(prop, 1.0),
                    )
                )
            }
            onFinished = EventHandler { redraw() }
        }

        timeline?.play()
    }

    /**
     * Render the complete chart.
     */
    private fun redraw() {
        if (width <= 0 || height <= 0) {
            return
        }

        calculateDataRanges()

        val gc = canvas.graphicsContext2D
        gc.run {
            clearRect(0.0, 0.0, canvas.width, canvas.height)
        }

        plotArea = Rect(
            plotPadding.left,
            plotPadding.top,
            canvas.width - plotPadding.left - plotPadding.right,
            canvas.height - plotPadding.top - plotPadding.bottom,
        )

        drawAxes(gc)
        drawBoxPlots(gc)
    }

    /**
     * Calculate min and max values based on the provided data and any custom
     * bounds provided.
     */
    private fun calculateDataRanges() {
        // The extreme starting values let the first non-empty plot replace them.
        var minVal = Double.MAX_VALUE
        var maxVal = -Double.MAX_VALUE

        if (minValue != null) {
            minVal = minValue!!
        }
        if (maxValue != null) {
            maxVal = maxValue!!
        }

        if (minValue == null || maxValue == null) {
            // Check all data points including outliers
            for (boxPlot in data) {
                if (boxPlot.values.isEmpty()) {
                    continue
                }

                // Check whiskers
                val min = when (boxPlot.whiskers) {
                    BoxPlotWhiskers.MIN_MAX -> boxPlot.min
                    BoxPlotWhiskers.FENCES -> boxPlot.lowerFence
                    BoxPlotWhiskers.P10_P90 -> boxPlot.p10
                }
                // When outliers exist, the smaller of the smallest outlier and the lower whisker
                // end is used.
                val localMin = if (boxPlot.outliers.isEmpty()) min else minOf(min, boxPlot.outliers.minOrNull()
                    ?: min)
                val max = when (boxPlot.whiskers) {
                    BoxPlotWhiskers.MIN_MAX -> boxPlot.max
                    BoxPlotWhiskers.FENCES -> boxPlot.upperFence
                    BoxPlotWhiskers.P10_P90 -> boxPlot.p90
                }
                val localMax = if (boxPlot.outliers.isEmpty()) max else maxOf(max, boxPlot.outliers.maxOrNull()
                    ?: max)

                // A fixed bound always wins. Only the side left as null is widened by the data.
                if (minValue == null && localMin < minVal) {
                    minVal = localMin
                }
                if (maxValue == null && localMax > maxVal) {
                    maxVal = localMax
                }
            }
        }

        if (minValue == null || maxValue == null) {
            // Add some padding to the range
            val range = maxVal - minVal
            // Only the bounds that are computed get 5% of the span added. Example: data from 10 to
            // 30 has range 20 and padding 1, which gives 9..31. With a fixed maximum, the span is
            // measured from the computed minimum up to that fixed value.
            val padding = range * 0.05

            if (minValue == null) {
                minVal -= padding
            }
            if (maxValue == null) {
                maxVal += padding
            }
        }

        // This keeps valueRange above zero so normalizeX and normalizeY never divide by zero.
        // Example: every value equal to 7 gives a range of 0 and no padding, so the axis becomes
        // 7..8. It also applies when a fixed minimum is at or above a fixed maximum.
        if (maxVal <= minVal) {
            maxVal = minVal + 1.0 // Ensure non-zero range
        }

        minValueCalculated = minVal
        maxValueCalculated = maxVal
        valueRange = maxVal - minVal
    }

    /**
     * Draw both axes as well as tickmarks. If a label is set for an axis, that
     * label gets rendered too.
     */
    private fun drawAxes(gc: GraphicsContext) {
        gc.run {
            // Draw main axis
            stroke = axesColor
            lineWidth = 1.0
            strokeLine(
                plotPadding.left,
                canvas.height - plotPadding.bottom,
                canvas.width - plotPadding.right,
                canvas.height - plotPadding.bottom,
            ) // X-axis
            strokeLine(
                plotPadding.left,
                plotPadding.top,
                plotPadding.left,
                canvas.height - plotPadding.bottom,
            ) // Y-axis

            // Draw value axis (X for horizontal, Y for vertical orientation)
            val divisions = 5
            // Five divisions give six ticks including both ends. Example: range 0..100 gives ticks
            // at 0, 20, 40, 60, 80 and 100.
            val step = valueRange / divisions

            // use same color for tickmarks and text
            stroke = axesTickColor
            setFont(axesTextFont)
            fill = axesTextColor
            setTextAlign(TextAlignment.CENTER)
            for (i in 0..divisions) {
                val value = minValueCalculated + step * i
                val formattedValue = formatValue(value)

                if (orientation == Orientation.HORIZONTAL) {
                    // X-axis ticks and labels for horizontal orientation
                    val x = normalizeX(value)
                    strokeLine(
                        x,
                        canvas.height - plotPadding.bottom,
                        x,
                        canvas.height - plotPadding.bottom + 5,
                    )
                    fillText(formattedValue, x, canvas.height - plotPadding.bottom + 20)
                } else {
                    // Y-axis ticks and labels for vertical orientation
                    val y = normalizeY(value)
                    strokeLine(plotPadding.left - 5, y, plotPadding.left, y)
                    // Labels are right-aligned left of the y-axis, and alignment is reset so later
                    // text stays centred.
                    setTextAlign(TextAlignment.RIGHT)
                    fillText(formattedValue, plotPadding.left - 8, y + 4)
                    setTextAlign(TextAlignment.CENTER)
                }
            }

            // Only the family and size are carried over, so axis titles lose any weight or posture
            // of axesTextFont.
            setFont(Font.font(axesTextFont.family, axesTextFont.size * 1.2))

            // Draw axis labels
            if (xAxisLabel != null) {
                // The title is centred under the plot region and placed one third of the bottom
                // padding above the canvas bottom. Example: with a bottom padding of 40 it sits
                // about 13 px above the bottom.
                fillText(
                    xAxisLabel,
                    (canvas.width + plotPadding.left - plotPadding.right) / 2,
                    (canvas.height - plotPadding.bottom / 3),
                )
            }

            if (yAxisLabel != null) {
                // save/restore confines the translate and rotate to this label. The rotation of
                // -90 makes the text read bottom to top, centred beside the plot region.
                save()
                translate(
                    plotPadding.left / 3,
                    (canvas.height + plotPadding.top - plotPadding.bottom) / 2,
                )
                rotate(-90.0)
                fillText(
                    yAxisLabel,
                    0.0,
                    0.0,
                )
                restore()
            }
        }
    }

    /**
     * Draw all visible box plots using the current animation progress.
     */
    private fun drawBoxPlots(gc: GraphicsContext) {
        if (data.isEmpty()) {
            return
        }

        val availableSpace =
            if (orientation == Orientation.HORIZONTAL) plotArea.height else plotArea.width
        val totalPlotSpace = if (orientation == Orientation.HORIZONTAL) {
            data.size * boxWidth
        } else {
            data.size * spacing
        }
        val numberOfGaps = data.size + 1 // +1 for spaces before first and after last
        // Free space is split evenly before the first plot, between plots and after the last one.
        // Example: height 300 and 3 boxes of 40 give (300 - 120) / 4 = 45 per gap. When the plots
        // need more room than is available, the gap turns negative and neighbouring boxes overlap.
        val gapSize = (availableSpace - totalPlotSpace) / numberOfGaps

        val startPosition = if (orientation == Orientation.HORIZONTAL) {
            plotArea.y + gapSize
        } else {
            plotArea.x + gapSize
        }

        // Draw each box plot
        for (i in data.indices) {
            val boxPlot = data[i]
            // This requires animations to have at least as many entries as data.
            val animation = animations[i].get()

            // An empty plot is skipped but still keeps its slot, so the positions of later plots
            // don't shift.
            if (boxPlot.values.isEmpty()) {
                continue
            }

            if (orientation == Orientation.HORIZONTAL) {
                // Horizontal box plots for horizontal orientation
                val centerY = startPosition + i * (boxWidth + gapSize) + boxWidth / 2
                drawHorizontalBoxPlot(gc, boxPlot, centerY, animation)
            } else {
                // Vertical box plots for vertical orientation
                val centerX = startPosition + i * (spacing + gapSize) + boxWidth / 2
                drawVerticalBoxPlot(gc, boxPlot, centerX, animation)
            }
        }
    }

    /**
     * Render a single horizontal box plot at the given vertical position.
     */
    private fun drawHorizontalBoxPlot(
        gc: GraphicsContext,
        data: BoxPlotData,
        centerY: Double,
        animation: Double,
    ) {
        gc.run {
            fill = data.fillColor
            stroke = data.borderColor
            lineWidth = 2.0

            // Every point is interpolated from the left edge of the plot to its real position.
            // Example: target 200, left padding 60 and progress 0.5 give 60 + 0.5 × 140 = 130.
            val whiskerLeft =
                normalizeX(data.minWhisker) * animation + plotPadding.left * (1 - animation)
            val boxLeft = normalizeX(data.p25) * animation + plotPadding.left * (1 - animation)
            val medianX = normalizeX(data.median) * animation + plotPadding.left * (1 - animation)
            val boxRight = normalizeX(data.p75) * animation + plotPadding.left * (1 - animation)
            val whiskerRight =
                normalizeX(data.maxWhisker) * animation + plotPadding.left * (1 - animation)

            // Box
            fillRect(boxLeft, centerY - boxWidth / 2, boxRight - boxLeft, boxWidth)
            strokeRect(boxLeft, centerY - boxWidth / 2, boxRight - boxLeft, boxWidth)

            // Left whisker
            strokeLine(whiskerLeft, centerY, boxLeft, centerY)

            // Right whisker
            strokeLine(boxRight, centerY, whiskerRight, centerY)

            // Median line
            strokeLine(medianX, centerY - boxWidth / 2, medianX, centerY + boxWidth / 2)

            // Whisker caps
            val capWidth = boxWidth / 1.5
            strokeLine(
                whiskerLeft,
                centerY - capWidth / 2,
                whiskerLeft,
                centerY + capWidth / 2,
            )
            strokeLine(
                whiskerRight,
                centerY - capWidth / 2,
                whiskerRight,
                centerY + capWidth / 2,
            )

            // Outliers
            data.outliers.forEach { outlier ->
                val outlierX =
                    normalizeX(outlier) * animation + plotPadding.left * (1 - animation)
                fillOval(outlierX - 3, centerY - 3, 6.0, 6.0)
            }
        }
    }

    /**
     * Draw a vertical box plot positioned at [centerX].
     */
    private fun drawVerticalBoxPlot(
        gc: GraphicsContext,
        data: BoxPlotData,
        centerX: Double,
        animation: Double,
    ) {
        gc.run {
            fill = data.fillColor
            stroke = data.borderColor
            lineWidth = 2.0

            val bottom = canvas.height - plotPadding.bottom
            // Vertical plots grow upward from the x-axis baseline in the same way.
            val whiskerTop = normalizeY(data.maxWhisker) * animation + bottom * (1 - animation)
            val boxTop = normalizeY(data.p75) * animation + bottom * (1 - animation)
            val medianY = normalizeY(data.median) * animation + bottom * (1 - animation)
            val boxBottom = normalizeY(data.p25) * animation + bottom * (1 - animation)
            val whiskerBottom = normalizeY(data.minWhisker) * animation + bottom * (1 - animation)

            // Box
            fillRect(centerX - boxWidth / 2, boxTop, boxWidth, boxBottom - boxTop)
            strokeRect(centerX - boxWidth / 2, boxTop, boxWidth, boxBottom - boxTop)

            // Top whisker
            strokeLine(centerX, whiskerTop, centerX, boxTop)

            // Bottom whisker
            strokeLine(centerX, boxBottom, centerX, whiskerBottom)

            // Median line
            strokeLine(centerX - boxWidth / 2, medianY, centerX + boxWidth / 2, medianY)

            // Whisker caps
            val capWidth = boxWidth / 3
            strokeLine(
                centerX - capWidth / 2, whiskerTop, centerX + capWidth / 2, whiskerTop
            )
            strokeLine(
                centerX - capWidth / 2, whiskerBottom, centerX + capWidth / 2, whiskerBottom
            )

            // Outliers
            data.outliers.forEach { outlier ->
                val outlierY =
                    normalizeY(outlier) * animation + bottom * (1 - animation)
                fillOval(centerX - 3, outlierY - 3, 6.0, 6.0)
            }
        }
    }

    /**
     * Converts a data value along the x axis into pixel coordinates.
     */
    private fun normalizeX(value: Double): Double {
        // This maps minValueCalculated to the left padding and maxValueCalculated to the right
        // edge. Example: range 0..100, canvas 400 wide and padding 60/20 give a 320 px span, so 50
        // maps to 60 + 160 = 220.
        return plotPadding.left + ((value - minValueCalculated) / valueRange) *
                (canvas.width - plotPadding.left - plotPadding.right)
    }

    /**
     * Converts a data value along the y axis into pixel coordinates.
     */
    private fun normalizeY(value: Double): Double {
        // Screen y grows downward, so larger values are drawn higher. Example: range 0..100,
        // height 300 and padding 20/40 give a 240 px span, so 50 maps to 300 - 40 - 120 = 140.
        return canvas.height - plotPadding.bottom - ((value - minValueCalculated) / valueRange) *
                (canvas.height - plotPadding.top - plotPadding.bottom)
    }

    /**
     * Formats a value for display on an axis using the configured formatter.
     *
     * @param value Numeric value that should be rendered.
     * @return Formatted string representation used for labels.
     */
    private fun formatValue(value: Double): String {
        return valueFormatter(value)
    }

    /**
     * Simple rectangle helper used internally for hit detection.
     *
     * @param x Left-most x coordinate in pixels.
     * @param y Top-most y coordinate in pixels.
     * @param width Width of the rectangle in pixels.
     * @param height Height of the rectangle in pixels.
     */
    private data class Rect(
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double,
    ) {
        fun contains(point: Pair<Double, Double>): Boolean {
            return point.first >= x && point.first <= x + width &&
                    point.second >= y && point.second <= y + height
        }
    }

    /**
     * Handle a mouse click and invoke the tap callback or show a tooltip.
     */
    private fun handleMouseClicked(e: MouseEvent) {
        // Clicks are ignored entirely when there is neither a callback nor a tap tooltip.
        if (onBoxPlotTapped == null && !this.showTooltipOnTap) return // No interaction enabled

        // Check if tap is within the canvas area
        val tapPosition = Pair(e.getX(), e.getY())
        // Clicks in the padding around the plot never select a box.
        if (!isInPlotArea(tapPosition)) return

        // Find which box plot was tapped
        val tappedIndex = findTappedBoxPlot(tapPosition)
        if (tappedIndex == -1) return

        val plotCenter = calculatePlotCenter(tappedIndex)
        // Hide current tooltip (if any) and show tooltip if enabled
        hideTooltip()
        if (this.showTooltipOnTap) {
            showTooltip(plotCenter, data[tappedIndex])
        }

        // The callback runs after the tooltip is queued and receives the raw mouse event.
        this.onBoxPlotTapped?.invoke(e, data[tappedIndex])
    }

    /**
     * Handle mouse hovering and optionally show a tooltip for the plot under
     * the pointer.
     */
    private fun handleMouseMoved(e: MouseEvent) {
        // If we don't have a tooltip to show or another tooltip timer is running, don't do anything
        if (!this.showTooltipOnHover || this.preventTooltipTimer != null) return

        // Check if tap is within the canvas area
        val tapPosition = Pair(e.getX(), e.getY())
        if (!isInPlotArea(tapPosition)) return

        // Find which box plot was tapped
        val tappedIndex = findTappedBoxPlot(tapPosition)
        if (tappedIndex == -1) return

        val plotCenter = calculatePlotCenter(tappedIndex)
        val boxPlot = data[tappedIndex]

        // Skipping when this plot's tooltip is already shown keeps pointer moves inside one box
        // from rebuilding the tooltip and restarting its autohide timer.
        val tooltips = this.lookupAll(".boxplot-tooltip")
        val alreadyShown = tooltips.any { it.userData == boxPlot }
        if (alreadyShown) return

        // This removes tooltips of other plots before showing this one.
        hideTooltip(boxPlot)
        showTooltip(plotCenter, boxPlot, true)
    }

    /**
     * Once the mouse exits the canvas, we remove the prevent tooltip timer and finally allow tooltips again
     */
    private fun handleMouseExited(e: MouseEvent) {
        // Leaving the canvas lifts the post-dismiss block, so hover tooltips work again on
        // re-entry.
        this.preventTooltipTimer?.cancel()
        this.preventTooltipTimer = null
    }

    /**
     * Check whether [point] (coordinates relative to the canvas) lies within the plot area that is
     * actually used for rendering the box plots. Padding areas are excluded.
     */
    private fun isInPlotArea(point: Pair<Double, Double>): Boolean {
        return point.first >= plotArea.x && point.first <= plotArea.x + plotArea.width &&
                point.second >= plotArea.y && point.second <= plotArea.y + plotArea.height
    }

    /**
     * Map a screen position to the index of the box plot that was tapped.
     * Returns `-1` when the position does not hit any plot. In horizontal
     * orientation the y coordinate is used, while vertical orientation relies
     * on the x coordinate.
     */
    private fun findTappedBoxPlot(point: Pair<Double, Double>): Int {
        // This repeats the slot layout from drawBoxPlots step for step. Any change to gap or
        // centre math there must be mirrored here and in calculatePlotCenter, or clicks and hovers
        // will hit a different box than the one drawn.
        val availableSpace =
            if (orientation == Orientation.HORIZONTAL) plotArea.height else plotArea.width
        val totalPlotSpace = if (orientation == Orientation.HORIZONTAL) {
            data.size * boxWidth
        } else {
            data.size * spacing
        }
        val numberOfGaps = data.size + 1 // +1 for spaces before first and after last
        val gapSize = (availableSpace - totalPlotSpace) / numberOfGaps

        val startPosition = if (orientation == Orientation.HORIZONTAL) {
            plotArea.y + gapSize
        } else {
            plotArea.x + gapSize
        }

        for (i in data.indices) {
            if (orientation == Orientation.HORIZONTAL) {
                // Edges are inclusive and the loop returns the first match. Any x inside the plot
                // area counts in horizontal mode.
                val centerY = startPosition + i * (boxWidth + gapSize) + boxWidth / 2

                // Check if tap is within this box plot area
                val boxRect = Rect(
                    x = 0.0, // Not needed for horizontal detection
                    y = centerY - boxWidth / 2,
                    width = 0.0, // Not needed for horizontal detection
                    height = boxWidth,
                )

                // For horizontal orientation, only check Y position (full width accepts all X)
                if (point.second >= boxRect.y && point.second <= boxRect.y + boxRect.height) {
                    return i
                }
            } else {
                // The hit width is boxWidth, not the full spacing slot, so the part of the slot to
                // the right of the box returns -1.
                val centerX = startPosition + i * (spacing + gapSize) + boxWidth / 2

                // Check if tap is within this box plot area
                val boxRect = Rect(
                    x = centerX - boxWidth / 2,
                    y = 0.0, // Not needed for vertical detection
                    width = boxWidth,
                    height = 0.0, // Not needed for vertical detection
                )

                // For vertical orientation, only check X position (full height accepts all Y)
                if (point.first >= boxRect.x && point.first <= boxRect.x + boxRect.width) {
                    return i
                }
            }
        }

        return -1
    }

    /**
     * Calculate the center coordinates for the box plot at [index]. For a horizontal orientation the
     * returned point contains the x/y pair of the vertical center, while for vertical orientation the
     * coordinates correspond to the horizontal center.
     */
    private fun calculatePlotCenter(index: Int): Pair<Double, Double> {
        val availableSpace =
            if (orientation == Orientation.HORIZONTAL) plotArea.height else plotArea.width
        val totalPlotSpace = if (orientation == Orientation.HORIZONTAL) {
            data.size * boxWidth
        } else {
            data.size * spacing
        }
        val numberOfGaps = data.size + 1 // +1 for spaces before first and after last
        val gapSize = (availableSpace - totalPlotSpace) / numberOfGaps

        val startPosition = if (orientation == Orientation.HORIZONTAL) {
            plotArea.y + gapSize
        } else {
            plotArea.x + gapSize
        }

        return if (orientation == Orientation.HORIZONTAL) {
            val centerY = startPosition + index * (boxWidth + gapSize) + boxWidth / 2
            // Tooltip anchors sit at the middle of the plot area, not at the box's median.
            val centerX = plotArea.x + plotArea.width / 2
            Pair(centerX, centerY)
        } else {
            val centerX = startPosition + index * (spacing + gapSize) + boxWidth / 2
            val centerY = plotArea.y + plotArea.height / 2
            Pair(centerX, centerY)
        }
    }

    /**
     * Show the tooltip for [data] near [position]. [startTimerOnDismiss]
     * decides whether dismissing the tooltip starts a temporary "prevent"
     * timer for hover tooltips.
     */
    private fun showTooltip(
        position: Pair<Double, Double>,
        data: BoxPlotData,
        startTimerOnDismiss: Boolean = false,
    ) {
        // Content is built on the calling thread, and the node is attached later on the FX thread.
        val tooltipContent = tooltipBuilder?.invoke(data) ?: createDefaultTooltipContent(data)
        Platform.runLater {
            val pane = StackPane().apply {
                styleClass.add("boxplot-tooltip")
                // userData identifies which plot a tooltip belongs to, for the hover check and for
                // hideTooltip's filter.
                userData = data

                // Only opacity changes: an opaque fill becomes 0.925 alpha.
                val color = data.fillColor.deriveColor(0.0, 1.0, 1.0, 0.925)
                style =
                    "-fx-background-color: ${color.toCSSColor()}; -fx-border-color: ${data.borderColor.toCSSColor()}; " +
                            "-fx-background-radius: 10; -fx-border-radius: 10; " +
                            "-fx-border-width: 1px; -fx-text-fill: white;"
                setPaddingAll(6.0)
                children.add(tooltipContent)
                // Limiting max size to the preferred size stops the StackPane from stretching the
                // tooltip over the whole chart.
                setMaxWidth(Region.USE_PREF_SIZE)
                setMaxHeight(Region.USE_PREF_SIZE)
                // Clicking or touching the tooltip removes every tooltip, not just this one.
                setOnMouseClicked {
                    hideTooltipOnDismiss(startTimerOnDismiss)
                }
                setOnTouchReleased {
                    hideTooltipOnDismiss(startTimerOnDismiss)
                }
            }

            children.add(pane)
        }

        if (this.autohideTooltipDuration != null) {
            // This fires on the timer thread, so hiding is posted to the FX thread.
            tooltipTimer = createTimer(duration = this.autohideTooltipDuration) {
                Platform.runLater {
                    hideTooltip()
                }
            }
        }
    }

    /**
     * Hide all tooltips and, if [startTimerOnDismiss] is set, suppress hover
     * tooltips until a short timer has run out.
     */
    private fun hideTooltipOnDismiss(startTimerOnDismiss: Boolean) {
        hideTooltip()
        if (startTimerOnDismiss) {
            // Hover tooltips are blocked for one second after a hover tooltip is dismissed. The
            // timer thread clears the field, and leaving the canvas clears it early.
            preventTooltipTimer = createTimer(1.seconds) {
                preventTooltipTimer = null
            }
        }
    }

    /**
     * Remove tooltip nodes. If [data] is provided only tooltips that did not
     * originate from that dataset are removed.
     */
    private fun hideTooltip(data: BoxPlotData? = null) {
        // Without data every tooltip is removed. With data, the tooltip belonging to that plot is
        // kept.
        val tooltips = this.lookupAll(".boxplot-tooltip").let { list ->
            if (data == null) return@let list
            list.filter { it.userData != data }.toSet()
        }
        // When nothing is removed, the autohide timer is left running.
        if (tooltips.isEmpty()) return
        tooltipTimer?.cancel()
        tooltipTimer = null
        tooltips.forEach(children::remove)
    }

    /**
     * Build the default tooltip node illustrating the statistics for [data].
     * This is used whenever no custom tooltip builder is supplied.
     */
    private fun createDefaultTooltipContent(data: BoxPlotData): Node {
        val container = VBox(5.0).apply {
            alignment = Pos.CENTER_LEFT
            style = "-fx-background-color: transparent;"
        }

        // Resource is resolved from Koin when .value is read, so a Resource definition must be
        // registered before a default tooltip is built.
        val r: Resource = object : KoinComponent {
            val value: Resource by inject()
        }.value

        data.label?.let { label ->
            Label(label).apply {
                style = "-fx-font-weight: bold; -fx-text-fill: white; -fx-font-size: 14px;"
            }.also { container.children.add(it) }
        }

        val prefix = "measurement.bufferBloat.card.values"
        addStatistic(container, "$prefix.median".translateWith(r), data.median)

        // The lower and upper statistics follow the whisker mode, so the tooltip names the same
        // bounds the range calculation uses.
        when (data.whiskers) {
            BoxPlotWhiskers.MIN_MAX -> addStatistic(container, "$prefix.min".translateWith(r), data.min)
            BoxPlotWhiskers.FENCES ->
                addStatistic(container, "$prefix.lowerFence".translateWith(r), data.lowerFence)

            BoxPlotWhiskers.P10_P90 ->
                addStatistic(container, "$prefix.percentile.10.short".translateWith(r), data.p10)
        }

        addStatistic(container, "$prefix.percentile.25.short".translateWith(r), data.p25)
        addStatistic(container, "$prefix.percentile.75.short".translateWith(r), data.p75)

        when (data.whiskers) {
            BoxPlotWhiskers.MIN_MAX -> addStatistic(container, "$prefix.max".translateWith(r), data.max)
            BoxPlotWhiskers.FENCES ->
                addStatistic(container, "$prefix.upperFence".translateWith(r), data.upperFence)

            BoxPlotWhiskers.P10_P90 ->
                addStatistic(container, "$prefix.percentile.90.short".translateWith(r), data.p90)
        }

        // Only the number of outliers is listed, not their values.
        if (data.outliers.isNotEmpty()) {
            Label("${"$prefix.outliers".translateWith(r)}: ${data.outliers.size}").apply {
                style = "-fx-text-fill: white; -fx-font-size: 12px;"
            }.also { container.children.add(it) }
        }

        return container
    }

    /**
     * Helper that schedules [operation] on a background timer after
     * [duration]. The timer instance is returned so it can be cancelled or
     * rescheduled later.
     */
    private fun createTimer(duration: Duration, operation: () -> Unit): Timer {
        // Each call creates a new Timer with its own thread, and the task runs on that thread.
        // Anything touching the scene graph must be posted with Platform.runLater. The delay is
        // counted in whole milliseconds.
        return Timer(true).also {
            it.schedule(object : TimerTask() {
                override fun run() {
                    operation()
                    it.cancel()
                }
            }, duration.inWholeMilliseconds)
        }
    }

    /**
     * Append a formatted statistic entry to [container] for the tooltip.
     *
     * @param container VBox receiving the label.
     * @param name Display name of the statistic (e.g. "Median").
     * @param value Raw value which is formatted using [formatValue].
     */
    private fun addStatistic(container: VBox, name: String, value: Double) {
        // Tooltip values use the same formatter as the axis ticks.
        val formattedValue = formatValue(value)
        val label = Label("$name: $formattedValue").apply {
            style = "-fx-text-fill: white; -fx-font-size: 12px;"
        }
        container.children.add(label)
    }
}
