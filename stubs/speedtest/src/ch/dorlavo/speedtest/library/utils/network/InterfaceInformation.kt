// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils.network), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils.network

import ch.dorlavo.speedtest.library.measurement.utils.LimitationLevel
import ch.dorlavo.speedtest.library.measurement.utils.NetworkInformation
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitation
import ch.dorlavo.speedtest.library.measurement.utils.VPNDetection

/**
 * What is known about the network interface a measurement runs over: raw values by key (addresses, gateways,
 * speed in Mbit/s, MAC addresses, WLAN data, ...), the WLANs around, and the limitations and hints found.
 */
class InterfaceInformation(val interfaceName: String) {
    private val keyValues: MutableMap<String, String> = LinkedHashMap()

    var networkDeviceId: String? = null
    var wlanInterfaceName: String? = null
    var pciId: String? = null
    var manufacturer: String? = null
    var vpn: VPNDetection.Results? = null
    val wlanInfo: MutableList<WlanInformation> = mutableListOf()
    val limit: MutableList<NetworkLimitation> = mutableListOf()
    val info: MutableList<NetworkInformation> = mutableListOf()

    fun getValue(key: String): String? = keyValues[key]

    internal fun setValue(key: String, value: Any?) {
        if (value == null) keyValues.remove(key) else keyValues[key] = value.toString()
    }

    internal fun allValues(): Map<String, String> = keyValues

    val defaultGatewayIpv4: String? get() = keyValues["defaultGatewayIpv4"]
    val defaultGatewayIpv6: String? get() = keyValues["defaultGatewayIpv6"]
    val ipv4Address: String? get() = keyValues["ipv4Address"]
    val ipv6Address: String? get() = keyValues["ipv6Address"]

    /** An IPv6 default gateway was found. */
    val isIpv6Detected: Boolean get() = defaultGatewayIpv6 != null

    /** The interface is the WLAN adapter. */
    val isWlanMeasurement: Boolean get() = sameMac("wlanMac")

    /** The interface is the mobile adapter. */
    val isMobileMeasurement: Boolean get() = sameMac("mobileMac")

    private fun sameMac(key: String) = keyValues["macAddress"]?.let { it.equals(keyValues[key], ignoreCase = true) } ?: false

    fun addLimit(limitation: NetworkLimitation) {
        limit += limitation
    }

    fun haveRestrictedLimits(): Boolean = limit.any { it.code.level == LimitationLevel.RESTRICTION }

    override fun toString() = buildString {
        append("Interface: ").append(interfaceName).append('\n')
        keyValues.forEach { (k, v) -> append(k).append(": ").append(v).append('\n') }
        if (limit.isNotEmpty()) append("Limitations: ").append(limit.joinToString { it.code.name }).append('\n')
        if (info.isNotEmpty()) append("Information: ").append(info.joinToString()).append('\n')
    }
}
