// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.measurement.utils), written from its callers in this program.
package ch.dorlavo.speedtest.library.measurement.utils

import ch.dorlavo.speedtest.library.data.icmp.IcmpResult
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult
import kotlin.math.abs

/** Collects the round-trip times (ns, negative = lost) of a probe series and their statistics. */
internal class RttStatistics {
    private val all = mutableListOf<Long>()
    private val ttls = mutableListOf<Int>()

    val received: List<Long> get() = all.filter { it >= 0 }

    fun add(rttNs: Long, ttl: Int? = null) {
        all += rttNs
        ttl?.let { ttls += it }
    }

    private fun jitters() = received.zipWithNext { a, b -> abs(b - a) }

    private fun lost() = all.count { it < 0 }.toLong()

    private fun loss() = if (all.isEmpty()) 0.0 else lost().toDouble() / all.size

    fun toTcpRttResult(): TcpRttResult = TcpRttResult(
        received.minOrNull() ?: 0, received.average().orZero(), received.maxOrNull() ?: 0,
        jitters().minOrNull() ?: 0, jitters().average().orZero(), jitters().maxOrNull() ?: 0,
        all.size.toLong(), lost(), loss(),
    )

    fun toIcmpResult(): IcmpResult = IcmpResult(
        received.minOrNull() ?: 0, received.average().orZero(), received.maxOrNull() ?: 0,
        jitters().minOrNull() ?: 0, jitters().average().orZero(), jitters().maxOrNull() ?: 0,
        all.size.toLong(), lost(), loss(), received, if (ttls.isEmpty()) -1 else ttls.average().toLong(),
    )

    private fun Double.orZero() = if (isNaN()) 0L else toLong()
}
