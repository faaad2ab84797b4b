// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils.network), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils.network

import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import ch.dorlavo.speedtest.library.utils.LibraryLogger
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.Hashtable
import javax.naming.Context
import javax.naming.directory.InitialDirContext

object NetworkUtils {
    private const val CONNECT_TIMEOUT_MS = 3000
    private val logger = LibraryLogger(this)
    private val IPV4 = Regex("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$")
    private val IPV6 = Regex("^[0-9a-fA-F:]*:[0-9a-fA-F:.]*(%[\\w.]+)?$")

    /**
     * Checks that the configuration's server can be used over IPv6: it has an IPv6 address that accepts a
     * connection on a test port. Calls [onFail] (synchronously) when it cannot; nothing is checked when IPv4 is forced.
     */
    @JvmStatic
    fun checkIPv6Connection(config: MeasurementConfiguration, onFail: (MeasurementConfiguration) -> Unit) {
        if (config.isForceIpv4) return
        val port = config.effectiveTestPorts().firstOrNull() ?: 80
        if (!ipv6Connects(config.referenceServer ?: config.referenceServerIp?.hostAddress, port)) onFail(config)
    }

    /** Checks that [host] accepts an IPv6 connection on its HTTP port; calls [onFail] when it does not. */
    @JvmStatic
    fun checkIPv6Connection(host: String?, onFail: () -> Unit) {
        if (!ipv6Connects(host, 80)) onFail()
    }

    private fun ipv6Connects(host: String?, port: Int): Boolean {
        val address = host?.let { h -> runCatching { InetAddress.getAllByName(h).firstOrNull { it is Inet6Address } }.getOrNull() }
            ?: return false
        return try {
            Socket().use { it.connect(InetSocketAddress(address, port), CONNECT_TIMEOUT_MS) }
            true
        } catch (e: Exception) {
            logger.debug("IPv6 connection to {} port {} failed: {}", address, port, e.toString())
            false
        }
    }

    /** The name servers the system is configured with, as the JDK's DNS provider finds them. */
    internal fun systemResolvers(): List<String> = runCatching {
        val env = Hashtable<String, String>().apply { put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory") }
        val context = InitialDirContext(env)
        try {
            context.environment[Context.PROVIDER_URL]?.toString()?.split(" ")
                ?.mapNotNull { runCatching { URI(it).host?.removePrefix("[")?.removeSuffix("]") }.getOrNull() } ?: emptyList()
        } finally {
            context.close()
        }
    }.getOrDefault(emptyList())

    /** Whether [s] is an IPv4 address literal. */
    @JvmStatic
    fun isValidIpv4(s: String?): Boolean = s != null && IPV4.matches(s)

    /** Whether [s] is an IPv6 address literal (with an optional zone). */
    @JvmStatic
    fun isValidIpv6(s: String?): Boolean =
        s != null && IPV6.matches(s) && runCatching { InetAddress.getByName(s) is Inet6Address }.getOrDefault(false)
}
