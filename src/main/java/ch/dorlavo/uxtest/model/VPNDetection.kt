/*
 * Groups three VPN findings, for IPv4, IPv6 and unclassified, written under the JSON keys 4, 6 and
 * u.
 */
package ch.dorlavo.uxtest.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class VPNDetection(
    @JsonProperty("4") val ipv4: VPN,
    @JsonProperty("6") val ipv6: VPN,
    @JsonProperty("u") val  unclassified: VPN
)
