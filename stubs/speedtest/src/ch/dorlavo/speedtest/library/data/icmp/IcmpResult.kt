// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.data.icmp), written from its callers in this program.
package ch.dorlavo.speedtest.library.data.icmp

import ch.dorlavo.speedtest.library.data.Result

/**
 * Ping result: times and jitter in ns, [icmpList] the round-trip times of the replies received,
 * [packetLossInPercent] a fraction 0..1, [ttlAvg] the average TTL of the replies.
 */
class IcmpResult(
    val icmpMin: Long,
    val icmpAvg: Long,
    val icmpMax: Long,
    val jitterMin: Long,
    val jitterAvg: Long,
    val jitterMax: Long,
    val pingCount: Long,
    val lostPackets: Long,
    val packetLossInPercent: Double,
    val icmpList: List<Long>,
    val ttlAvg: Long,
) : Result() {
    override fun toString() =
        "IcmpResult(min=$icmpMin, avg=$icmpAvg, max=$icmpMax ns, jitter=$jitterMin/$jitterAvg/$jitterMax ns, sent=$pingCount, lost=$lostPackets, ttl=$ttlAvg)"
}
