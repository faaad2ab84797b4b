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

import kotlinx.coroutines.delay

import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlin.time.Duration.Companion.milliseconds

/**
 * A phase that runs an unsaturated ping measurement on the BufferBloat test.
 *
 * @param stateUpdate A lambda used to update the state of the overall BufferBloat measurement.
 * @param messageUpdate A lambda used to send messages about test progress.
 */
class UnsaturatedPhase(
    stateUpdate: (MeasurementState<BufferBloatPhase>) -> Unit,
    messageUpdate: (String) -> Unit
) : MeasurementPhaseRunner<BufferBloatPhase, BufferBloatState>(stateUpdate, messageUpdate), KoinComponent {

    /** Logger used for logging. */
    private val logger: Logger by lazy { createLogger() }

    /** The resource provider to inject. */
    private val resource: Resource by inject()

    override suspend fun start(state: BufferBloatState) {
        logger.info("BufferBloat: Running unsaturated ${state.config?.type ?: "unknown"} ping measurement.")
        val multiStatus = if (state.isMultiMeasurement) {
            // Trimmed, then one space is appended so it joins the phase text; it is empty for
            // single runs.
            String.format(translate("measurement.bufferBloat.multirun", resource), state.currentLoop, state.totalLoops).trim() + " "
        } else {
            ""
        }
        val unsaturatedFormat = translate("measurement.bufferBloat.unsaturated", resource)
        // The type gets its trailing space only when present, so an absent type leaves no double
        // space.
        val formattedUnsaturatedFormat = String.format(unsaturatedFormat, state.series ?: "-", state.measurement ?: "-", state.config?.type?.let { "$it " } ?: "")
        messageUpdate("$multiStatus$formattedUnsaturatedFormat")

        try {
            // With no buffer bloat object the phase returns without measuring, failing or
            // publishing state; only the progress message has gone out.
            state.bufferBloat?.let { bufferBloat ->
                bufferBloat.listener = object : BufferBloatListener() {
                    // Called once per ping: each RTT is appended, the count is overwritten, and
                    // the whole state is republished, so listeners see every ping.
                    override fun notifyPings(count: Long, rtt: Long) {
                        state.pingRttResults.add(rtt)
                        state.pingCount = count
                        stateUpdate(state)
                    }
                }
                // wait a bit before starting the measurement
                delay(250.milliseconds)
                // The listener is attached before this call so pings from the run reach the state.
                bufferBloat.runUnsaturatedMeasurement()
                // wait a bit before reading the result
                delay(250.milliseconds)
                state.unsaturated = bufferBloat.combinedResult.unsaturated
                stateUpdate(state)
                // wait a bit after publishing the state
                delay(250.milliseconds)
            } ?: return // nothing to measure without a buffer bloat object
        } catch (pe: PerformanceException) {
            // PerformanceException is checked before the general Exception clause so it keeps its
            // own translation key.
            fail(
                PhaseFailure(
                    phase = state.currentPhase,
                    logMessage = "Unsaturated Pings --> PerformanceException: ${pe.message}",
                    exception = pe,
                    detailMessageKey = "measurement.bufferBloat.failure.unsaturated"
                )
            )
        } catch (e: Exception) {
            fail(
                PhaseFailure(
                    phase = state.currentPhase,
                    logMessage = "Unsaturated Pings --> Other Exception: ${e.message}",
                    exception = e,
                    detailMessageKey = "measurement.bufferBloat.failure.unsaturated.other"
                )
            )
        }
    }
}
