/*
 * Holds one network interface read from compact JSON keys. Most of its details are not stored
 * fields but getters that look up string entries in the keyValues map. Each plain getter returns
 * null when the map or the key is missing. The numeric getters fall back to -1 when the text is
 * missing or cannot be parsed. The WithUnit getters turn a missing value into an empty string. The
 * wlan and mobile checks compare the interface's own MAC with the wlan or mobile MAC from the same
 * map.
 */
package ch.dorlavo.uxtest.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Null properties are left out when the object is written to JSON, so absent optional sections
 * produce no keys.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class IfaceInformation(

    @JsonProperty("in")
    val interfaceName: String = "default",
    @JsonProperty("win")
    val wlanInterfaceName: String?,
    @JsonProperty("pci")
    val pciId: String?,
    @JsonProperty("m")
    val manufacturer: String?,
    @JsonProperty("vpn")
    val vpn: Map<String, Any>?,
    @JsonProperty("kvs")
    val keyValues: Map<String, String>?,
    @JsonProperty("nl")
    val networkLimitations: List<NetLimitation>?,
    @JsonProperty("ni")
    val networkInformation: List<NetInfo>?,
    @JsonProperty("wi")
    val wifiInformation: List<WifiInfo>?

) {
    fun getDefaultGatewayIpv4(): String? {
        return keyValues?.get("defaultGatewayIpv4")
    }

    fun getDefaultGatewayIpv6(): String? {
        return keyValues?.get("defaultGatewayIpv6")
    }

    /**
     * IPv6 counts as detected only when the gateway key is present. ipv6Address is not consulted,
     * and an empty gateway value still counts.
     */
    fun isIpv6Detected(): Boolean {
        return getDefaultGatewayIpv6() != null
    }

    val defaultGatewayMac: String?
        get() = keyValues?.get("defaultGatewayMac")

    val wlanChip: String?
        get() = keyValues?.get("wlanChip")

    val wlanMac: String?
        get() = keyValues?.get("wlanMac")

    val wlanRadioType: String?
        get() = keyValues?.get("wlanRadioType")

    val supportedRadioTypes: List<String>?
        get() {
            val types: String? =
                keyValues?.get("wlanSupportedRadioTypes")
            if (types != null) {
                // Splits on every comma without trimming, so "a, b" yields "a" and " b". A limit
                // of 0 means no cap on the number of parts, and an empty value gives a one-element
                // list holding an empty string.
                return listOf(*Regex(",").split(types, 0).toTypedArray())
            } else
                return null
        }

    val wlanRouterMac: String?
        get() = keyValues?.get("wlanRouterMac")

    val wlanResv: String?
        get() = keyValues?.get("wlanResv")

    val wlanTrans: String?
        get() = keyValues?.get("wlanTran")

    val wlanSignalPegel: String?
        get() = keyValues?.get("wlanSignalPegel")

    val wlanSignalNoise: String?
        get() = keyValues?.get("wlanSignalNoise")

    val wlanChannel: String?
        get() = keyValues?.get("wlanChannel")

    val wlanNumberOfSameChannel: String?
        get() = keyValues?.get("sameChannel")

    val wlanNumberOfNeighborChannel: String?
        get() = keyValues?.get("neighborChannel")

    val wlanNumberOfNetworks: String?
        get() = keyValues?.get("numberOfWlan")

    /**
     * Only checks that the key exists, so a present wlanMac with any value, even an empty one,
     * counts.
     */
    fun hasWlan(): Boolean {
        return keyValues?.containsKey("wlanMac") ?: false
    }

    fun isWlanMeasurement(): Boolean {
        // True when macAddress equals wlanMac ignoring case. It is false when macAddress is
        // missing, and also when wlanMac is missing, because the comparison with null fails.
        return macAddress?.equals(wlanMac, true) ?: false
    }

    val mobileConnectionName: String?
        get() = keyValues?.get("mobileConnectionName")

    val mobileMac: String?
        get() = keyValues?.get("mobileMac")

    val mobileClass: String?
        get() = keyValues?.get("mobileClass")

    val mobileChip: String?
        get() = keyValues?.get("mobileChip")

    val mobileProvider: String?
        get() = keyValues?.get("mobileProvider")

    val mobileSignalLevel: String?
        get() = keyValues?.get("mobileSignalPegel")

    val mobileRssi: String?
        get() = keyValues?.get("mobileRssi")

    val mobileRscp: String?
        get() = keyValues?.get("mobileRscp")

    val mobileMcc: String?
        get() = keyValues?.get("mobileMcc")

    val mobileMnc: String?
        get() = keyValues?.get("mobileMnc")

    val mobileConnectionType: String?
        get() = keyValues?.get("mobileConnectionType")

    fun hasMobile(): Boolean {
        return keyValues?.containsKey("mobileMac") ?: false
    }

    fun isMobileMeasurement(): Boolean {
        return macAddress?.equals(mobileMac, true) ?: false
    }

    val speed: String?
        get() = keyValues?.get("speed")

    val macAddress: String?
        get() = keyValues?.get("macAddress")

    val ipv4Address: String?
        get() = keyValues?.get("ipv4Address")

    val ipv6Address: String?
        get() = keyValues?.get("ipv6Address")

    val broadcastAddress: String?
        get() = keyValues?.get("broadcastAddress")

    val netmask: String?
        get() = keyValues?.get("netmask")

    /**
     * Requires the linkDetected value to be exactly lowercase "yes". Any other value, or no value,
     * gives false.
     */
    val isUp: Boolean
        get() = linkState != null && "yes" == keyValues?.get("linkDetected")

    val linkState: String?
        get() = keyValues?.get("linkDetected")

    /**
     * -1 marks a missing or non-numeric value: "1500" gives 1500, but "1500 bytes" gives -1.
     */
    val mtu: Int
        get() = keyValues?.get("mtu")?.toIntOrNull() ?: -1

    /**
     * A value that is non-numeric or too large for Long also yields -1.
     */
    val collisions: Long
        get() = keyValues?.get("collisions")?.toLongOrNull() ?: -1

    val txQueueLength: Long
        get() = keyValues?.get("txQueueLength")?.toLongOrNull() ?: -1

    val rxBytes: Long
        get() = keyValues?.get("rxBytes")?.toLongOrNull() ?: -1

    val txBytes: Long
        get() = keyValues?.get("txBytes")?.toLongOrNull() ?: -1

    val memory: String?
        get() = keyValues?.get("memory")

    val dnsTestServer: String?
        get() = keyValues?.get("dnsTestServer")

    val dnsServerIpAddress: String?
        get() = keyValues?.get("dnsServerIpAddress")

    val dnsServerName: String?
        get() = keyValues?.get("dnsServerName")

    val phySpeedWithUnit: String
        get() {
            // For speed "100" this gives "100 MBit/s". A missing speed gives "" so callers need
            // not check for null.
            return if (speed == null) "" else "$speed MBit/s"
        }

    val wlanResvWithUnit: String
        get() {
            return if (wlanResv == null) "" else "$wlanResv MBit/s"
        }

    val wlanTranWithUnit: String
        get() {
            return if (wlanTrans == null) "" else "$wlanTrans MBit/s"
        }

    val wlanSignalWithUnit: String
        get() {
            return if (wlanSignalPegel == null)
                ""
            else
                "$wlanSignalPegel %"
        }

    val mobileSignalWithUnit: String
        get() {
            return if (mobileSignalLevel == null) ""
            else "$mobileSignalLevel %"
        }

    val mobileRssiWithUnit: String
        get() {
            return if (mobileRssi == null) "" else "$mobileRssi dBm"
        }

    val mobileRscpWithUnit: String
        get() {
            return if (mobileRscp == null) "" else "$mobileRscp dBm"
        }

    /**
     * Converted again from the raw vpn map on every access. It is null when no vpn section was
     * present.
     */
    val VPN: VPNDetection?
        get() = vpn?.toVPNDetection()
}
