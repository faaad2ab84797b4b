/*
 * Carries just the utcTime and isoPeriod strings that name one requested period.
 */
package ch.dorlavo.uxtest

data class TrafficPeriodRequest(val utcTime: String, val isoPeriod: String)
