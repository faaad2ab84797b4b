// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.measurement.icmp), written from its callers in this program.
package ch.dorlavo.speedtest.library.measurement.icmp

import ch.dorlavo.speedtest.library.data.icmp.IcmpResult
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import ch.dorlavo.speedtest.library.measurement.utils.RttStatistics
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Pings the configuration's referenceServerIp (or else its referenceServer) numberOfIcmpResponseTimeTests times,
 * every icmpRttIntervalMs ms, waiting icmpRttConnectTimeoutMs ms for each reply.
 */
class IcmpMeasurement(private val config: MeasurementConfiguration) {
    private var listener: ((Long, IcmpResult) -> Unit)? = null
    /** Gets each probe's round-trip time in ns (-1 = lost). */
    internal var onProbe: ((Long) -> Unit)? = null
    lateinit var result: IcmpResult
        private set

    /** Called after each probe with its number and the result so far. */
    fun setListener(listener: (Long, IcmpResult) -> Unit) {
        this.listener = listener
    }

    fun prepareMeasurement() {
        if (config.referenceServerIp == null && config.referenceServer.isNullOrBlank()) throw PerformanceException("No target to ping")
        if (config.numberOfIcmpResponseTimeTests < 1) throw PerformanceException("Invalid number of pings")
    }

    /** Pings the resolved target address (IPv4 when forced). */
    fun runMeasurement() {
        val address = config.referenceServerIp?.takeIf { !config.isForceIpv4 || it is Inet4Address }
            ?: resolve(config.referenceServer ?: throw PerformanceException("No target to ping"))
        val target = address.hostAddress.substringBefore('%') +
            (config.optInterface?.takeIf { address is Inet6Address && address.isLinkLocalAddress }?.let { "%$it" } ?: "")
        ping(target, address is Inet6Address)
    }

    /** Pings the referenceServer string as it is (e.g. a link-local address with its zone), unresolved. */
    fun runMeasurementRaw() {
        val target = config.referenceServer ?: return runMeasurement()
        ping(target, target.contains(':'))
    }

    private fun resolve(host: String): InetAddress {
        val all = runCatching { InetAddress.getAllByName(host).toList() }.getOrElse { throw PerformanceException("$host cannot be resolved", it) }
        return (if (config.isForceIpv4) all.firstOrNull { it is Inet4Address } else all.firstOrNull { it is Inet6Address } ?: all.firstOrNull())
            ?: throw PerformanceException("$host has no usable address")
    }

    private fun ping(target: String, ipv6: Boolean) {
        val stats = RttStatistics()
        result = stats.toIcmpResult()
        Ping.run(target, ipv6, config.numberOfIcmpResponseTimeTests, config.icmpRttIntervalMs, config.icmpRttConnectTimeoutMs) { rtt, ttl ->
            stats.add(rtt, ttl)
            result = stats.toIcmpResult()
            onProbe?.invoke(rtt)
            listener?.invoke(result.pingCount, result)
        }
    }
}
