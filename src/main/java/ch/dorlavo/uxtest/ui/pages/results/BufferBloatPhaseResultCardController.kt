/*
 * Fills a result card for one bufferbloat RTT phase (unsaturated, saturated download or saturated
 * upload) of the result in the card's buildParam. It shows a strip of dots for the individual RTT
 * samples, a bar with percentile markers, scale labels and a table of RTT statistics. For the two
 * saturated phases it also shows throughput values, a line chart and a box plot. init wires theme,
 * width and locale listeners and calls updateContent, which clears all cached state when the param
 * changes. It then runs prepare steps that parse samples and build nodes once, caching them in
 * fields, followed by update steps that position everything for the current width.
 * prepareAllResults must run first, because every later step dereferences the fields it fills.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.add
import ch.dorlavo.library.desktop.core.fx.clear
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.ToggleCardHelper
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.installTooltip
import ch.dorlavo.library.desktop.core.ui.updateTooltip
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.speedtest.library.measurement.utils.PercentileHelper
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatPerformanceResult
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatPerformanceType
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatRTTResult
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatRTTType
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.ui.BoxPlotData
import ch.dorlavo.uxtest.ui.HoveredThresholdNode
import ch.dorlavo.uxtest.ui.pages.bufferbloat.BufferBloatBarNodes
import ch.dorlavo.uxtest.ui.pages.bufferbloat.BufferBloatConstants
import ch.dorlavo.uxtest.ui.pages.bufferbloat.BufferBloatConstants.createBarNodes
import ch.dorlavo.uxtest.ui.pages.bufferbloat.BufferBloatConstants.createLabelNodes
import ch.dorlavo.uxtest.ui.pages.bufferbloat.BufferBloatConstants.getColor
import ch.dorlavo.uxtest.ui.pages.bufferbloat.BufferBloatConstants.setLineColor
import ch.dorlavo.uxtest.ui.pages.bufferbloat.BufferBloatConstants.updateColors
import ch.dorlavo.uxtest.ui.pages.bufferbloat.BufferBloatToShow
import ch.dorlavo.uxtest.ui.pages.measurement.getMillisStringFromNanos
import ch.dorlavo.uxtest.ui.pages.measurement.setMillisFromNanos
import ch.dorlavo.uxtest.ui.pages.measurement.setMillisFromNullableNanos
import ch.dorlavo.uxtest.ui.pages.measurement.setPacketLoss
import ch.dorlavo.uxtest.utils.ChartUtils
import ch.dorlavo.uxtest.utils.SpeedFormatter
import javafx.scene.chart.NumberAxis
import javafx.scene.chart.XYChart
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.scene.shape.Circle
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.materialdesign2.MaterialDesignC

/**
 * Parsed samples and created nodes are cached across repeated updateContent calls (for example on
 * resize) and discarded only by clearContent when buildParam changes.
 */
class BufferBloatPhaseResultCardController(ui: BufferBloatPhaseResultCard) : UIController<BufferBloatPhaseResultCard>(ui), KoinComponent {

    private val logger by lazy { createLogger(this) }
    private val resource: Resource by inject()

    /**
     * Assigned in init; calling toggleCard before init throws UninitializedPropertyAccessException
     * because the property is lateinit.
     */
    private lateinit var toggleCardHelper: ToggleCardHelper
    fun toggleCard(event: MouseEvent?, header: HBox, content: VBox?, forceHide: Boolean? = null, noAnimation: Boolean = false) =
            toggleCardHelper.toggleCard(event, header, content, forceHide, noAnimation)


    /**
     * Kept so dispose can end the theme subscription made in init.
     */
    private var themeSub: Subscription? = null

    /**
     * Number of samples per distinct nanosecond value; preparePingDots treats a non-empty map as
     * "dots already built" and skips rebuilding them.
     */
    private val counterMap = linkedMapOf<Long, Int>()
    /**
     * One Circle per distinct sample value; duplicate samples enlarge the existing circle instead
     * of adding another.
     */
    private val dotMap = linkedMapOf<Long, Circle>()
    /**
     * Cached per param and null until prepareAllResults fills them; minNs and maxNs span all three
     * phases of the result, not only the one shown.
     */
    private var rtt: BufferBloatRTTResult? = null
    private var rttResults: List<Long>? = null
    private var minNs: Long? = null
    private var maxNs: Long? = null

    /**
     * Chart series for the saturated phases; stays null for the unsaturated phase, so every use
     * goes through safe calls.
     */
    private var series: XYChart.Series<Number, Number>? = null


    fun swapGraphs() {
        ui.performanceChart.isVisible = !ui.performanceChart.isVisible
        // The icon is chosen from the visibility just set, so it flips with each call; the -1
        // translateY shifts the icon up by one pixel.
        ui.graphSwitcher.setGraphic(createMaterialIcon(if (ui.performanceChart.isVisible) MaterialDesignC.CHART_BAR else MaterialDesignC.CHART_LINE, 20, if (Theming.isDarkTheme()) Theming.colorIcon else Theming.colorText).also { it.translateY = -1.0 })
    }

    /**
     * The previous param is passed through so updateContent can tell whether the cached state
     * belongs to another result and must be cleared.
     */
    fun update(oldParam: BufferBloatToShow?) {
        updateContent(oldParam)
    }

    /**
     * Both labels are resolved on each read, so updateLanguage picks up the current locale.
     */
    val xAxisLabel: String
        get() = translate("measurement.traffic.chart.time", resource)
    val yAxisLabel: String
        get() = translate("measurement.traffic.chart.speed", resource)

    fun init() {
        toggleCardHelper = ToggleCardHelper(false, false, null)
        // Recolours the bar, its line and the tick labels, then the box plot axes and the switcher
        // icon, whenever the theme changes.
        themeSub = Theming.themeProperty.subscribeCompat { theme ->
            ui.paneBar.updateColors(ui.paneLine, ui.stackLabels.children)
            val color = if (theme.isDark) Theming.colorIcon else Theming.colorText
            ui.boxPlot.apply {
                // noRedraw is set only around the two axis colour changes and is cleared before
                // the text colour is assigned, so that last assignment is made with redrawing
                // enabled.
                noRedraw = true
                axesColor = color
                axesTickColor = color
                noRedraw = false
                axesTextColor = color
            }
            // Uses Theming.isDarkTheme() instead of the theme passed in, and unlike swapGraphs it
            // does not shift the icon.
            ui.graphSwitcher.setGraphic(createMaterialIcon(if (ui.performanceChart.isVisible) MaterialDesignC.CHART_BAR else MaterialDesignC.CHART_LINE, 20, if (Theming.isDarkTheme()) Theming.colorIcon else Theming.colorText))
        }
        // Dot, bar and label positions depend on the strip width, so each resize reruns
        // updateContent; the param is unchanged, so nothing is cleared and only the position
        // updates change anything.
        ui.stackDots.widthProperty().addListener { _, _, _ ->
            updateContent(ui.buildParam)
        }
        // Passing the current param as the old one means the first call never clears.
        updateContent(ui.buildParam)
        resource.localeProperty().addListener { _, _, _ -> updateLanguage() }
        updateLanguage()
    }

    override fun dispose() {
        themeSub?.unsubscribe()
    }

    /**
     * Rewrites every fixed caption for the current locale; the details title is prefixed with the
     * result type's enum name and a space when a type is present.
     */
    private fun updateLanguage() {
        updateTitle()
        ui.detailsTitle.text = "${ui.buildParam?.result?.type?.name?.let { "$it " } ?: ""}${translate("measurement.bufferBloat.card.rtt.title", resource)}"
        ui.detailsMinTitle.text = translate("measurement.bufferBloat.card.values.min", resource)
        ui.detailsAvgTitle.text = translate("measurement.bufferBloat.card.values.avg", resource)
        ui.detailsMaxTitle.text = translate("measurement.bufferBloat.card.values.max", resource)
        ui.detailsMedianTitle.text = translate("measurement.bufferBloat.card.values.median", resource)
        ui.details10pTitle.text = translate("measurement.bufferBloat.card.values.percentile.10", resource)
        ui.details25pTitle.text = translate("measurement.bufferBloat.card.values.percentile.25", resource)
        ui.details75pTitle.text = translate("measurement.bufferBloat.card.values.percentile.75", resource)
        ui.details90pTitle.text = translate("measurement.bufferBloat.card.values.percentile.90", resource)
        ui.details99pTitle.text = translate("measurement.bufferBloat.card.values.percentile.99", resource)
        ui.detailsJitterMinTitle.text = translate("measurement.bufferBloat.card.values.jitter.min", resource)
        ui.detailsJitterAvgTitle.text = translate("measurement.bufferBloat.card.values.jitter.avg.text", resource)
        ui.detailsJitterMaxTitle.text = translate("measurement.bufferBloat.card.values.jitter.max", resource)
        ui.detailsPaketlossTitle.text = translate("measurement.bufferBloat.card.values.packetloss.percent", resource)
        ui.tcpPerformanceAvgTitle.text = translate("results.details.performance.dl.avg", resource)
        ui.tcpPerformanceMaxTitle.text = translate("results.details.performance.dl.max", resource)
        ui.tcpPerformanceMinTitle.text = translate("results.details.performance.dl.min", resource)
        ui.tcpPerformanceStreamsTitle.text = translate("results.details.performance.dl.streams", resource)
        ui.graphSwitcher.updateTooltip(resource, "measurement.traffic.graphSwitcher")
        ui.performanceChart.xAxis.label = xAxisLabel
        ui.performanceChart.yAxis.label = yAxisLabel
    }

    private fun updateTitle() {
        // The key is built from the phase; for example, RESULT_RTT_SATURATED_DL gives
        // "measurement.bufferBloat.card.saturated.dl.title". With no param or phase, the return
        // inside the when leaves the whole method before any text is set.
        ui.cardPane.title.text = translate("measurement.bufferBloat.card.${
            when (ui.buildParam?.rttType ?: return) {
                BufferBloatRTTType.RESULT_RTT_UNSATURATED -> "unsaturated"
                BufferBloatRTTType.RESULT_RTT_SATURATED_DL -> "saturated.dl"
                BufferBloatRTTType.RESULT_RTT_SATURATED_UL -> "saturated.ul"
            }
        }.title", resource)
        ui.detailsTitle.text = "${ui.buildParam?.result?.type?.name?.let { "$it " } ?: ""}${translate("measurement.bufferBloat.card.rtt.title", resource)}"
        // The throughput heading is translated only for the saturated phases; the unsaturated
        // phase gets "-".
        ui.tcpPerformanceTitle.text = when (ui.buildParam?.rttType) {
            null -> "-"
            BufferBloatRTTType.RESULT_RTT_UNSATURATED -> "-"
            BufferBloatRTTType.RESULT_RTT_SATURATED_DL -> translate("results.details.performance.dl", resource)
            BufferBloatRTTType.RESULT_RTT_SATURATED_UL -> translate("results.details.performance.ul", resource)
        }
    }

    /**
     * Does nothing without a param; returns after the titles (and a possible clear) when the
     * result has no RTT data for this phase, leaving the card in its cleared state.
     */
    private fun updateContent(oldParam: BufferBloatToShow?) {
        val toShow = ui.buildParam ?: return
        updateTitle()
        // Uses equals rather than identity, so an equal param keeps the cached samples and nodes.
        if (oldParam != ui.buildParam) {
            clearContent()
        }
        prepareAllResults(toShow)
        if (rtt == null) return
        prepareBarNodes()
        preparePingDots()
        preparePerformanceSeries(toShow)
        // Nanoseconds become milliseconds by dividing by 1e6; for example, maxNs 120_000_000 gives
        // maxMs 120.0. One pixel is taken off the width as padding.
        val padding = 1.0
        val mio = 1e6
        val maxMs = maxNs!! / mio
        val width = ui.stackDots.width - padding
        updateBarNodes(mio, maxMs)
        updatePingDots(width, maxMs)
        updateTickLabels(width, maxMs)
        updateRttValues()
        // Throughput data is looked up only for the saturated phase whose direction matches;
        // otherwise the throughput section's separator is hidden.
        val performanceResult = when (toShow.rttType) {
            BufferBloatRTTType.RESULT_RTT_SATURATED_DL -> toShow.result.performanceResults[BufferBloatPerformanceType.RESULT_DOWNLOAD]
            BufferBloatRTTType.RESULT_RTT_SATURATED_UL -> toShow.result.performanceResults[BufferBloatPerformanceType.RESULT_UPLOAD]
            else -> null
        }
        if (performanceResult != null) {
            ui.performanceSeparator.isVisible = true
            updatePerformanceValues(performanceResult)
            updatePerformanceGraph(toShow, performanceResult)
        } else {
            ui.performanceSeparator.isVisible = false
        }
    }

    /**
     * Resets every cache field, node container and value text, so the prepare steps rebuild
     * everything for the new param.
     */
    private fun clearContent() {
        ui.stackDots.clear()
        ui.paneBar.clear()
        ui.paneLine.style = "-fx-background-color: transparent;"
        ui.stackLabels.clear()
        ui.detailsMinValue.text = "--"
        ui.details25pValue.text = "--"
        ui.detailsAvgValue.text = "--"
        ui.details75pValue.text = "--"
        ui.detailsMaxValue.text = "--"
        ui.details99pValue.text = "--"
        ui.detailsMedianValue.text = "--"
        ui.detailsJitterMinValue.text = "--"
        ui.detailsJitterAvgValue.text = "--"
        ui.detailsJitterMaxValue.text = "--"
        ui.detailsPaketlossValue.text = "--"
        ui.tcpPerformanceAvgValue.text = "--"
        ui.tcpPerformanceMaxValue.text = "--"
        ui.tcpPerformanceMinValue.text = "--"
        ui.tcpPerformanceStreamsValue.text = "--"
        // updateBarNodes reads the bar nodes from this property, so with it nulled the bar stays
        // hidden until it is populated again.
        ui.paneBar.properties["BarNodes"] = null
        ui.paneBar.isVisible = false
        counterMap.clear()
        dotMap.clear()
        rtt = null
        rttResults = null
        minNs = null
        maxNs = null
        // The series is emptied and detached from the chart; preparePerformanceSeries creates a
        // fresh one.
        series?.data?.clear()
        ui.performanceChart.data.remove(series)
        series = null
        ui.boxPlot.data = listOf()
    }

    /**
     * Each field is computed only while null, so repeated calls reuse the earlier work. Every
     * branch looks up the map entry named by the phase itself.
     */
    private fun prepareAllResults(toShow: BufferBloatToShow) {
        if (rtt == null) {
            rtt = when (toShow.rttType) {
                BufferBloatRTTType.RESULT_RTT_UNSATURATED -> toShow.result.rttResults[BufferBloatRTTType.RESULT_RTT_UNSATURATED]
                BufferBloatRTTType.RESULT_RTT_SATURATED_DL -> toShow.result.rttResults[BufferBloatRTTType.RESULT_RTT_SATURATED_DL]
                BufferBloatRTTType.RESULT_RTT_SATURATED_UL -> toShow.result.rttResults[BufferBloatRTTType.RESULT_RTT_SATURATED_UL]
            }
        }
        if (rtt == null) {
            return
        }
        if (rttResults == null) {
            // Samples are "|"-separated nanosecond values. Empty pieces count as 0, so
            // "12000000||15000000" gives [12000000, 0, 15000000]. Any other non-numeric piece
            // makes toLong throw NumberFormatException. Negative values are kept here and filtered
            // by each consumer.
            rttResults = rtt?.results?.split("|")?.map { if (it.isEmpty()) "0" else it }?.map { it.toLong() } ?: listOf()
        }
        // Smallest non-negative sample over all three phases; a phase with no data contributes 0,
        // so, for example, a missing upload phase forces minNs to 0.
        if (minNs == null) {
            val unsaturated: Long = toShow.result.rttResults[BufferBloatRTTType.RESULT_RTT_UNSATURATED]?.results?.split("|")?.map { if (it.isEmpty()) "0" else it }?.map { it.toLong() }
                    ?.filter { it >= 0 }?.minOrNull() ?: 0L
            val satDL: Long = toShow.result.rttResults[BufferBloatRTTType.RESULT_RTT_SATURATED_DL]?.results?.split("|")?.map { if (it.isEmpty()) "0" else it }?.map { it.toLong() }
                    ?.filter { it >= 0 }?.minOrNull() ?: 0L
            val satUL: Long = toShow.result.rttResults[BufferBloatRTTType.RESULT_RTT_SATURATED_UL]?.results?.split("|")?.map { if (it.isEmpty()) "0" else it }?.map { it.toLong() }
                    ?.filter { it >= 0 }?.minOrNull() ?: 0L
            minNs = minOf(unsaturated, satDL, satUL)
        }
        // Largest non-negative sample over all three phases, so every phase card of one result
        // shares the same scale. For example, maxima of 30, 120 and 80 ms give 120 ms on each
        // card.
        if (maxNs == null) {
            val unsaturated: Long = toShow.result.rttResults[BufferBloatRTTType.RESULT_RTT_UNSATURATED]?.results?.split("|")?.map { if (it.isEmpty()) "0" else it }?.map { it.toLong() }
                    ?.filter { it >= 0 }?.maxOrNull() ?: 0L
            val satDL: Long = toShow.result.rttResults[BufferBloatRTTType.RESULT_RTT_SATURATED_DL]?.results?.split("|")?.map { if (it.isEmpty()) "0" else it }?.map { it.toLong() }
                    ?.filter { it >= 0 }?.maxOrNull() ?: 0L
            val satUL: Long = toShow.result.rttResults[BufferBloatRTTType.RESULT_RTT_SATURATED_UL]?.results?.split("|")?.map { if (it.isEmpty()) "0" else it }?.map { it.toLong() }
                    ?.filter { it >= 0 }?.maxOrNull() ?: 0L
            maxNs = maxOf(unsaturated, satDL, satUL)
        }
    }

    private fun prepareBarNodes() {
        // Bar nodes are created only once per param, because clearContent empties the pane.
        if (ui.paneBar.children.isEmpty()) {
            ui.paneBar.createBarNodes()
        }
    }

    /**
     * The whisker ends use the stored p10/p90 when present, else a percentile computed from the
     * non-negative samples, else the sample minimum (or the stored max) and finally 0. The box
     * spans p25 to p75 and the line marks the median. Each value maps to x = ms * width / maxMs;
     * for example, p25 20 ms and p75 40 ms with maxMs 120 and width 600 give a box at x 100 with
     * width 100.
     */
    private fun updateBarNodes(mio: Double, maxMs: Double) {
        val rttResults = rttResults!!.filter { it >= 0 }
        val rMinMs: Double = (rtt!!.p10 ?: PercentileHelper.getValueForPercentile(rttResults, 10))?.let { it / mio }
                ?: rttResults.minOrNull()?.let { it / mio } ?: 0.0
        val rMaxMs: Double = (rtt!!.p90 ?: PercentileHelper.getValueForPercentile(rttResults, 90))?.let { it / mio }
                ?: rtt!!.max?.let { it / mio } ?: 0.0
        val r25pMs: Double = rtt!!.p25?.let { it / mio } ?: 0.0
        val r75pMs: Double = rtt!!.p75?.let { it / mio } ?: 0.0
        val rMedianMs: Double = rtt!!.median?.let { it / mio } ?: 0.0
        val padding = 1.0
        val width = ui.stackDots.width - padding
        val nodes = ui.paneBar.properties["BarNodes"] as? BufferBloatBarNodes
        // Without stored nodes the positions are not touched and the bar keeps its previous
        // visibility.
        if (nodes != null) {
            val (min, max, minMaxConnector, percentileRect, median) = nodes
            min.startX = rMinMs * width / maxMs
            min.endX = min.startX
            max.startX = rMaxMs * width / maxMs
            max.endX = max.startX
            minMaxConnector.startX = min.startX
            minMaxConnector.endX = max.startX
            percentileRect.x = r25pMs * width / maxMs
            percentileRect.width = r75pMs * width / maxMs - percentileRect.x
            median.startX = rMedianMs * width / maxMs
            median.endX = median.startX
            ui.paneBar.isVisible = true
        }
    }

    private fun preparePingDots() {
        // Each distinct non-negative value gets one circle of radius 3 in the sample's colour,
        // numbered in order of first appearance. Every occurrence, the first included, adds 0.2 to
        // the radius, so a value seen twice is drawn at 3.4, and once the radius reaches 7 it is
        // held at 7.0.
        if (counterMap.isEmpty()) {
            var number = 0
            rttResults!!
                    .forEach { rNs ->
                        if (rNs >= 0) {
                            val rMs = rNs / 1e6
                            counterMap[rNs] = (counterMap[rNs] ?: 0) + 1
                            val circle = dotMap.getOrPut(rNs) {
                                Circle(0.0, 0.0, 3.0, rtt!!.type.getColor(false)).apply {
                                    properties["value"] = rMs
                                    properties["valueNano"] = rNs
                                    properties["number"] = ++number
                                    // Hovering swaps to the highlighted colour of the phase and
                                    // restores the normal colour on exit.
                                    setOnMouseEntered {
                                        fill = rtt!!.type.getColor(true)
                                    }
                                    setOnMouseExited {
                                        fill = rtt!!.type.getColor(false)
                                    }
                                    ui.stackDots.add(this)
                                }
                            }
                            circle.radius = if (circle.radius >= 7) 7.0 else circle.radius + 0.2
                            // The tooltip is reinstalled for each duplicate with the same text,
                            // since the text depends only on the value.
                            circle.installTooltip(getMillisStringFromNanos(rNs, 1))
                        }
                    }
        }
    }

    /**
     * Only circles that carry a "value" property are moved. Each is centred on its x by
     * subtracting its radius; for example, 60 ms with maxMs 120 and width 600 gives x 300, so a
     * circle of radius 3.2 is shifted by 296.8.
     */
    private fun updatePingDots(width: Double, maxMs: Double) {
        ui.stackDots.children.forEach {
            if (it is Circle) {
                val value = it.properties["value"] as? Double
                if (value != null) {
                    val x = value * width / maxMs
                    it.translateX = x - it.radius
                }
            }
        }
    }

    /**
     * Created once per param with the direction's name and colour. The seed point at (0, 0) is the
     * one that updatePerformanceGraph keeps when it replaces the samples.
     */
    private fun preparePerformanceSeries(toShow: BufferBloatToShow) {
        if (series == null) {
            series = when (toShow.rttType) {
                BufferBloatRTTType.RESULT_RTT_SATURATED_DL -> {
                    ChartUtils.createAndAddTrafficSeries(ui.performanceChart, "Download").also {
                        ChartUtils.colorTrafficSeries(ui.performanceChart, it, Theming.colorItr)
                    }
                }
                BufferBloatRTTType.RESULT_RTT_SATURATED_UL -> {
                    ChartUtils.createAndAddTrafficSeries(ui.performanceChart, "Upload ${resource.getSafeString("menu.results.details.upload.local")}").also {
                        ChartUtils.colorTrafficSeries(ui.performanceChart, it, Theming.colorSpeed)
                    }
                }
                else -> null
            }
            series?.data?.add(XYChart.Data(0.0, 0))
        }
    }

    private fun prepareTickLabels() {
        // The line colour is reapplied on every call, while the label nodes are created only when
        // the stack is empty.
        ui.paneLine.setLineColor()
        if (ui.stackLabels.children.isEmpty()) {
            ui.stackLabels.createLabelNodes()
        }
    }

    private fun updateTickLabels(width: Double, maxMs: Double) {
        // Labels are set only when the shared range is non-empty and non-negative; otherwise they
        // keep whatever they showed before.
        if (minNs!! >= 0 && maxNs!! > 0 && minNs != maxNs) {
            prepareTickLabels()
            // Five labels are placed at 0, a quarter, half, three quarters and the maximum of the
            // range.
            for (i in 0..4) {
                (ui.stackLabels.children[i] as? VBox)?.apply {
                    val label = properties["label"] as? Label
                    if (label != null) {
                        if (i == 0) { // 0
                            label.text = "0 ms"
                        } else if (i == 4) { // max
                            label.setMillisFromNanos(maxNs!!, 0)
                            translateX = 1.0
                        } else { // interval
                            // Long division truncates; for example, maxNs 120_000_001 with i = 1
                            // gives 30_000_000 ns.
                            val labelValueNs = (maxNs!! * i / 4)
                            label.setMillisFromNanos(labelValueNs, 1)
                            val labelValueMs = (maxMs * i / 4)
                            val x = labelValueMs * width / maxMs
                            // The offset is measured from the middle of the width; for example,
                            // width 600 and i = 1 give x 150 and translateX -450.
                            translateX = x - width / 2
                        }
                    }
                }
            }

        }
    }

    /**
     * The minimum comes from the non-negative samples. p10 and p90 fall back to percentiles
     * computed from those samples, and every other statistic falls back to 0 when absent.
     */
    private fun updateRttValues() {
        val rttResults = rttResults?.filter { it >= 0 } ?: listOf()
        ui.detailsMinValue.setMillisFromNullableNanos(rttResults.minOrNull(), 1)
        ui.detailsAvgValue.setMillisFromNanos(rtt?.avg ?: 0.0, 1)
        ui.detailsMaxValue.setMillisFromNanos(rtt?.max ?: 0L, 1)
        ui.detailsMedianValue.setMillisFromNanos(rtt?.median ?: 0L, 1)
        ui.details10pValue.setMillisFromNanos(rtt?.p10 ?: PercentileHelper.getValueForPercentile(rttResults, 10) ?: 0.0, 1)
        ui.details25pValue.setMillisFromNanos(rtt?.p25 ?: 0.0, 1)
        ui.details75pValue.setMillisFromNanos(rtt?.p75 ?: 0.0, 1)
        ui.details90pValue.setMillisFromNanos(rtt?.p90 ?: PercentileHelper.getValueForPercentile(rttResults, 90) ?: 0.0, 1)
        ui.details99pValue.setMillisFromNanos(rtt?.p99 ?: 0.0, 1)
        ui.detailsJitterMinValue.setMillisFromNanos(rtt?.jitterMin ?: 0L, 1)
        ui.detailsJitterAvgValue.setMillisFromNanos(rtt?.jitterAvg ?: 0L, 1)
        ui.detailsJitterMaxValue.setMillisFromNanos(rtt?.jitterMax ?: 0L, 1)
        // A null or zero count of sent packets is replaced by 1, so setPacketLoss never gets 0 as
        // the sent count; for example, sent null and lost 0 pass (1, 0).
        ui.detailsPaketlossValue.setPacketLoss(rtt?.packetsSent?.let { if (it == 0L) null else it }
                ?: 1L, rtt?.packetsLost ?: 0L, logger)
    }

    private fun updatePerformanceValues(performanceResult: BufferBloatPerformanceResult) {
        // Each rate is formatted through SpeedFormatter, or shown as "--" when the result lacks
        // it.
        ui.tcpPerformanceAvgValue.text = performanceResult.dataRateAvg?.let { SpeedFormatter.formatSpeed(it, true) } ?: "--"
        ui.tcpPerformanceMaxValue.text = performanceResult.dataRateMax?.let { SpeedFormatter.formatSpeed(it, true) } ?: "--"
        ui.tcpPerformanceMinValue.text = performanceResult.dataRateMin?.let { SpeedFormatter.formatSpeed(it, true) } ?: "--"
        ui.tcpPerformanceStreamsValue.text = performanceResult.streams?.toString() ?: "--"
    }

    /**
     * Samples use the same "|"-separated format as the RTT data. The interval defaults to 500 ms,
     * and x values are in seconds: index * interval / 1000.
     */
    private fun updatePerformanceGraph(toShow: BufferBloatToShow, performanceResult: BufferBloatPerformanceResult) {
        val results: List<Long> = performanceResult.results?.split("|")?.map { if (it.isEmpty()) "0" else it }?.map { it.toLong() }
                ?: listOf()
        val interval = performanceResult.resultInterval?.toDouble() ?: 500.0 // ms
        (ui.performanceChart.xAxis as? NumberAxis)?.apply {
            // Leaves a quarter of headroom; for example, 20 samples at 500 ms give 10 s and an
            // upper bound of 12.5. With no samples the bound is left unchanged.
            val max = results.size * interval / 1000
            if (max > 0) upperBound = max + max / 4
        }
        // Samples from an earlier update are dropped, keeping the starting point at (0, 0).
        series?.data?.let { if (it.size > 1) it.remove(1, it.size) }
        results.forEachIndexed { index, r ->
            val data = XYChart.Data<Number, Number>(index * interval / 1000, r).apply {
                // Only positive samples get a hover node showing the value in the phase colour.
                if (r > 0) {
                    node = HoveredThresholdNode(r, toShow.getColor())
                }
            }
            series?.data?.add(data)
        }
        // The box plot gets a single entry built from the same samples, labelled by the throughput
        // direction. Its min and max are set with noRedraw around them, and the data is assigned
        // last.
        val boxPlotData = arrayListOf<BoxPlotData>()
        var minValue: Double? = null
        var maxValue: Double? = null
        BoxPlotData(results.map { it.toDouble() }, toShow.getColor().deriveColor(0.0, 1.0, 1.0, 0.9),
                toShow.getColor().darker(), when (performanceResult.type) {
            BufferBloatPerformanceType.RESULT_DOWNLOAD -> "Download"
            BufferBloatPerformanceType.RESULT_UPLOAD -> "Upload"
        }).apply {
            boxPlotData.add(this)
            minValue = values.minOrNull()
            maxValue = values.maxOrNull()
        }
        ui.boxPlot.apply {
            noRedraw = true
            this.minValue = minValue
            this.maxValue = maxValue
            noRedraw = false
        }
        ui.boxPlot.data = boxPlotData
    }
}
