/*
 * Runs the DNS step of a performance measurement and writes its timings into the shared
 * PerformanceState. prepare checks that config, results and details are present. start posts a
 * progress message, runs DnsMeasurement, stores the result in results and details, and then pushes
 * the state through stateUpdate. Any exception thrown during the measurement becomes a
 * PhaseFailure passed to fail.
 */
package ch.dorlavo.uxtest.performance.phases

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.data.dns.DnsResult
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.dns.DnsMeasurement
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.PhaseFailure
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.res.translate
import org.koin.core.component.inject

class DnsPhase(
    stateUpdate: (MeasurementState<PerformancePhase>) -> Unit,
    messageUpdate: (String) -> Unit,
) :
    MeasurementPhaseRunner<PerformancePhase, PerformanceState>(stateUpdate, messageUpdate) {
    private val logger by lazy { this.createLogger() }
    /**
     * Injected through Koin and used only to translate the message keys.
     */
    private val resource: Resource by inject()

    override fun prepare(state: PerformanceState) {
        // The setup failure is marked fatal, unlike the measurement failures in start.
        if (state.config == null || state.results == null || state.details == null) {
            fail(
                PhaseFailure(
                    phase = state.currentPhase,
                    logMessage = "Invalid measurement setup.",
                    detailMessageKey = "measurement.failure.invalidSetup",
                    isFatal = true,
                )
            )
        }
    }

    override suspend fun start(state: PerformanceState) {
        // For multi-run measurements the translated pattern is filled with the current and total
        // loop numbers, trimmed, and given one trailing space so it stays separate from the DNS
        // text; single runs get no prefix.
        val loopInfo = when(state.isMultiMeasurement) {
            false -> ""
            true -> "measurement.multirun"
                .translate(resource)
                .format(state.currentLoop, state.totalLoops)
                .trim() + " "
        }
        // This sits outside the try, so a null config throws here instead of becoming a
        // PhaseFailure.
        messageUpdate(loopInfo + "measurement.dns".translate(resource)
            .format(state.config!!.testSeriesId, state.config!!.testId))
        logger.info("DNS tests start.")

        try {
            val measurement = DnsMeasurement(state.config!!)
            // Preparation must come before the run, and result is read only after runMeasurement.
            measurement.prepareMeasurement()
            measurement.runMeasurement()
            val result: DnsResult = measurement.result
            state.apply {
                results?.setDnsResult(result)
                details?.apply {
                    // InetAddress.toString() yields "hostname/address"; keep the address part
                    putString("dnsServer", result.dnsServer)
                    // If the string has no slash, split yields one element and the whole string is
                    // kept.
                    putString("dnsIp", result.dnsServerIp?.toString()?.split("/")?.let { it.getOrNull(1) ?: it[0] })
                    putString("dnsTarget", result.dnsResolveAddress)
                    putString("dnsTargetIp", result.dnsResolveIp?.toString()?.split("/")?.let { it.getOrNull(1) ?: it[0] })
                    // Converts nanoseconds to milliseconds, e.g. 25,000,000 ns gives 25.0; the raw
                    // values are also kept under the .nano keys.
                    putDouble("dnsTime1st", result.dnsTime1st.toDouble() / 1000000)
                    putDouble("dnsTime2nd", result.dnsTime2nd.toDouble() / 1000000)
                    putLong("dnsTime1st.nano", result.dnsTime1st)
                    putLong("dnsTime2nd.nano", result.dnsTime2nd)
                }
            }
            // Only a successful measurement publishes the updated state.
            stateUpdate(state)
        } catch (e: PerformanceException) {
            fail(
                PhaseFailure(
                    phase = state.currentPhase,
                    logMessage = "DNS --> PerformanceException: ${e.message}",
                    detailMessageKey = "measurement.performance.failure.dns",
                    exception = e,
                )
            )
        } catch (e: Exception) {
            // Any other exception gets its own message key; neither failure here is marked fatal.
            fail(
                PhaseFailure(
                    phase = state.currentPhase,
                    logMessage = "DNS --> Other Exception: ${e.message}",
                    detailMessageKey = "measurement.performance.failure.dns.other",
                    exception = e,
                )
            )
        }
        logger.info("DNS tests done.")
    }
}
