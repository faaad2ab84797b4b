// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.measurement.traceroute), written from its callers in this program.
package ch.dorlavo.speedtest.library.measurement.traceroute

import ch.dorlavo.speedtest.library.data.traceroute.TraceRouteHop
import ch.dorlavo.speedtest.library.data.traceroute.TraceRouteResult
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import ch.dorlavo.speedtest.library.utils.LibraryLogger
import ch.dorlavo.speedtest.library.utils.os.SystemDetection
import ch.dorlavo.speedtest.library.utils.os.runCommand
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.Date

/**
 * Traces the route to the reference server with the system's tool (traceroute, traceroute6 or tracert):
 * up to traceRouteMaxHopCount hops, traceRouteMeasurementsPerHop probes per hop.
 */
class TraceRouteMeasurement(private val config: MeasurementConfiguration) {
    /** Seconds to wait for the answer to a probe. */
    private var pingWaitTimeUnix: Int = 3
    private val logger = LibraryLogger(this)
    lateinit var result: TraceRouteResult
        private set

    fun prepareMeasurement() {
        if (config.referenceServerIp == null && config.referenceServer.isNullOrBlank()) throw PerformanceException("No target for the traceroute")
    }

    fun runMeasurement() {
        val start = Date()
        val address = config.referenceServerIp?.takeIf { !config.isForceIpv4 || it is Inet4Address }
            ?: runCatching { InetAddress.getAllByName(config.referenceServer).let { all -> all.firstOrNull { it is Inet4Address && config.isForceIpv4 } ?: all.first() } }
                .getOrElse { throw PerformanceException("${config.referenceServer} cannot be resolved", it) }
        val maxHops = config.traceRouteMaxHopCount.coerceIn(1, 64)
        val probes = config.traceRouteMeasurementsPerHop.coerceIn(1, 10)
        val wait = pingWaitTimeUnix.coerceAtLeast(1)
        val target = address.hostAddress.substringBefore('%')
        val ipv6 = address is Inet6Address
        val command = when {
            SystemDetection.isWindows() -> listOf("tracert", if (ipv6) "-6" else "-4", "-h", "$maxHops", "-w", "${wait * 1000}", target)
            SystemDetection.isMac() -> listOf(if (ipv6) "traceroute6" else "traceroute", "-q", "$probes", "-m", "$maxHops", "-w", "$wait", target)
            else -> listOf("traceroute", if (ipv6) "-6" else "-4", "-q", "$probes", "-m", "$maxHops", "-w", "$wait", target)
        }
        val output = runCommand(command, maxHops.toLong() * probes * wait * 1000 + 30_000)
            ?: throw PerformanceException("The traceroute tool (${command.first()}) is not available or did not finish")
        val hops = output.lines.mapNotNull { parseHop(it) }
        if (hops.isEmpty()) throw PerformanceException("${command.first()} gave no hops: ${output.lines.joinToString(" ").take(300)}")
        result = TraceRouteResult(hops.any { it.hopIp == target }, start, hops)
        logger.debug("Traceroute: {}", result)
    }

    /** A hop line: its number, then for each probe an answering host (name and address) and/or a time in ms, or "*". */
    private fun parseHop(line: String): TraceRouteHop? {
        val hop = HOP.find(line)?.groupValues?.get(1)?.toLong() ?: return null
        val rest = line.substringAfter(hop.toString())
        val named = NAMED.find(rest)
        val ip = named?.groupValues?.get(2) ?: BARE.findAll(rest).map { it.value }.firstOrNull { it.contains('.') || it.count { c -> c == ':' } >= 2 }
        val name = named?.groupValues?.get(1)?.takeIf { it != ip }
        val times = TIME.findAll(rest).map { it.groupValues[1].replace(',', '.').toDouble() }.toList()
        return TraceRouteHop(hop, times.minOrNull()?.let { (it * 1_000_000).toLong() } ?: -1, ip, name)
    }

    private companion object {
        val HOP = Regex("^\\s*(\\d+)\\s")
        val NAMED = Regex("([\\w.-]+)\\s+[(\\[]([0-9a-fA-F:.]+)[)\\]]")
        val BARE = Regex("(?<![\\w.:])(\\d{1,3}(?:\\.\\d{1,3}){3}|[0-9a-fA-F]*:[0-9a-fA-F:]+)(?![\\w.:])")
        val TIME = Regex("<?\\s*([\\d.,]+)\\s*ms")
    }
}
