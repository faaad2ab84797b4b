/*
 * Groups the device data of one period, keyed by UTC time and ISO period.
 */
package ch.dorlavo.uxtest

data class PeriodData(val utcTime: String,
                      val isoPeriod: String,
                      val deviceData: List<DeviceData> = listOf())
