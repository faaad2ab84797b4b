/*
 * Runs the TCP download step of a performance test and writes its outcome into the shared
 * PerformanceState. prepare reports a fatal PhaseFailure when config, results or details is
 * missing, and start then relies on config being set. start posts a status message, streams
 * per-slot data rates into the state through a listener, and starts a traceroute alongside the
 * transfer. When the measurement finishes, it copies the totals into the results and the details
 * map. Any exception becomes a PhaseFailure instead of escaping.
 */
package ch.dorlavo.uxtest.performance.phases

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.tcp.TcpDownloadMeasurement
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.PhaseFailure
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.TracerouteService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Locale

class TcpDownloadPhase(
    stateUpdate: (state: MeasurementState<PerformancePhase>) -> Unit,
    messageUpdate: (message: String) -> Unit,
    private val defaultDispatcher: CoroutineContext = Dispatchers.Default,
) : MeasurementPhaseRunner<PerformancePhase, PerformanceState>(stateUpdate, messageUpdate), KoinComponent {
    private val logger by lazy { createLogger(this) }

    private val traceroute: TracerouteService by inject()
    private val resource: Resource by inject()

    /**
     * All three fields are checked together, so one null is enough to give the single fatal
     * "invalidSetup" failure.
     */
    override fun prepare(state: PerformanceState) {
        // Validate setup
        if (state.config == null || state.results == null || state.details == null) {
            fail(
                PhaseFailure(
                    state.currentPhase,
                    "Invalid measurement setup.",
                    detailMessageKey = "measurement.failure.invalidSetup",
                    isFatal = true
                )
            )
        }
    }

    override suspend fun start(state: PerformanceState) {

        // The translated loop text is trimmed and then given one trailing space so it joins the
        // download message cleanly, for example "Run 2 of 3 " followed by the message; for a
        // single run the prefix is empty.
        val multiStatus = if (state.isMultiMeasurement) {
            "${translate("measurement.multirun", resource).format(state.currentLoop, state.totalLoops).trim()} "
        } else ""

        // The non-null assertions on config depend on prepare having passed its validation first.
        messageUpdate(multiStatus +
                translate("measurement.down", resource).format(state.config!!.testSeriesId, state.config!!.testId))
        logger.info("Download tests start.")
        try {
            val measurement = TcpDownloadMeasurement(state.config!!)
            // Each callback counts as one time slot: rates of zero or below are stored as 0, the
            // slot counter moves forward by one, and stateUpdate runs so listeners see live
            // progress.
            measurement.setDataRateListener { bits ->
                state.tcpDownloadResults.add(if (bits <= 0) 0 else bits)
                state.tcpDownloadTimeSlot += 1
                stateUpdate(state)
            }
            measurement.prepareMeasurement()
            delay(250.toDuration(DurationUnit.MILLISECONDS))
            // Trigger Traceroute
            launchTracerouteCheck(state)
            measurement.runMeasurement()

            // Set results
            val result = measurement.result
            state.apply {
                results?.setDownloadResult(result)
                tcpDownloadBytes = result.allTransferredBytes
            }
            state.details?.apply {
                putLong("downloadAverage", result.dataRateAvg)
                putLong("downloadMaximum", result.dataRateMax)
                putLong("downloadMinimum", result.dataRateMin)
                putLong("downloadedBytes", result.allTransferredBytes)
                // Locale.ENGLISH keeps the stream count in ASCII digits whatever the default
                // locale is.
                putString(
                    "downloadStreamInfo",
                    String.format(Locale.ENGLISH, "%d", result.streamResults.size)
                )
                putString(
                    "deviceIP",
                    result.config.remoteValues.localIp4
                )
                putString(
                    "externalIP",
                    result.config.remoteValues.publicIp
                )
                putString(
                    "testServerIP",
                    result.config.remoteValues.serverIp
                )
                // This is built from every per-slot rate that the listener collected during the
                // run.
                putString(
                    "downloadResults",
                    state.resultsAsString(state.tcpDownloadResults)
                )
            }
            stateUpdate(state)
        } catch (e: PerformanceException) {
            fail(
                PhaseFailure(
                    state.currentPhase,
                    "DOWNLOAD --> PerformanceException: ${e.message}",
                    e,
                    detailMessageKey = "measurement.performance.failure.tcp.down"
                )
            )
        } catch (e: Exception) {
            fail(
                PhaseFailure(
                    state.currentPhase,
                    "DOWNLOAD --> Other Exception: ${e.message}",
                    e,
                    detailMessageKey = "measurement.performance.failure.tcp.down.other"
                )
            )
        }
        // This line is logged after success and after a handled failure alike.
        logger.info("Download tests done.")
    }

    /**
     * The returned Job lets a caller cancel or join the traceroute, but start ignores it.
     */
    private fun launchTracerouteCheck(
        state: PerformanceState
    ): Job {
        return launch(defaultDispatcher) {
            logger.info("Trigger Traceroute.")
            traceroute.traceRouteForPerformance(this@TcpDownloadPhase, null, state)
            logger.info("Traceroute done.")
        }
    }
}
