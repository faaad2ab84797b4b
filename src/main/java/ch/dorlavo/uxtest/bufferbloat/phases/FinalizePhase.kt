/*
 * Finishes a buffer-bloat run by turning the live measurement held in BufferBloatState into a
 * stored BufferBloatResult, with progress text sent through messageUpdate. start copies the ping
 * and transfer results into the network information, records limitations, and may refresh the
 * geolocation through updateGeoLocation. It then calls determineConnectionType and builds the
 * result object, and it pushes the mutated state out through stateUpdate several times along the
 * way. The injected BufferBloatPhaseContent holds values shared across runs: temporary values for
 * additional tests and the last seen network state used to decide on geolocation lookups.
 * AppSettings receives the satellite detection and geolocation results and supplies the selected
 * server. A failure while building the result is only warned about; any other exception fails the
 * phase.
 */
package ch.dorlavo.uxtest.bufferbloat.phases

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.performanceapplet.fx.util.ConnectionType
import ch.dorlavo.speedtest.library.data.icmp.IcmpResult
import ch.dorlavo.speedtest.library.data.model.Limitations
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.bufferbloat.BufferBloatConfiguration
import ch.dorlavo.speedtest.library.measurement.bufferbloat.BufferBloatMeasurement
import ch.dorlavo.speedtest.library.measurement.utils.SatelliteConnectionDetection
import ch.dorlavo.speedtest.library.utils.location.GetGeoLocation
import ch.dorlavo.speedtest.library.utils.network.NetworkInformationTask
import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.bufferbloat.BufferBloatState
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatPerformanceResult
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatPerformanceType
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatRTTResult
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatRTTType
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatResult
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatSettings
import ch.dorlavo.uxtest.measurement.BufferBloatPhaseContent
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.PhaseFailure
import ch.dorlavo.uxtest.measurement.toNetworkLimitation
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.toNetLimitation
import ch.dorlavo.uxtest.model.toNetworkInformation
import ch.dorlavo.uxtest.model.toNetworkInformationJson
import ch.dorlavo.uxtest.model.toVPNDetectionMap
import ch.dorlavo.uxtest.model.toReferenceSystem
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.ServerListService
import ch.dorlavo.uxtest.utils.createDefaultJsonMapper

import java.util.Locale

import kotlin.jvm.optionals.getOrNull
import kotlin.math.roundToLong

import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

import tools.jackson.core.JacksonException

/**
 * Phase runner wired into MeasurementPhaseRunner through the two callbacks; it also implements
 * KoinComponent so the fields below can pull their dependencies from Koin.
 */
class FinalizePhase(
    stateUpdate: (MeasurementState<BufferBloatPhase>) -> Unit,
    messageUpdate: (String) -> Unit,
) : MeasurementPhaseRunner<BufferBloatPhase, BufferBloatState>(stateUpdate, messageUpdate), KoinComponent {
    private val logger: Logger by lazy { createLogger() }

    /**
     * inject is lazy, so each dependency is resolved from Koin the first time the field is read,
     * not when the phase is constructed.
     */
    private val version by inject<VersionInfoData>()
    private val appSettings by inject<AppSettings>()
    private val phaseContent by inject<BufferBloatPhaseContent>()
    private val resource by inject<Resource>()
    private val analytics by inject<AnalyticsService>()

    override suspend fun start(state: BufferBloatState) {
        logger.info("BufferBloat: Finalizing ${state.config?.type ?: "unknown"} ping measurement.")

        // In multi-run mode the translated template is filled with currentLoop and totalLoops (for
        // example 2 and 5), trimmed, and given exactly one trailing space so it can prefix the
        // finalize message; a single run adds an empty prefix.
        val multiStatus = if (state.isMultiMeasurement) {
            (String.format(
                translate("measurement.bufferBloat.multirun", resource),
                state.currentLoop,
                state.totalLoops
            )).trim() + " "
        } else ""
        // A null series or measurement is shown as "-", so the status message is still produced
        // before those values are known.
        messageUpdate(multiStatus + String.format(
            translate("measurement.bufferBloat.finalize", resource),
            state.series ?: "-",
            state.measurement ?: "-",
        ))

        try {
            val ni = state.networkInformation
            // Everything up to the geolocation update works on the network information, so a null
            // task skips limitation detection and geolocation entirely.
            if (ni != null) {
                //region SET TEST RESULTS
                ni.setTestDownResult(state.bufferBloat?.downloadResults)
                ni.setTestUpResult(state.bufferBloat?.uploadResults)
                // The safe casts route the unsaturated ping result by its runtime type; each
                // setter gets the result only if it has that type, otherwise null.
                ni.setTestRttResult(state.bufferBloat?.pingResultsUnsaturated as? TcpRttResult?)
                ni.setTestIcmpResult(state.bufferBloat?.pingResultsUnsaturated as? IcmpResult?)
                // prepareInformation runs only when at least one ping result was attached by the
                // two setters above.
                if (ni.testRttResult != null || ni.testIcmpResult != null) {
                    ni.prepareInformation()
                }
                //endregion

                //region SET REACHABILITY LIMITATION
                val reachabilityLimitation = state.reachabilityStatus?.second
                if (reachabilityLimitation != null) {
                    // The second element of reachabilityStatus is converted into a network
                    // limitation and added to the interface's limit list, so the check below sees
                    // it.
                    val limitation = reachabilityLimitation.toNetworkLimitation()

                    logger.debug("Added reachability limitation: {}", limitation.toNetLimitation())
                    ni.interfaceInformation.addLimit(limitation)
                }
                //endregion

                //region UPDATE LIMITATION DETECTED STATE
                // if the network information has limitations, mark the state as limited
                if (ni.interfaceInformation != null && (ni.interfaceInformation.limit.isNotEmpty() ||
                    ni.interfaceInformation.info.isNotEmpty() && ni.interfaceInformation.haveRestrictedLimits())
                ) {
                    // The flag is only ever raised here, never cleared, and stateUpdate publishes
                    // it right away rather than waiting for the end of the phase.
                    state.hasDetectedProbableLimitations = true
                    stateUpdate(state)
                }
                //endregion

                updateGeoLocation(ni, state.bufferBloat)
            }

            // if we need one, save additional values
            if (phaseContent.areAdditionalTestsRequired(state)) {
                // save additional values
                phaseContent.tmpConfig = state.config
                // Remote values are taken from the download results first, then the upload
                // results, then the configured values, so an upload-only run still fills them.
                phaseContent.tmpRemoteValues = state.bufferBloat?.downloadResults?.config?.remoteValues
                    ?: state.bufferBloat?.uploadResults?.config?.remoteValues
                    ?: state.config?.configuration?.remoteValues

                // Only an ICMP run can supply a TTL, taken from the average of the unsaturated
                // ICMP result. A TCP run, or an ICMP run with no average, stores 0.
                phaseContent.tmpTtl = if (BufferBloatConfiguration.Type.ICMP == state.config?.type) {
                    (state.bufferBloat?.pingResultsUnsaturated as? IcmpResult?)?.ttlAvg ?: 0
                } else {
                    0 // TTL does not exist with TCP
                }

                // After the BufferBloat test, we need to force a reachability refresh of the server list
                get<ServerListService>().refreshServerListReachability(true)
            }

            // Extract the results
            state.bufferBloat?.let {
                // The measurement's listener is set to null before the combined result is copied
                // into the state and published.
                it.setListener(null)
                state.bufferBloatResult = it.combinedResult
                stateUpdate(state)
            }

            //region DETERMINE CONNECTION TYPE
            val connectionTypeResult = try {
                // A failure here is not fatal. The catch keeps the connection type already in the
                // state and gives no satellite result, so the result below gets no
                // SatelliteConnectionType detail.
                determineConnectionType(ni)
            } catch (e: Exception) {
                warn(PhaseFailure(
                    state.currentPhase,
                    "Finalize -> Exception during connection type determination: " + e.message,
                    e,
                    "measurement.bufferBloat.failure.finalize.determineConnection",
                ))
                state.connectionType to null
            }
            val connectionType = connectionTypeResult.first
            val satelliteConnectionDetection = connectionTypeResult.second
            // The state now carries the connection type; the result builder below reads it again
            // and falls back to DEFAULT when it is null.
            state.connectionType = connectionType
            //endregion

            //region PREPARE MEASUREMENT RESULT
            try {
                // Check if the information is complete
                val result = BufferBloatResult(
                    null,
                    System.currentTimeMillis(),
                    state.series!!.toLong(),
                    state.measurement!!.toLong(),
                    state.config!!.type,
                    state.useTls,
                    BufferBloatSettings(
                        state.userId, version.appVersion,
                        version.appRevisionString(
                            includeClient = true,
                            includeServer = true
                        ),
                        System.getProperty("java.runtime.version"),
                        System.getProperty("java.vm.vendor"),
                        System.getProperty("os.name"),
                        (state.connectionType ?: ConnectionType.DEFAULT).name,
                        state.refServerHostname ?: state.config!!.configuration.referenceServer,
                        state.bufferBloat?.downloadResults?.config?.remoteValues?.serverIp
                            ?: state.bufferBloat?.uploadResults?.config?.remoteValues?.serverIp
                                ?: state.refServerIp?.hostAddress,
                        state.bufferBloat?.downloadResults?.config?.remoteValues?.publicIp
                            ?: state.bufferBloat?.uploadResults?.config?.remoteValues?.publicIp
                                ?: state.subscriptionIp,
                        state.bufferBloat?.downloadResults?.config?.remoteValues?.localIp4
                            ?: state.bufferBloat?.uploadResults?.config?.remoteValues?.localIp4,
                        state.clientIspDomain,
                        state.config!!.configuration.numberOfParallelDownloadStreams,
                        state.config!!.configuration.numberOfParallelUploadStreams,
                        state.config!!.pingsPerPhase,
                        state.pingInterval
                    ),
                    mapOf(
                        // Unsaturated Round-Trip Time (RTT)
                        BufferBloatRTTType.RESULT_RTT_UNSATURATED
                                to BufferBloatRTTResult(
                            BufferBloatRTTType.RESULT_RTT_UNSATURATED,
                            state.pingRttResults.minOrNull(),
                            state.unsaturated?.mean,
                            state.unsaturated?.max,
                            state.unsaturated?.median,
                            state.unsaturated?.getPercentile(10)?.getOrNull(),
                            state.unsaturated?.percentile25,
                            state.unsaturated?.percentile75,
                            state.unsaturated?.getPercentile(90)?.getOrNull(),
                            state.unsaturated?.percentile99,
                            state.unsaturated?.jitterMin,
                            state.unsaturated?.jitterAvg,
                            state.unsaturated?.jitterMax,
                            when (val raw = state.unsaturated?.rawResult) {
                                is TcpRttResult -> raw.pingCount
                                is IcmpResult -> raw.pingCount
                                else -> null
                            },
                            when (val raw = state.unsaturated?.rawResult) {
                                is TcpRttResult -> raw.lostPackets
                                is IcmpResult -> raw.lostPackets
                                else -> null
                            },
                            state.resultsAsString(state.pingRttResults),
                            state.pingInterval
                        ),
                        // Download saturated Round-Trip Time (RTT)
                        BufferBloatRTTType.RESULT_RTT_SATURATED_DL
                                to BufferBloatRTTResult(
                            BufferBloatRTTType.RESULT_RTT_SATURATED_DL,
                            state.pingDownloadRttResults.minOrNull(),
                            state.saturatedDownload?.mean,
                            state.saturatedDownload?.max,
                            state.saturatedDownload?.median,
                            state.saturatedDownload?.getPercentile(10)?.getOrNull(),
                            state.saturatedDownload?.percentile25,
                            state.saturatedDownload?.percentile75,
                            state.saturatedDownload?.getPercentile(90)?.getOrNull(),
                            state.saturatedDownload?.percentile99,
                            state.saturatedDownload?.jitterMin,
                            state.saturatedDownload?.jitterAvg,
                            state.saturatedDownload?.jitterMax,
                            when (val raw = state.saturatedDownload?.rawResult) {
                                is TcpRttResult -> raw.pingCount
                                is IcmpResult -> raw.pingCount
                                else -> null
                            },
                            when (val raw = state.saturatedDownload?.rawResult) {
                                is TcpRttResult -> raw.lostPackets
                                is IcmpResult -> raw.lostPackets
                                else -> null
                            },
                            state.resultsAsString(state.pingDownloadRttResults),
                            state.pingInterval
                        ),
                        // Upload saturated Round-Trip Time (RTT)
                        BufferBloatRTTType.RESULT_RTT_SATURATED_UL
                                to BufferBloatRTTResult(
                            BufferBloatRTTType.RESULT_RTT_SATURATED_UL,
                            state.pingUploadRttResults.minOrNull(),
                            state.saturatedUpload?.mean,
                            state.saturatedUpload?.max,
                            state.saturatedUpload?.median,
                            state.saturatedUpload?.getPercentile(10)?.getOrNull(),
                            state.saturatedUpload?.percentile25,
                            state.saturatedUpload?.percentile75,
                            state.saturatedUpload?.getPercentile(90)?.getOrNull(),
                            state.saturatedUpload?.percentile99,
                            state.saturatedUpload?.jitterMin,
                            state.saturatedUpload?.jitterAvg,
                            state.saturatedUpload?.jitterMax,
                            when (val raw = state.saturatedUpload?.rawResult) {
                                is TcpRttResult -> raw.pingCount
                                is IcmpResult -> raw.pingCount
                                else -> null
                            },
                            when (val raw = state.saturatedUpload?.rawResult) {
                                is TcpRttResult -> raw.lostPackets
                                is IcmpResult -> raw.lostPackets
                                else -> null
                            },
                            state.resultsAsString(state.pingUploadRttResults),
                            state.pingInterval
                        )
                    ),
                    mapOf(
                        // Download
                        BufferBloatPerformanceType.RESULT_DOWNLOAD
                                to BufferBloatPerformanceResult(
                            BufferBloatPerformanceType.RESULT_DOWNLOAD,
                            state.bufferBloat?.downloadResults?.dataRateMin,
                            state.bufferBloat?.downloadResults?.dataRateAvg,
                            state.bufferBloat?.downloadResults?.dataRateMax,
                            state.bufferBloat?.downloadResults?.config?.numberOfParallelDownloadStreams,
                            state.bufferBloat?.downloadResults?.allTransferredBytes,
                            state.resultsAsString(state.tcpDownloadResults),
                            500
                        ),
                        // Upload
                        BufferBloatPerformanceType.RESULT_UPLOAD
                                to BufferBloatPerformanceResult(
                            BufferBloatPerformanceType.RESULT_UPLOAD,
                            state.bufferBloat?.uploadResults?.dataRateMin,
                            state.bufferBloat?.uploadResults?.dataRateAvg,
                            state.bufferBloat?.uploadResults?.dataRateMax,
                            state.bufferBloat?.uploadResults?.config?.numberOfParallelUploadStreams,
                            state.bufferBloat?.uploadResults?.allTransferredBytes,
                            state.resultsAsString(state.tcpUploadResults),
                            500
                        ),
                    ),
                    mutableMapOf(
                        // store the connection type in the details map
                        "ConnectionType" to ((state.connectionType ?: ConnectionType.DEFAULT).name),
                        "networkInformation" to (ni?.toNetworkInformationJson()),
                        "errorDuringTest" to if (state.successful) 0L else 1L,
                        "clientIspName" to state.clientIspName,
                        "clientIspDomain" to state.clientIspDomain
                    )
                )

                // Add information about the tested server
                val hsiServer = appSettings.selectedServer?.toReferenceSystem()
                // Reached only after the BufferBloatResult constructor succeeded. A null series,
                // measurement or config makes the !! operators above throw, which jumps to the
                // inner catch, so dbBufferBloatResult is left unset and the phase goes on.
                try {
                    result.details["hsiServer"] = createDefaultJsonMapper().writeValueAsString(hsiServer)
                } catch (e: JacksonException) {
                    // The Supplier defers building the log message until log4j knows the error
                    // level is enabled.
                    logger.error(Supplier { "Could not serialize server information: " + e.message })
                }

                // Add Wi-Fi information if available
                if (ni != null) {
                    // The network information is converted once more only to reach its Wi-Fi data.
                    // An empty value is ignored, so the result keeps whatever wifiInformation it
                    // already had.
                    ni.toNetworkInformation()?.interfaceInformation?.wifiInformation?.let {
                        if (it.isNotEmpty()) {
                            result.wifiInformation = it
                        }
                    }
                }

                // Add Limitations if available
                if (ni != null && ni.interfaceInformation?.limit?.isNotEmpty() == true) {
                    // Limitations are copied only when the interface reports at least one, which
                    // includes the reachability limitation added earlier in start.
                    result.limitations = Limitations.fromNetworkLimitations(
                        ni.interfaceInformation.limit,
                        false
                    ).limitations
                }

                // Add localAccessInformation as a detail if available
                state.localAccessInfo?.ifEmpty { null }?.let {
                    // ifEmpty turns an empty value into null, so an empty localAccessInfo is
                    // written neither to details nor to the result field.
                    result.details["localAccessInfo"] = it
                    result.localAccessInfo = it
                }

                // Add uploadNotPossible as a detail if available
                if (state.uploadNotPossible != null) {
                    // The Boolean is stored as 1L or 0L, matching the numeric encoding used for
                    // errorDuringTest in the initial details map.
                    result.details["uploadNotPossible"] = if (state.uploadNotPossible!!) 1L else 0L
                }

                // Add reachabilityStatus as a detail if available
                if (state.reachabilityStatus?.second != null) {
                    // Stores the enum name of the reachability status; the null check above is
                    // what makes the two !! operators hold.
                    result.details["reachabilityStatus"] = state.reachabilityStatus!!.second!!.name
                }

                // Add VPN Detection result as detail if available
                if (state.vpnResults != null) {
                    try {
                        // The VPN results are converted to a map and serialized to JSON. A
                        // serialization error is only logged, so the remaining details are still
                        // added.
                        val vpnDetectionAsString =
                            createDefaultJsonMapper().writeValueAsString(state.vpnResults?.toVPNDetectionMap())
                        if (vpnDetectionAsString != null) {
                            result.details["vpnDetection.result"] = vpnDetectionAsString
                        }
                    } catch (e: JacksonException) {
                        logger.error(Supplier { "Could not serialize VPN detection results: " + e.message })
                    }
                }

                // add satellite connection detection status as detail
                if (satelliteConnectionDetection != null) {
                    // Null when determineConnectionType threw, because the fallback pair in start
                    // carries no detection result.
                    result.details["SatelliteConnectionType"] = satelliteConnectionDetection.name
                }

                // add the geolocation to the details, if available
                appSettings.geoLocation?.let {
                    val latitude = it.location?.lat
                    val longitude = it.location?.lng
                    // Accuracy is rounded to a whole number so it fits the %d slot below; for
                    // example 12.6 becomes 13.
                    val accuracy = it.accuracy?.roundToLong()

                    // Locale.ROOT keeps the decimal point a dot whatever the user's locale.
                    // Latitude 47.3769, longitude 8.5417 and accuracy 13 give
                    // "47.376900,8.541700,13", and a missing part is printed by the formatter as
                    // null.
                    result.details["geoLocation"] = String
                        .format(
                            Locale.ROOT,
                            "%f,%f,%d",
                            latitude,
                            longitude,
                            accuracy
                        )
                }

                // save it now
                state.dbBufferBloatResult = result
            } catch (e: Exception) {
                // if the result could not be created, only warn and go on with the current state
                warn(PhaseFailure(
                    state.currentPhase,
                    "Finalize -> Exception during result creation: " + e.message,
                    e,
                    "measurement.bufferBloat.failure.finalize.createResult",
                ))
            }
            //endregion
            stateUpdate(state)
        } catch (e: PerformanceException) {
            // This catch has to stay ahead of the general Exception catch, otherwise it would
            // never be reached. Each catch reports its own message key through fail.
            fail(PhaseFailure(
                state.currentPhase,
                "Finalize --> PerformanceException: " + e.message,
                e,
                "measurement.bufferBloat.failure.finalize",
            ))
        } catch (e: Exception) {
            // Catches anything else thrown outside the two inner try blocks, such as an error
            // while attaching results to the network information or during the geolocation update.
            fail(PhaseFailure(
                state.currentPhase,
                "Finalize --> Other Exception: " + e.message,
                e,
                "measurement.bufferBloat.failure.finalize.other",
            ))
        }
    }

    /**
     * Returns the hardware-based connection type paired with the satellite detection result. It
     * also stores that detection in appSettings as a side effect.
     */
    private fun determineConnectionType(ni: NetworkInformationTask?): Pair<ConnectionType, SatelliteConnectionDetection.Result?> {
        // determine connection type from network hardware
        var connectionType = ConnectionType.DEFAULT
        if (ni != null) {
            val ii = ni.interfaceInformation
            // WLAN takes precedence over mobile, so an interface that reports both is classed as
            // WIFI. With no network information the type stays DEFAULT.
            connectionType = if (ii.isWlanMeasurement)
                ConnectionType.WIFI
            else if (ii.isMobileMeasurement)
                ConnectionType.MOBILE
            else
            // fallback value if no other type could be detected
                ConnectionType.DEFAULT
        }

        val hostname = appSettings.selectedServer?.hostname ?: "www.google.com"
        val result = SatelliteConnectionDetection.check(hostname, 5)
        // The detection is written to AppSettings before returning, so it is stored there even
        // though the caller only puts it into the result details.
        appSettings.satelliteDetectionResult = result

        return connectionType to result
    }

    private fun updateGeoLocation(ni: NetworkInformationTask, bufferBloat: BufferBloatMeasurement?) {
        // Only an explicit true enables the lookup; a null setting counts as off.
        if (appSettings.useLocation != true) {
            return
        }

        var doGeolocationUpdate = false
        // Returns without touching the stored last-state values when the interface information is
        // missing.
        val interfaceInformation = ni.interfaceInformation ?: return
        val isWLAN = interfaceInformation.isWlanMeasurement
        // The external IP is taken from the download results only. When there is none it is null,
        // and storing that null makes the next call take the no-information branch again.
        val currentExternalIP = bufferBloat?.downloadResults?.config?.remoteValues?.publicIp
        val currentInternalIP = String.format(
            "%s/%s",
            interfaceInformation.ipv4Address,
            interfaceInformation.ipv6Address,
        )

        /* Compare current with last state to trigger the update:
          Change of external or internal IP address, or a change to WLAN.
         */
        if (phaseContent.lastExternalIP == null || phaseContent.lastInternalIP == null || phaseContent.lastWLANState == null) {
            // no information until now --> trigger
            logger.info("updateGeoLocation: Triggering geo location update - no information")
            // This branch is taken on the first call, and again whenever any stored value is still
            // null.
            doGeolocationUpdate = true
        } else if (phaseContent.lastExternalIP != currentExternalIP || phaseContent.lastInternalIP != currentInternalIP) {
            // External or internal IP changed --> trigger
            logger.info("updateGeoLocation: Triggering geo location update - IP configuration changed")
            doGeolocationUpdate = true
        } else if (phaseContent.lastWLANState == false && isWLAN) {
            // Only the WLAN state changed
            logger.info("updateGeoLocation: Triggering geo location update - WLAN state changed")
            // Only a switch from non-WLAN to WLAN triggers a lookup; leaving WLAN while the
            // addresses stay the same does not.
            doGeolocationUpdate = true
        }

        // The current values are stored before the lookup is tried. A failed lookup is therefore
        // not repeated on the next run unless the network state changes again.
        phaseContent.lastWLANState = isWLAN
        phaseContent.lastInternalIP = currentInternalIP
        phaseContent.lastExternalIP = currentExternalIP

        if (doGeolocationUpdate) {
            logger.info("updateGeoLocation: Updating geo location data...")
            try {
                // The lookup is given the interface's WLAN information, and its result replaces
                // the geolocation in AppSettings that start later writes into the result details.
                val geoLocation = GetGeoLocation(interfaceInformation.wlanInfo).getGeoLocation(true)
                if (geoLocation != null) {
                    appSettings.geoLocation = geoLocation

                    val lat = geoLocation.location?.lat
                    val lon = geoLocation.location?.lng
                    // The location is sent to analytics only when both coordinates are present. A
                    // result with only one of them is still kept in AppSettings.
                    if (lat != null && lon != null) {
                        analytics.sendUserLocation(lat, lon)
                    }
                }
            } catch (e: Throwable) {
                // Any Throwable is caught here, so a failed lookup never ends the phase; it is
                // logged and reported through sendCrashReport instead.
                logger.warn("Couldn't retrieve GeoLocation", e)
                analytics.sendCrashReport(
                    e,
                    false,
                    e.message,
                    arrayOf("Most likely malformed channel in wifi list -> bssid list -> channel.")
                )

            }
        }
    }
}
