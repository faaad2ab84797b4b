/*
 * Holds one round-trip-time summary per load condition, mapped by Jackson to short JSON keys such
 * as "med" or "j_avg"; all fields but the type are nullable, so a result may carry only some
 * statistics.
 */
package ch.dorlavo.uxtest.bufferbloat.model

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Percentiles and the average are Double, whereas min, max, median and jitter are Long.
 */
data class BufferBloatRTTResult(
    @JsonProperty("t")
    val type: BufferBloatRTTType,
    @JsonProperty("min")
    val min: Long?,
    @JsonProperty("avg")
    val avg: Double?,
    @JsonProperty("max")
    val max: Long?,
    @JsonProperty("med")
    val median: Long?,
    @JsonProperty("p10")
    val p10: Double?,
    @JsonProperty("p25")
    val p25: Double?,
    @JsonProperty("p75")
    val p75: Double?,
    @JsonProperty("p90")
    val p90: Double?,
    @JsonProperty("p99")
    val p99: Double?,
    @JsonProperty("j_min")
    val jitterMin: Long?,
    @JsonProperty("j_avg")
    val jitterAvg: Long?,
    @JsonProperty("j_max")
    val jitterMax: Long?,
    @JsonProperty("s")
    val packetsSent: Long?,
    @JsonProperty("l")
    val packetsLost: Long?,
    @JsonProperty("r")
    val results: String?,
    @JsonProperty("r_i")
    val resultInterval: Int?
)
