// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.data.bufferbloat), written from its callers in this program.
package ch.dorlavo.speedtest.library.data.bufferbloat

import ch.dorlavo.speedtest.library.data.Result
import ch.dorlavo.speedtest.library.measurement.utils.PercentileHelper
import java.util.Optional

/**
 * Statistics of the round-trip times (ns) of one bufferbloat phase; [rawResult] is the underlying
 * TCP RTT or ICMP result. Built from the times of the replies received.
 */
class BufferBloatPhaseResult(private val rtts: List<Long>, val rawResult: Result?) {
    private val jitters = rtts.zipWithNext { a, b -> kotlin.math.abs(b - a) }

    val mean: Double? = rtts.takeIf { it.isNotEmpty() }?.average()
    val max: Long? = rtts.maxOrNull()
    val median: Long? = PercentileHelper.getValueForPercentile(rtts, 50)?.toLong()
    val percentile25: Double? = PercentileHelper.getValueForPercentile(rtts, 25)
    val percentile75: Double? = PercentileHelper.getValueForPercentile(rtts, 75)
    val percentile99: Double? = PercentileHelper.getValueForPercentile(rtts, 99)
    val jitterMin: Long? = jitters.minOrNull()
    val jitterAvg: Long? = jitters.takeIf { it.isNotEmpty() }?.average()?.toLong()
    val jitterMax: Long? = jitters.maxOrNull()

    fun getPercentile(percentile: Int): Optional<Double> =
        Optional.ofNullable(PercentileHelper.getValueForPercentile(rtts, percentile))

    override fun toString() = "BufferBloatPhaseResult(n=${rtts.size}, mean=$mean, median=$median, max=$max, jitterAvg=$jitterAvg)"
}

/** The three phases of a bufferbloat measurement, each set once its phase has run. */
class BufferBloatResult {
    var unsaturated: BufferBloatPhaseResult? = null
    var saturatedDownload: BufferBloatPhaseResult? = null
    var saturatedUpload: BufferBloatPhaseResult? = null
}
