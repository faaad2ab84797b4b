/*
 * Drives one buffer-bloat phase card: it rejects unsupported phases, then collects the measurement
 * service's state flow on the JavaFX dispatcher and turns each state into dots, a box-plot bar,
 * axis labels and text values. A SETUP state wipes all of that; a running state for this card's
 * phase adds a dot for the newest RTT sample while the phase has no result, and fills in the
 * summary values once it has one. calculatePositions places dots, labels and bar nodes across the
 * card width, scaled to the state's max. It reruns from lastState whenever the width changes. init
 * must run before the card updates at all, and dispose stops the flow collection and the theme
 * subscription.
 */
package ch.dorlavo.uxtest.ui.pages.bufferbloat

import ch.dorlavo.library.desktop.core.fx.add
import ch.dorlavo.library.desktop.core.fx.clear
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.installTooltip
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult
import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.bufferbloat.BufferBloatService
import ch.dorlavo.uxtest.bufferbloat.BufferBloatState
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.ui.pages.bufferbloat.BufferBloatConstants.getData
import ch.dorlavo.uxtest.ui.pages.bufferbloat.BufferBloatConstants.getPerformanceData
import ch.dorlavo.uxtest.ui.pages.bufferbloat.BufferBloatConstants.getColor
import ch.dorlavo.uxtest.ui.pages.bufferbloat.BufferBloatConstants.createBarNodes
import ch.dorlavo.uxtest.ui.pages.bufferbloat.BufferBloatConstants.getMinMax
import ch.dorlavo.uxtest.ui.pages.bufferbloat.BufferBloatConstants.setLineColor
import ch.dorlavo.uxtest.ui.pages.bufferbloat.BufferBloatConstants.createLabelNodes
import ch.dorlavo.uxtest.ui.pages.bufferbloat.BufferBloatConstants.updateColors
import ch.dorlavo.uxtest.ui.pages.measurement.getMillisStringFromNanos
import ch.dorlavo.uxtest.ui.pages.measurement.setMillisFromNanos
import ch.dorlavo.uxtest.ui.pages.measurement.setMillisFromNullableNanos
import ch.dorlavo.uxtest.utils.SpeedFormatter

import javafx.animation.FillTransition
import javafx.scene.control.Label
import javafx.scene.layout.VBox
import javafx.scene.shape.Circle
import javafx.util.Duration

import kotlin.jvm.optionals.getOrNull

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MeasurementPhaseCardController(ui: MeasurementPhaseCard, val phase: BufferBloatPhase) : UIController<MeasurementPhaseCard>(ui), KoinComponent {
    private val logger by lazy { createLogger(this) }

    private val resource: Resource by inject()
    private val measurement: BufferBloatService by inject()
    /**
     * Counts, for each exact RTT in nanoseconds, how many samples had that value; it is emptied on
     * every SETUP.
     */
    private val counterMap = mutableMapOf<Long, Int>()
    /**
     * Holds one circle per distinct RTT value, so a repeated value grows the existing dot instead
     * of adding another.
     */
    private val dotMap = mutableMapOf<Long, Circle>()
    /**
     * The last running state seen. It is compared against to spot new time slots and reused for
     * relayout on resize; it is null after SETUP.
     */
    private var lastState: BufferBloatState? = null
    private var themeSub: Subscription? = null
    private var stateJob: Job? = null

    fun init() {
        // Throws before any listener or subscription is registered, so a rejected card leaves
        // nothing attached.
        if(phase !in BufferBloatConstants.SUPPORTED_PHASES) {
            val message = "Attempted to initialize this card for phase ${phase}. But it only supports: ${BufferBloatConstants.SUPPORTED_PHASES.joinToString(", ")}"
            logger.error(message)
            throw IllegalArgumentException(message)
        }

        // Only the saturated phases show the data-rate box; the unsaturated card hides it.
        ui.resultPerformanceBox.isVisible = phase in arrayOf(
            BufferBloatPhase.SATURATED_DL,
            BufferBloatPhase.SATURATED_UL
        )

        // Before the first running state arrives lastState is null, so a resize then does nothing.
        ui.cardPane.card.widthProperty().addListener { _, _, _ ->
            lastState?.let(::calculatePositions)
        }

        themeSub = Theming.themeProperty subscribeCompat {
            ui.paneBar.updateColors(ui.paneLine, ui.stackLabels.children)
        }

        // collectLatest cancels an unfinished onStateChange when a newer state arrives; values
        // that are not BufferBloatState are cast to null and only clear the RUNNING pseudo-class.
        stateJob = CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
            measurement.stateFlow.collectLatest {
                this@MeasurementPhaseCardController.onStateChange(it as? BufferBloatState)
            }
        }

        // Registers for later locale changes and also sets the texts immediately, so the card is
        // labelled before the first change.
        resource.localeProperty().addListener { _, _, _ -> updateLanguage() }
        updateLanguage()
    }

    override fun dispose() {
        themeSub?.unsubscribe()
        stateJob?.cancel()
    }

    private fun updateLanguage() {
        // Any other phase returns early and leaves every title and caption unset.
        val key = when (phase) {
            BufferBloatPhase.SATURATED_DL -> "saturated.dl"
            BufferBloatPhase.SATURATED_UL -> "saturated.ul"
            BufferBloatPhase.UNSATURATED -> "unsaturated"
            else -> return
        }

        ui.cardPane.title.text = translate("measurement.bufferBloat.card.$key.title", resource)
        updateResultTitles()

        // Localization of detail items
        ui.detailsMinTitle.text = translate("measurement.bufferBloat.card.values.min", resource)
        ui.details10pTitle.text = translate("measurement.bufferBloat.card.values.percentile.10", resource)
        ui.detailsAvgTitle.text = translate("measurement.bufferBloat.card.values.avg", resource)
        ui.details25pTitle.text = translate("measurement.bufferBloat.card.values.percentile.25", resource)
        ui.detailsMaxTitle.text = translate("measurement.bufferBloat.card.values.max", resource)
        ui.details75pTitle.text = translate("measurement.bufferBloat.card.values.percentile.75", resource)
        ui.detailsMedianTitle.text = translate("measurement.bufferBloat.card.values.median", resource)
        ui.details90pTitle.text = translate("measurement.bufferBloat.card.values.percentile.90", resource)
        ui.detailsJitterTitle.text = translate("measurement.bufferBloat.card.values.jitter.avg", resource)
        ui.details99pTitle.text = translate("measurement.bufferBloat.card.values.percentile.99", resource)

        ui.performanceCurrentTitle.text = translate("measurement.download.current.title", resource)
        ui.performanceMinTitle.text = translate("results.details.performance.dl.min", resource)
        ui.performanceAvgTitle.text = translate("results.details.performance.dl.avg", resource)
        ui.performanceMaxTitle.text = translate("results.details.performance.dl.max", resource)
    }

    private fun updateResultTitles(state: BufferBloatState? = null) {
        // Falls back to lastState when called without a state. With a config type named X, the
        // text is "X " followed by the translated title; with no config, only the translated title
        // is shown.
        ui.detailsTitle.text = "${(state ?: lastState)?.config?.type?.name?.let { "$it " }.orEmpty()}${translate("measurement.bufferBloat.card.rtt.title", resource)}"
        ui.performanceTitle.text = when (phase) {
            BufferBloatPhase.SATURATED_DL -> translate("results.details.performance.dl", resource)
            BufferBloatPhase.SATURATED_UL -> translate("results.details.performance.ul", resource)
            else -> "--"
        }
    }

    private suspend fun onStateChange(state: BufferBloatState?) {
        // SETUP starts a new run: all dots, bars, labels and values are reset before any sample
        // arrives. It clears lastState so the first slot of the new run counts as new.
        if(state?.currentPhase == BufferBloatPhase.SETUP) {
            // The state is passed explicitly because lastState is still the previous run's state
            // at this point.
            updateResultTitles(state)

            ui.stackDots.clear()
            ui.paneBar.clear()
            ui.paneLine.style = "-fx-background-color: transparent;"
            ui.stackLabels.clear()

            ui.detailsMinValue.text = "--"
            ui.details10pValue.text = "--"
            ui.detailsAvgValue.text = "--"
            ui.details25pValue.text = "--"
            ui.detailsMaxValue.text = "--"
            ui.details75pValue.text = "--"
            ui.detailsMedianValue.text = "--"
            ui.details90pValue.text = "--"
            ui.detailsJitterValue.text = "--"
            ui.details99pValue.text = "--"

            ui.performanceCurrentValue.text = "--"
            ui.performanceMinValue.text = "--"
            ui.performanceAvgValue.text = "--"
            ui.performanceMaxValue.text = "--"

            // calculatePositions reads BarNodes through a safe cast, so null makes it skip bar
            // layout until the property is set again.
            ui.paneBar.properties["BarNodes"] = null
            ui.paneBar.isVisible = false
            counterMap.clear()
            dotMap.clear()
            lastState = null
            return
        }
        // Null or non-running states skip all drawing and only reach the RUNNING reset at the end.
        if(state != null && state.isRunning) {
            // The previous state is kept before it is overwritten so its time slot can be compared
            // with the new one.
            val lastStateInstance = lastState
            lastState = state
            // Every card receives the flag, but only the card whose phase is current gets true.
            ui.cardPane.card.pseudoClassStateChanged(BufferBloatConstants.RUNNING, phase == state.currentPhase)
            if(phase == state.currentPhase) {
                val bars = ui.paneBar.children
                // Bar nodes are created lazily on the first running state after a SETUP cleared
                // them.
                if(bars.isEmpty()) {
                    ui.paneBar.createBarNodes()
                }
                // With no previous state the slot defaults to -1, so any positive current slot
                // counts as new.
                val (lastCurrentTimeslot) = lastStateInstance?.let { it.getData(phase) } ?: BufferBloatData(
                        -1,
                        mutableListOf(),
                        null
                )
                val (currentTimeSlot, results, phaseResult) = state.getData(phase)
                val (currentPerformanceTimeslot, performanceResults, performanceFinalResult) = state.getPerformanceData(phase)

                if(phaseResult == null) {
                    // Slot N means N samples exist and the newest is at index N-1; for example,
                    // moving from slot 2 to slot 3 reads results[2]. Only that newest sample is
                    // drawn per state change.
                    if(currentTimeSlot > 0 && currentTimeSlot > lastCurrentTimeslot) {
                        val rtt = (results[currentTimeSlot.toInt() - 1] as Number).toLong()
                        // Negative values are skipped and get no dot.
                        if(rtt >= 0) {
                            // Nanoseconds to milliseconds, e.g. 12_500_000 ns becomes 12.5 ms.
                            val rttMs = rtt / 1_000_000.0
                            counterMap.compute(rtt) { _, oldValue -> (oldValue ?: 0) + 1 }
                            val dot = dotMap.getOrPut(rtt) {
                                val circle = Circle(0.0, 0.0, 3.0, phase.getColor(false))
                                // calculatePositions reads "value" back to compute the dot's x
                                // offset.
                                circle.properties["value"] = rttMs
                                circle.properties["valueNano"] = rtt
                                circle.properties["number"] = currentTimeSlot
                                circle.setOnMouseEntered {
                                    circle.fill = phase.getColor(true)
                                }
                                circle.setOnMouseExited {
                                    circle.fill = phase.getColor(false)
                                }
                                ui.stackDots.add(circle)
                                circle
                            }
                            // A new dot starts at 3.0 and gains 0.2 on each hit, its first
                            // included, so after about 20 hits of the same RTT it is pinned at
                            // 7.0.
                            dot.radius = if(dot.radius >= 7) { 7.0 } else { dot.radius + 0.2 }

                            installTooltip(dot, getMillisStringFromNanos(rtt, 1))

                            // Flashes the dot from the highlight colour back to the normal colour
                            // on every hit, new or repeated.
                            FillTransition(
                                Duration.millis(150.0), dot, phase.getColor(true), phase.getColor(false)
                            ).apply {
                                cycleCount = 1
                                isAutoReverse = false
                            }.playFromStart()
                        }
                    }

                    when (phase) {
                        BufferBloatPhase.SATURATED_DL, BufferBloatPhase.SATURATED_UL -> {
                            // Performance data has its own slot counter, so its newest rate is at
                            // currentPerformanceTimeslot - 1. An empty list or a rate below 1
                            // shows "--".
                            val currentDataRate = if(performanceResults.isEmpty()) 0L else (performanceResults[currentPerformanceTimeslot.toInt() - 1] as Number).toLong()
                            ui.performanceCurrentValue.text = if(currentDataRate < 1) "--" else SpeedFormatter.formatSpeed(currentDataRate)
                        }
                        else -> {  }
                    }
                } else {
                    // The box-plot bar becomes visible only once the phase has a final result.
                    ui.paneBar.isVisible = true

                    // The minimum comes from the raw samples with negatives excluded, not from
                    // phaseResult.
                    val minRtt = results.map { (it as Number).toLong() }.filter { it >= 0 }.minOrNull()
                    if(minRtt != null) {
                        ui.detailsMinValue.setMillisFromNanos(minRtt, 1)
                    } else {
                        ui.detailsMinValue.text = "--"
                    }

                    ui.details10pValue.setMillisFromNullableNanos(phaseResult.getPercentile(10).getOrNull(), 1)
                    ui.detailsAvgValue.setMillisFromNullableNanos(phaseResult.mean, 1)
                    ui.details25pValue.setMillisFromNullableNanos(phaseResult.percentile25, 1)
                    ui.detailsMaxValue.setMillisFromNullableNanos(phaseResult.max, 1)
                    ui.details75pValue.setMillisFromNullableNanos(phaseResult.percentile75, 1)
                    ui.detailsMedianValue.setMillisFromNullableNanos(phaseResult.median, 1)
                    ui.details90pValue.setMillisFromNullableNanos(phaseResult.getPercentile(90).getOrNull(), 1)
                    ui.detailsJitterValue.setMillisFromNullableNanos(phaseResult.jitterAvg, 1)
                    ui.details99pValue.setMillisFromNullableNanos(phaseResult.percentile99, 1)

                    ui.performanceCurrentValue.text = "--"
                    // -1 marks an unknown result type, and each such value is shown as "--" below.
                    val (min, avg, max) = when(performanceFinalResult) {
                        is TcpDownloadResult -> listOf(performanceFinalResult.dataRateMin, performanceFinalResult.dataRateAvg, performanceFinalResult.dataRateMax)
                        is TcpUploadResult -> listOf(performanceFinalResult.dataRateMin, performanceFinalResult.dataRateAvg, performanceFinalResult.dataRateMax)
                        else -> listOf(-1L, -1L, -1L)
                    }
                    ui.performanceMinValue.text = if(min == -1L) "--" else SpeedFormatter.formatSpeed(min)
                    ui.performanceAvgValue.text = if(avg == -1L) "--" else SpeedFormatter.formatSpeed(avg)
                    ui.performanceMaxValue.text = if(max == -1L) "--" else SpeedFormatter.formatSpeed(max)
                }
            }

            // Runs for every running state, whichever phase is current, so this card rescales when
            // the shared max changes.
            calculatePositions(state)
            // Recomputed on each running state, so the flag clears again once this phase has no
            // failures.
            ui.cardPane.card.pseudoClassStateChanged(BufferBloatConstants.FAILURE, state.failuresForPhase(phase).isNotEmpty())
            return
        }
        // Only RUNNING is cleared here; FAILURE and everything drawn stay as they were.
        ui.cardPane.card.pseudoClassStateChanged(BufferBloatConstants.RUNNING, false)
    }

    private fun calculatePositions(state: BufferBloatState) {
        // The dot stack's width is used as the full scale for dots, labels and bar alike.
        val width = ui.stackDots.width
        val (min, max) = state.getMinMax()
        // Positions follow x = width * ms / maxMs. For example, with width 400 and max 80 ms, a 20
        // ms dot gets x 100.
        val maxMs = max / 1_000_000.0

        ui.stackDots.children.forEach { nd ->
            if(nd is Circle) {
                val ms = nd.properties["value"] as? Double
                if(ms != null) {
                    val x = width * ms / maxMs
                    // Each dot is shifted left by its own radius, so larger dots move further
                    // left.
                    nd.translateX = x - nd.radius
                }
            }
        }

        // Labels are set only for a real range; a negative min, a zero max, or a min equal to max
        // leaves them as they are.
        if(min >= 0 && max > 0 && min != max) {
            ui.paneLine.setLineColor()
            if(ui.stackLabels.children.isEmpty()) {
                ui.stackLabels.createLabelNodes()
            }
            // Five tick labels sit at 0, 1/4, 1/2, 3/4 and the full max; with max 80 ms they read
            // 0, 20, 40, 60 and 80 ms.
            for(i in 0..4) {
                ((ui.stackLabels.children[i] as? VBox)?.also { vBox ->
                    ((vBox.properties["label"] as? Label)?.also { label ->
                        when(i) {
                            0 -> label.text = "0 ms"
                            4 -> {
                                label.setMillisFromNanos(max, 0)
                                // The last label is pushed right so it ends at the full width.
                                vBox.translateX = width - vBox.width
                            }
                            else -> {
                                // Long arithmetic, so fractions of a nanosecond are truncated
                                // before formatting.
                                val value = max * i / 4
                                label.setMillisFromNanos(value, 1)

                                val ms = maxMs * i / 4
                                // Since ms is maxMs * i / 4, x reduces to width * i / 4.
                                val x = width * ms / maxMs
                                // Offset is taken from the half width; with width 400 and i = 1, x
                                // is 100 and translateX is -100.
                                vBox.translateX = x - width / 2.0
                            }
                        }
                    })
                })
            }
        }
        (ui.paneBar.properties["BarNodes"] as? BufferBloatBarNodes)?.also { nodes ->
            val (_, results, phaseResult) = state.getData(phase)

            // The bar is laid out only once the phase has a result; before that its nodes keep
            // their last positions.
            if(phaseResult != null) {
                // Low whisker: the 10th percentile, else the smallest non-negative sample, else 0
                // ms.
                val min = phaseResult.getPercentile(10).getOrNull()?.let { it / 1_000_000.0 }
                    ?: results.map { (it as Number).toLong() }.filter { it >= 0 }.minOrNull()?.let { it / 1_000_000.0 }
                    ?: 0.0

                // High whisker: the 90th percentile, else the result's max, else 0 ms.
                val max = phaseResult.getPercentile(90).getOrNull()?.let { it / 1_000_000.0 }
                    ?: phaseResult.max?.let { it / 1_000_000.0 }
                    ?: 0.0

                val quartile25 = phaseResult.percentile25?.let { it / 1_000_000.0 } ?: 0.0
                val quartile75 = phaseResult.percentile75?.let { it / 1_000_000.0 } ?: 0.0
                val median = phaseResult.median?.let { it / 1_000_000.0 } ?: 0.0

                // Vertical lines get the same start and end x.
                nodes.min.startX = width * min / maxMs
                nodes.min.endX = nodes.min.startX

                nodes.max.startX = width * max / maxMs
                nodes.max.endX = nodes.max.startX

                nodes.minMaxConnector.startX = nodes.min.startX
                nodes.minMaxConnector.endX = nodes.max.startX

                // The box spans the 25th to 75th percentile. With width 400, max 80 ms, and
                // quartiles of 20 and 40 ms, x is 100 and the width is 100.
                nodes.percentileRect.x = width * quartile25 / maxMs
                nodes.percentileRect.width = (width * quartile75 / maxMs) - nodes.percentileRect.x

                nodes.median.startX = width * median / maxMs
                nodes.median.endX = nodes.median.startX
            }
        }
    }
}
