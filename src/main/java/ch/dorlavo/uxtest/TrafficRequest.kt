/*
 * Bundles an id with its TrafficPeriodRequest entries; the list defaults to empty.
 */
package ch.dorlavo.uxtest

data class TrafficRequest(val id: String, val periodRequest: List<TrafficPeriodRequest> = emptyList())
