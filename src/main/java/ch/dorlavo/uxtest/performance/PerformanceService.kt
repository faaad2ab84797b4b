/*
 * Configures the generic measurement service for performance runs: it supplies a PerformanceState,
 * the phase list and the initial, setup and final phases, and hands runner creation to
 * PerformancePhase.getPhaseRunner. The scope runs on Dispatchers.IO unless another context is
 * passed.
 */
package ch.dorlavo.uxtest.performance

import ch.dorlavo.library.desktop.core.model.ChangeProvider
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementService
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.printToLog

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import org.koin.core.component.KoinComponent

class PerformanceService(override val coroutineContext: CoroutineContext = Dispatchers.IO) : MeasurementService<PerformancePhase>(), KoinComponent, CoroutineScope {
    override val type: MeasurementType get() {
        return MeasurementType.PERFORMANCE
    }

    override fun getStateInstance(): MeasurementState<PerformancePhase> {
        return PerformanceState()
    }

    override fun getInitialPhase(): PerformancePhase {
        return PerformancePhase.NOT_STARTED
    }

    override fun getSetupPhase(): PerformancePhase {
        return PerformancePhase.SETUP
    }

    override fun getFinalPhase(): PerformancePhase {
        return PerformancePhase.DONE
    }

    /**
     * Returns FINALIZE and DONE as the phases that persist.
     */
    override fun getPersistingPhases(): List<PerformancePhase> {
        return listOf(PerformancePhase.FINALIZE, PerformancePhase.DONE)
    }

    override fun getPhases(): List<PerformancePhase> {
        // All entries in declaration order, so NOT_STARTED and DONE are included as well.
        return PerformancePhase.entries
    }

    override fun getPhaseRunner(
        phase: PerformancePhase,
        stateUpdate: (MeasurementState<PerformancePhase>) -> Unit,
        messageUpdate: (message: String) -> Unit,
    ): MeasurementPhaseRunner<PerformancePhase, MeasurementState<PerformancePhase>> {
        return PerformancePhase.getPhaseRunner(phase, stateUpdate, messageUpdate)
    }

    /**
     * The cast holds as long as the state comes from getStateInstance, which builds a
     * PerformanceState; any other state type throws ClassCastException.
     */
    override fun onStateInit(state: MeasurementState<PerformancePhase>, multiMeasurement: Boolean) {
        (state as PerformanceState).isMultiMeasurement = multiMeasurement
    }

    override fun beforeExecuteMeasurement() {
        // The cast fails at runtime if appSettings is not a ChangeProvider; the settings are
        // written to the log before the measurement executes.
        val appSettings: ChangeProvider = appSettings as ChangeProvider
        appSettings.printToLog(logger)
    }
}
