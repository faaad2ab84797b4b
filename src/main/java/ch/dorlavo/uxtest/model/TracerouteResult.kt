/*
 * Bundles a traceroute's validity, hop count, optional start time and list of hops.
 */
package ch.dorlavo.uxtest.model

import java.util.Date

data class TracerouteResult(
    val valid: Boolean,
    val hops: Long,
    val startTime: Date? = null,
    val traceHops: List<TracerouteHop>
)
