// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.data.tcp), written from its callers in this program.
package ch.dorlavo.speedtest.library.data.tcp

import ch.dorlavo.speedtest.library.data.Result
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration

/**
 * Result of a TCP download: data rates in bit/s over the listener slots, the payload bytes of all streams,
 * [streamResults] the bytes each stream moved, [config] the configuration it ran with (its remote values filled).
 */
class TcpDownloadResult(
    val config: MeasurementConfiguration,
    val dataRateAvg: Long,
    val dataRateMax: Long,
    val dataRateMin: Long,
    val allTransferredBytes: Long,
    val streamResults: List<Long>,
) : Result() {
    override fun toString() = "TcpDownloadResult(avg=$dataRateAvg, max=$dataRateMax, min=$dataRateMin bit/s, bytes=$allTransferredBytes, streams=$streamResults)"
}

/** Result of a TCP upload, as [TcpDownloadResult]. */
class TcpUploadResult(
    val config: MeasurementConfiguration,
    val dataRateAvg: Long,
    val dataRateMax: Long,
    val dataRateMin: Long,
    val allTransferredBytes: Long,
    val streamResults: List<Long>,
) : Result() {
    override fun toString() = "TcpUploadResult(avg=$dataRateAvg, max=$dataRateMax, min=$dataRateMin bit/s, bytes=$allTransferredBytes, streams=$streamResults)"
}

/** TCP round-trip times and jitter in ns; [packetLossInPercent] is a fraction 0..1. */
class TcpRttResult(
    val rttMin: Long,
    val rttAvg: Long,
    val rttMax: Long,
    val jitterMin: Long,
    val jitterAvg: Long,
    val jitterMax: Long,
    val pingCount: Long,
    val lostPackets: Long,
    val packetLossInPercent: Double,
) : Result() {
    override fun toString() =
        "TcpRttResult(min=$rttMin, avg=$rttAvg, max=$rttMax ns, jitter=$jitterMin/$jitterAvg/$jitterMax ns, sent=$pingCount, lost=$lostPackets)"
}

/** Time in ns to set up the first connection to the server. */
class TcpFirstConnectResult(val firstConnectTime: Long) {
    override fun toString() = "TcpFirstConnectResult(firstConnectTime=$firstConnectTime ns)"
}
