package ch.dorlavo.uxtest.bufferbloat.model

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Wraps BufferBloat settings in one object that is serialized to JSON.
 *
 * @param userId ID that identifies measurements taken by the same user.
 * @param appVersion App's version string
 * @param appVersionCode App's version code
 * @param javaRTVersion Java Runtime's version string
 * @param javaVMVendor Java Virtual Machine vendor string
 * @param osName Operating System's name.
 * @param connectionType Connection type.
 * @param serverHostname Name of server we're testing against.
 * @param serverIP IP of server we're testing against.
 * @param publicIP Public IP of the client.
 * @param localIP Local IP address of the client.
 * @param clientIspDomain Domain of the client's ISP.
 * @param streamsDown Number of parallel streams the client downloaded data over.
 * @param streamsUp Number of parallel streams the client uploaded data over.
 * @param pingCount Number of pings sent when measuring Ping RTT.
 * @param pingInterval Amount of time to wait between two Ping RTT measurements.
 */
data class BufferBloatSettings(
        @JsonProperty("uid") val userId: Long, // User's ID.
        @JsonProperty("app_v") val appVersion: String?, // This app's version.
        @JsonProperty("app_c") val appVersionCode: String?,
        @JsonProperty("jrt_v") val javaRTVersion: String?, // Java Runtime version.
        @JsonProperty("jvm_v") val javaVMVendor: String?, // Java Virtual Machine vendor.
        @JsonProperty("os_n") val osName: String?, // Operating system's name.
        @JsonProperty("connection") val connectionType: String, // Connection type.
        @JsonProperty("ref_n") val serverHostname: String,
        @JsonProperty("ref_ip") val serverIP: String?,
        @JsonProperty("ip_p") val publicIP: String?,
        @JsonProperty("ip_l") val localIP: String?,
        @JsonProperty("c_isp_d") val clientIspDomain: String?,
        @JsonProperty("dl_s") val streamsDown: Int,
        @JsonProperty("ul_s") val streamsUp: Int,
        @JsonProperty("ping_c") val pingCount: Int,
        @JsonProperty("ping_i") val pingInterval: Int
)
