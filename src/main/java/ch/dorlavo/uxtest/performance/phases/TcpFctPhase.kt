/*
 * Runs the TCP first-connect-time step of a performance measurement: prepare checks that the state
 * has config, results and details, then start shows a progress message, runs a
 * TcpFirstConnectMeasurement built from the config and records the result. The result object goes
 * to state.results and a millisecond value goes to state.details, after which stateUpdate
 * publishes the state. Exceptions from the measurement are caught and passed to fail as a
 * PhaseFailure.
 */
package ch.dorlavo.uxtest.performance.phases

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.tcp.TcpFirstConnectMeasurement
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.PhaseFailure
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.res.translate
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class TcpFctPhase(stateUpdate: (MeasurementState<PerformancePhase>) -> Unit, messageUpdate: (String) -> Unit) :
    MeasurementPhaseRunner<PerformancePhase, PerformanceState>(stateUpdate, messageUpdate), KoinComponent {


    private val logger: Logger by lazy { createLogger(this) }

    private val resource: Resource by inject()

    override fun prepare(state: PerformanceState) {
        // start uses all three parts, and a missing one is reported as fatal, unlike the
        // measurement failures in start, which leave isFatal unset.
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
        // In a multi-run series the translated loop text (for example loop 2 of 5) is trimmed and
        // joined by one space before the FCT text with the series and test id; otherwise only the
        // FCT text is sent.
        messageUpdate(
            (if (state.isMultiMeasurement)
                "${
                    translate(
                        "measurement.multirun",
                        resource
                    ).format(state.currentLoop, state.totalLoops).trim()
                } " else "") +
                    translate("measurement.fct", resource).format(
                        state.config!!.testSeriesId,
                        state.config!!.testId
                    )
        )

        logger.info("FCT tests start.")
        try {
            val measurement = TcpFirstConnectMeasurement(state.config!!)

            measurement.prepareMeasurement()
            measurement.runMeasurement()

            val result = measurement.result

            // Integer division truncates, so 45_678_901 ns is stored as 45 under fctResult, while
            // the result object in state.results keeps nanoseconds.
            state.results?.fctResult = result
            // first connect time is given in nanoseconds, stored in milliseconds
            state.details?.putLong("fctResult", result.firstConnectTime.div(1_000_000))

            stateUpdate(state)
        } catch (e: PerformanceException) {
            // A PerformanceException gets its own detail key; any other Exception falls to the
            // next catch with the .other key, so the order of the catches matters.
            fail(
                PhaseFailure(
                    state.currentPhase,
                    "FCT --> PerformanceException: ${e.message}",
                    e,
                    detailMessageKey = "measurement.performance.failure.tcp.fct"
                )
            )
        } catch (e: Exception) {
            fail(
                PhaseFailure(
                    state.currentPhase,
                    "FCT --> Other Exception: ${e.message}",
                    e,
                    detailMessageKey = "measurement.performance.failure.tcp.fct.other",
                )
            )
        }
        logger.info("FCT tests done.")
    }
}
