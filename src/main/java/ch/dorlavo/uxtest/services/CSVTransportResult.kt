/*
 * Data-rate summary in bits per second plus the total count of transferred bytes.
 */
package ch.dorlavo.uxtest.services

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder

/**
 * Lists the three rates from minimum to maximum before the byte total.
 */
@JsonPropertyOrder("dataRateMin", "dataRateAvg", "dataRateMax", "transferredBytes")
data class CSVTransportResult(
    @JsonProperty("Data Rate Minimum [bps]") val dataRateMin: Long,
    @JsonProperty("Data Rate Average [bps]") val dataRateAvg: Long,
    @JsonProperty("Data Rate Maximum [bps]") val dataRateMax: Long,
    @JsonProperty("Transferred Bytes") val transferredBytes: Long
)
