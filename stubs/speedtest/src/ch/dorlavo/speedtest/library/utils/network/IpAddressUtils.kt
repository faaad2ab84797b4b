// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils.network), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils.network

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The addresses of [host] (resolved on creation; throws if it cannot be resolved) and their socket addresses
 * on [port]. The preferred address is the IPv6 one if there is one.
 */
class IpAddressUtils @JvmOverloads constructor(host: String, private val port: Int = 0) {
    private val addresses: List<InetAddress> = InetAddress.getAllByName(host).toList()

    fun getIPv4Address(): InetAddress? = addresses.firstOrNull { it is Inet4Address }
    fun getIPv6Address(): InetAddress? = addresses.firstOrNull { it is Inet6Address }
    fun getIPAddress(): InetAddress? = getIPv6Address() ?: getIPv4Address()

    @get:JvmName("iPv4AddressValue")
    val iPv4Address: InetAddress? get() = getIPv4Address()

    @get:JvmName("iPv6AddressValue")
    val iPv6Address: InetAddress? get() = getIPv6Address()

    @get:JvmName("ipAddressValue")
    val ipAddress: InetAddress? get() = getIPAddress()

    @get:JvmName("iPAddressValue")
    val iPAddress: InetAddress? get() = getIPAddress()

    val socketAddressV4: InetSocketAddress? get() = getIPv4Address()?.let { InetSocketAddress(it, port) }
    val socketAddressV6: InetSocketAddress? get() = getIPv6Address()?.let { InetSocketAddress(it, port) }
    val socketAddress: InetSocketAddress? get() = getIPAddress()?.let { InetSocketAddress(it, port) }
}
