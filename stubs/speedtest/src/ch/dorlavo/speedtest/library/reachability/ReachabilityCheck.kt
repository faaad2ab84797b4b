// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.reachability), written from its callers in this program.
package ch.dorlavo.speedtest.library.reachability

import ch.dorlavo.speedtest.library.data.services.Server
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.icmp.Ping
import ch.dorlavo.speedtest.library.utils.LibraryLogger
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException

/** Checks IP connectivity, the operator's systems and the reference server before a measurement. */
object ReachabilityCheck {
    enum class IPCheckStatus { IPV4_OK, IPV6_OK, BOTH_OK, BOTH_NOK, UNKNOWN }

    enum class Status {
        UNKNOWN, SUCCESS, NO_IP_DORLAVO, INVALID_CONFIGURATION, PARTIAL_DNS_DORLAVO, NO_IP_REFSYSTEM, NO_IP_REFSYSTEM_PORTS,
        IP_CONNECTIVITY_FAILED,
    }

    /** The addresses whose answers prove IPv4 and IPv6 connectivity; [preferTcpPing] probes with TCP instead of ICMP. */
    class IPCheckConfiguration(val icmpAddressV4: String, val icmpAddressV6: String, val preferTcpPing: Boolean = false)

    /**
     * The reference server to measure against ([referenceServerHostPrimary], with TLS test ports when
     * [referenceServerHostHasTls]), the operator's host and ICMP service, and a public host and address.
     */
    class Configuration(
        val referenceServerHost: String,
        val referenceServerHostPrimary: Server,
        val referenceServerHostHasTls: Boolean,
        val publicHost: String,
        val icmpAddress: String,
        val icmpServiceHost: String,
        val icmpServiceAddress: String,
    )

    private const val TIMEOUT_MS = 3000
    private val logger = LibraryLogger(this)

    /** Which IP versions reach their check address. Exceptions are handed to [onException] with a keyword. */
    fun executeIPCheck(ipCheckOverride: IPCheckConfiguration, onException: (Throwable, String?) -> Unit): IPCheckStatus {
        val c = ipCheckOverride
        if (c.icmpAddressV4.isBlank() && c.icmpAddressV6.isBlank()) return IPCheckStatus.UNKNOWN
        val v4 = c.icmpAddressV4.isNotBlank() && answers(c.icmpAddressV4, c.preferTcpPing, "ipcheck.v4", onException)
        val v6 = c.icmpAddressV6.isNotBlank() && answers(c.icmpAddressV6, c.preferTcpPing, "ipcheck.v6", onException)
        return when {
            v4 && v6 -> IPCheckStatus.BOTH_OK
            v4 -> IPCheckStatus.IPV4_OK
            v6 -> IPCheckStatus.IPV6_OK
            else -> IPCheckStatus.BOTH_NOK
        }.also { logger.info("IP check: {}", it) }
    }

    /**
     * Checks the reference server (its name, its HTTP port, one of its test ports), then the operator's systems;
     * the public host is only logged, so a local server suffices for SUCCESS.
     */
    fun execute(configuration: Configuration, onException: (Throwable, String?) -> Unit): Status {
        val c = configuration
        val server = c.referenceServerHostPrimary
        val host = server.hostname?.takeIf { it.isNotBlank() } ?: return Status.INVALID_CONFIGURATION
        val addresses = try {
            InetAddress.getAllByName(host).toList()
        } catch (e: Exception) {
            logger.info("Reference server {} cannot be resolved: {}", host, e.toString())
            return Status.PARTIAL_DNS_DORLAVO
        }
        if (!connects(addresses, server.port ?: 80)) return Status.NO_IP_REFSYSTEM
        val port = server.testPortList(c.referenceServerHostHasTls).randomOrNull() ?: return Status.INVALID_CONFIGURATION
        if (!connects(addresses, port)) return Status.NO_IP_REFSYSTEM_PORTS
        // the operator's systems: its ICMP service answers (by address or by name), or its host takes a connection
        val operator = answers(c.icmpServiceAddress, false, "reachability.icmpService", onException) ||
            answers(c.icmpServiceHost, false, "reachability.icmpServiceHost", onException) ||
            runCatching { InetAddress.getAllByName(c.referenceServerHost).toList() }.getOrDefault(emptyList())
                .let { hosts -> connects(hosts, 443) || connects(hosts, 80) }
        if (!operator) return Status.NO_IP_DORLAVO
        val public = runCatching { InetAddress.getAllByName(c.publicHost).isNotEmpty() }.getOrDefault(false) &&
            answers(c.icmpAddress, false, "reachability.public", onException)
        logger.info("Reachability: reference server {} reachable, public host {} {}", host, c.publicHost, if (public) "reachable" else "not reachable")
        return Status.SUCCESS
    }

    /** Whether [address] answers: to ICMP echo, or to a TCP connect on 443 or 80 (a refused connection is an answer too). */
    private fun answers(address: String, tcp: Boolean, keyword: String, onException: (Throwable, String?) -> Unit): Boolean {
        if (address.isBlank()) return false
        if (!tcp) {
            try {
                var replies = 0
                Ping.run(address, address.contains(':'), 2, 200, TIMEOUT_MS) { rtt, _ -> if (rtt >= 0) replies++ }
                if (replies > 0) return true
            } catch (e: PerformanceException) {
                logger.debug("{} does not answer to ping: {}", address, e.message)
            } catch (e: Exception) {
                onException(e, keyword)
            }
        }
        val target = try {
            InetAddress.getByName(address)
        } catch (_: UnknownHostException) {
            return false
        }
        return listOf(443, 80).any { port ->
            try {
                Socket().use { it.connect(InetSocketAddress(target, port), TIMEOUT_MS) }
                true
            } catch (e: ConnectException) {
                e.message?.contains("refused", ignoreCase = true) == true
            } catch (_: Exception) {
                false
            }
        }
    }

    private fun connects(addresses: List<InetAddress>, port: Int) = addresses.any { Reachability.addressIsReachable(it, port) == Reachability.Result.SUCCESS }
}
