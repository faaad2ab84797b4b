/*
 * Finishes a buffer bloat run by storing the series and measurement numbers in the settings and
 * then adding the collected result to the database. prepare checks that config, bufferBloat,
 * series and measurement are all set. start depends on series and measurement, because it converts
 * them with non-null assertions. A local cancelled flag links the steps: a failed settings write
 * skips the database insert, and a failed or rejected insert also sets it. The flag decides
 * state.persisted and which final message the user sees, and stateUpdate is called with the state
 * just before that message.
 */
package ch.dorlavo.uxtest.bufferbloat.phases

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.bufferbloat.BufferBloatState
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.PhaseFailure
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.BufferBloatDBService
import ch.dorlavo.uxtest.services.SettingsService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.logging.log4j.Logger
import org.koin.core.component.inject
import kotlin.coroutines.CoroutineContext

class DonePhase(
    stateUpdate: (MeasurementState<BufferBloatPhase>) -> Unit,
    messageUpdate: (String) -> Unit,
    private val defaultDispatcher: CoroutineContext = Dispatchers.Default
) : MeasurementPhaseRunner<BufferBloatPhase, BufferBloatState>(stateUpdate, messageUpdate) {

    private val logger: Logger by lazy { createLogger(this) }
    /**
     * The resource bundle, settings service and database service are taken from Koin through
     * inject, not passed to the constructor.
     */
    private val resource: Resource by inject()
    private val settingsService by inject<SettingsService>()
    private val dbService: BufferBloatDBService by inject()

    override fun prepare(state: BufferBloatState) {
        // Any missing field causes a fatal failure with the invalid-setup key before start can run
        // into a null assertion.
        if (state.config == null || state.bufferBloat == null || state.series == null || state.measurement == null) {
            fail(
                PhaseFailure(
                    phase = state.currentPhase,
                    logMessage = "Invalid measurement setup.",
                    detailMessageKey = "measurement.failure.invalidSetup",
                    isFatal = true
                )
            )
        }
    }

    override suspend fun start(state: BufferBloatState) {
        logger.info("BufferBloat: Entering final phase for ${state.config?.type ?: "unknown"} ping measurement.")
        // For a multi-run the translated loop text, for example filled with loop 2 of 5, is
        // trimmed and given one trailing space so it joins the message. Single runs get an empty
        // prefix.
        val multi: String =
            if (state.isMultiMeasurement) {
                String.format(
                    translate("measurement.bufferBloat.multirun", resource),
                    state.currentLoop,state.totalLoops
                ).trim() + " "
            } else {
                ""
            }
        messageUpdate(multi + String.format(translate("measurement.bufferBloat.done", resource), state.series ?: "-", state.measurement ?: "-"))
        var cancelled = false

        // The settings write runs on defaultDispatcher, which the constructor lets callers
        // replace.
        withContext(defaultDispatcher) {
            // persist the current series and measurement numbers in the settings
            val series = state.series!!.toLong()
            val measurement = state.measurement!!.toLong()
            val dbWrite = settingsService.updateBufferBloatSeries(series, measurement)
            if (dbWrite)
                logger.info("Completed measurement $series.$measurement.")
            else {
                logger.warn("Couldn't store the current series and measurement numbers $series.$measurement.")
                // A rejected settings write sets cancelled, so the result is never added to the
                // database.
                cancelled = true
            }
        }
        // record the last executed phase in the result details
        state.dbBufferBloatResult?.apply {
            // Falls back to the current phase name when no last phase was recorded.
            details["lastPhase"] = state.lastPhase?.phaseName ?: state.currentPhase.phaseName
        }
        if (!cancelled)
            try {
                // add the complete result to database but only save if everything went as expected
                cancelled = !dbService.addResult(state.dbBufferBloatResult!!)
                state.persisted = !cancelled
            } catch (e: PerformanceException) {
                val msg = "Done --> PerformanceException: " + e.message
                fail(
                    PhaseFailure(
                        phase = state.currentPhase,
                        logMessage = msg,
                        exception = e,
                        detailMessageKey = "measurement.bufferBloat.failure.done"
                    )
                )
                cancelled = true
            } catch (e: Exception) {
                val msg = "Done --> Other Exception: " + e.message
                fail(
                    PhaseFailure(
                        phase = state.currentPhase,
                        logMessage = msg,
                        exception = e,
                        detailMessageKey = "measurement.bufferBloat.failure.done.other"
                    )
                )
                cancelled = true
            }
        // Set again here so persisted is also false when the settings write failed and the insert
        // block never ran.
        state.persisted = !cancelled
        stateUpdate(state)
        // Both final messages take the same prefix and the same series and measurement values,
        // with "-" standing in for a null.
        if (cancelled)
            messageUpdate(multi + String.format(translate("measurement.bufferBloat.done.failed", resource), state.series ?: "-", state.measurement ?: "-"))
        else
            messageUpdate(multi + String.format(translate("measurement.bufferBloat.done.done", resource), state.series ?: "-", state.measurement ?: "-"))
    }
}
