/*
 * Pairs the utcTime and isoPeriod strings with a list of LaneData, empty by default.
 */
package ch.dorlavo.uxtest

data class TrafficPeriodData(val utcTime: String, val isoPeriod: String,
                             val lanes: List<LaneData> = emptyList())
