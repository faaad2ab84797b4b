// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.measurement.utils), written from its callers in this program.
package ch.dorlavo.speedtest.library.measurement.utils

import ch.dorlavo.speedtest.library.data.icmp.IcmpResult
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import ch.dorlavo.speedtest.library.measurement.icmp.IcmpMeasurement
import ch.dorlavo.speedtest.library.measurement.tcp.TcpResponseTimeMeasurement
import ch.dorlavo.speedtest.library.utils.PluginKey
import ch.dorlavo.speedtest.library.utils.PluginRegistry
import ch.dorlavo.speedtest.library.utils.LibraryLogger

/**
 * Recognises a satellite link from its round-trip times: a geostationary hop alone takes about half a second.
 * The program's [SatelliteConnectionDetectionService], if registered, refines the verdict (e.g. to LEO).
 */
object SatelliteConnectionDetection {
    enum class Result {
        UNKNOWN, NOT_DETECTED, SATELLITE_GEO, SATELLITE_LEO;

        val isSatellite: Boolean get() = this == SATELLITE_GEO || this == SATELLITE_LEO
    }

    /** Round-trip times from this value on (ns) can only come from a geostationary link. */
    private const val GEO_MIN_RTT_NS = 480_000_000L
    private val logger = LibraryLogger(this)

    /** Measures [count] ICMP and TCP (HTTP port) round trips to [host] and classifies them. */
    @JvmStatic
    fun check(host: String, count: Int): Result {
        val config = MeasurementConfiguration().apply {
            referenceServer = host
            testPort = 80
            numberOfIcmpResponseTimeTests = count
            numberOfTcpResponseTimeTests = count
        }
        val icmp = runCatching { IcmpMeasurement(config).run { prepareMeasurement(); runMeasurement(); result } }
            .onFailure { logger.debug("Satellite check: ping failed: {}", it.toString()) }.getOrNull()
        val tcp = runCatching { TcpResponseTimeMeasurement(config).run { prepareMeasurement(); runMeasurement(); result } }
            .onFailure { logger.debug("Satellite check: TCP failed: {}", it.toString()) }.getOrNull()
        return classify(icmp?.takeIf { it.lostPackets < it.pingCount }?.icmpAvg ?: 0, tcp?.takeIf { it.lostPackets < it.pingCount }?.rttAvg ?: 0)
    }

    @JvmStatic
    fun classifyRttResults(icmp: IcmpResult, rtt: TcpRttResult): Result =
        classify(icmp.icmpAvg.takeIf { icmp.lostPackets < icmp.pingCount } ?: 0, rtt.rttAvg.takeIf { rtt.lostPackets < rtt.pingCount } ?: 0)

    /** Averages in ns, 0 = not measured. */
    private fun classify(avgIcmpNs: Long, avgTcpNs: Long): Result {
        val measured = listOf(avgIcmpNs, avgTcpNs).filter { it > 0 }
        val result = when {
            measured.isEmpty() -> Result.UNKNOWN
            measured.min() >= GEO_MIN_RTT_NS -> Result.SATELLITE_GEO
            else -> Result.NOT_DETECTED
        }
        val service = PluginRegistry.get(PluginKey.SatelliteConnectionDetection) as? SatelliteConnectionDetectionService
        return (service?.let { runCatching { it.check(avgIcmpNs, avgTcpNs, result) }.getOrElse { e -> logger.warn("Satellite service failed", e); result } } ?: result)
            .also { logger.debug("Satellite detection (icmp {} ns, tcp {} ns): {}", avgIcmpNs, avgTcpNs, it) }
    }
}

/** The program's refinement of the satellite detection; registered as PluginKey.SatelliteConnectionDetection. */
interface SatelliteConnectionDetectionService {
    fun check(avgIcmpNs: Long, avgTcpNs: Long, currentResult: SatelliteConnectionDetection.Result): SatelliteConnectionDetection.Result
}
