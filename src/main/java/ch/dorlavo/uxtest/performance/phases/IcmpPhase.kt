/*
 * Runs the ICMP ping part of a performance measurement in two steps. The base runner calls
 * prepare, then start, then stop. prepare checks that the shared PerformanceState has a
 * configuration, results and details. start pings the configured server with the main
 * configuration and stores the round-trip times, jitter and packet counts in state.results and
 * state.details. stop pings the local default gateway with a reduced copy of that configuration.
 * It publishes each result through stateUpdate, and gateway errors become warnings rather than
 * failures.
 */
package ch.dorlavo.uxtest.performance.phases

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.debugLog
import ch.dorlavo.library.desktop.core.util.traceLog
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import ch.dorlavo.speedtest.library.measurement.icmp.IcmpMeasurement
import ch.dorlavo.speedtest.library.utils.os.SystemDetection
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.PhaseFailure
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.res.translate

import java.net.InetAddress
import java.net.UnknownHostException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.core.component.inject

class IcmpPhase(
    stateUpdate: (state: MeasurementState<PerformancePhase>) -> Unit,
    messageUpdate: (message: String) -> Unit
) : MeasurementPhaseRunner<PerformancePhase, PerformanceState>(stateUpdate, messageUpdate) {

    /**
     * The logger is created lazily, on first use, from this instance.
     */
    private val logger by lazy { createLogger(this) }
    /**
     * Resolved through Koin and used only to look up the translated status texts.
     */
    private val resource: Resource by inject()

    override fun prepare(state: PerformanceState) {
        // start and stop dereference config with !!, so this check is what protects them; this
        // failure is the only one in the class marked fatal.
        if (state.config == null || state.results == null || state.details == null) {
            fail(
                PhaseFailure(
                    state.currentPhase,
                    "Invalid measurement setup.",
                    null,
                    "measurement.failure.invalidSetup",
                    isFatal = true
                )
            )
        }
    }

    override suspend fun start(state: PerformanceState) {
        var statusMessage = ""
        if (state.isMultiMeasurement) {
            // The loop prefix is trimmed and then given exactly one space, so the ICMP text that
            // follows is separated cleanly; single runs get no prefix.
            statusMessage = String.format(
                translate("measurement.multirun", resource),
                state.currentLoop,
                state.totalLoops
            ).trim() + " "
        }
        statusMessage += String.format(
            translate("measurement.icmp", resource), state.config!!.testSeriesId, state.config!!.testId
        )
        messageUpdate(statusMessage)
        logger.info("ICMP tests start.")
        try {
            val measurement = IcmpMeasurement(state.config!!)
            // Intermediate results reach the UI only while no final icmpResult exists; callbacks
            // that arrive after the final result is stored are ignored, so late pings cannot
            // overwrite it.
            measurement.setListener { phase, intermediateResult ->
                logger.traceLog("Ping $phase >>> pc=${intermediateResult.pingCount} lp=${intermediateResult.lostPackets}")
                if (state.results?.icmpResult == null) {
                    logger.debugLog("Received intermediate ICMP RTT result #$phase")
                    state.intermediateResults?.icmpCount = phase
                    state.intermediateResults?.icmpResult = intermediateResult
                    stateUpdate(state)
                } else {
                    logger.debugLog("Ignoring intermediate ICMP RTT result #$phase. The final result is already present.")
                }
            }
            measurement.prepareMeasurement()
            measurement.runMeasurement()
            val result = measurement.result
            // Both slots are set to the final result before stateUpdate, so observers see the
            // intermediate and final values agree.
            state.intermediateResults?.icmpResult = result
            state.results?.icmpResult = result
            state.details?.let {
                // The raw values are nanoseconds; dividing by 1,000,000.0 gives milliseconds, e.g.
                // 12,345,678 ns becomes 12.345678 ms, and the ".nano" keys keep the unscaled
                // longs.
                it.putDouble("icmpAverage", (result.icmpAvg / 1_000_000.0))
                it.putDouble("icmpMinimum", (result.icmpMin / 1_000_000.0))
                it.putDouble("icmpMaximum", (result.icmpMax / 1_000_000.0))
                it.putLong("icmpAverage.nano", result.icmpAvg)
                it.putLong("icmpMinimum.nano", result.icmpMin)
                it.putLong("icmpMaximum.nano", result.icmpMax)
                it.putLong("icmpJitterAvg.nano", result.jitterAvg)
                it.putLong("icmpJitterMin.nano", result.jitterMin)
                it.putLong("icmpJitterMax.nano", result.jitterMax)
                it.putLong("icmpPacketsSend", result.pingCount)
                it.putLong("icmpPacketsLost", result.lostPackets)
            }
            stateUpdate(state)
        } catch (pex: PerformanceException) {
            fail(
                PhaseFailure(
                    state.currentPhase,
                    "ICMP --> PerformanceException: ${pex.message}",
                    pex,
                    "measurement.performance.failure.icmp"
                )
            )
        } catch (ex: Exception) {
            fail(
                PhaseFailure(
                    state.currentPhase,
                    "ICMP --> Other Exception: ${ex.message}",
                    ex,
                    "measurement.performance.failure.icmp.other"
                )
            )
        }
        logger.info("ICMP tests done.")
    }

    /**
     * The gateway ping is skipped without any message when no interface information exists; in
     * that case, and on the no-gateway return below, the final "done" log line is not written.
     */
    override suspend fun stop(state: PerformanceState) {
        logger.info("ICMP Ping for Default Gateway start.")

        val interfaceInfo = state.networkInformation?.interfaceInformation ?: return

        // Only the ping count, timeout, interval and IPv4 forcing are copied, so the gateway test
        // pings as often and as fast as the main test but gets its own target.
        val tempConfiguration = MeasurementConfiguration().apply {
            isForceIpv4 = state.config!!.isForceIpv4
            numberOfIcmpResponseTimeTests = state.config!!.numberOfIcmpResponseTimeTests
            icmpRttConnectTimeoutMs = state.config!!.icmpRttConnectTimeoutMs
            icmpRttIntervalMs = state.config!!.icmpRttIntervalMs
        }

        try {
            // IPv6 is used only when a gateway IPv6 address is known, IPv4 is not forced and the
            // server is IPv6; a missing server counts as not IPv6. Otherwise the IPv4 gateway is
            // tried, and with neither address the step is skipped.
            if (!interfaceInfo.defaultGatewayIpv6.isNullOrEmpty()
                && !state.config!!.isForceIpv4 && state.server?.isIpv6 == true
            ) {
                if (SystemDetection.isMac()) {
                    // On macOS the raw gateway address is preferred when available
                    val ipv6Raw = interfaceInfo.getValue("defaultGatewayIpv6Raw")
                    // This is a string target set through referenceServer, unlike the resolved
                    // referenceServerIp used on other systems; the interface is pinned only in the
                    // fallback.
                    if (ipv6Raw != null) {
                        tempConfiguration.referenceServer = ipv6Raw
                    } else {
                        tempConfiguration.referenceServer = interfaceInfo.defaultGatewayIpv6
                        tempConfiguration.setOptInterface(state.networkInformation?.interfaceInformation?.networkDeviceId)
                    }
                } else {
                    // getByName may block on a lookup, so it runs on the IO dispatcher; an
                    // unresolvable value ends in the UnknownHostException handler.
                    val ipv6 = withContext(Dispatchers.IO) {
                        InetAddress.getByName(interfaceInfo.defaultGatewayIpv6)
                    }
                    tempConfiguration.referenceServerIp = ipv6
                    // A link-local IPv6 address is only meaningful on one interface, so the device
                    // id is attached only in that case.
                    if (tempConfiguration.referenceServerIp?.isLinkLocalAddress == true) {
                        tempConfiguration.setOptInterface(state.networkInformation?.interfaceInformation?.networkDeviceId)
                    }
                }
            } else if (!interfaceInfo.defaultGatewayIpv4.isNullOrEmpty()) {
                val ipv4 = withContext(Dispatchers.IO) {
                    InetAddress.getByName(interfaceInfo.defaultGatewayIpv4)
                }
                tempConfiguration.referenceServerIp = ipv4
                // For IPv4 the interface is always pinned to the detected device.
                tempConfiguration.setOptInterface(state.networkInformation?.interfaceInformation?.networkDeviceId)
            } else {
                logger.info("No default gateway detected - skipping ...")
                return
            }

            val measurement = IcmpMeasurement(tempConfiguration)
            measurement.setListener { phase, intermediateResult ->
                logger.traceLog("Ping $phase >>> pc=${intermediateResult.pingCount} lp=${intermediateResult.lostPackets}")
                if (state.results?.icmpResultGateway == null) {
                    logger.debugLog("Received intermediate ICMP RTT result #$phase")
                    state.intermediateResults?.icmpGatewayCount = phase
                    state.intermediateResults?.icmpResultGateway = intermediateResult
                    stateUpdate(state)
                } else {
                    logger.debugLog("Ignoring intermediate ICMP RTT result #$phase. The final result is already present.")
                }
            }

            measurement.prepareMeasurement()
            // The runner choice matches the earlier macOS branch: runMeasurementRaw on macOS,
            // runMeasurement everywhere else.
            if (SystemDetection.isMac()) {
                measurement.runMeasurementRaw()
            } else {
                measurement.runMeasurement()
            }
            val result = measurement.result
            // Only the final results slot is filled here; the listener above stops publishing as
            // soon as it is set.
            state.results?.icmpResultGateway = result
            state.details?.let {
                it.putDouble("icmpGatewayAverage", (result.icmpAvg / 1_000_000.0))
                it.putDouble("icmpGatewayMinimum", (result.icmpMin / 1_000_000.0))
                it.putDouble("icmpGatewayMaximum", (result.icmpMax / 1_000_000.0))
                it.putLong("icmpGatewayAverage.nano", result.icmpAvg)
                it.putLong("icmpGatewayMinimum.nano", result.icmpMin)
                it.putLong("icmpGatewayMaximum.nano", result.icmpMax)

                // Loss is the share of configured pings with no entry in icmpList: 10 configured
                // and 8 recorded gives 1 - 0.8 = 0.2. More entries than configured pings would
                // give a negative value, which is stored as 0.0.
                val packetloss = 1.0 - result.icmpList.size.toDouble() /
                        tempConfiguration.numberOfIcmpResponseTimeTests
                it.putDouble("icmpGatewayPacketloss", if (packetloss < 0) 0.0 else packetloss)
                it.putLong("icmpGwJitterAvg.nano", result.jitterAvg)
                it.putLong("icmpGwJitterMin.nano", result.jitterMin)
                it.putLong("icmpGwJitterMax.nano", result.jitterMax)
                it.putLong("icmpGwPacketsSend", result.pingCount)
                it.putLong("icmpGwPacketsLost", result.lostPackets)
            }
            stateUpdate(state)
        } catch (ex: UnknownHostException) {
            warn(
                PhaseFailure(
                    state.currentPhase,
                    "ICMP --> Error during ICMP Ping of Default Gateway: ${ex.message}",
                    ex,
                    "measurement.performance.warn.icmp.gateway.unknownHost"
                )
            )
        } catch (pex: PerformanceException) {
            warn(
                PhaseFailure(
                    state.currentPhase,
                    "ICMP --> Error during ICMP Ping of Default Gateway: ${pex.message}",
                    pex,
                    "measurement.performance.warn.icmp.gateway"
                )
            )
        } catch (ex: Exception) {
            warn(
                PhaseFailure(
                    state.currentPhase,
                    "ICMP --> Error during ICMP Ping of Default Gateway: ${ex.message}",
                    ex,
                    "measurement.performance.warn.icmp.gateway.other"
                )
            )
        }
        logger.info("ICMP Ping for Default Gateway done.")
    }

}
