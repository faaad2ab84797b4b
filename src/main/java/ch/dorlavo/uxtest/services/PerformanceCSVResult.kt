/*
 * Holds one performance measurement as a flat record whose properties Jackson writes out under
 * readable header labels such as "Download Speed Average [bps]". The eight leading fields are
 * required and always carry a value. Every metric after them is nullable and defaults to null, so
 * a caller fills in only the figures it has. Column order and the handling of nulls are set by the
 * two class annotations rather than by the constructor.
 */
package ch.dorlavo.uxtest.services

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder

@JsonPropertyOrder(
        "date", "id", "userId", "appVersion", "success", "referenceSystem", "connectionType",
        "https", "downloadSpeedMinimum", "downloadSpeedMaximum", "downloadSpeedAverage", "downloadedBytes",
        "uploadSpeedMinimum", "uploadSpeedAverage", "uploadSpeedMaximum", "uploadedBytes", "totalBytes",
        "rttMinimum", "rttAverage", "rttMaximum", "rttPacketsSent", "rttPacketsLost", "rttJitterMinimum",
        "rttJitterAverage", "rttJitterMaximum", "icmpMinimum", "icmpAverage", "icmpMaximum", "icmpPacketsSent",
        "icmpPacketsLost", "icmpJitterMinimum", "icmpJitterAverage", "icmpJitterMaximum", "icmpGwMinimum",
        "icmpGwAverage", "icmpGwMaximum", "icmpGwPacketsSent", "icmpGwPacketsLost", "icmpGwJitterMinimum",
        "icmpGwJitterAverage", "icmpGwJitterMaximum",
        "download", "upload", "rtt", "icmp", "icmpGw")
/**
 * NON_NULL drops each property whose value is null instead of writing an empty value. For example,
 * a record built with only the required fields and rttAverage = 12.5 writes those nine properties
 * and nothing else. Output from different records can therefore contain different sets of
 * properties. Booleans such as success and https are non-nullable, so they are always written even
 * when false.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
internal data class PerformanceCSVResult(
        @JsonProperty("Date & Time") val date: String,
        @JsonProperty("Measurement ID") val id: String,
        @JsonProperty("User ID") val userId: String,
        @JsonProperty("App Version") val appVersion: String,
        @JsonProperty("Was Successful") val success: Boolean,
        @JsonProperty("Reference System") val referenceSystem: String,
        @JsonProperty("Connection Type") val connectionType: String,
        @JsonProperty("Transport using HTTPS") val https: Boolean,


        @JsonProperty("Download Speed Minimum [bps]") val downloadSpeedMinimum: Long? = null,
        @JsonProperty("Download Speed Maximum [bps]") val downloadSpeedMaximum: Long? = null,
        @JsonProperty("Download Speed Average [bps]") val downloadSpeedAverage: Long? = null,

        @JsonProperty("Downloaded Bytes") val downloadedBytes: Long? = null,

        @JsonProperty("Upload Speed Minimum [bps]") val uploadSpeedMinimum: Long? = null,
        @JsonProperty("Upload Speed Average [bps]") val uploadSpeedAverage: Long? = null,
        @JsonProperty("Upload Speed Maximum [bps]") val uploadSpeedMaximum: Long? = null,

        @JsonProperty("Uploaded Bytes") val uploadedBytes: Long? = null,

        @JsonProperty("Total Transferred Bytes") val totalBytes: Long? = null,

        @JsonProperty("RTT Minimum [ms]") val rttMinimum: Double? = null,
        @JsonProperty("RTT Average [ms]") val rttAverage: Double? = null,
        @JsonProperty("RTT Maximum [ms]") val rttMaximum: Double? = null,

        @JsonProperty("RTT Packets Sent") val rttPacketsSent: Int? = null,
        @JsonProperty("RTT Packets Lost") val rttPacketsLost: Int? = null,

        @JsonProperty("RTT Jitter Minimum [ms]") val rttJitterMinimum: Double? = null,
        @JsonProperty("RTT Jitter Average [ms]") val rttJitterAverage: Double? = null,
        @JsonProperty("RTT Jitter Maximum [ms]") val rttJitterMaximum: Double? = null,


        @JsonProperty("ICMP Minimum [ms]") val icmpMinimum: Double? = null,
        @JsonProperty("ICMP Average [ms]") val icmpAverage: Double? = null,
        @JsonProperty("ICMP Maximum [ms]") val icmpMaximum: Double? = null,

        @JsonProperty("ICMP Packets Sent") val icmpPacketsSent: Int? = null,
        @JsonProperty("ICMP Packets Lost") val icmpPacketsLost: Int? = null,

        @JsonProperty("ICMP Jitter Minimum [ms]") val icmpJitterMinimum: Double? = null,
        @JsonProperty("ICMP Jitter Average [ms]") val icmpJitterAverage: Double? = null,
        @JsonProperty("ICMP Jitter Maximum [ms]") val icmpJitterMaximum: Double? = null,

        @JsonProperty("ICMP Gateway Minimum [ms]") val icmpGwMinimum: Double? = null,
        @JsonProperty("ICMP Gateway Average [ms]") val icmpGwAverage: Double? = null,
        @JsonProperty("ICMP Gateway Maximum [ms]") val icmpGwMaximum: Double? = null,

        @JsonProperty("ICMP Gateway Packets Sent") val icmpGwPacketsSent: Int? = null,
        @JsonProperty("ICMP Gateway Packets Lost") val icmpGwPacketsLost: Int? = null,

        @JsonProperty("ICMP Gateway Jitter Minimum [ms]") val icmpGwJitterMinimum: Double? = null,
        @JsonProperty("ICMP Gateway Jitter Average [ms]") val icmpGwJitterAverage: Double? = null,
        @JsonProperty("ICMP Gateway Jitter Maximum [ms]") val icmpGwJitterMaximum: Double? = null,

        @JsonProperty("Download") val download: CSVTransportResult? = null,
        @JsonProperty("Upload") val upload: CSVTransportResult? = null,
        @JsonProperty("RTT") val rtt: CSVRTTResult? = null,
        @JsonProperty("ICMP") val icmp: CSVRTTResult? = null,
        @JsonProperty("ICMP Gateway") val icmpGw: CSVRTTResult? = null
)
