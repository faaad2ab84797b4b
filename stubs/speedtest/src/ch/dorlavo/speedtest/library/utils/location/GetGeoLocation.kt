// Plain stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils.location), written from its
// callers in this program: locating the machine from the WLANs around needs an outside geolocation service, which
// can't be had here, so no position is ever known.
package ch.dorlavo.speedtest.library.utils.location

import ch.dorlavo.speedtest.library.utils.LibraryLogger
import ch.dorlavo.speedtest.library.utils.network.WlanInformation

/** Looks up the position from the access points of [wlanInfo]. */
class GetGeoLocation(private val wlanInfo: List<WlanInformation>) {
    private val logger = LibraryLogger(this)

    /** The position, or null when it is not known (always, without a geolocation service). */
    fun getGeoLocation(considerIp: Boolean): GeoLocation? {
        logger.debug("No geolocation service: position of {} WLANs (considerIp={}) unknown", wlanInfo.size, considerIp)
        return null
    }
}
