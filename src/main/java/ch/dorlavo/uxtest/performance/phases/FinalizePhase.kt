/*
 * Finalizes a performance measurement by merging test results, network information, server data
 * and client metadata into the shared details record, then handing the completed state back
 * through stateUpdate. prepare must run before start: it checks that config, results and details
 * exist, which start later dereferences with non-null assertions. Settings and phase content are
 * injected through Koin and outlive a single run. They carry the selected server, geolocation,
 * satellite result, the last seen IP and WLAN state, and temporary config for follow-up tests
 * between consecutive measurements.
 */
package ch.dorlavo.uxtest.performance.phases

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.performanceapplet.fx.test.PerformanceResult
import ch.dorlavo.performanceapplet.fx.util.ConnectionType
import ch.dorlavo.speedtest.library.measurement.utils.SatelliteConnectionDetection
import ch.dorlavo.speedtest.library.utils.UpcServiceTrigger
import ch.dorlavo.speedtest.library.utils.location.GetGeoLocation
import ch.dorlavo.speedtest.library.utils.network.NetworkInformationTask
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.PerformancePhaseContent
import ch.dorlavo.uxtest.measurement.PhaseFailure
import ch.dorlavo.uxtest.measurement.toNetworkLimitation
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.toNetLimitation
import ch.dorlavo.uxtest.model.toReferenceSystem
import ch.dorlavo.uxtest.model.toVPNDetectionMap
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.performance.addNetworkInformation
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.ServerListService
import ch.dorlavo.uxtest.utils.createDefaultJsonMapper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.roundToLong

import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

import tools.jackson.core.JacksonException

/**
 * Runner for the last measurement phase; prepare stops any remote measurement and start assembles
 * the final details.
 */
class FinalizePhase(
    stateUpdate: (MeasurementState<PerformancePhase>) -> Unit,
    messageUpdate: (String) -> Unit,
) : MeasurementPhaseRunner<PerformancePhase, PerformanceState>(stateUpdate, messageUpdate), KoinComponent {
    private val logger: Logger by lazy { createLogger(this) }
    private val appSettings by inject<AppSettings>()
    private val phaseContent by inject<PerformancePhaseContent>()

    private val analytics by inject<AnalyticsService>()

    override fun prepare(state: PerformanceState) {
        // All three values are needed later: start asserts results and details are non-null, and
        // connection and geolocation data are written into details.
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

        // Send stop to server for Sunrise.
        if (state.config?.referenceServer?.contains("sunrise") == true) {
            logger.info("Stop Remote Server Measurement for Sunrise")
            // A null result is only logged at debug level and finalizing goes on regardless.
            val result = UpcServiceTrigger.triggerRemoteMeasurement(state.config!!, false)
            if (result == null) logger.debug("Could not stop remote server measurement for Sunrise ...")
        }
    }

    /**
     * Collects and enriches the results in place and writes everything to details before
     * publishing the state once at the end.
     */
    override suspend fun start(state: PerformanceState) {
        val testResults = state.results!!
        val netInfo = state.networkInformation
        val details = state.details!!

        // If determination throws, the connection type falls back to the name already stored in
        // details and the satellite result is dropped.
        val (connectionType, satelliteConnectionType) = try {
            determineConnectionType(testResults, netInfo)
        } catch (e: Exception) {
            warn(
                PhaseFailure(
                    phase = state.currentPhase,
                    logMessage = "Finalize -> Exception during connection type determination: ${e.message}",
                    exception = e,
                    detailMessageKey = "measurement.bufferBloat.failure.finalize.determineConnection",
                )
            )
            // With no stored name, connectionType stays null and no connectionType entry is
            // written later.
            details.getString("connectionType")?.let { ConnectionType.fromName(it) } to null
        }
        var isLimited = false
        // The raw test results are copied onto the network information before prepareInformation
        // runs, so that step works with this run's measurements.
        if (netInfo != null) {
            netInfo.testDownResult = testResults.downloadResult
            netInfo.testUpResult = testResults.uploadResult
            netInfo.testRttResult = testResults.rttResult
            netInfo.testIcmpResult = testResults.icmpResult
            netInfo.prepareInformation()
            // The reachability status from the second element of the pair is added as a limit
            // before the checks below, so a reachability problem alone marks the run as limited.
            state.reachabilityStatus?.second?.let { reachabilityStatus ->
                val limit = reachabilityStatus.toNetworkLimitation()
                logger.debug("Added reachability limitation: {}", limit.toNetLimitation())
                netInfo.interfaceInformation.addLimit(limit)
            }
            // Limited when explicit limits exist, or when there are none but interface info is
            // present and haveRestrictedLimits reports restrictions.
            if (netInfo.interfaceInformation != null) {
                if (netInfo.interfaceInformation.limit.isEmpty() && netInfo.interfaceInformation.info.isNotEmpty() &&
                    netInfo.interfaceInformation.haveRestrictedLimits()
                ) {
                    isLimited = true
                } else if (netInfo.interfaceInformation.limit.isNotEmpty()) {
                    isLimited = true
                }
            }
            details.addNetworkInformation(netInfo)
        }
        val isMultiMeasurement = state.isMultiMeasurement
        val requestAdditionalTests = phaseContent.areAdditionalTestsRequired(state)
        // Single measurements always consider a geolocation refresh; a series does so only when
        // additional tests are required.
        if (!isMultiMeasurement || requestAdditionalTests) {
            updateGeoLocation(netInfo, details)
        }
        if (requestAdditionalTests) {
            logger.debug("Additional tests required. Updating phase content and refreshing the server list.")
            // Config and average ICMP TTL are parked in the shared phase content for the follow-up
            // tests; the TTL is 0 when no ICMP result exists.
            phaseContent.tmpConfig = state.config
            phaseContent.tmpTtl = state.results?.icmpResult?.ttlAvg ?: 0L

            // Passing true asks the server list service for a reachability refresh so the
            // additional tests see current servers.
            get<ServerListService>().refreshServerListReachability(true)
        }
        // Derived values are computed here, after the network information was merged, and before
        // the details are completed.
        testResults.calculateAdditionalValues()
        details.putString("testServerCity", appSettings.selectedServer?.city)
        details.putString("testServerCountry", appSettings.selectedServer?.countryCode)

        // Add information about the server to the details
        val serverInfo = appSettings.selectedServer?.toReferenceSystem()
        // A serialization error is only logged, and the hsiServer entry is then left out.
        try {
            val serverInfoJson = createDefaultJsonMapper().writeValueAsString(serverInfo)
            details.putString("hsiServer", serverInfoJson)
        } catch (e: JacksonException) {
            logger.error("Could not serialize server information: ${e.message}")
        }

        // One timestamp feeds all three entries, so date and time always describe the same
        // instant, e.g. 2-digit fields like 14:05:09 in the JVM's default time zone.
        val currentTimeMillis = System.currentTimeMillis()
        details.putLong("testTimestamp", currentTimeMillis)
        val testDate = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date(currentTimeMillis))
        details.putString("testDate", testDate)
        val testTime = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(Date(currentTimeMillis))
        details.putString("testTime", testTime)

        // Stored as a numeric flag: 0 for a successful run, 1 otherwise.
        details.putLong("errorDuringTest", if (state.successful) 0L else 1L)
        details.putString("clientISPName", state.clientIspName)
        details.putString("clientISPDomain", state.clientIspDomain)

        // Written only when the upload outcome is known; a null leaves the key absent rather than
        // recording 0.
        state.uploadNotPossible?.let { details.putLong("uploadNotPossible", if (it) 1L else 0L) }

        state.reachabilityStatus?.second?.let { reachabilityStatus ->
            details.putString("reachabilityStatus", reachabilityStatus.name)
        }

        // VPN results are converted to a map before serialization; failures are logged and the
        // entry is skipped.
        state.vpnResults?.let { vpnResults ->
            try {
                val vpnResultsJson =
                    createDefaultJsonMapper().writeValueAsString(vpnResults.toVPNDetectionMap())
                details.putString("vpnDetection.result", vpnResultsJson)
            } catch (e: JacksonException) {
                logger.error("Could not serialize VPN detection results: ${e.message}")
            }
        }

        // Locale.ROOT keeps a dot as decimal separator, so a location yields text such as
        // 47.376900,8.541700,25, with six decimals from %f and accuracy rounded to a whole number.
        appSettings.geoLocation?.let { geoLocation ->
            val formattedLocationAndAccuracy = String.format(
                Locale.ROOT, "%f,%f,%d",
                geoLocation.location?.lat,
                geoLocation.location?.lng,
                geoLocation.accuracy?.roundToLong()
            )
            details.putString("geoLocation", formattedLocationAndAccuracy)
        }

        connectionType?.let { details.putString("connectionType", it.name) }
        satelliteConnectionType?.let { details.putString("satelliteConnectionType", it.name) }

        // Results and details were mutated in place; the state is reassigned and published once,
        // after every entry is written.
        state.results = testResults
        state.details = details
        state.hasDetectedProbableLimitations = isLimited
        state.geoLocation = appSettings.geoLocation
        stateUpdate(state)
    }

    /**
     * Picks WIFI over MOBILE when both flags are set, otherwise DEFAULT, and classifies a possible
     * satellite link. It reuses measured ICMP and RTT results when both exist, else runs a fresh
     * check against the selected server's hostname or a public fallback host. The satellite result
     * is also stored in the settings as a side effect.
     */
    private fun determineConnectionType(
        testResults: PerformanceResult,
        netInfo: NetworkInformationTask?,
    ): Pair<ConnectionType, SatelliteConnectionDetection.Result?> {
        // DEFAULT is kept when no network information is available.
        var connectionType = ConnectionType.DEFAULT
        if (netInfo != null) {
            val interfaceInfo = netInfo.interfaceInformation
            connectionType =
                when {
                    interfaceInfo.isWlanMeasurement -> ConnectionType.WIFI
                    interfaceInfo.isMobileMeasurement -> ConnectionType.MOBILE
                    else -> ConnectionType.DEFAULT
                }
        }

        var satelliteConnectionDetection =
            if (testResults.icmpResult != null && testResults.rttResult != null) {
                SatelliteConnectionDetection.classifyRttResults(testResults.icmpResult, testResults.rttResult)
            } else {
                SatelliteConnectionDetection.check(
                    appSettings.selectedServer?.hostname ?: "www.google.com",
                    5,
                )
            }
        appSettings.satelliteDetectionResult = satelliteConnectionDetection
        return connectionType to satelliteConnectionDetection
    }

    /**
     * Update the geolocation based on the current network configuration. If the network configuration hasn't changed
     * not much (based on the WLAN state and the present IP information), the geolocation shouldn't be updated.
     */
    private fun updateGeoLocation(netInfo: NetworkInformationTask?, details: PerformanceDetails) {
        // Only an explicit true enables location; null counts as disabled.
        if (appSettings.useLocation != true) return
        if (netInfo == null) return
        val interfaceInformation = netInfo.interfaceInformation ?: return

        var doGeoLocationUpdate = false
        val isWLAN = interfaceInformation.isWlanMeasurement
        val currentExternalIP = details.getString("externalIP")
        // Both addresses are joined into one key, so a change in either one counts as an IP
        // change; a missing address is embedded as the text null.
        val currentInternalIP = "${interfaceInformation.ipv4Address}/${interfaceInformation.ipv6Address}"

        // Checked in order: missing history, then an IP change, then a switch from non-WLAN to
        // WLAN. A switch away from WLAN alone triggers nothing.
        if (phaseContent.lastExternalIP == null || phaseContent.lastInternalIP == null || phaseContent.lastWLANState == null) {
            // no previous network information
            logger.info("updateGeoLocation: Triggering geo location update - no information")
            doGeoLocationUpdate = true
        } else if (phaseContent.lastExternalIP != currentExternalIP || phaseContent.lastInternalIP != currentInternalIP) {
            // IP change
            logger.info("updateGeoLocation: Triggering geo location update - IP configuration changed")
            doGeoLocationUpdate = true
        } else if (phaseContent.lastWLANState == false && isWLAN) {
            // transition to WLAN
            logger.info("updateGeoLocation: Triggering geo location update - WLAN state changed")
            doGeoLocationUpdate = true
        }

        // The current values are recorded even when no update happens, so the next run compares
        // against this run rather than the last update.
        phaseContent.lastWLANState = isWLAN
        phaseContent.lastInternalIP = currentInternalIP
        phaseContent.lastExternalIP = currentExternalIP

        if (doGeoLocationUpdate) {
            logger.info("updateGeoLocation: Updating geo location data...")
            try {
                // WLAN details from the interface go into the lookup; a null result leaves the
                // previous geolocation in the settings.
                val geoLocation = GetGeoLocation(interfaceInformation.wlanInfo).getGeoLocation(true)
                if (geoLocation != null) {
                    appSettings.geoLocation = geoLocation
                    // Analytics receives coordinates only when both latitude and longitude are
                    // present.
                    if (geoLocation.location != null && geoLocation.location.lat != null && geoLocation.location.lng != null) {
                        analytics.sendUserLocation(geoLocation.location.lat, geoLocation.location.lng)
                    }
                }
            } catch (e: Exception) {
                // The failure is logged and sent as a crash report but not rethrown, so finalizing
                // continues with the earlier geolocation.
                val errorMessage = "Couldn't retrieve GeoLocation"
                logger.warn("$errorMessage: ${e.message}", e)
                analytics.sendCrashReport(
                    e,
                    name = errorMessage,
                    notes = arrayOf("Most likely malformed channel in wifi list -> bssid list -> channel."),
                )
            }
        }
    }
}
