/*
 * Connects the BufferBloat phases to the generic measurement service. It supplies a new state
 * object, names the first, setup and last phases, lists the phases that persist, and delegates
 * runner creation to BufferBloatPhase. The phase list is all enum entries, so phases run in
 * declaration order from NOT_STARTED to DONE. Before a run it logs the selected server and the
 * settings, then clears the status message.
 */
package ch.dorlavo.uxtest.bufferbloat

import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementService
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.printToLog
import org.koin.core.component.KoinComponent

class BufferBloatService : MeasurementService<BufferBloatPhase>(), KoinComponent {

    override fun getStateInstance(): MeasurementState<BufferBloatPhase> = BufferBloatState()

    override fun getInitialPhase(): BufferBloatPhase = BufferBloatPhase.NOT_STARTED

    override fun getSetupPhase(): BufferBloatPhase = BufferBloatPhase.SETUP

    override fun getFinalPhase(): BufferBloatPhase = BufferBloatPhase.DONE

    override fun getPersistingPhases(): List<BufferBloatPhase> = listOf(BufferBloatPhase.FINALIZE, BufferBloatPhase.DONE)

    override fun getPhases(): List<BufferBloatPhase> = BufferBloatPhase.entries

    override fun getPhaseRunner(
        phase: BufferBloatPhase, stateUpdate: (MeasurementState<BufferBloatPhase>) -> Unit,
        messageUpdate: (String) -> Unit,
    ): MeasurementPhaseRunner<BufferBloatPhase, MeasurementState<BufferBloatPhase>> {
        return BufferBloatPhase.getPhaseRunner(phase, stateUpdate, messageUpdate)
    }

    /**
     * Left empty, so no extra state setup happens, whether or not multiMeasurement is set.
     */
    override fun onStateInit(state: MeasurementState<BufferBloatPhase>, multiMeasurement: Boolean) {
    }

    override fun beforeExecuteMeasurement() {
        // If no server is selected, it only logs a warning and the run continues.
        appSettings.selectedServer?.let{ it.printToLog(logger) } ?: run { logger.warn("No Reference Server selected, yet.") }
        bufferBloatSettings.printToLog(logger, desc = "BufferBloat")
        // Resetting to null drops any status message left over from an earlier run.
        statusMessageHolder.value = null
    }

    override val type: MeasurementType get() = MeasurementType.BUFFER_BLOAT

    override val keepLastMessage: Boolean
        get() = true
}
