/*
 * Turns a library TraceRouteResult into the app's own TracerouteResult, building one TracerouteHop
 * per library hop.
 */
package ch.dorlavo.uxtest.model

import ch.dorlavo.speedtest.library.data.traceroute.TraceRouteResult

fun TraceRouteResult.convert(): TracerouteResult {
    val valid = isValid
    val hops = hopCount
    val startTime = testStartTime
    // A null hop list becomes an empty list, so traceHops is never null.
    val traceHops = traceHopList?.map { TracerouteHop(it.hop, it.minIcmp, it.hopIp, it.hopHostName) }?.toMutableList() ?: mutableListOf()
    return TracerouteResult(valid, hops, startTime, traceHops)
}
