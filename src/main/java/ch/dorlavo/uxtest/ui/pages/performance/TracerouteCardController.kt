/*
 * Keeps a traceroute card in sync with the shared performance measurement state and lets the user
 * open hop details in an overlay dialog. init must run first: it collects the service's state flow
 * on the JavaFX thread and relabels the card whenever the locale changes. Each state update resets
 * the card at setup, toggles the running style and caches the latest traceroute result for
 * showDetails.
 */
package ch.dorlavo.uxtest.ui.pages.performance

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.speedtest.library.data.traceroute.TraceRouteResult
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceService
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.ui.showTracerouteData

import javafx.css.PseudoClass

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class TracerouteCardController(
    ui: TracerouteCard
) : UIController<TracerouteCard>(ui), KoinComponent {

    private val logger: Logger by lazy { createLogger(this) }

    private val resource: Resource by inject()
    private val dialog: OverlayDialog by inject()
    private val measurement: PerformanceService by inject()

    private val running = PseudoClass.getPseudoClass("running")
    private val failure = PseudoClass.getPseudoClass("failure")
    /**
     * Cached for showDetails; null until a running traceroute reports data, cleared again at
     * SETUP, and passed to the dialog even when null.
     */
    private var tracerouteResult: TraceRouteResult? = null

    fun init() {
        // Runs on the JavaFX dispatcher so onStateChange may touch controls directly; the scope is
        // never cancelled here.
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
            measurement.stateFlow.collectLatest {
                // A value that is not a PerformanceState becomes null, which onStateChange treats
                // as not running.
                onStateChange(it as? PerformanceState?)
            }
        }

        resource.localeProperty().addListener { _, _, _ ->
            updateLanguage()
        }
        // The listener only fires on later locale changes, so labels are set once now.
        updateLanguage()
    }

    fun showDetails() {
        dialog.showTracerouteData(resource, tracerouteResult)
    }

    private fun updateLanguage() {
        ui.cardPane.title.text = "measurement.traceroute.title".translate()
        ui.hopsTitle.text = "measurement.traceroute.hops.title".translate()
        ui.showDetails.text = "measurement.traceroute.showDetails.text".translate()
    }

    private fun onStateChange(state: PerformanceState?) {
        // SETUP marks a new run, so the previous result and hop count are cleared before any
        // traceroute data arrives.
        if (state?.currentPhase == PerformancePhase.SETUP) {
            tracerouteResult = null
            ui.showDetails.isDisable = true
            ui.hopsValue.text = "--"
            ui.cardPane.card.pseudoClassStateChanged(failure, state.failuresForPhase(PerformancePhase.TRACEROUTE).isNotEmpty())
        }

        // Any other phase, a stopped run or a null state only clears the running style, so the
        // last hop count and cached result stay visible afterwards.
        val currentState = state?.takeIf { PerformancePhase.TRACEROUTE == it.currentPhase && it.isRunning } ?: run {
            ui.cardPane.card.pseudoClassStateChanged(running, false)
            return
        }

        ui.cardPane.card.pseudoClassStateChanged(running, true)
        val traceRouteResult = currentState.results?.traceRouteResult

        if (traceRouteResult != null) {
            tracerouteResult = traceRouteResult
            ui.hopsValue.text = traceRouteResult.hopCount.toString()
            // Details stay disabled for an empty hop list even though the hop count is still
            // shown.
            ui.showDetails.isDisable = traceRouteResult.traceHopList.isEmpty()
        } else {
            ui.hopsValue.text = "--"
            ui.showDetails.isDisable = true
        }
        ui.cardPane.card.pseudoClassStateChanged(failure, currentState.failuresForPhase(PerformancePhase.TRACEROUTE).isNotEmpty())
    }
}
