/*
 * Keeps a DNS measurement card in step with the performance service's state stream and the current
 * locale. The subscriptions start only when init is called: it collects state updates on the
 * JavaFX thread and retranslates the titles whenever the locale changes. On each state update, the
 * card's value labels are reset when the run is in setup. While the DNS phase runs, they show the
 * resolved address, a tooltip and two timings. The "running" and "failure" pseudo-classes on the
 * card are toggled so styling can follow the phase.
 */
package ch.dorlavo.uxtest.ui.pages.performance

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Tooltip
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceService
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.utils.getMillisFromNanos
import javafx.css.PseudoClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DnsCardController(ui: DnsCard) : UIController<DnsCard>(ui), KoinComponent {

    private val resource by inject<Resource>()
    private val measurement by inject<PerformanceService>()

    private val running = PseudoClass.getPseudoClass("running")
    private val failure = PseudoClass.getPseudoClass("failure")

    fun init() {

        // collectLatest cancels an unfinished handler when a newer state arrives, and
        // Dispatchers.JavaFx keeps label changes on the FX thread. A value that is not a
        // PerformanceState becomes null, which only clears the running style.
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger())) {
            measurement.stateFlow.collectLatest { state ->
                onStateChange(state as? PerformanceState)
            }
        }

        val localeProperty = resource.localeProperty()
        localeProperty.addListener { _, _, _ ->
            updateLanguage()
        }
        // Fills the titles once up front, since the listener fires only on later locale changes.
        updateLanguage()
    }

    private fun updateLanguage() {
        ui.cardPane.title.text = "measurement.dns.title".translate(resource)
        ui.resolutionTargetTitle.text = "measurement.dns.server.title".translate(resource)
        ui.timingTitle.text = "measurement.dns.timing.title".translate(resource)
        ui.timingCacheTitle.text = "measurement.dns.timing.cache.title".translate(resource)
    }

    private fun onStateChange(state: PerformanceState?) {
        // Besides blanking the values, setup sets the failure style from whether the state already
        // records DNS failures, so it can also be switched off here.
        if (state?.currentPhase == PerformancePhase.SETUP) {
            ui.resolutionTargetValue.text = "--"
            ui.resolutionTargetValue.tooltip = null
            ui.timingValue.text = "--"
            ui.timingCacheValue.text = "--"

            ui.cardPane.card.pseudoClassStateChanged(
                failure,
                state.failuresForPhase(PerformancePhase.DNS).isNotEmpty()
            )
        }

        // Any other state, including null, removes the running style but leaves the failure style
        // as last set.
        if (state?.currentPhase == PerformancePhase.DNS && state.isRunning) {
            ui.cardPane.card.pseudoClassStateChanged(running, true)
            val dnsResult = state.results?.dnsResult
            if (dnsResult != null) {
                // Update the display with the resolved address and IP if available
                ui.resolutionTargetValue.text = dnsResult.dnsResolveAddress ?: "--"
                dnsResult.dnsResolveAddress?.let { addr ->
                    // Tooltip shows the address, plus the IP when it is known
                    // (InetAddress.toString() has the form "host/ip")
                    val ip =
                        dnsResult.dnsResolveIp?.toString()?.split("/")
                            ?.let { if (it.size > 1) it[1] else it[0] }
                    ui.resolutionTargetValue.tooltip =
                        Tooltip(addr + if (ip != null) " (IP: $ip)" else "")
                }

                // Timings are shown when at least one of address or IP is present.
                if (dnsResult.dnsResolveAddress == null && dnsResult.dnsResolveIp == null) {
                    // DNS resolution failed - show placeholders
                    ui.timingValue.text = "--"
                    ui.timingCacheValue.text = "--"
                } else {
                    // DNS resolution succeeded - show timing values
                    ui.timingValue.text = getMillisFromNanos(dnsResult.dnsTime1st, 1)
                    ui.timingCacheValue.text = getMillisFromNanos(dnsResult.dnsTime2nd, 1)
                }
            } else {
                // No DNS result yet, so the values and the tooltip are cleared.
                ui.resolutionTargetValue.text = "--"
                ui.resolutionTargetValue.tooltip = null
                ui.timingValue.text = "--"
                ui.timingCacheValue.text = "--"
            }

            // Recomputed on every running DNS update, so the failure style appears as soon as a
            // DNS failure is recorded.
            ui.cardPane.card.pseudoClassStateChanged(
                failure,
                state.failuresForPhase(PerformancePhase.DNS).isNotEmpty()
            )
        } else {
            ui.cardPane.card.pseudoClassStateChanged(running, false)
        }
    }
}
