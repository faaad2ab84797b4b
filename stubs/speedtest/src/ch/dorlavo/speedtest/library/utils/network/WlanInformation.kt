// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils.network), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils.network

/** A WLAN (one SSID) with the access points that send it. */
class WlanInformation(val ssid: String) {
    val bssidList: MutableList<BssidInformation> = mutableListOf()
}

/** One access point of a WLAN. */
class BssidInformation {
    enum class WifiMode { INFRASTRUCTURE, ADHOC }

    var bssid: String? = null
    var signalPegel: String? = null
    var radioType: String? = null
    var channel: String? = null
    var channelWidth: String? = null
    var band: String? = null
    var frequency: String? = null
    var rate: String? = null
    var mode: WifiMode? = null
    var isConnected: Boolean? = null
}

/** Lists the WLANs around (the program provides it where the library cannot scan); registered as PluginKey.WlanInfo. */
interface WlanInformationService {
    val wlanWlanInformation: List<WlanInformation>
}
