/*
 * Runs the TCP round-trip-time step: prepare checks config, results and details, then start shows
 * a progress message, runs a TcpResponseTimeMeasurement with the config's testPort forced to -1,
 * and records the final statistics. While the measurement runs, a listener copies each
 * intermediate result into state.intermediateResults and publishes it through stateUpdate until a
 * final result exists. The final result is written to both the intermediate and final results, and
 * to state.details as millisecond and nanosecond values. The configured port is put back in
 * finally, and exceptions are caught and passed to fail.
 */
package ch.dorlavo.uxtest.performance.phases

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.tcp.TcpResponseTimeMeasurement
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.PhaseFailure
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.res.translate
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class TcpRttPhase(stateUpdate: (MeasurementState<PerformancePhase>) -> Unit, messageUpdate: (String) -> Unit) :
    MeasurementPhaseRunner<PerformancePhase, PerformanceState>(stateUpdate, messageUpdate), KoinComponent {


    private val logger: Logger by lazy { createLogger(this) }

    private val resource: Resource by inject()

    override fun prepare(state: PerformanceState) {
        // A missing part is reported as fatal; start dereferences config with !!, including
        // outside its try block when it builds the message.
        if (state.config == null || state.results == null || state.details == null)
            fail(
                PhaseFailure(
                    state.currentPhase,
                    "Invalid measurement setup.",
                    detailMessageKey = "measurement.failure.invalidSetup",
                    isFatal = true
                )
            )
    }

    override suspend fun start(state: PerformanceState) {
        messageUpdate(
            (if (state.isMultiMeasurement)
                "${
                    translate(
                        "measurement.multirun",
                        resource
                    ).format(state.currentLoop, state.totalLoops).trim()
                } " else "") +
                    translate("measurement.rtt", resource).format(
                        state.config!!.testSeriesId,
                        state.config!!.testId
                    )
        )

        logger.info("RTT tests start.")
        // temporarily set port to -1, overriding the configured value
        val tmpPort = state.config!!.testPort
        // The value saved in tmpPort is restored after a successful run and again in finally, so
        // the config gets its port back whether the run ends normally or through an exception.
        state.config!!.testPort = -1

        try {
            val measurement = TcpResponseTimeMeasurement(state.config!!)

            measurement.setListener { ping, r ->
                if (state.results?.rttResult == null) {
                    logger.debug(Supplier { "Received intermediate TCP RTT result #$ping" })
                    state.intermediateResults?.rttCount = ping
                    state.intermediateResults?.rttResult = r
                    stateUpdate(state)
                } else {
                    logger.debug(Supplier { "Ignoring intermediate TCP RTT result #$ping. The final result is already present." })
                }
            }

            measurement.prepareMeasurement()
            measurement.runMeasurement()

            val result = measurement.result

            // Writing the final result into intermediateResults keeps both views equal; this
            // happens before results.rttResult is set, and that field is what the listener checks.
            state.intermediateResults?.rttResult = result
            state.results?.rttResult = result
            // reset port to configured value
            state.config!!.testPort = tmpPort
            state.details?.apply {
                // Integer division truncates, so 12_345_678 ns gives 12 ms for rttAverage, while
                // the .nano keys below keep the exact 12_345_678.
                putLong("rttAverage", result.rttAvg.div(1_000_000))
                putLong("rttMinimum", result.rttMin.div(1_000_000))
                putLong("rttMaximum", result.rttMax.div(1_000_000))
                // store also nanosecond precision of detailed results
                putLong("rttAverage.nano", result.rttAvg)
                putLong("rttMinimum.nano", result.rttMin)
                putLong("rttMaximum.nano", result.rttMax)
                putLong("rttJitterAvg.nano", result.jitterAvg)
                putLong("rttJitterMin.nano", result.jitterMin)
                putLong("rttJitterMax.nano", result.jitterMax)
                putLong("rttPacketsSend", result.pingCount)
                putLong("rttPacketsLost", result.lostPackets)
            }

            stateUpdate(state)
        } catch (e: PerformanceException) {
            // PerformanceException must be caught before Exception to get the tcp.rtt detail key;
            // neither catch sets isFatal.
            fail(
                PhaseFailure(
                    state.currentPhase,
                    "RTT --> PerformanceException: ${e.message}",
                    e,
                    detailMessageKey = "measurement.performance.failure.tcp.rtt"
                )
            )
        } catch (e: Exception) {
            fail(
                PhaseFailure(
                    state.currentPhase,
                    "RTT --> Other Exception: ${e.message}",
                    e,
                    detailMessageKey = "measurement.performance.failure.tcp.rtt.other",
                )
            )
        } finally {
            // reset port to configured value
            state.config!!.testPort = tmpPort
        }
        logger.info("RTT tests done.")
    }
}
