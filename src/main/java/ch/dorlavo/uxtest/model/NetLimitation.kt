/*
 * Holds one network limitation under compact JSON keys, with null metadata left out. It can also
 * map its code name back to a library limitation code.
 */
package ch.dorlavo.uxtest.model

import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitationCode
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class NetLimitation(
    @JsonProperty("cn") val codeName: String,
    @JsonProperty("cl") val codeLevel: String,
    @JsonProperty("cd") val codeDescription: String,
    @JsonProperty("m") val metaData: Map<String, String?>?,
) {
    /**
     * Searches the entries in order, comparing codeName with each entry's limitationCode, and
     * returns null when none matches.
     */
    fun getNetworkLimitationCode(): NetworkLimitationCode? =
        NetworkLimitationCode.entries.find { it.limitationCode == codeName }
}
