/*
 * Holds a range of two UTC time strings and a list of device IDs, empty by default.
 */
package ch.dorlavo.uxtest

data class PeriodRequest(val fromUtcTime: String,
                         val toUtcTime: String,
                         val deviceIds: List<String> = listOf())
