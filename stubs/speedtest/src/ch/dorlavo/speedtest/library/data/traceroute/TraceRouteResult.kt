// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.data.traceroute), written from its callers in this program.
package ch.dorlavo.speedtest.library.data.traceroute

import java.util.Date

/** One hop of a trace: its number, the fastest reply in ns (-1 if none) and who answered. */
class TraceRouteHop(val hop: Long, val minIcmp: Long, val hopIp: String?, val hopHostName: String?) {
    override fun toString() = "$hop $hopHostName ($hopIp) $minIcmp ns"
}

/** The hops up to the target; [isValid] when the target itself answered. */
class TraceRouteResult(val isValid: Boolean, val testStartTime: Date?, val traceHopList: List<TraceRouteHop>) {
    val hopCount: Long get() = traceHopList.size.toLong()

    override fun toString() = "TraceRouteResult(valid=$isValid, hops=$traceHopList)"
}
