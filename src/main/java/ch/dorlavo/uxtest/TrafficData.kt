/*
 * Holds one id with its list of per-period records, empty unless given.
 */
package ch.dorlavo.uxtest

data class TrafficData(val id: String,
                       val periodData: List<TrafficPeriodData> = emptyList())
