/*
 * Nanosecond variant of CSVRTTResult that adds median and percentile fields. Min, max, median and
 * jitter values are Long, while the average and percentiles are Double.
 */
package ch.dorlavo.uxtest.services

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder

/**
 * Unlike CSVRTTResult, the packet counts come last here, after the jitter fields, so the output
 * columns of the two classes do not line up position by position.
 */
@JsonPropertyOrder("min", "avg", "max", "median", "p10", "p25", "p75", "p90", "p99","jitterMin", "jitterAvg", "jitterMax", "packetsSent", "packetsLost")
data class CSVRTTResult2(
    @JsonProperty("Min [ns]") val min: Long,
    @JsonProperty("Avg [ns]") val avg: Double,
    @JsonProperty("Max [ns]") val max: Long,
    @JsonProperty("Median [ns]") val median: Long,
    @JsonProperty("P10 [ns]") val p10: Double,
    @JsonProperty("P25 [ns]") val p25: Double,
    @JsonProperty("P75 [ns]") val p75: Double,
    @JsonProperty("P90 [ns]") val p90: Double,
    @JsonProperty("P99 [ns]") val p99: Double,
    @JsonProperty("Jitter Min [ns]") val jitterMin: Long,
    @JsonProperty("Jitter Avg [ns]") val jitterAvg: Long,
    @JsonProperty("Jitter Max [ns]") val jitterMax: Long,
    @JsonProperty("Packets Sent") val packetsSent: Long,
    @JsonProperty("Packets Lost") val packetsLost: Long,
)
