// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.data.utils), written from its callers in this program.
package ch.dorlavo.speedtest.library.data.utils

/** A position fix: degrees, altitude in m (-1 = none), accuracy in m (<= 0 = invalid), time in ms. */
class DoubleLocation(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val accuracy: Double,
    val time: Long,
)
