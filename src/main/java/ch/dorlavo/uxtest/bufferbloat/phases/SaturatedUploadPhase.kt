/*
 * Runs the saturated-upload step of a buffer bloat measurement, first publishing a localized
 * progress message. It then registers a listener that feeds ping round-trip times, upload data
 * rates and uploaded bytes into the shared BufferBloatState. It runs the upload measurement and
 * copies the combined result into that state. Every callback mutates the same state object and
 * pushes it through stateUpdate. Exceptions end the phase through fail with a PhaseFailure.
 */
package ch.dorlavo.uxtest.bufferbloat.phases

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.bufferbloat.BufferBloatListener
import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.bufferbloat.BufferBloatState
import ch.dorlavo.uxtest.measurement.MeasurementPhase
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.PhaseFailure
import ch.dorlavo.uxtest.res.translate
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SaturatedUploadPhase(
    stateUpdate: (MeasurementState<BufferBloatPhase>) -> Unit,
    messageUpdate: (String) -> Unit,
) : MeasurementPhaseRunner<BufferBloatPhase, BufferBloatState>(
    stateUpdate,
    messageUpdate
), KoinComponent {

    private val logger by lazy { createLogger() }

    private val resource by inject<Resource>()

    override suspend fun start(state: BufferBloatState) {
        logger.info("BufferBloat: Running saturated ${state.config?.type ?: "unknown"} ping measurement with upload traffic.")

        // The prefix appears only for multi-run measurements, e.g. loop 2 of 5. It is trimmed and
        // then given one trailing space so it joins the main message cleanly.
        val prefix = if (state.isMultiMeasurement) {
            val msg = translate(
                "measurement.bufferBloat.multirun",
                resource
            )
            "${msg.format(state.currentLoop, state.totalLoops).trim()} "
        } else ""

        val msg = translate(
            "measurement.bufferBloat.saturatedUp",
            resource
        )
        // A missing series or measurement is shown as "-". The config type gets a trailing space,
        // or becomes empty when absent, so the sentence never holds a double gap.
        val message = "$prefix${msg.format(state.series ?: "-", state.measurement ?: "-", state.config?.type?.let { "$it " } ?: "")}"
        messageUpdate(message)

        // Without a bufferBloat engine the phase returns after the message, without calling fail
        // and leaving saturatedUpload unset.
        val bufferBloat = state.bufferBloat
            ?: return

        try {
            // The listener is set before the run so that samples emitted during it reach the
            // state.
            bufferBloat.setListener(object : BufferBloatListener() {
                override fun notifyPings(count: Long, rtt: Long) {
                    state.pingUploadRttResults.add(rtt)
                    state.pingUploadCount = count
                    stateUpdate(state)
                }

                override fun notifyUploadDataRate(dataRate: Long) {
                    // Negative rates are stored as 0, and tcpUploadTimeSlot counts one slot per
                    // rate sample.
                    state.tcpUploadResults.add(if (dataRate > 0) dataRate else 0)
                    state.tcpUploadTimeSlot += 1
                    stateUpdate(state)
                }

                override fun notifyUploadBytes(bytes: Long) {
                    state.tcpUploadBytes += bytes
                    stateUpdate(state)
                }
            })

            delay(250.milliseconds)

            bufferBloat.runSaturatedUploadMeasurement()

            delay(250.milliseconds)

            // The result is read only after runSaturatedUploadMeasurement has returned.
            state.saturatedUpload = bufferBloat.combinedResult.saturatedUpload

            stateUpdate(state)

            delay(250.milliseconds)

        } catch (e: PerformanceException) {
            // PerformanceException is matched first, so it gets its own detail message key; all
            // other exceptions use the ".other" key.
            fail(
                PhaseFailure(
                    phase = state.currentPhase as MeasurementPhase,
                    logMessage = "Saturated Pings (Upload) --> PerformanceException: ${e.message}",
                    exception = e,
                    detailMessageKey = "measurement.bufferBloat.failure.saturatedUp",
                )
            )
        } catch (e: Exception) {
            fail(
                PhaseFailure(
                    phase = state.currentPhase as MeasurementPhase,
                    logMessage = "Saturated Pings (Upload) --> Other Exception: ${e.message}",
                    exception = e,
                    detailMessageKey = "measurement.bufferBloat.failure.saturatedUp.other",
                )
            )
        }
    }
}
