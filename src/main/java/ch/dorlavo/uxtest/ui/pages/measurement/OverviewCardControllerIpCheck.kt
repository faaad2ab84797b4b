/*
 * Resolves the selected server's IPv4 and IPv6 addresses on the IO dispatcher, then runs an IPv6
 * check whose callback forces IPv4. It shows the card's VPN stack if either address family is
 * enabled for both VPN and server and the server has that address. IPv6 counts only when IPv4 is
 * not forced, so with v4Vpn false and forcing on, the stack is hidden.
 */
package ch.dorlavo.uxtest.ui.pages.measurement

import ch.dorlavo.speedtest.library.utils.network.IpAddressUtils
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.logging.log4j.util.Supplier

private suspend fun OverviewCardController.checkIpConnectivity(v6Vpn: Boolean, v6Server: Boolean, v4Vpn: Boolean, v4Server: Boolean) {
    // Resolve the server's IP addresses
    val serverIps = withContext(Dispatchers.IO) {
        try {
            // Uses port 443 when useTls is true and 80 otherwise, so null counts as false. A
            // missing server throws here and is logged as a resolution failure.
            IpAddressUtils(appSettings.selectedServer!!.hostname, if (appSettings.useTls == true) 443 else 80)
        } catch (e: Exception) {
            logger.error(Supplier { "Failed to resolve server hostname" }, e)
            null
        }
    }
    logger.debug(Supplier { "Server IP: ${serverIps?.iPv4Address}, ${serverIps?.iPv6Address}" })

    // Nothing to update without resolved addresses
    if (serverIps == null) return
    val serverv4 = serverIps.iPv4Address != null
    val serverv6 = serverIps.iPv6Address != null

    // Check if we need to force IPv4
    val forceIPv4 = withContext(Dispatchers.IO) {
        var fipv4 = false
        NetworkUtils.checkIPv6Connection(appSettings.selectedServer?.hostname) { fipv4 = true }
        logger.debug(Supplier { "Force IPv4: $fipv4" })
        return@withContext fipv4
    }

    (ui as OverviewCard).vpnStack.setVisible((v6Vpn && v6Server && serverv6 && !forceIPv4) || (v4Vpn && v4Server && serverv4))

    updateClientTooltip()
}
