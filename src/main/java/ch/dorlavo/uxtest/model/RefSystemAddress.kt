/*
 * Carries the reference system's address forms and port as strings under short JSON keys; NON_NULL
 * drops every null form or port from the output.
 */
package ch.dorlavo.uxtest.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class RefSystemAddress(
    @JsonProperty("sa4") val socketAddressV4: String?,
    @JsonProperty("sa6") val socketAddressV6: String?,
    @JsonProperty("sa") val socketAddress: String?,
    @JsonProperty("ip4") val ipAddressV4: String?,
    @JsonProperty("ip6") val ipAddressV6: String?,
    @JsonProperty("ip") val ipAddress: String?,
    @JsonProperty("p") val port: Int?,
)
