/*
 * Holds the readings for one BSSID, every field optional and bound to a short JSON key, with null
 * fields left out of the serialized output. Only the signal gets a derived, platform-dependent
 * display form.
 */
package ch.dorlavo.uxtest.model

import ch.dorlavo.speedtest.library.utils.os.SystemDetection
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class BssidInfo(
    @param:JsonProperty("b") val bssid: String?,
    @param:JsonProperty("s") val signal: String?,
    @param:JsonProperty("rt") val radioType: String?,
    @param:JsonProperty("c") val channel: String?,
    @param:JsonProperty("cw") val channelWidth: String?,
    @param:JsonProperty("f") val frequency: String?,
    @param:JsonProperty("r") val rate: String?,
    @param:JsonProperty("m") val mode: String?,
    @param:JsonProperty("con") val connected: Boolean?
) {
    // Unix systems report the signal in dBm, others as a percentage
    val signalWithUnit: String
        get() = when (signal) {
            // A missing signal yields an empty string instead of a bare unit, while "-60" becomes
            // "-60 dBm" on Unix and "60" becomes "60 %" elsewhere.
            null -> ""
            else -> if (SystemDetection.isUnix()) signal + " dBm" else "$signal %"
        }
}
