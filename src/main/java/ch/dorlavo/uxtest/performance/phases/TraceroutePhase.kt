/*
 * Runs the traceroute step of a performance measurement. prepare fails fatally unless config,
 * results and details are all set, and start relies on that check because it dereferences config
 * with !!.
 */
package ch.dorlavo.uxtest.performance.phases

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.uxtest.measurement.MeasurementPhase
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.PhaseFailure
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.TracerouteService
import org.apache.logging.log4j.Logger
import org.koin.core.component.inject

class TraceroutePhase(
    stateUpdate: (MeasurementState<PerformancePhase>) -> Unit,
    messageUpdate: (String) -> Unit
) : MeasurementPhaseRunner<PerformancePhase, PerformanceState>(stateUpdate, messageUpdate) {

    private val logger by lazy { this.createLogger() }
    /**
     * The traceroute work is resolved through Koin injection instead of being passed in through
     * the constructor.
     */
    private val traceroute: TracerouteService by inject()
    private val resource by inject<Resource>()

    override fun prepare(state: PerformanceState) {
        // Each of the three values is checked; the failure carries a translation key for its
        // detail text.
        if (
            state.config == null
            || state.results == null
            || state.details == null
        ) fail(
            PhaseFailure(
                state.currentPhase, "Invalid measurement setup.",
                detailMessageKey = "measurement.failure.invalidSetup",
                isFatal = true
            )
        )
    }

    /**
     * In a multi-run, the loop counter is formatted (for example 2 of 5), trimmed and given one
     * trailing space. A single run gets no prefix.
     */
    override suspend fun start(state: PerformanceState) {
        // Setup
        val prefix = if (state.isMultiMeasurement) "${
            translate("measurement.multirun", resource)
                .format(state.currentLoop, state.totalLoops)
                .trim()
        } " else ""
        // The message names the test series and the test.
        messageUpdate(
            prefix + translate("measurement.traceroute", resource)
                .format(state.config!!.testSeriesId, state.config!!.testId)
        )

        // Perform traceroute
        logger.info("Traceroute tests start.")
        // This runner and stateUpdate are handed over so the service can report phase state as it
        // goes.
        traceroute.traceRouteForPerformance(this, stateUpdate, state)
        logger.info("Traceroute tests done.")
    }

}
