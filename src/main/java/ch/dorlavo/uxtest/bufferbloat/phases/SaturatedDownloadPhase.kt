/*
 * Runs the download-saturated ping stage of a buffer bloat measurement: it posts a progress
 * message, attaches a listener that streams ping round-trip times, download rates and byte counts
 * into the shared BufferBloatState, runs the measurement, then copies the combined result into
 * that state. Every listener callback and the final result push the same mutable state object
 * through stateUpdate. A PerformanceException or any other Exception is turned into a PhaseFailure
 * passed to fail, each with its own translation key.
 */
package ch.dorlavo.uxtest.bufferbloat.phases

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.bufferbloat.BufferBloatListener
import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.bufferbloat.BufferBloatState
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.PhaseFailure
import ch.dorlavo.uxtest.res.translate
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import org.apache.logging.log4j.Logger
import org.koin.core.component.inject

class SaturatedDownloadPhase(
    stateUpdate: (state: MeasurementState<BufferBloatPhase>) -> Unit,
    messageUpdate: (msg: String) -> Unit
) : MeasurementPhaseRunner<BufferBloatPhase, BufferBloatState>(
    stateUpdate, messageUpdate
) {
    private val logger: Logger by lazy { createLogger(this) }
    private val resource: Resource by inject()

    override suspend fun start(state: BufferBloatState) {
        // The "unknown" fallback is used only in the log line; the user message below omits the
        // type instead.
        val type = state.config?.type ?: "unknown"
        logger.info("BufferBloat: Running saturated $type ping measurement with download traffic.")

        // For a multi-run, the translated pattern is filled with currentLoop and totalLoops,
        // trimmed, and given one trailing space so it sits before the main message; a single run
        // adds nothing.
        val multiStatus = if (state.isMultiMeasurement) {
            String.format(
                translate("measurement.bufferBloat.multirun", resource),
                state.currentLoop, state.totalLoops
            ).trim() + " "
        } else ""

        messageUpdate(
            "$multiStatus" + String.format(
                translate("measurement.bufferBloat.saturatedDown", resource),
                state.series ?: "-", state.measurement ?: "-",
                state.config?.type?.let { "$it " } ?: ""
            )
        )

        try {
            // Without a bufferBloat the phase ends here with neither a result nor a failure.
            val bufferBloat = state.bufferBloat ?: return

            bufferBloat.setListener(object : BufferBloatListener() {
                override fun notifyPings(count: Long, rtt: Long) {
                    // Each ping appends its rtt, while count is replaced by the reported total.
                    state.pingDownloadRttResults.add(rtt)
                    state.pingDownloadCount = count
                    stateUpdate(state)
                }

                override fun notifyDownloadDataRate(dataRate: Long) {
                    // A negative rate is stored as 0, so a report of -5 adds 0; each report
                    // advances the time slot by one.
                    state.tcpDownloadResults.add(if (dataRate > 0) dataRate else 0)
                    state.tcpDownloadTimeSlot++
                    stateUpdate(state)
                }

                override fun notifyDownloadBytes(bytes: Long) {
                    // Byte reports add up to a running total.
                    state.tcpDownloadBytes += bytes
                    stateUpdate(state)
                }
            })

            delay(250.milliseconds)
            bufferBloat.runSaturatedDownloadMeasurement()
            delay(250.milliseconds)

            // Read only after runSaturatedDownloadMeasurement has returned.
            state.saturatedDownload = bufferBloat.combinedResult.saturatedDownload
            stateUpdate(state)
            delay(250.milliseconds)
        } catch (pe: PerformanceException) {
            fail(
                PhaseFailure(
                    state.currentPhase,
                    "Saturated Pings (Download) --> PerformanceException: ${pe.message}",
                    pe, "measurement.bufferBloat.failure.saturatedDown"
                )
            )
        } catch (e: Exception) {
            fail(
                PhaseFailure(
                    state.currentPhase,
                    "Saturated Pings (Download) --> Other Exception: ${e.message}",
                    e, "measurement.bufferBloat.failure.saturatedDown.other"
                )
            )
        }
    }
}
