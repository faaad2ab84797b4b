package ch.dorlavo.uxtest.bufferbloat.model

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * This object represents a single result of a bufferBloat measurement, for either download or upload.
 */
data class BufferBloatPerformanceResult(
    @JsonProperty("t")
    val type: BufferBloatPerformanceType,
    /**
     * Data Rate Minimum
     */
    @JsonProperty("dr_min")
    val dataRateMin: Long?,
    /**
     * Data Rate Average
     */
    @JsonProperty("dr_avg")
    val dataRateAvg: Long?,
    /**
     * Data Rate Maximum
     */
    @JsonProperty("dr_max")
    val dataRateMax: Long?,
    /**
     * Load Saturation Stream count
     */
    @JsonProperty("s")
    val streams: Int?,
    /**
     * Transferred bytes
     */
    @JsonProperty("b")
    val transferredBytes: Long?,
    /**
     * Reference Server Indications
     */
    @JsonProperty("r")
    val results: String?,
    /**
     * Reference Server Result Interval
     */
    @JsonProperty("r_i")
    val resultInterval: Int?
)
