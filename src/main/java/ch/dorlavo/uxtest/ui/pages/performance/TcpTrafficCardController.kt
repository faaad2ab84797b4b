/*
 * Drives one performance card that shows live TCP download or upload throughput for a single
 * PerformancePhase, then switches to a box plot of the finished run. The card starts with init().
 * It builds the chart series, sizes the time axis and starts collecting the PerformanceService
 * state flow on the JavaFX dispatcher. Each state goes to onStateChange: a SETUP state resets the
 * card, a running state of this card's phase either appends the newest sample or, once a result
 * exists, fills the summary labels and box plot, and any other state clears the running style. For
 * upload, server-side results read from the state details add a second series, a second box plot
 * and a tooltip with the client values.
 */
package ch.dorlavo.uxtest.ui.pages.performance

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.installTooltip
import ch.dorlavo.library.desktop.core.ui.updateTooltip
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.speedtest.library.data.Result
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult
import ch.dorlavo.uxtest.fx.buildCircleLabel
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceService
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.InternalSettings
import ch.dorlavo.uxtest.ui.BoxPlotData
import ch.dorlavo.uxtest.utils.ChartUtils
import ch.dorlavo.uxtest.utils.SpeedFormatter
import ch.dorlavo.uxtest.utils.getValueOrDefault

import javafx.css.PseudoClass
import javafx.geometry.Pos
import javafx.scene.chart.NumberAxis
import javafx.scene.chart.XYChart
import javafx.scene.control.Label
import javafx.scene.layout.FlowPane

import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignI

/**
 * Controller for a TcpTrafficCard bound to one phase; only TCP_DOWNLOAD and TCP_UPLOAD pass the
 * check in init, and dispose must be called to stop the theme subscription and the state
 * collection.
 */
class TcpTrafficCardController(ui: TcpTrafficCard, val phase: PerformancePhase) : UIController<TcpTrafficCard>(ui), KoinComponent {

    private val logger: Logger by lazy { createLogger(this) }

    /**
     * Injected through Koin on first use, so these need a running Koin context before init or any
     * other method that touches them is called.
     */
    private val appSettings: AppSettings by inject()
    private val resource: Resource by inject()
    private val internalSettings: InternalSettings by inject()
    private val measurement: PerformanceService by inject()

    /**
     * CSS pseudo classes toggled on the card node: "running" while this card's phase is measuring,
     * "failure" while the state reports failures for the phase.
     */
    private val runningState = PseudoClass.getPseudoClass("running")
    private val failureState = PseudoClass.getPseudoClass("failure")

    /**
     * Client or sole traffic series; created by initSeries and also recreated lazily in
     * onStateChange if still null.
     */
    private var series1: XYChart.Series<Number, Number>? = null
    /**
     * Second series, only created for upload, holding the server-side upload samples written by
     * handleServerUpload.
     */
    internal var series2: XYChart.Series<Number, Number>? = null

    /**
     * Legend row with the two colored labels, only built for upload; it is added to the card grid
     * when the box plot is shown and removed again on SETUP.
     */
    private var legendFlow: FlowPane? = null

    private var legendSeries1: Label? = null

    private var legendSeries2: Label? = null

    /**
     * Set once the series have been given their colors, so the coloring in onStateChange is not
     * repeated on every tick; reset by initSeries.
     */
    private var seriesColorInitiated = false

    /**
     * Both handles are released in dispose.
     */
    private var themeSub: Subscription? = null

    private var stateJob: Job? = null

    fun getXAxisLabel(): String {
        return resource.getSafeString("measurement.traffic.chart.time")
    }

    fun getYAxisLabel(): String {
        return resource.getSafeString("measurement.traffic.chart.speed")
    }

    /**
     * Toggles between the line chart and the box plot by flipping only the speed chart's
     * visibility. The switcher icon then shows the view that a click would bring up: a bar icon
     * while the line chart is visible, a line icon otherwise.
     */
    fun swapGraphs() {
        ui.speedChart.isVisible = !ui.speedChart.isVisible

        ui.graphSwitcher.graphic = createMaterialIcon(
            if (ui.speedChart.isVisible) MaterialDesignC.CHART_BAR else MaterialDesignC.CHART_LINE,
            20,
            if (Theming.isDarkTheme()) Theming.colorIcon else Theming.colorText
        ).apply {
            // Shifts the freshly created icon up by one pixel; the theme listener in init builds
            // the icon without this offset.
            translateY = -1.0
        }
    }

    /**
     * Must run once after construction. It rejects unsupported phases, creates the series, sets
     * the x axis bound from the configured duration, starts the state and theme listeners and
     * applies the current language.
     */
    fun init() {
        // Throws IllegalArgumentException after logging, so a card for any phase other than TCP
        // download or upload never gets listeners attached.
        if (!supportedPhases.contains(phase)) {
            val msg = "Attempted to initialize this card for phase $phase. But it only supports: ${supportedPhases.joinToString(", ")}"
            logger.error(msg)
            throw IllegalArgumentException(msg)
        }

        // Series must exist before the locale update below, because updateLanguage writes the
        // upload legend labels that initSeries creates.
        initSeries()

        // Set x axis upper bound
        val axis = ui.speedChart.xAxis as? NumberAxis
        if (axis != null) {
            // Duration in seconds from the app settings, else the internal default, with 10 as the
            // value given to getValueOrDefault; any result below 5 becomes 10. Example: a duration
            // of 8 gives an upper bound of 8 + 8/4 = 10.0, and a duration of 3 becomes 10, giving
            // 12.5.
            val xAxisMax = when (phase) {
                PerformancePhase.TCP_DOWNLOAD,
                PerformancePhase.TCP_UPLOAD -> getValueOrDefault(10) {
                    appSettings.duration?.toInt() ?: internalSettings.measurementDurationDefault
                }.toInt().let { if (it < 5) 10 else it }
                else -> -1
            }.toDouble()

            // Unsupported phases yield -1 here and leave the axis bound untouched, although init
            // has already thrown for them.
            if (xAxisMax > 0) {
                // Add a quarter to the upper bound so the measurement doesn't hit 100%
                axis.upperBound = xAxisMax + xAxisMax / 4
            }
        }

        // Setup flows
        stateJob = CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
            // collectLatest cancels a still-suspended onStateChange when a newer state arrives, so
            // a slow update never delays the next one; a value that is not a PerformanceState
            // reaches onStateChange as null.
            measurement.stateFlow.collectLatest { onStateChange(it as? PerformanceState) }
        }

        // Theme flow
        themeSub = Theming.themeProperty.subscribeCompat {
            // Runs on every theme change. It recolors the box plot axes and rebuilds the switcher
            // icon with the same rule swapGraphs uses.
            val color = if (it.isDark()) Theming.colorIcon else Theming.colorText
            ui.boxPlot.apply {
                // The two axis colors are assigned while noRedraw is true and the text color after
                // it is cleared.
                noRedraw = true
                axesColor = color
                axesTickColor = color
                noRedraw = false

                axesTextColor = color
            }
            ui.graphSwitcher.graphic = createMaterialIcon(
                if (ui.speedChart.isVisible) MaterialDesignC.CHART_BAR else MaterialDesignC.CHART_LINE,
                20,
                if (Theming.isDarkTheme()) Theming.colorIcon else Theming.colorText
            )
        }

        // Labels are retranslated whenever the resource locale changes; the listener is not
        // removed in dispose.
        resource.localeProperty().addListener { _, _, _ ->
            updateLanguage()
        }
        updateLanguage()
        // Clears the info icon, which onStateChange only fills for an upload result.
        ui.cardPane.icon.graphic = null
    }

    /**
     * Stops the theme subscription and cancels the state collection coroutine; box plot and
     * server-upload coroutines launched in onStateChange run in their own scopes and are not
     * cancelled here.
     */
    override fun dispose() {
        themeSub?.unsubscribe()
        stateJob?.cancel()
    }

    /**
     * Builds translation keys from the phase, for example "measurement.download.current.title";
     * for any other phase it returns before touching the UI.
     */
    private fun updateLanguage() {
        val id = when (phase) {
            PerformancePhase.TCP_DOWNLOAD -> {
                "download"
            }

            PerformancePhase.TCP_UPLOAD -> {
                "upload"
            }

            else -> {
                return
            }
        }

        ui.cardPane.title.text = translate("measurement.$id.title", resource)

        // Values
        ui.apply {
            currentTitle.text = translate("measurement.$id.current.title", resource)
            fastestTitle.text = translate("measurement.$id.fastest.title", resource)
            averageTitle.text = translate("measurement.$id.average.title", resource)
        }

        updateTooltip(ui.graphSwitcher, resource, "measurement.traffic.graphSwitcher")

        ui.speedChart.xAxis.label = getXAxisLabel()
        ui.speedChart.yAxis.label = getYAxisLabel()

        // Legend labels are null unless the phase is upload, so for download these safe calls do
        // nothing.
        legendSeries1?.text = resource.getSafeString("measurement.upload.legend.client")
        legendSeries2?.text = resource.getSafeString("measurement.upload.legend.server")
    }

    /**
     * Handles one state from the flow and must run on the JavaFX thread, because it mutates chart
     * data and labels directly. The branch order matters: SETUP resets everything, a running state
     * of this card's phase updates live or final values, and every other state only drops the
     * running style and returns.
     */
    internal suspend fun onStateChange(state: PerformanceState?) {
        // Rebuilds the series if the card reached here without init having created them.
        if (series1 == null) {
            initSeries()
        }

        // The equality check implies state is non-null inside this branch, which is why state is
        // used without safe calls below.
        if (state?.currentPhase == PerformancePhase.SETUP) {
            // Remove box plot legend if attached
            legendFlow?.let { ui.cardGrid.children.remove(it) }

            // Prepare series
            series1?.data?.clear()
            series2?.data?.clear()

            // Add one point to scroll the x axis from 0
            series1?.data?.add(XYChart.Data(0.0, 0))
            // The (0, 0) points anchor both series at the origin, so the first real sample is
            // drawn as a line from zero.
            series2?.data?.add(XYChart.Data(0.0, 0))

            ui.currentValue.text = "--"
            ui.fastestValue.text = "--"
            ui.averageValue.text = "--"

            ui.cardPane.icon.graphic = null

            // Update x axis max value
            val axis = ui.speedChart.xAxis as? NumberAxis
            if (axis != null) {
                // Uses the longer of the download and upload durations, converted from
                // milliseconds by integer division, with 10 seconds for any missing value.
                // Example: 10000 ms and 15000 ms give 15, so the bound is 15 + 3.75 = 18.75.
                val xAxisMax = maxOf(state.config?.downloadDuration?.div(1000) ?: 10, state.config?.uploadDuration?.div(1000) ?: 10).toDouble()
                // Add a quarter to the upper bound so the measurement doesn't hit 100%
                axis.upperBound = xAxisMax + xAxisMax / 4
            }

            // Failure style is refreshed here because the SETUP branch returns before the shared
            // update at the end of the method.
            ui.cardPane.card.pseudoClassStateChanged(failureState, state.failuresForPhase(phase).isNotEmpty())

            // Ensure speed chart is visible
            ui.speedChart.isVisible = true
            // Hide graph switcher -> Display available after measurement
            ui.graphSwitcher.isVisible = false
            // Returns so that series coloring and the final failure update are skipped during
            // setup.
            return
        } else if (state != null && phase == state.currentPhase && state.isRunning) {
            // Only the card whose phase is currently running gets the running style; cards of
            // other phases fall through to the final else.
            ui.cardPane.card.pseudoClassStateChanged(runningState, true)

            // A null result means the phase is still measuring; a non-null result means it
            // finished and the summary should be shown.
            val (timeSlot, results, bytes, result) = getData(state)

            // If no measurement finished...
            if (result == null) {
                // No measurement done -> Show the currently measured values
                logger.trace("Handle measurement tick: [$timeSlot] ${results.size} entries ($bytes)")

                // Treats timeSlot as a 1-based count of filled slots, so the newest sample is
                // results[timeSlot - 1]. Example: timeSlot 6 reads results[5] and plots it at x =
                // 3.0, since two slots make one axis unit.
                if (results.isNotEmpty() && timeSlot > 0 && timeSlot - 1 < results.size) {
                    val lastBitsPerSecond = results[timeSlot - 1]
                    // Only the data object is built on the default dispatcher; adding it to the
                    // series happens back on the JavaFX thread.
                    val data = withContext(Dispatchers.Default) {
                        XYChart.Data<Number, Number>(timeSlot / 2.0, lastBitsPerSecond)
                    }
                    series1?.data?.add(data)
                }
                else {
                    ui.currentValue.text = "--"
                }

                // Falls back to 0 when there is no valid slot, so the current label then shows the
                // formatted zero speed rather than the "--" set just above.
                val lastBits = if (results.isNotEmpty() && timeSlot != 0 && timeSlot - 1 < results.size) results[timeSlot - 1] else 0L
                // Update speed labels
                ui.currentValue.text = withContext(Dispatchers.Default) {
                    SpeedFormatter.formatSpeed(lastBits)
                }
            } else {
                // After completion the current value is blanked, and fastest and average take
                // over.
                ui.currentValue.text = "--"

                // The current measurement is finished
                // Now we want to display the result

                val (max, avg) = when (result) {
                    is TcpDownloadResult -> listOf(result.dataRateMax, result.dataRateAvg)
                    is TcpUploadResult -> listOf(result.dataRateMax, result.dataRateAvg)
                    else -> listOf(-1L, -1L)
                }

                // Set values
                ui.fastestValue.text = SpeedFormatter.formatSpeed(max)
                // For a result that is neither download nor upload, both values are -1 and are
                // passed to the formatter unchanged.
                ui.averageValue.text = SpeedFormatter.formatSpeed(avg)

                // Create the box plot
                val pairs = mutableListOf<BoxPlotData>()
                // Running bounds across all box plots on the card: the first plot starts from
                // Double.MAX_VALUE and 0.0, and the server plot later widens them.
                var minValue: Double? = null
                var maxValue: Double? = null

                // Two samples per second of configured duration. Example: a 10000 ms download
                // gives (10000 / 1000) * 2 = 20, so the plot uses results indices 1 through 19.
                val amount = when (phase) {
                    PerformancePhase.TCP_DOWNLOAD -> {
                        // Amount of values to be shown
                        (state.config!!.downloadDuration / 1000) * 2
                    }

                    PerformancePhase.TCP_UPLOAD -> {
                        // Amount of values to be shown
                        (state.config!!.uploadDuration / 1000) * 2
                    }

                    else -> {
                        0
                    }
                }

                // Fill and stroke colors for the box plot: the pair's first color is used with 0.9
                // opacity, and the second is used as is.
                val boxPlotData = when (phase) {
                    PerformancePhase.TCP_DOWNLOAD -> Theming.colorItr to Theming.colorItrDark
                    PerformancePhase.TCP_UPLOAD -> Theming.colorSpeed to Theming.colorSpeedDark
                    else -> Theming.colorItr to Theming.colorItrDark
                }

                // Drops the first sample (index 0) and keeps samples up to amount, exclusive.
                BoxPlotData(
                    results
                        .map { it.toDouble() }
                        .subList(1, amount),
                    boxPlotData.first.deriveColor(0.0, 1.0, 1.0, 0.9),
                    boxPlotData.second,
                    when (phase) {
                        PerformancePhase.TCP_DOWNLOAD -> "Download"
                        PerformancePhase.TCP_UPLOAD -> "Upload ${translate("menu.results.details.upload.local", resource)}"
                        else -> ""
                    }
                ).also {
                    pairs += it

                    // Empty value lists leave the bound unchanged, because minOrNull and maxOrNull
                    // return null.
                    it.values.minOrNull()?.let { min ->
                        minValue = min(minValue ?: Double.MAX_VALUE,min)
                    }
                    it.values.maxOrNull()?.let { max ->
                        maxValue = max(maxValue ?: 0.0, max)
                    }
                }

                // Upload-only handling of server-side values. If the details hold both server
                // maximum and average, those replace the labels and the client figures move into
                // an info tooltip; otherwise the tooltip explains that server results are missing.
                if (ui.phase == PerformancePhase.TCP_UPLOAD) {
                    // If the results is an upload test, check for a server upload result in
                    // state.details
                    var showClientTooltip = true
                    // hasValue is checked for both keys before getLong is called, so the server
                    // branch runs only with both figures present.
                    state.details.also { details ->
                        if (details != null &&
                            (details.hasValue("uploadServerMaximum") && details.hasValue("uploadServerAverage"))) {
                            showClientTooltip = false

                            ui.fastestValue.text = SpeedFormatter.formatSpeed(details.getLong("uploadServerMaximum"))
                            ui.averageValue.text = SpeedFormatter.formatSpeed(details.getLong("uploadServerAverage"))

                            val (clientMax, clientAvg) = when (result) {
                                is TcpDownloadResult -> listOf(result.dataRateMax, result.dataRateAvg)
                                is TcpUploadResult -> listOf(result.dataRateMax, result.dataRateAvg)
                                else -> listOf(-1L, -1L)
                            }

                            // Show tooltip with client values
                            ui.cardPane.icon.apply {
                                // The info icon is placed in the card header's icon slot, which
                                // SETUP clears again.
                                graphic = createMaterialIcon(MaterialDesignI.INFORMATION, 16).also {
                                    it.installTooltip(
                                        ui.createClientDataTooltip(
                                            translate("measurement.upload.server.info.tooltip.message", resource),
                                            translate("measurement.upload.fastest.title.short", resource),
                                            translate("measurement.upload.average.title", resource),
                                            clientMax,
                                            clientAvg
                                        )
                                    )
                                }
                            }
                        }
                    }

                    // The fallback tooltip passes empty titles, -1 values and noGrid = true.
                    if (showClientTooltip) {
                        ui.cardPane.icon.apply {
                            graphic = createMaterialIcon(MaterialDesignI.INFORMATION, 16).also {
                                it.installTooltip(
                                    ui.createClientDataTooltip(
                                        translate("measurement.upload.client.info.tooltip.message", resource) + "\n${
                                            translate("results.details.performance.ul.missing", resource)
                                        }",
                                        "",
                                        "",
                                        -1,
                                        -1,
                                        noGrid = true
                                    )
                                )
                            }
                        }
                    }

                    // Display upload server measurement result (if available)
                    handleServerUpload(state)

                    // Add upload server box plot
                    handleServerUploadBoxPlot(state, minValue, maxValue).also {
                        // The returned bounds replace the local ones, and the server plot is
                        // appended only when one was built.
                        minValue = it.first
                        maxValue = it.second
                        it.third?.let { data ->
                            pairs += data
                        }
                    }
                }

                // Show the box plot
                CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
                    // Deferred by 500 ms on the JavaFX dispatcher. The coroutine captures the
                    // local pairs list and the minValue and maxValue variables, so it uses their
                    // final values from this call.
                    delay(500.milliseconds)

                    // Add box plot legend to the card grid
                    if (legendFlow != null && !ui.cardGrid.children.contains(legendFlow)) {
                        // The legend spans two columns in row 4 of the card grid; the contains
                        // check keeps repeated result states from adding it twice.
                        ui.cardGrid.add(legendFlow, 0, 4, 2, 1)
                    }

                    // Show the toggle button for the graph switcher
                    ui.graphSwitcher.isVisible = true

                    // minValue and maxValue are assigned while noRedraw is true, and data is
                    // assigned after it is cleared.
                    ui.boxPlot.apply {
                        noRedraw = true
                        this.minValue = minValue
                        this.maxValue = maxValue
                        noRedraw = false

                        data = pairs
                    }
                }
            }
        } else {
            // Measurement stopped/finished
            ui.cardPane.card.pseudoClassStateChanged(runningState, false)
            return
        }

        // Colors the series once. For download, that happens as soon as series1 exists; for
        // upload, the flag is set only after both series hold data, so coloring is repeated on
        // later ticks until then.
        if (!seriesColorInitiated) {
            // Color the traffic series once they exist
            when (phase) {
                PerformancePhase.TCP_DOWNLOAD -> {
                    series1?.let {
                        ChartUtils.colorTrafficSeries(ui.speedChart, it, Theming.colorItr)
                        seriesColorInitiated = true
                    }
                }
                PerformancePhase.TCP_UPLOAD -> {
                    series1?.let {
                        ChartUtils.colorTrafficSeries(ui.speedChart, it, Theming.colorSpeed)
                    }
                    series2?.let {
                        ChartUtils.colorTrafficSeries(ui.speedChart, it, Theming.colorPerformance)
                    }

                    val checkOne = series1?.data?.isNotEmpty() == true
                    if (checkOne) {
                        val checkTwo = series2?.data?.isNotEmpty() == true
                        if (checkTwo) {
                            seriesColorInitiated = true
                        }
                    }
                }
                else -> seriesColorInitiated = true
            }
        }

        // State is non-null here, because the null case returns in the else branch above.
        ui.cardPane.card.pseudoClassStateChanged(failureState, state.failuresForPhase(phase).isNotEmpty())
    }

    /**
     * Creates and attaches the chart series for the phase. Upload gets a second series and the
     * two-label legend, colored like the series coloring in onStateChange.
     */
    private fun initSeries() {
        // Series
        series1 = when (phase) {
            PerformancePhase.TCP_DOWNLOAD -> ChartUtils.createAndAddTrafficSeries(ui.speedChart, "Download")
            PerformancePhase.TCP_UPLOAD -> ChartUtils.createAndAddTrafficSeries(ui.speedChart, "Upload${resource.getSafeString("menu.results.details.upload.local")}")
            else -> ChartUtils.createAndAddTrafficSeries(ui.speedChart, "Speed")
        }
        // Only upload has a server series and a legend; download keeps series2 and legendFlow
        // null.
        if (PerformancePhase.TCP_UPLOAD == phase) {
            series2 = ChartUtils.createAndAddTrafficSeries(ui.speedChart, "Upload")

            // Legend
            legendFlow = FlowPane(10.0, 10.0).apply {
                alignment = Pos.TOP_CENTER

                legendSeries1 = buildCircleLabel(Theming.colorSpeed).also { children.add(it) }
                legendSeries2 = buildCircleLabel(Theming.colorPerformance).also { children.add(it) }
            }
        }
        // Forces onStateChange to color the new series.
        seriesColorInitiated = false
    }

    /**
     * Parses the '|' separated server samples from the state details on the default dispatcher.
     * Tokens that are not whole numbers are skipped, and a missing string ends the job without
     * changing the chart.
     */
    private fun handleServerUpload(state: PerformanceState): Job {
        return CoroutineScope(Dispatchers.Default).launch(exceptionHandler(logger)) {
            val values = state.details?.getString("uploadServerResults")
                ?.split("|")
                ?.mapNotNull { it.toLongOrNull() }
                ?: return@launch
            withContext(Dispatchers.JavaFx) {
                // Replaces the whole server series in one setAll on the JavaFX thread. Each sample
                // is doubled and placed at index / 2.0; for example, token "500" at index 3
                // becomes the point (1.5, 1000).
                series2?.data?.setAll(values.mapIndexed { index, value -> XYChart.Data<Number, Number>(index / 2.0, value * 2) })
            }
        }
    }

    /**
     * Builds the server upload box plot and widens the bounds passed in. It returns null bounds
     * and no plot when the details or the sample string are missing or empty.
     */
    private fun handleServerUploadBoxPlot(state: PerformanceState,
                                          minValue: Double?,
                                          maxValue: Double?): Triple<Double?, Double?, BoxPlotData?> {
        state.details.also {
            if (it != null) {
                it.getString("uploadServerResults").also { s ->
                    if (!s.isNullOrEmpty()) {
                        // Same parsing rule as handleServerUpload: invalid tokens are dropped and
                        // each value is doubled, so both views show the same numbers.
                        val results = mutableListOf<Long>()
                        s.split("|").forEach { value ->
                            value.toLongOrNull()?.let { converted ->
                                results += converted * 2
                            }
                        }
                        var tMinValue: Double? = null
                        var tMaxValue: Double? = null
                        // Takes at most two samples per second of upload duration, capped at the
                        // list size. Example: a 5000 ms upload with 14 samples keeps the first 10;
                        // with 6 samples it keeps all 6.
                        val boxPlot = BoxPlotData(
                            results
                                .map { value -> value.toDouble() }
                                .subList(0, ((state.config!!.uploadDuration / 1000) * 2).coerceAtMost(results.size)),
                            Theming.colorPerformance.deriveColor(0.0, 1.0, 1.0, 0.9),
                            Theming.colorPerformanceDark,
                            "Upload"
                        ).also {
                            it.values.minOrNull()?.let { min ->
                                tMinValue = min(minValue ?: Double.MAX_VALUE,min)
                            }
                            it.values.maxOrNull()?.let { max ->
                                tMaxValue = max(maxValue ?: 0.0,max)
                            }
                        }
                        // The bounds come back null when the parsed list is empty, because
                        // minOrNull and maxOrNull then return null.
                        return Triple(
                            tMinValue,
                            tMaxValue,
                            boxPlot
                        )
                    }
                }
            }
        }

        // Reached when the details or the sample string are missing or empty.
        return Triple(null, null, null)
    }

    /**
     * Picks the time slot, per-slot samples, byte count and final result that belong to this
     * card's phase. Any other phase gets -1, an empty list and no result.
     */
    private fun getData(state: PerformanceState): Data = when (phase) {
        PerformancePhase.TCP_DOWNLOAD -> Data(
            state.tcpDownloadTimeSlot,
            state.tcpDownloadResults,
            state.tcpDownloadBytes,
            state.results?.downloadResult
        )

        PerformancePhase.TCP_UPLOAD -> Data(
            state.tcpUploadTimeSlot,
            state.tcpUploadResults,
            state.tcpUploadBytes,
            state.results?.uploadResult
        )

        else -> Data(-1, mutableListOf(), -1, null)
    }

    /**
     * Destructured in onStateChange as timeSlot, results, bytes and result; bytes is only used in
     * the trace log.
     */
    private data class Data(val timeSlot: Int, val results: List<Long>, val bytes: Long, val result: Result?)

    companion object {
        /**
         * Checked by init.
         */
        private val supportedPhases = listOf(
            PerformancePhase.TCP_DOWNLOAD,
            PerformancePhase.TCP_UPLOAD
        )
    }
}
