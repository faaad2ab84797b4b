/*
 * Wi-Fi record of an SSID and optional BSSID entries, under short keys.
 */
package ch.dorlavo.uxtest.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A null bssids list is left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class WifiInfo(@JsonProperty("s") val ssid: String, @JsonProperty("bs") val bssids: List<BssidInfo>?)
