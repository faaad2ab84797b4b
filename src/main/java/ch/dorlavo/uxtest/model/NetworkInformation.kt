package ch.dorlavo.uxtest.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Null fields are left out of the JSON, but refSystem, ready, osAccess and root are always
 * written. Kotlin callers may omit refSystem and root to get their defaults.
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
