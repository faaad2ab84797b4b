// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.measurement.utils), written from its callers in this program.
package ch.dorlavo.speedtest.library.measurement.utils

import ch.dorlavo.speedtest.library.utils.PluginKey
import ch.dorlavo.speedtest.library.utils.PluginRegistry
import ch.dorlavo.speedtest.library.utils.LibraryLogger
import ch.dorlavo.speedtest.library.utils.network.DefaultRoutes
import java.net.NetworkInterface

/** Detects whether the default routes run through a VPN interface. */
object VPNDetection {
    enum class ResultType { VPN_CONNECTION, VPN_INTERFACE, NO_VPN_CONNECTION, UNKNOWN }

    class Result(val type: ResultType, val details: String?) {
        override fun toString() = "$type($details)"

        companion object {
            @JvmField
            val UNKNOWN = Result(ResultType.UNKNOWN, null)
        }
    }

    /** Per IP version: whether its default route uses a VPN; [unclassified]: VPN interfaces that carry no default route. */
    class Results(val ipv4: Result, val ipv6: Result, val unclassified: Result) {
        override fun toString() = "Results(ipv4=$ipv4, ipv6=$ipv6, unclassified=$unclassified)"
    }

    private val logger = LibraryLogger(this)
    private val VPN_NAME = Regex("(?i)^(tun|tap|wg|ppp|utun|ipsec|gpd|zt)|vpn|wireguard|anyconnect|fortinet")

    @JvmStatic
    fun check(): Results {
        val routes = DefaultRoutes.read()
        val vpnInterfaces = runCatching {
            NetworkInterface.networkInterfaces().filter { it.isUp && !it.isLoopback && isVpn(it) }.toList()
        }.getOrDefault(emptyList())

        fun classify(iface: String?) = when {
            iface == null -> Result.UNKNOWN
            vpnInterfaces.any { it.name == iface } -> Result(ResultType.VPN_CONNECTION, iface)
            else -> Result(ResultType.NO_VPN_CONNECTION, iface)
        }
        val others = vpnInterfaces.map { it.name }.filter { it != routes.ipv4Interface && it != routes.ipv6Interface }
        val results = Results(
            classify(routes.ipv4Interface),
            classify(routes.ipv6Interface),
            if (others.isEmpty()) Result(ResultType.NO_VPN_CONNECTION, null) else Result(ResultType.VPN_INTERFACE, others.joinToString()),
        )
        logger.debug("VPN detection: {}", results)
        return (PluginRegistry.get(PluginKey.VPNDetection) as? VPNDetectionService)
            ?.let { service -> runCatching { service.check(results) }.getOrElse { logger.warn("VPN detection service failed", it); results } }
            ?: results
    }

    private fun isVpn(iface: NetworkInterface) =
        VPN_NAME.containsMatchIn(iface.name) || VPN_NAME.containsMatchIn(iface.displayName ?: "") || iface.isPointToPoint
}

/** The program's refinement of the VPN detection (e.g. from what its address service knows); registered as PluginKey.VPNDetection. */
interface VPNDetectionService {
    fun check(currentResult: VPNDetection.Results): VPNDetection.Results
}
