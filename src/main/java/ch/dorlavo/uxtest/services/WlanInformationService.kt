/*
 * Collects nearby Wi-Fi access points on Windows by running Get-WlanBssid in a shared PowerShell
 * process and grouping the results by network name. The property getter checks the system info and
 * OS build, confirms the command exists, then parses the JSON output and passes each entry to
 * addBSSID, which fills a map keyed by SSID. The companion module registers the service in Koin
 * under the library interface. Every read of the property runs the whole sequence again.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.utils.network.BssidInformation
import ch.dorlavo.speedtest.library.utils.network.WlanInformation
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import ch.dorlavo.speedtest.library.utils.os.PersistentCommandProcess
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.utils.createDefaultObjectMapper
import io.github.z4kn4fein.semver.toVersion
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.module.Module
import org.koin.dsl.module
import tools.jackson.module.kotlin.readValue

/**
 * Implements the library interface; appSettings is resolved lazily from Koin on first use, so Koin
 * must be running before the property is read.
 */
class WlanInformationService : ch.dorlavo.speedtest.library.utils.network.WlanInformationService, KoinComponent {

    private val logger: Logger by lazy { createLogger(this) }

    private val appSettings: AppSettings by inject()

    override val wlanWlanInformation: List<WlanInformation>
        get() {
            // Uses system info cached in AppSettings when present and only otherwise collects it
            // here.
            val systemInfo = appSettings.systemInfo ?: GetSystemInfo.collect(false)

            // test if systemInfo is a detailed SystemInfoWindows
            check(systemInfo is SystemInfoWindows && systemInfo.detailed) {
                "WlanInformationService requires a detailed Windows system info."
            }

            // Retrieve the full OS version
            val osDetailedVersion =
                systemInfo.osDetailedVersion?.toVersion()

            // Require a minimum Windows build number
            val supportedVersion =
                osDetailedVersion?.let { it.patch >= 10240 } ?: false

            // The build number is taken as the semver patch part, so "10.0.19045" passes (19045 >=
            // 10240); a null osDetailedVersion also makes supportedVersion false and ends here.
            if (!supportedVersion) {
                throw IllegalStateException("WlanInformationService requires certain minimum Windows version.")
            }

            // Initialize PersistentCommandProcess if necessary
            val initializedProcess = try {
                PersistentCommandProcess.getProcess()
            } catch (e: Exception) {
                logger.error("Couldn't initialize PersistentCommandProcess.", e)
                // A failed process start is logged and becomes null, so the getter returns an
                // empty list instead of throwing.
                null
            }
            initializedProcess?.let { process ->
                // Check if the PowerShell command exists
                val function = process
                    .executeCommand("Get-Command -Name Get-WlanBssid | Select-Object Name | ConvertTo-Json")
                    .join()
                // The lookup output is only searched for the command name as a substring, not
                // parsed.
                if (!function.contains("Get-WlanBssid")) {
                    error("PowerShell command 'Get-WlanBssid' not found.")
                }

                // Execute the PowerShell command to get the list of WlanBssids
                val environment = process
                    .executeCommand("Get-WlanBssid | ConvertTo-Json")
                    .join()
                    .trim()
                if (environment.isEmpty()) {
                    error("PowerShell command 'Get-WlanBssid' produced no output.")
                }

                // The Supplier builds the message only when trace logging is enabled.
                logger.trace(Supplier { "WLAN environment:\n$environment" })

                val objectMapper = createDefaultObjectMapper()

                val map = mutableMapOf<String, WlanInformation>()
                // ConvertTo-Json prints an array for several entries and a bare object for a
                // single one; any other shape gives no entries and an empty result.
                val bssids = if (environment.startsWith("[") && environment.endsWith("]")) {
                    val list = objectMapper.readValue<List<Map<String, Any>>>(environment)
                    list.map { bssid ->
                        addBSSID(map, bssid)
                    }
                } else if (environment.startsWith("{") && environment.endsWith("}")) {
                    val bssid = objectMapper.readValue<Map<String, Any>>(environment)
                    listOf(addBSSID(map, bssid))
                } else {
                    emptyList()
                }

                // bssids.size counts parsed access points while map.size counts distinct SSIDs, so
                // three access points sharing two names log 3 and 2.
                logger.info(Supplier { "Parsed ${bssids.size} WLAN networks (APs) from Get-WlanBssid output resulting in ${map.size} unique networks." })

                return map.values.toList()
            }
            return emptyList()
        }

    private fun addBSSID(map: MutableMap<String, WlanInformation>, bssid: Map<String, Any?>) {
        val ssid = bssid["SSID"]?.toString() ?: ""
        // putIfAbsent keeps the first WlanInformation for an SSID, so later access points with
        // that name append to its bssidList; entries without an SSID share one group.
        map.putIfAbsent(ssid, WlanInformation(ssid))
        val wlanInformation = map[ssid]
        wlanInformation?.bssidList?.add(BssidInformation().apply {
            this.bssid = bssid["BSSID"]?.toString()
            signalPegel = bssid["SignalQuality"]?.toString()
            radioType = bssid["RadioType"]?.toString()
            channel = bssid["Channel"]?.toString()
            channelWidth = bssid["ChannelWidth"]?.toString()
            band = bssid["Band"]?.toString()
            frequency = bssid["FrequencyKhz"]?.toString()?.let {
                "%.1f MHz".format(it.toDouble() / 1000)
            }
            rate = bssid["MaxDataRate"]?.toString()
            // Any mode string other than the two known values leaves mode null.
            mode = bssid["Mode"]?.toString()?.let {
                when (it) {
                    "Infrastructure" -> BssidInformation.WifiMode.INFRASTRUCTURE
                    "Independent (Ad-hoc)" -> BssidInformation.WifiMode.ADHOC
                    else -> null
                }
            }
        })
    }

    companion object {
        val module: Module = module {
            // Declared as single, so Koin hands out one shared instance.
            single<ch.dorlavo.speedtest.library.utils.network.WlanInformationService> {
                WlanInformationService()
            }
        }
    }
}
