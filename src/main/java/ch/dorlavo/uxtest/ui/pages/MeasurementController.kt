/*
 * Watches the state flow of the measurement service that matches the given type and reacts on the
 * JavaFX thread. Nothing happens until init is called. It copies network information from
 * performance setup states into the shared AppData. Once a run has stopped after completing or
 * aborting, it shows a dialog for the first fatal failure's message key, and it clears the status
 * message of aborted buffer bloat runs.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck
import ch.dorlavo.uxtest.bufferbloat.BufferBloatService
import ch.dorlavo.uxtest.bufferbloat.BufferBloatState
import ch.dorlavo.uxtest.measurement.MeasurementService
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceService
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.ui.pages.measurement.MeasurementDialogs
import ch.dorlavo.uxtest.ui.pages.measurement.ReachabilityDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MeasurementController(
    private val type: MeasurementType,
    ui: UIComponent<Any, Any>
) : UIController<UIComponent<Any, Any>>(ui), KoinComponent {
    private val logger: Logger by lazy { createLogger(this) }

    val dialogs by inject<MeasurementDialogs>()


    /**
     * Each call starts a separate collector, so calling it twice would show each dialog twice.
     */
    fun init() {
        // Dispatchers.JavaFx runs the collection on the JavaFX application thread, so dialogs and
        // property writes happen there; failures go to the logging exception handler.
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {

            val service = when (type) {
                MeasurementType.PERFORMANCE -> this@MeasurementController.inject<PerformanceService>().value
                MeasurementType.BUFFER_BLOAT -> this@MeasurementController.inject<BufferBloatService>().value
            }


            // collectLatest cancels handling of an older state when a newer one arrives, so only
            // the latest state is fully processed.
            service.stateFlow.collectLatest { state ->
                if(state is PerformanceState) {
                    //Store network information
                    if (state.currentPhase == PerformancePhase.SETUP && state.networkInformation != null) {
                        // Written only during SETUP and only when the information is present, so
                        // later phases never overwrite it with null.
                        this@MeasurementController.inject<AppData>().value.networkInformation = state.networkInformation
                    }
                }

                // The flow can emit null; a state that is still running, or stopped without
                // completing or aborting, is skipped.
                if (state != null && !state.isRunning && (state.completed || state.aborted)) {

                    // Only the first fatal failure decides the dialog. A key not listed below
                    // shows nothing.
                    val failure = state.phaseFailures.firstOrNull { it.isFatal }
                    failure?.detailMessageKey?.let { key ->
                        when (key) {
                            "measurement.failure.noReferenceSystem" -> dialogs.showNoRefSystemDialog()
                            "measurement.failure.noInternet" -> {
                                // Without a reachability status, both parts of the pair default to
                                // UNKNOWN.
                                val reachability = (state.reachabilityStatus
                                    ?: (ReachabilityCheck.IPCheckStatus.UNKNOWN to ReachabilityCheck.Status.UNKNOWN))
                                ReachabilityDialog.show(reachability, service, state.isMultiMeasurement)
                            }

                            "measurement.failure.invalidSetup" -> dialogs.showInvalidSetupDialog()
                        }
                    }



                    // The buffer bloat status message is cleared only on abort, not on normal
                    // completion.
                    if (state.aborted && state is BufferBloatState) {
                        //Clear the status message
                        service.statusMessageProperty.value = null

                    }
                }


            }
        }
    }


}
