/*
 * Summary of min, average and max times, packet counts and jitter, written by Jackson under names
 * that carry their units.
 */
package ch.dorlavo.uxtest.services

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder

/**
 * Output order is fixed by the Kotlin property names, while the JsonProperty names such as "Min
 * [ms]" become the written headers or keys.
 */
@JsonPropertyOrder("min", "avg", "max", "packetsSent", "packetsLost", "jitterMin", "jitterAvg", "jitterMax")
data class CSVRTTResult(
    @JsonProperty("Min [ms]") val min: Double,
    @JsonProperty("Avg [ms]") val avg: Double,
    @JsonProperty("Max [ms]") val max: Double,
    @JsonProperty("Packets Sent") val packetsSent: Int,
    @JsonProperty("Packets Lost") val packetsLost: Int,
    @JsonProperty("Jitter Min [ms]") val jitterMin: Double,
    @JsonProperty("Jitter Avg [ms]") val jitterAvg: Double,
    @JsonProperty("Jitter Max [ms]") val jitterMax: Double,
)
