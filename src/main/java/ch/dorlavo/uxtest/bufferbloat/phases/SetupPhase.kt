/*
 * Sets up one buffer-bloat run. prepare checks that a reference server is selected. start works
 * out the series and test numbers and every measurement parameter from the injected settings and
 * their defaults, builds a BufferBloatConfiguration, and fills the shared BufferBloatState with
 * server, client and network details. stop builds the BufferBloatMeasurement from that
 * configuration and prepares it, so it depends on start having set state.config. Progress text
 * goes out through messageUpdate, filled state through stateUpdate, and unrecoverable problems
 * through fail as fatal PhaseFailure values.
 */
package ch.dorlavo.uxtest.bufferbloat.phases

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.measurement.bufferbloat.BufferBloatConfiguration
import ch.dorlavo.speedtest.library.measurement.bufferbloat.BufferBloatMeasurement
import ch.dorlavo.speedtest.library.measurement.utils.SatelliteConnectionDetection
import ch.dorlavo.speedtest.library.utils.jsonMapper
import ch.dorlavo.speedtest.library.utils.network.IpAddressUtils
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils
import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.bufferbloat.BufferBloatState
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.PhaseFailure
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.BufferBloatSettings
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.ClientAddressInfoService
import ch.dorlavo.uxtest.services.NetworkInfoService
import ch.dorlavo.uxtest.utils.getValueOrDefault
import java.net.InetAddress
import java.util.Locale
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier
import org.koin.core.component.inject

class SetupPhase(
    stateUpdate: (MeasurementState<BufferBloatPhase>) -> Unit,
    messageUpdate: (String) -> Unit
) : MeasurementPhaseRunner<BufferBloatPhase, BufferBloatState>(stateUpdate, messageUpdate) {
    private val logger: Logger by lazy { createLogger(this) }
    /**
     * Koin's inject resolves each dependency lazily, on first access rather than at construction.
     */
    private val appData: AppData by inject()
    private val appSettings: AppSettings by inject()
    private val bufferBloatSettings: BufferBloatSettings by inject()
    private val resource: Resource by inject()
    private val addressInfo: ClientAddressInfoService by inject()
    private val netInfoService: NetworkInfoService by inject()
    /**
     * Checks only that a reference server is chosen, because start and stop read its host and
     * ports; without one the failure is reported as fatal.
     */
    override fun prepare(state: BufferBloatState) {
        if (appSettings.selectedServer == null) {
            fail(
                PhaseFailure(
                    state.currentPhase,
                    "No Reference System is set!",
                    detailMessageKey = "measurement.failure.noReferenceSystem",
                    isFatal = true,
                )
            )
        }
    }

    override suspend fun start(state: BufferBloatState) {
        // Unset counters default to series 1 and measurement 0; the test id is the stored value
        // plus one, so a stored 4 gives test 5 in the same series.
        var series: Long = bufferBloatSettings.series ?: 1
        var measurement: Long = bufferBloatSettings.measurement ?: 0
        // Keeps the test id within Int range for the later toInt() calls: a stored Int.MAX_VALUE -
        // 1 moves to the next series and restarts at test 1.
        if (measurement + 1 >= Int.MAX_VALUE) {
            series += 1
            measurement = 0
        }
        measurement++
        logger.info("BufferBloat: About to start, setting up measurement.")

        // In multi-loop runs the translated loop prefix is trimmed and followed by exactly one
        // space; single runs get no prefix.
        val multiLoopMsg =
            if (state.isMultiMeasurement)
                String.format(translate("measurement.bufferBloat.multirun", resource), state.currentLoop, state.totalLoops)
                    .trim() + " "
            else ""

        messageUpdate(
            multiLoopMsg + String.format(
                translate("measurement.bufferBloat.init", resource),
                series,
                measurement
            )
        )

        // Store data in state
        state.userId = appSettings.userId ?: 0
        state.series = series.toInt()
        state.measurement = measurement.toInt()

        // TLS falls back from the user setting to the default settings, then to false.
        val tlsEnabled: Boolean = bufferBloatSettings.useTls
            ?: BufferBloatSettings.DEFAULT.useTls
            ?: false

        // The server's TLS or plain port list is a comma-separated string: blank and non-numeric
        // entries are dropped and the rest shuffled, so "8080,443,,x" yields 8080 and 443 in
        // random order. No server or no list gives an empty list.
        val testPorts =
            (if (tlsEnabled) appSettings.selectedServer?.testPortsTls else appSettings.selectedServer?.testPorts)
                ?.split(",")
                ?.filter { it.isNotBlank() }
                ?.mapNotNull { it.toIntOrNull() }
                ?.shuffled() ?: listOf()

        // A blank or missing type falls back to the default type; the match ignores case, so "TCP"
        // selects TCP and anything else, including null, selects ICMP.
        val measurementType =
            when ((bufferBloatSettings.type?.takeIf { it.isNotBlank() } ?: BufferBloatSettings.DEFAULT.type)?.lowercase(Locale.ROOT)) {
                "tcp" -> BufferBloatConfiguration.Type.TCP
                else -> BufferBloatConfiguration.Type.ICMP
            }
        // Stream counts try the user value, then the default setting, with 1 handed to
        // getValueOrDefault as its fallback.
        val streamCountDownload =
            getValueOrDefault(
                1
            ) {
                bufferBloatSettings.streamsDown?.toInt()
                    ?: BufferBloatSettings.DEFAULT.streamsDown?.toInt()
            }.toInt()
        val streamCountUpload =
            getValueOrDefault(
                1
            ) { bufferBloatSettings.streamsUp?.toInt() ?: BufferBloatSettings.DEFAULT.streamsUp?.toInt() }.toInt()
        // Ping count is floored at 25: a configured 10 becomes 25, while 100 stays 100.
        val pingMeasurements =
            maxOf(
                getValueOrDefault(
                    50
                ) { bufferBloatSettings.pingCount?.toInt() ?: BufferBloatSettings.DEFAULT.pingCount?.toInt() }
                    .toInt(),
                25
            )
        // Ping interval is floored at 200: 150 becomes 200, while 500 stays 500.
        val pingInterval =
            maxOf(
                getValueOrDefault(
                    200
                ) { bufferBloatSettings.pingInterval?.toInt() ?: BufferBloatSettings.DEFAULT.pingInterval?.toInt() }
                    .toInt(),
                200
            )

        state.pingInterval = pingInterval

        addressInfo.getExternalIP(true) // result is not used here

        // Satellite mode is on when detection reported GEO or LEO, or when the connection type
        // contains "Satellite" (case-sensitive). IPv4 starts unforced, and the IPv6 check below
        // may switch it on.
        state.config = BufferBloatConfiguration.Builder.create()
            .userId(state.userId)
            .usingReferenceServer(appSettings.selectedServer?.hostname, testPorts)
            .usingClientIspDomain(addressInfo.ispDomain)
            .useHttps(tlsEnabled)
            .seriesId(series.toInt())
            .testId(measurement.toInt())
            .numberOfStreams(streamCountDownload, streamCountUpload)
            .pingType(measurementType)
            .numberOfPings(pingMeasurements)
            .pingInterval(pingInterval)
            .satelliteConnection(
                arrayOf(
                    SatelliteConnectionDetection.Result.SATELLITE_GEO,
                    SatelliteConnectionDetection.Result.SATELLITE_LEO
                ).contains(appSettings.satelliteDetectionResult) || ("Satellite" in (appSettings.connectionType ?: ""))
            )
            .forceIPv4(false)
            .build()

        // check if server supports IPv6
        state.config?.let { bbc ->
            NetworkUtils.checkIPv6Connection(bbc.configuration) {
                // As the failure text states, this block covers a failed IPv6 check. A server
                // marked as IPv4-capable gets forceIPv4 set on the built configuration. A server
                // whose isIpv4 is false or null fails the setup fatally.
                if (appSettings.selectedServer?.isIpv4 ?: false) {
                    bbc.forceIPv4 = true
                } else {
                    fail(
                        PhaseFailure(
                            state.currentPhase,
                            "Invalid measurement setup: checkIPv6Connection failed, but server cannot be used with forced IPv4, since it doesn't support IPv4 at all.",
                            detailMessageKey = "measurement.failure.invalidSetup",
                            isFatal = true,
                        )
                    )
                }
            }
        }

        // determine the ip address of the reference server
        state.refServerHostname = appSettings.selectedServer?.hostname
        // determineReferenceServerIP swallows lookup errors, so refServerIp can end up null
        // without stopping the setup.
        state.refServerHostname?.let { state.refServerIp = determineReferenceServerIP(it, false) }
        state.subscriptionIp = addressInfo.getExternalIP(false)
        state.clientIspName = addressInfo.ispName
        state.clientIspDomain = addressInfo.ispDomain
        state.useTls = tlsEnabled
        state.networkInformation = netInfoService.buildAndPrepareNetworkInfo()
        // The VPN flag is copied into the shared app data and is null when any link in the
        // network-info chain is missing.
        appData.vpn = state.networkInformation?.interfaceInformation?.vpn
        // Router data is read only for one exact, case-sensitive ISP name and is kept as a JSON
        // string. An empty gateway string is passed when no IPv4 default gateway is known.
        state.localAccessInfo = if (addressInfo.ispName == "Swisscom") {
            try {
                val result =
                    ch.dorlavo.speedtest.data.modules.swisscom.ib.ScInternetBox.loadUsingDefaultDNSWithFallback(
                        state.networkInformation?.interfaceInformation?.defaultGatewayIpv4 ?: ""
                    )
                val json = jsonMapper().writeValueAsString(result)
                logger.debug(Supplier { "Loaded Swisscom Internet Box data: $json" })
                json
            } catch (e: Exception) {
                logger.warn(Supplier { "Failed to load Swisscom Internet Box data: ${e.message}" }, e)
                null
            }
        } else {
            logger.debug(Supplier { "No data gathering from the local router supported for ISP '${addressInfo.ispName}'" })
            null
        }

        // Publishes the state only after every field above has been set.
        stateUpdate(state)
    }

    /**
     * Despite its name, this prepares the run rather than cleaning up. It builds the measurement
     * from state.config and passes it on through the state.
     */
    override suspend fun stop(state: BufferBloatState) {
        val multiLoopMsg =
            if (state.isMultiMeasurement)
                String.format(translate("measurement.bufferBloat.multirun", resource), state.currentLoop, state.totalLoops)
                    .trim() + " "
            else ""
        messageUpdate(
            multiLoopMsg + String.format(
                translate("measurement.bufferBloat.prepare", resource),
                state.series,
                state.measurement
            )
        )

        val bufferBloatMeasurement = BufferBloatMeasurement(state.config)
        // A false result first shows a failure message with the same series and test numbers, then
        // reports a fatal invalid-setup failure.
        if (!bufferBloatMeasurement.prepareMeasurement()) {
            messageUpdate(
                multiLoopMsg + String.format(
                    translate("measurement.bufferBloat.prepare.failed", resource),
                    state.series,
                    state.measurement
                )
            )
            fail(
                PhaseFailure(
                    state.currentPhase,
                    "Invalid configuration!!",
                    detailMessageKey = "measurement.failure.invalidSetup",
                    isFatal = true,
                )
            )
        }
        state.bufferBloat = bufferBloatMeasurement
        stateUpdate(state)
    }

    /**
     * runCatching catches any lookup exception, logs it and returns null. forceIPv4 selects the
     * IPv4-only address instead of the general one.
     */
    private fun determineReferenceServerIP(referenceServer: String, forceIPv4: Boolean): InetAddress? {
        return runCatching {
            val utils = IpAddressUtils(referenceServer)
            if (forceIPv4) utils.iPv4Address else utils.iPAddress
        }.getOrElse {
            logger.warn("Couldn't determine IP address of reference server '${referenceServer}'.")
            null
        }
    }
}
