/*
 * Prepares a performance measurement and stops it with a fatal failure when prerequisites are
 * missing. The phase runner calls prepare first, which checks that a reference server is selected.
 * Then start builds a MeasurementConfiguration from persisted settings, internal defaults and
 * address lookups, and stores it on the shared PerformanceState. It also stores two
 * PerformanceResult objects, a PerformanceDetails map and, when available, network and local
 * router data there. stop only asks for a remote server measurement for some reference hosts.
 */
package ch.dorlavo.uxtest.performance.phases

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.performanceapplet.fx.test.PerformanceResult
import ch.dorlavo.speedtest.data.modules.swisscom.ib.ScInternetBox
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import ch.dorlavo.speedtest.library.measurement.utils.MeasurementByType
import ch.dorlavo.speedtest.library.measurement.utils.SatelliteConnectionDetection
import ch.dorlavo.speedtest.library.utils.UpcServiceTrigger
import ch.dorlavo.speedtest.library.utils.createLogger
import ch.dorlavo.speedtest.library.utils.jsonMapper
import ch.dorlavo.speedtest.library.utils.network.IpAddressUtils
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils
import ch.dorlavo.speedtest.library.utils.os.SystemDetection
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.PhaseFailure
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.performance.addNetworkInformation
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.ClientAddressInfoService
import ch.dorlavo.uxtest.services.DnsTargetService
import ch.dorlavo.uxtest.services.InternalSettings
import ch.dorlavo.uxtest.services.NetworkInfoService
import ch.dorlavo.uxtest.utils.getValueOrDefault
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.net.InetAddress
import java.time.ZoneId

/**
 * This phase gathers everything to run the subsequent measurements.
 * This is initial setup and will fail, if basic prerequisites aren't met.
 */
class SetupPhase(stateUpdate: (MeasurementState<PerformancePhase>) -> Unit, messageUpdate: (String) -> Unit) :
    MeasurementPhaseRunner<PerformancePhase, PerformanceState>(stateUpdate, messageUpdate), KoinComponent {

    /**
     * Created on first use, so building the phase does no logger setup.
     */
    private val logger: Logger by lazy { createLogger() }

    /**
     * Koin's inject() resolves each dependency lazily, so a missing definition shows up on the
     * first access inside a phase method rather than at construction.
     */
    private val version: VersionInfoData by inject()
    private val appData: AppData by inject()
    private val appSettings: AppSettings by inject()
    private val resource: Resource by inject()
    private val internalSettings: InternalSettings by inject()
    private val addressInfo: ClientAddressInfoService by inject()
    private val netInfoService: NetworkInfoService by inject()
    private val dnsTargetService: DnsTargetService by inject()

    /**
     * Only checks that a reference server is selected; everything start reads from selectedServer
     * depends on it, so a missing server is reported as fatal here.
     */
    override fun prepare(state: PerformanceState) {
        if (appSettings.selectedServer == null) {
            fail(
                PhaseFailure(
                    state.currentPhase, "No Reference System is set!",
                    detailMessageKey = "measurement.failure.noReferenceSystem", isFatal = true
                )
            )
        }
    }

    /**
     * Builds the configuration step by step, publishes it on the state together with results and
     * details, and calls stateUpdate on both exit paths.
     */
    override suspend fun start(state: PerformanceState) {
        // Unset counters start as series 1 and test 0, so the first test is numbered 1.1.
        var testSeriesId = appSettings.performanceSeriesId ?: 1L

        var testId = appSettings.performanceTestId ?: 0L
        // Keeps test numbers below Short.MAX_VALUE: a stored test id of 32766 gives 32767 >=
        // 32767, so the series goes up and the test id restarts at 1; a stored id of 5 simply
        // becomes 6.
        if (testId + 1 >= Short.MAX_VALUE) {
            testSeriesId++
            testId = 0
        }
        testId++

        logger.info("Measurement $testSeriesId.$testId: About to start, begin configuration.")
        // Prefix for both progress messages; in a multi-run it is the trimmed loop text plus one
        // space, otherwise it is empty.
        val multiStatusInfo = if (state.isMultiMeasurement) {
            "${String.format(translate("measurement.multirun", resource), state.currentLoop, state.totalLoops).trim()} "
        } else {
            ""
        }
        messageUpdate(multiStatusInfo + String.format(translate("measurement.init", resource), testSeriesId, testId))

        state.userId = appSettings.userId ?: 0L
        val connectionType = appSettings.connectionType ?: ""
        state.server = appSettings.selectedServer

        // prepare configuration
        val configuration = MeasurementConfiguration()
        configuration.subscriptionIp = addressInfo.getExternalIP(true)
        configuration.isForceIpv4 = false
        configuration.referenceServer = appSettings.selectedServer?.hostname
        configuration.clientIspDomain = addressInfo.ispDomain

        // The connect timeout is derived from the packet loss timeout, giving 2000 + 1000 = 3000
        // ms.
        configuration.tcpRttPacketLossTimeoutMs = 2_000
        configuration.tcpRttConnectTimeoutMs = configuration.tcpRttPacketLossTimeoutMs + 1_000
        configuration.icmpRttConnectTimeoutMs = 2_000
        configuration.icmpRttIntervalMs = 200
        // Resolved before the IPv6 check with isForceIpv4 still false, so either address family
        // may be returned here.
        configuration.referenceServerIp =
            determineReferenceServerIP(configuration.referenceServer, configuration.isForceIpv4)
        configuration.importInterval = 100
        configuration.measurementServiceUpdates = 500

        // The value from getValueOrDefault, with 4 as its default, is used as the download stream
        // count; the user setting takes precedence over the internal default.
        configuration.numberOfParallelDownloadStreams = getValueOrDefault(4) {
            appSettings.streamsDown?.toInt() ?: internalSettings.downloadStreamsDefault
        }.toInt()
        configuration.numberOfParallelUploadStreams = getValueOrDefault(1) {
            appSettings.streamsUp?.toInt() ?: internalSettings.uploadStreamsDefault
        }.toInt()
        // A buffer size of 0 or below leaves fixSocketBufferSize untouched, so the configuration
        // keeps its own setting.
        val bufferSize = getValueOrDefault(0) {
            appSettings.bufferSize?.toInt() ?: internalSettings.bufferSizeDefault
        }.toInt()
        if (bufferSize > 0) {
            configuration.fixSocketBufferSize = bufferSize
        }

        logger.trace(Supplier { "Current Stream Count (Up/Down): ${configuration.numberOfParallelDownloadStreams}/${configuration.numberOfParallelUploadStreams}" })
        logger.trace(Supplier { "streamCountDown=${configuration.numberOfParallelDownloadStreams}; streamCountUp=${configuration.numberOfParallelUploadStreams}; bufferSize=$bufferSize" })

        // Durations under 5 seconds are replaced by 10, so 3 becomes 10 and 8 stays 8; both
        // directions read the same duration setting.
        val downloadDurationSecs = getValueOrDefault(10) {
            appSettings.duration?.toInt() ?: internalSettings.measurementDurationDefault
        }.toInt().let { if (it < 5) 10 else it }
        val uploadDurationSecs = getValueOrDefault(10) {
            appSettings.duration?.toInt() ?: internalSettings.measurementDurationDefault
        }.toInt().let { if (it < 5) 10 else it }

        // Seconds are converted to milliseconds here, for example 8 becomes 8000.
        configuration.downloadDuration = downloadDurationSecs * 1_000
        configuration.uploadDuration = uploadDurationSecs * 1_000

        // TCP and ICMP response time tests use the same ping count, with the application default
        // as fallback.
        configuration.numberOfTcpResponseTimeTests =
            getValueOrDefault(AppSettings.DEFAULT.pingCount!!) { appSettings.pingCount ?: AppSettings.DEFAULT.pingCount!! }.toLong().toInt()
        configuration.tcpRttIntervalMs = 200
        configuration.numberOfIcmpResponseTimeTests =
            getValueOrDefault(AppSettings.DEFAULT.pingCount!!) { appSettings.pingCount ?: AppSettings.DEFAULT.pingCount!! }.toLong().toInt()
        configuration.testId = testId.toInt()
        configuration.testSeriesId = testSeriesId.toInt()
        configuration.userId = appSettings.userId ?: 0L
        configuration.measurementByType = MeasurementByType.HOSTNAME
        configuration.isServerMeasurement = true

        configuration.isHttps = appSettings.useTls
        // If useTls is null, the port list is empty. If it is true, the TLS ports are used, and if
        // it is false, the plain ports. A value such as "443,8443,x" becomes 443 and 8443 in
        // random order, and blank or non-numeric entries are dropped.
        configuration.testPortList = when (val useTls = appSettings.useTls) {
            null -> emptyList()
            else -> when {
                useTls -> appSettings.selectedServer?.testPortsTls
                else -> appSettings.selectedServer?.testPorts
            }?.split(",")
                ?.filter { it.isNotBlank() }?.mapNotNull { it.toIntOrNull() }?.shuffled() ?: emptyList()
        }

        // use a hard coded maximum TTL of 32
        configuration.traceRouteMaxHopCount = 32
        configuration.traceRouteMeasurementsPerHop = 3

        configuration.dnsResolveTarget = dnsTargetService.getDnsTarget()

        // Satellite is assumed if detection reported GEO or LEO, or if the connection type
        // contains "Satellite" (case sensitive); an unset connection type is empty and never
        // matches.
        configuration.isSatConnection = arrayOf(
            SatelliteConnectionDetection.Result.SATELLITE_GEO, SatelliteConnectionDetection.Result.SATELLITE_LEO
        ).contains(appSettings.satelliteDetectionResult) || connectionType.contains("Satellite")

        // The lambda gets the configuration itself. It switches to IPv4 and resolves the server
        // again only when the server reports isIpv4 == true; a false or null value leads to a
        // fatal failure.
        NetworkUtils.checkIPv6Connection(configuration) {
            if (appSettings.selectedServer?.isIpv4 == true) {
                // IPv6 failed, so fall back to IPv4 if the server supports it
                it.isForceIpv4 = true
                it.referenceServerIp = determineReferenceServerIP(it.referenceServer, it.isForceIpv4)
            } else {
                fail(
                    PhaseFailure(
                        state.currentPhase,
                        "Invalid measurement setup: checkIPv6Connection failed, but server cannot be used " +
                            "with forced IPv4, since it doesn't support IPv4 at all.",
                        detailMessageKey = "measurement.failure.invalidSetup",
                        isFatal = true
                    )
                )
            }
        }

        logger.debug(Supplier { "Measurement Configuration:\n$configuration" })

        // Assigned after the IPv6 check, so any IPv4 fallback is already included in the stored
        // configuration.
        state.config = configuration

        // Store the client's ISP info in the measurement state
        state.clientIspName = addressInfo.ispName
        state.clientIspDomain = addressInfo.ispDomain

        // Two separate calls, so the intermediate and final results are distinct objects with the
        // same ids, server and timestamp.
        state.intermediateResults = buildPerformanceResult(testId, testSeriesId, state)
        state.results = buildPerformanceResult(testId, testSeriesId, state)

        // Mirrors key configuration values and client runtime properties into the details sent
        // with the result.
        val details = PerformanceDetails().apply {
            putString("appVersion", version.appVersion)
            putString("appVersionCode", version.appRevisionString(true, true))
            putLong("userId", state.config!!.userId)
            putString("testServerName", state.config!!.referenceServer)
            putString("testServerDomain", state.config!!.referenceServer)
            putLong("testServerPort", state.config!!.testPort)
            putLong("testTestId", testId)
            putLong("testSeriesId", testSeriesId)
            putString("java.runtime.version", System.getProperty("java.runtime.version"))
            putString("java.vm.vendor", System.getProperty("java.vm.vendor"))
            putString("UserAgent", "Desktop")
            putString("os.name", System.getProperty("os.name"))
            // Durations are turned back into seconds, so 10000 ms is recorded as 10.
            putLong("downloadDuration", (state.config!!.downloadDuration.toLong() / 1000))
            putLong("downloadDataInterval", (500))
            putLong("uploadDuration", (state.config!!.uploadDuration.toLong() / 1000))
            putLong("uploadDataInterval", (500))

            // Recorded as 1 only when useTls is exactly true; null and false both give 0.
            putLong("tlsEnabled", if (appSettings.useTls == true) 1L else 0L)
        }
        state.details = details

        messageUpdate(
            multiStatusInfo + String.format(
                translate("measurement.prepare", resource),
                state.config!!.testSeriesId,
                state.config!!.testId
            )
        )

        // Without network information, the phase publishes the state and returns early, so the
        // network details, the macOS interface, the VPN flag and the router data are all skipped.
        val networkInformation = netInfoService.buildAndPrepareNetworkInfo()
        if (networkInformation == null) {
            stateUpdate(state)
            return
        }
        state.networkInformation = networkInformation

        state.details?.let { it.addNetworkInformation(networkInformation) }

        // A specific network device is set only on macOS; on other systems it is cleared.
        state.config!!.optInterface =
            if (SystemDetection.isMac) networkInformation.interfaceInformation?.networkDeviceId else null
        appData.vpn = networkInformation.interfaceInformation?.vpn

        // Load additional data from local router
        val localAccessData = if (addressInfo.ispName == "Swisscom") {
            // Only reached when the client ISP name equals one fixed name. If interfaceInformation
            // is null, the resulting NullPointerException is an Exception and is caught below like
            // any load error.
            try {
                val deviceData = ScInternetBox.loadUsingDefaultDNSWithFallback(
                    networkInformation.interfaceInformation!!.defaultGatewayIpv4
                )
                // The router data is kept as a JSON string so it fits into the string-valued
                // details.
                val resultString = jsonMapper().writeValueAsString(deviceData)
                logger.debug(Supplier { "Loaded Swisscom Internet Box data: $resultString" })
                resultString
            } catch (e: Exception) {
                // Router data is optional, so a failure is only logged and yields null instead of
                // failing the phase.
                logger.warn(Supplier { "Failed to load Swisscom Internet Box data: ${e.message}" }, e)
                null
            }
        } else {
            logger.debug(Supplier { "No data gathering from the local router supported for ISP '${addressInfo.ispName}'" })
            null
        }
        // The localAccessInfo key is added only when router data was loaded, so it is absent
        // otherwise.
        if (localAccessData != null) {
            state.details?.putString("localAccessInfo", localAccessData)
        }

        // Publishes the fully populated state; the early return above publishes it without network
        // data.
        stateUpdate(state)
    }

    override suspend fun stop(state: PerformanceState) {
        // Only runs when the reference server hostname contains a fixed substring; a null
        // configuration or server skips it.
        if (state.config?.referenceServer?.contains("sunrise") == true) {
            logger.info("Start Remote Server Measurement for Sunrise")
            val measurementId =
                UpcServiceTrigger.triggerRemoteMeasurement(state.config!!, true)
            // A null measurement id is only logged, and stop still completes normally.
            if (measurementId == null) logger.warn("Could not start remote server measurement for Sunrise ...")
        }
    }

    /**
     * Any Throwable during the lookup is logged and turned into null, so a host that cannot be
     * resolved leaves referenceServerIp unset instead of aborting setup.
     */
    private fun determineReferenceServerIP(referenceServer: String, forceIPv4: Boolean): InetAddress? {
        return try {
            val ipAddressUtils = IpAddressUtils(referenceServer)
            if (forceIPv4) ipAddressUtils.getIPv4Address() else ipAddressUtils.getIPAddress()
        } catch (e: Throwable) {
            logger.warn("Couldn't determine IP address of reference server \'$referenceServer\'.")
            null
        }
    }

    /**
     * Uses state.startedAt, interpreted in the system default zone, as the epoch millisecond
     * timestamp, or the current time when the start time is not set.
     */
    private fun buildPerformanceResult(
        testId: Long, testSeriesId: Long, state: PerformanceState
    ) = PerformanceResult(testId, testSeriesId).apply {
        userLocation = resource.getSafeString("default.measurement.location")
        testServer = appSettings.selectedServer?.hostname
        timestamp = state.startedAt?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
            ?: System.currentTimeMillis()
    }

}
