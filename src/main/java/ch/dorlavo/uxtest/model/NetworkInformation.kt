/*
 * Turns a library network-analysis task into a serialisable snapshot and back.
 * toNetworkInformation reads the task's public properties and many private fields through
 * reflection, flattening interface, Wi-Fi, limitation and VPN results into the model types.
 * toNetworkInformationJson serialises that model on a coroutine context, and
 * parseNetworkInformationJson reads it back. VPN results travel as a nested map keyed "4", "6" and
 * "u", written by toVPNDetectionMap and read by toVPNDetection, which also accepts a flat
 * single-result map. Failures in reflection, serialisation or parsing are logged and become null
 * instead of propagating.
 */
package ch.dorlavo.uxtest.model

import ch.dorlavo.library.desktop.core.util.namedLogger
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitation
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitationCode
import ch.dorlavo.speedtest.library.utils.network.IpAddressUtils
import ch.dorlavo.speedtest.library.utils.network.NetworkInformationTask
import ch.dorlavo.speedtest.library.utils.os.CheckOsAccess
import ch.dorlavo.uxtest.utils.createDefaultJsonMapper
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.logging.log4j.Logger
import tools.jackson.core.type.TypeReference

/**
 * toNetworkInformation builds this positionally, so reordering these parameters would silently
 * swap values of the same type; null properties are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class NetworkInformation(
    @JsonProperty("sdm") val subscriptionDownMax: Long?,
    @JsonProperty("sum") val subscriptionUpMax: Long?,
    @JsonProperty("ct") val connectionType: String?,
    @JsonProperty("rs") val refSystem: String = "performance.measure.example",
    @JsonProperty("rsA") val refSystemAddress: RefSystemAddress?,
    @JsonProperty("rsM") val refSystemMaxSpeedBps: Long?,
    @JsonProperty("f") val ready: Boolean,
    @JsonProperty("ehn") val externalHostName: String?,
    @JsonProperty("a") val osAccess: Boolean,
    @JsonProperty("ispDs") val ispDomains: List<String>?,
    @JsonProperty("r") val root: Boolean = false,
    @JsonProperty("ii") val interfaceInformation: IfaceInformation?,
)

private const val LOGGER_NAME = "ch.dorlavo.uxtest.model.NetworkInformation"
/**
 * Resolved on first use, so the logger is only created once something in this file fails.
 */
private val logger: Logger by lazy { namedLogger(LOGGER_NAME) }

/**
 * An empty metadata map becomes null, so the m key is omitted; values are turned into strings,
 * while null values stay null.
 */
fun NetworkLimitation.toNetLimitation(): NetLimitation {
    return NetLimitation(
        metaData = metaData
            ?.takeIf { it.isNotEmpty() }
            ?.map { it.key to it.value?.toString() }
            ?.toMap(),
        codeName = code.name,
        codeLevel = code.level.toString(),
        codeDescription = code.description
    )
}

fun NetworkInformationTask.toNetworkInformation(): NetworkInformation {
    // Limitations always yield a list, possibly empty, whereas the info and Wi-Fi lists below
    // become null when empty and so drop out of the JSON.
    val limitations = interfaceInformation.limit.filterNotNull().map { it.toNetLimitation() }
    val netInfos = interfaceInformation.info.takeIf { it.isNotEmpty() }?.filterNotNull()?.map {
        NetInfo(it.informationCode, it.description)
    }
    // Null entries are dropped at both levels, for the networks and for their BSSIDs.
    val wifiInfos = interfaceInformation.wlanInfo.takeIf { it.isNotEmpty() }?.filterNotNull()?.map { wlan ->
        WifiInfo(
            ssid = wlan.ssid,
            bssids = wlan.bssidList.filterNotNull().map { bssid ->
                BssidInfo(
                    bssid = bssid.bssid,
                    signal = bssid.signalPegel,
                    radioType = bssid.radioType,
                    channel = bssid.channel,
                    channelWidth = bssid.channelWidth,
                    frequency = bssid.frequency,
                    rate = bssid.rate,
                    mode = bssid.mode?.toString(), // Conversion from enum
                    connected = bssid.isConnected
                )
            }
        )
    }

    // Most of the task's data is only held in private fields, so it is read via reflection.
    return NetworkInformation(
        getViaReflection<Long>("subscriptionDownMax"),
        getViaReflection<Long>("subscriptionUpMax"),
        getViaReflection<String>("connectionType"),
        getViaReflection<String>("refServer") ?: "performance.example",
        getViaReflection<IpAddressUtils>("refServerIAU")?.let { iau ->
            val port = iau.getViaReflection<Int>("port")

            // A missing port field leaves port null instead of failing the whole address.
            RefSystemAddress(
                socketAddressV4 = iau.socketAddressV4?.toString(),
                socketAddressV6 = iau.socketAddressV6?.toString(),
                socketAddress = iau.socketAddress?.toString(),
                ipAddressV4 = iau.iPv4Address?.toString(),
                ipAddressV6 = iau.iPv6Address?.toString(),
                ipAddress = iau.ipAddress?.toString(),
                port = port
            )
        },
        getViaReflection<Long>("refServerMaxSpeedBps") ?: 0L,
        this.isAnalyseFinished,
        getViaReflection<String>("externalHostname"),
        getViaReflection<CheckOsAccess>("access")?.haveOsAccess() ?: false,
        getViaReflection<List<String>>("ispDomainList"),
        getViaReflection<Boolean>("rootAccess") ?: false,
        this.interfaceInformation?.let { info ->
            IfaceInformation(
                info.interfaceName,
                info.wlanInterfaceName,
                info.pciId,
                info.manufacturer,
                info.vpn?.toVPNDetectionMap(),
                info.getViaReflection<Map<String, String>>("keyValues"),
                limitations,
                netInfos,
                wifiInfos
            )
        }
    )
}

/**
 * Reads a declared field by name; logs and returns null if it is missing or not of type [T].
 */
private inline fun <reified T> Any.getViaReflection(fieldName: String): T? {
    return try {
        val field = javaClass.getDeclaredField(fieldName)
        // The result of trySetAccessible is ignored; if access is refused, get throws and the
        // catch below returns null.
        field.trySetAccessible()
        // With a reified T the cast checks only the erased class, so a List<String> request
        // accepts any List.
        field.get(this) as? T
    } catch (e: Exception) {
        // Logged under the inspected object's class name rather than this file's logger.
        namedLogger(javaClass.name).error(e.message, e)
        null
    }
}

/**
 * Converts a NetworkInformationTask to a Json formatted String
 */
suspend fun NetworkInformationTask.toNetworkInformationJson(
    coroutineContext: CoroutineContext = Dispatchers.Default
): String? {
    // Reflection and JSON work run on the given context, which is Dispatchers.Default unless the
    // caller passes another.
    return withContext(coroutineContext) {
        try {
            val model = this@toNetworkInformationJson.toNetworkInformation()
            // A new mapper is created on every call.
            createDefaultJsonMapper().writeValueAsString(model)
        } catch (e: Exception) {
            logger.error(e.message, e)
            null
        }
    }
}

/**
 * Parses the Json String into a NetworkInformation object
 */
suspend fun String.parseNetworkInformationJson(
    coroutineContext: CoroutineContext = Dispatchers.Default
): NetworkInformation? {
    return withContext(coroutineContext) {
        // Blank input and an empty JSON object both return null without invoking the mapper.
        if (!this@parseNetworkInformationJson.isBlank() && this@parseNetworkInformationJson != "{}") {
            try {
                createDefaultJsonMapper().readValue(
                    this@parseNetworkInformationJson,
                    object : TypeReference<NetworkInformation>() {}
                )
            } catch (e: Exception) {
                // The raw input is appended to the log message so that the failing JSON can be
                // inspected.
                logger.error(e.message + "\n" + this@parseNetworkInformationJson, e)
                null
            }
        } else {
            null
        }
    }
}

/**
 * True only when some limitation's codeName resolves to NLE06001; false when the interface
 * information or its limitation list is absent or empty.
 */
fun NetworkInformation.vpnDetected(): Boolean {
    return this.interfaceInformation
        ?.networkLimitations
        ?.any { NetworkLimitationCode.NLE06001 == it.getNetworkLimitationCode() }
        ?: false
}

fun ch.dorlavo.speedtest.library.measurement.utils.VPNDetection.Results.toVPNDetectionMap(): Map<String, Any> {
    val vpnIpv4 = this.ipv4
    val vpnIpv6 = this.ipv6
    val unclassified = this.unclassified
    
    // For example, the IPv4 result becomes "4" mapped to {"t": its type name, "d": its details};
    // toVPNDetection reads this shape back.
    return mapOf(
        "4" to mapOf("t" to vpnIpv4.type.name, "d" to vpnIpv4.details),
        "6" to mapOf("t" to vpnIpv6.type.name, "d" to vpnIpv6.details),
        "u" to mapOf("t" to unclassified.type.name, "d" to unclassified.details)
    )
}

/**
 * Returns null for a map that has neither a t key nor both the 4 and 6 keys; a required value of
 * the wrong type raises a cast exception.
 */
fun Map<String, Any>.toVPNDetection(): VPNDetection? {
    val unknown = ch.dorlavo.speedtest.library.measurement.utils.VPNDetection.Result.UNKNOWN
    
    if (this.containsKey("t")) {
        // A single result is taken as the IPv4 result, the others stay unknown.
        return VPNDetection(
            VPN(this["t"] as String, this["d"] as String?),
            VPN(unknown.type.name, unknown.details),
            VPN(unknown.type.name, unknown.details)
        )
    } else if (this.containsKey("4") && this.containsKey("6")) {
        val p4 = this["4"] as Map<*, *>
        val p6 = this["6"] as Map<*, *>
        // If u is absent, or its t or d is not a string, UNKNOWN's type name and details fill in.
        val pu = this["u"] as Map<*, *>?
        return VPNDetection(
            VPN(p4["t"] as String, p4["d"] as String?),
            VPN(p6["t"] as String, p6["d"] as String?),
            VPN(
                pu?.get("t") as? String ?: unknown.type.name,
                pu?.get("d") as? String ?: unknown.details
            )
        )
    }

    return null
}
