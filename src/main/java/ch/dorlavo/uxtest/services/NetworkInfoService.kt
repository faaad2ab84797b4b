/*
 * Produces a NetworkInformationTask for the current connection, keeps it in AppData, and can look
 * up a geolocation once. getOrInitializeNetworkInfo is the entry point: it reuses the cached task
 * unless forced, and otherwise calls buildAndPrepareNetworkInfo. That method reads the selected
 * server and speeds from AppSettings, runs the IPv6 check on Dispatchers.IO, and builds the task.
 * Both methods switch to the service's own context, which is Dispatchers.Default unless another is
 * passed. The injected AppSettings and AppData are written here, so other readers of them see the
 * cached task, the VPN flag and the stored geolocation.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.utils.location.GetGeoLocation
import ch.dorlavo.speedtest.library.utils.network.NetworkInformationTask
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.utils.toLibraryServer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Builds and prepares network information, and enriches it with optional location data.
 */
class NetworkInfoService(override val coroutineContext: CoroutineContext = Dispatchers.Default) : CoroutineScope, KoinComponent {

    private val logger: Logger by lazy { createLogger(this) }

    private val appSettings: AppSettings by inject()
    private val appData: AppData by inject()
    private val addressInfo: ClientAddressInfoService by inject()
    private val analytics: AnalyticsService by inject()

    /**
     * Returns null when any step of building throws; the exception is logged, not rethrown.
     */
    suspend fun buildAndPrepareNetworkInfo(prepare: Boolean = true): NetworkInformationTask? {
        return withContext(coroutineContext) {
            // Integer division, so a stored 1500 becomes 1 and a missing value becomes 0.
            val speedDown = ((appSettings.connectionSpeedDown ?: 0L) / 1000)
            val speedUp = ((appSettings.connectionSpeedUp ?: 0L) / 1000)
            val task = try {
                val connectionType = appSettings.connectionType ?: ""
                // With no selected server, a fixed host is used, server stays null, the ISP list
                // is null and server speed is 0.
                val refServer: String = appSettings.selectedServer?.hostname ?: "performance.dorlavo.ch"
                val clientIpAddress = addressInfo.getExternalHostName()
                val ispDomainList = appSettings.selectedServer?.getIspName()
                val serverSpeed = appSettings.selectedServer?.getServerSpeed() ?: 0L
                // Force IPv4 when the IPv6 connection check to the selected server fails
                val forceIPv4 = withContext(Dispatchers.IO) {
                    var forceIPv4 = false
                    // The flag stays false unless the check invokes the callback, and it is read
                    // only after the check returns.
                    NetworkUtils.checkIPv6Connection(appSettings.selectedServer?.hostname) { forceIPv4 = true }
                    logger.debug(Supplier { "Force IPv4: $forceIPv4" })
                    forceIPv4
                }
                NetworkInformationTask(speedDown, speedUp, connectionType, refServer, serverSpeed, ispDomainList, clientIpAddress).apply {
                    this.server = appSettings.selectedServer?.toLibraryServer()
                    this.forceIPv4 = forceIPv4
                }
            } catch (e: Exception) {
                logger.error("Error in Network Information Task: ${e.message}", e)
                null
            }
            // Preparation runs outside the try, so an exception from prepareInformation reaches
            // the caller instead of producing null.
            if (prepare) task?.prepareInformation()
            task
        }
    }

    /**
     * Returns cached network information from AppData if available, otherwise builds it fresh. When `prepare`
     * is true and network information is cached, also calls prepareInformation().
     */
    suspend fun getOrInitializeNetworkInfo(force: Boolean = false, prepare: Boolean = true): NetworkInformationTask? {
        return withContext(coroutineContext) {
            // Use cached network information if available and not forced to refresh
            val ni = if (appData.networkInformation != null && !force) {
                // The cached task is prepared again on each call when prepare is true.
                appData.networkInformation?.also { if (prepare) it.prepareInformation() }
            } else {
                // Build fresh network information and store it in AppData
                val newTask = buildAndPrepareNetworkInfo(prepare)
                newTask?.also {
                    appData.networkInformation = it
                    // The VPN flag is written only for a freshly built task; the cached path
                    // leaves it unchanged.
                    appData.vpn = it.getInterfaceInformation().vpn
                }
            }

            // Optionally enrich with GeoLocation
            if (appSettings.useLocation == true) {
                val interfaceInformation = ni?.getInterfaceInformation()
                // A stored geolocation blocks further lookups, and a null task skips the lookup.
                if (appSettings.geoLocation == null && interfaceInformation != null) {
                    try {
                        val geo = GetGeoLocation(interfaceInformation.wlanInfo).getGeoLocation(true)
                        if (geo != null) {
                            appSettings.geoLocation = geo
                            geo.location?.let { location ->
                                val latitude = location.lat
                                val longitude = location.lng
                                if (latitude != null && longitude != null) {
                                    // Coordinates go to analytics only when both are present, but
                                    // the geolocation is stored even when they are missing.
                                    analytics.sendUserLocation(latitude, longitude)
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        // Any Throwable is caught, so a failed lookup never fails the call;
                        // geoLocation stays null and the lookup is tried again on the next call.
                        logger.warn("Couldn't retrieve GeoLocation: ${t.message}", t)
                        analytics.sendCrashReport(
                            t, false, "Couldn't retrieve GeoLocation",
                            arrayOf("Most likely malformed channel in wifi list -> bssid list -> channel.")
                        )
                    }
                }
            }
            // This is the cached or freshly built task, or null if building failed.
            ni
        }
    }
}
