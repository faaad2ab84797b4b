/*
 * Holds one reference server's details. Short JSON keys such as "n" and "hn" keep serialized
 * payloads compact.
 */
package ch.dorlavo.uxtest.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Every field is nullable and nulls are left out of the JSON, so a partially known server
 * serializes without placeholder values.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ReferenceSystem (
    @JsonProperty("n") val name: String?,
    @JsonProperty("hn") val hostname: String?,
    @JsonProperty("v4") val ipv4: Boolean?,
    @JsonProperty("v6") val ipv6: Boolean?,
    @JsonProperty("p") val port: Int?,
    @JsonProperty("tps") val testPorts: String?,
    @JsonProperty("tptls") val testPortsTls: String?,
    @JsonProperty("s") val serverSpeed: Long?,
    @JsonProperty("c") val country: String?,
    @JsonProperty("city") val city: String?,
    @JsonProperty("cc") val countryCode: String?
)
