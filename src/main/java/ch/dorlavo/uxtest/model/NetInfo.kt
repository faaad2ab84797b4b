/*
 * Pairs a code with its description as read from JSON, and resolves the code to a
 * NetworkInformation constant.
 */
package ch.dorlavo.uxtest.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

import ch.dorlavo.speedtest.library.measurement.utils.NetworkInformation

@JsonInclude(JsonInclude.Include.NON_NULL)
data class NetInfo(
    @JsonProperty("cn")
    val codeName: String,
    @JsonProperty("cd")
    val codeDescription: String
) {

    fun getNetworkInformation(): NetworkInformation? {
        // Searches the entries for an exact, case-sensitive informationCode match. Unknown codes
        // give null instead of throwing.
        return NetworkInformation.entries.firstOrNull { netInfo: NetworkInformation ->
            netInfo.informationCode == codeName
        }
    }

}
