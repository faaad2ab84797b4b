package ch.dorlavo.uxtest.performance.phases

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.PerformancePhaseContent
import ch.dorlavo.uxtest.measurement.PhaseFailure
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.PerformanceDBService
import ch.dorlavo.uxtest.services.SettingsService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.logging.log4j.Logger
import org.koin.core.component.inject

/**
 * The phase when all steps of a measurement are completed
 * Persists the results to the database and updates the performance series settings
 */
internal class DonePhase(stateUpdate: (MeasurementState<PerformancePhase>) -> Unit, messageUpdate: (String) -> Unit) :
    MeasurementPhaseRunner<PerformancePhase, PerformanceState>(stateUpdate, messageUpdate) {

    private val logger: Logger by lazy { createLogger() }
    private val phaseContent: PerformancePhaseContent by inject()
    private val resource: Resource by inject()
    private val settingsService: SettingsService by inject()
    private val dbService: PerformanceDBService by inject()

    /**
     * lifecycle function: checks if all relevant data for writing the results is available
     */
    override fun prepare(state: PerformanceState) {
        // start() dereferences config, results and details with !!, so it depends on this fatal
        // check.
        if (state.config == null || state.results == null || state.details == null) {
            val failure = PhaseFailure(
                state.currentPhase,
                "Invalid measurement setup.",
                detailMessageKey = "measurement.failure.invalidSetup",
                isFatal = true
            )
            fail(failure)
        }
    }

    /**
     * lifecycle function: persists the result to the database and updates the performance series settings
     */
    override suspend fun start(state: PerformanceState) {

        // build info message to display
        var infoMessage = ""
        if (state.isMultiMeasurement) {
            val loop = String.format(translate("measurement.multirun", resource), state.currentLoop, state.totalLoops)
            infoMessage = "${loop.trim()} "
        }
        val persist = String.format(
            translate("measurement.persist", resource),
            state.config!!.testSeriesId,
            state.config!!.testId
        )
        infoMessage += persist
        messageUpdate(infoMessage)

        // The series settings are updated before the result is written, so they stay updated even
        // when persisting fails.
        withContext(Dispatchers.Default) {
            // toLong() throws on a non-numeric id, and this block sits outside the try below, so
            // such an exception is not caught by the persist handler.
            val seriesId = state.config!!.testSeriesId.toLong()
            val testId = state.config!!.testId.toLong()
            settingsService.updatePerformanceSeries(seriesId, testId)
            logger.info("Completed Measurement with Id: $seriesId.$testId")
        }

        // set the last executed phase of this measurement
        // (or the active phase, if the measurement didn't execute any phases earlier on i.e. it was aborted)
        state.details?.putString("lastPhase", state.lastPhase?.phaseName ?: state.currentPhase.phaseName)

        // persist result
        try {
            dbService.addResult(state.details!!)
            state.persisted = true

            // check for tracerouteData details & prepare the trace route saving by getting the performance result id
            val trString = state.details?.getString("tracerouteData")
            // A trace route id is only resolved when both the serialized data and the result
            // object exist.
            if (!trString.isNullOrEmpty() && state.results!!.traceRouteResult != null) {
                // The id may be absent from details after the insert; it is then looked up by
                // series and test id, and may still be null when passed on.
                var performanceResultId = state.details!!.getNullableLong("id")
                if (performanceResultId == null) {
                    performanceResultId = dbService.getResult(state.config!!.testSeriesId.toLong(), state.config!!.testId.toLong())?.getNullableLong("id")
                }
                phaseContent.traceRouteResultId = performanceResultId
            }
        } catch (e: Exception) {
            state.persisted = false
            logger.error("Something went wrong while persisting a measurement result: ${e.message}", e)
        } finally {
            // Publishes the state on success and failure alike, so listeners always see the final
            // persisted flag.
            stateUpdate(state)
        }
    }
}
