// Plain stand-in for the maker's vendor module ch.dorlavo.speedtest.data.modules.swisscom.ib, written from its callers in
// this program: reading an operator's router (a device) is not rebuilt, so no router data is ever found.
package ch.dorlavo.speedtest.data.modules.swisscom.ib

import java.io.IOException

/** Reads the local access device (the operator's router at the default gateway). */
object ScInternetBox {
    /** The router's data; throws, as no router module is available. */
    @JvmStatic
    fun loadUsingDefaultDNSWithFallback(gatewayIpv4: String?): Map<String, Any?> =
        throw IOException("No router data available for gateway $gatewayIpv4")
}
