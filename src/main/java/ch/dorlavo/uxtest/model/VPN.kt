/*
 * JSON record of one VPN finding: a type and optional details.
 */
package ch.dorlavo.uxtest.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Null details are omitted from the output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class VPN(@JsonProperty("t") val type: String, @JsonProperty("d") val details: String?)
