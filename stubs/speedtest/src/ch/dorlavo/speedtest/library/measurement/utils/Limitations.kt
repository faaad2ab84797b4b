// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.measurement.utils), written from its callers in this program.
package ch.dorlavo.speedtest.library.measurement.utils

/** How much a limitation restricts the measurement. */
enum class LimitationLevel { INFO, PARTIAL_RESTRICTION, RESTRICTION }

/** How the reference server is addressed. */
enum class MeasurementByType { HOSTNAME }

/** Limitations the library detects; [limitationCode] equals the name. */
enum class NetworkLimitationCode(val level: LimitationLevel, val description: String) {
    NLE00001(LimitationLevel.INFO, "The reference system was reachable."),
    NLE00002(LimitationLevel.RESTRICTION, "The operator's systems could not be reached over IP."),
    NLE00003(LimitationLevel.RESTRICTION, "The reference system or its test ports could not be reached."),
    NLE01201(LimitationLevel.RESTRICTION, "The network interface is slower than the subscribed speed."),
    NLE02001(LimitationLevel.PARTIAL_RESTRICTION, "The WLAN signal is weak."),
    NLE02003(LimitationLevel.PARTIAL_RESTRICTION, "The WLAN transmit rate is below the subscribed speed."),
    NLE06001(LimitationLevel.PARTIAL_RESTRICTION, "A VPN connection was detected.");

    val limitationCode: String get() = name
}

/** Hints the library gives about a measurement. */
enum class NetworkInformation(val description: String) {
    NI001("The round-trip time to the reference system is high."),
    NI003("The measurement ran over a mobile network interface.");

    val informationCode: String get() = name
}

/** One detected limitation with the values behind it. */
class NetworkLimitation private constructor(val code: NetworkLimitationCode) {
    val metaData: MutableMap<String, Any?> = LinkedHashMap()

    override fun toString() = "NetworkLimitation($code, $metaData)"

    companion object {
        @JvmStatic
        fun of(code: NetworkLimitationCode) = NetworkLimitation(code)
    }
}

object PercentileHelper {
    /** The [percentile] (0..100) of [values] by linear interpolation between the closest ranks; null for no values. */
    @JvmStatic
    fun getValueForPercentile(values: List<Long>, percentile: Int): Double? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        val rank = percentile.coerceIn(0, 100) / 100.0 * (sorted.size - 1)
        val low = kotlin.math.floor(rank).toInt()
        val high = kotlin.math.ceil(rank).toInt()
        return sorted[low] + (sorted[high] - sorted[low]) * (rank - low)
    }
}
