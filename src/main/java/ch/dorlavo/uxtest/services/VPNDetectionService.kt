package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.measurement.utils.VPNDetection
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.dsl.module
import ch.dorlavo.speedtest.library.measurement.utils.VPNDetectionService as VPNDetectionPlugin

/**
 * VPN detection that adds what the [ClientAddressInfoService] knows: when the address service marks the
 * client's public address as a VPN exit, the result of that address's IP version becomes a VPN connection.
 */
class VPNDetectionService : VPNDetectionPlugin, KoinComponent {
    private val logger by lazy { createLogger(this) }

    override fun check(currentResult: VPNDetection.Results): VPNDetection.Results {
        // Without address info, or without a VPN flag in it, the library's result stands.
        val info = get<ClientAddressInfoService>().clientAddressInfo ?: return currentResult
        if (info.vpn != true) return currentResult
        val protocol = getProtocol(info.externalIp)
        if (isVpnByProtocol(currentResult, protocol)) return currentResult
        logger.debug("The address service reports a VPN (${info.vpnRange}) for the IPv$protocol address.")
        val vpn = VPNDetection.Result(VPNDetection.ResultType.VPN_CONNECTION, info.vpnRange)
        return if (protocol == 6) VPNDetection.Results(currentResult.ipv4, vpn, currentResult.unclassified)
        else VPNDetection.Results(vpn, currentResult.ipv6, currentResult.unclassified)
    }

    /** 6 for an IPv6 address, else 4. */
    private fun getProtocol(address: String?): Int = if (address?.contains(':') == true) 6 else 4

    private fun isVpnByProtocol(results: VPNDetection.Results, protocol: Int) =
        (if (protocol == 6) results.ipv6 else results.ipv4).type == VPNDetection.ResultType.VPN_CONNECTION

    companion object {
        /** Default module with the library's VPN detection plugin. */
        val module = module {
            single<VPNDetectionPlugin> { VPNDetectionService() }
        }
    }
}
