/*
 * Defines one row of a bufferbloat measurement export for Jackson: each property maps to a
 * human-readable column header such as "Unloaded RTT Min [ns]" instead of its Kotlin name. The
 * header name is set on both the constructor parameter and the backing field, so Jackson uses the
 * same header whether it builds the object through the constructor or writes it out through the
 * field. The order annotation lists the Kotlin property names to fix the column sequence, and
 * Jackson places any property missing from that list after the listed ones. The class has no logic
 * of its own; other code fills it in and Jackson reads or writes it.
 */
package ch.dorlavo.uxtest.services

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder

/**
 * POJO for a CSV BufferBloat result
 */
@JsonPropertyOrder(value = ["date", "id", "userId", "appVersion", "type", "success", "referenceSystem", "connectionType", "https",
        "pingCount", "pingInterval", "unloadedMin", "unloadedAvg", "unloadedMax", "unloadedMedian", "unloadedP10", "unloadedP25", "unloadedP75", "unloadedP90", "unloadedP99",
        "unloadedJitterMin", "unloadedJitterAvg", "unloadedJitterMax", "unloadedPacketsSent", "unloadedPacketsLost", "loadedDLMin", "loadedDLAvg", "loadedDLMax",
        "loadedDLMedian", "loadedDLP10", "loadedDLP25", "loadedDLP75", "loadedDLP90", "loadedDLP99", "loadedDLJitterMin", "loadedDLJitterAvg", "loadedDLJitterMax",
        "loadedDLPacketsSent", "loadedDLPacketsLost", "loadedULMin", "loadedULAvg", "loadedULMax", "loadedULMedian", "loadedULP10", "loadedULP25", "loadedULP75", "loadedULP90", "loadedULP99",
        "loadedULJitterMin", "loadedULJitterAvg", "loadedULJitterMax", "loadedULPacketsSent", "loadedULPacketsLost", "downloadSpeedMinimum",
        "downloadSpeedMaximum", "downloadSpeedAverage", "downloadedBytes", "uploadSpeedMinimum", "uploadSpeedAverage", "uploadSpeedMaximum", "uploadedBytes",
        "totalBytes", "rttUnloaded", "rttLoadedDownload", "rttLoadedUpload", "download"])
/**
 * The first ten parameters, from the timestamp through the ping interval, have no defaults, so
 * they must be given for every row. Every later value is nullable and defaults to null, so a row
 * can still be built when whole metric groups are absent. Units come only from the headers:
 * round-trip times and jitter are in nanoseconds, and speeds are in bits per second. Averages and
 * percentiles are Double, while min, max, median and counts are Long. Changing a header string
 * renames that column on both read and write.
 */
internal data class BufferBloatCSVResult(
        @param:JsonProperty("Date & Time")
        @field:JsonProperty("Date & Time")
        val date: String,
        @param:JsonProperty("Measurement ID")
        @field:JsonProperty("Measurement ID")
        val id: String,
        @param:JsonProperty("User ID")
        @field:JsonProperty("User ID")
        val userId: String,
        @param:JsonProperty("App Version")
        @field:JsonProperty("App Version")
        val appVersion: String,
        @param:JsonProperty("Measurement Type")
        @field:JsonProperty("Measurement Type")
        val type: String,
        @param:JsonProperty("Reference System")
        @field:JsonProperty("Reference System")
        val referenceSystem: String,
        @param:JsonProperty("Connection Type")
        @field:JsonProperty("Connection Type")
        val connectionType: String,
        @param:JsonProperty("Transport using HTTPS")
        @field:JsonProperty("Transport using HTTPS")
        val https: Boolean,
        @param:JsonProperty("No. of Pings")
        @field:JsonProperty("No. of Pings")
        val pingCount: Int,
        @param:JsonProperty("Ping Interval [ms]")
        @field:JsonProperty("Ping Interval [ms]")
        val pingInterval: Int,

        // Unloaded RTT Result
        @param:JsonProperty("Unloaded RTT Min [ns]")
        @field:JsonProperty("Unloaded RTT Min [ns]")
        val unloadedMin: Long? = null,
        @param:JsonProperty("Unloaded RTT Avg [ns]")
        @field:JsonProperty("Unloaded RTT Avg [ns]")
        val unloadedAvg: Double? = null,
        @param:JsonProperty("Unloaded RTT Max [ns]")
        @field:JsonProperty("Unloaded RTT Max [ns]")
        val unloadedMax: Long? = null,
        @param:JsonProperty("Unloaded RTT Median [ns]")
        @field:JsonProperty("Unloaded RTT Median [ns]")
        val unloadedMedian: Long? = null,
        @param:JsonProperty("Unloaded RTT 10th Percentile [ns]")
        @field:JsonProperty("Unloaded RTT 10th Percentile [ns]")
        val unloadedP10: Double? = null,
        @param:JsonProperty("Unloaded RTT 25th Percentile [ns]")
        @field:JsonProperty("Unloaded RTT 25th Percentile [ns]")
        val unloadedP25: Double? = null,
        @param:JsonProperty("Unloaded RTT 75th Percentile [ns]")
        @field:JsonProperty("Unloaded RTT 75th Percentile [ns]")
        val unloadedP75: Double? = null,
        @param:JsonProperty("Unloaded RTT 90th Percentile [ns]")
        @field:JsonProperty("Unloaded RTT 90th Percentile [ns]")
        val unloadedP90: Double? = null,
        @param:JsonProperty("Unloaded RTT 99th Percentile [ns]")
        @field:JsonProperty("Unloaded RTT 99th Percentile [ns]")
        val unloadedP99: Double? = null,
        @param:JsonProperty("Unloaded RTT Jitter Min [ns]")
        @field:JsonProperty("Unloaded RTT Jitter Min [ns]")
        val unloadedJitterMin: Long? = null,
        @param:JsonProperty("Unloaded RTT Jitter Avg [ns]")
        @field:JsonProperty("Unloaded RTT Jitter Avg [ns]")
        val unloadedJitterAvg: Long? = null,
        @param:JsonProperty("Unloaded RTT Jitter Max [ns]")
        @field:JsonProperty("Unloaded RTT Jitter Max [ns]")
        val unloadedJitterMax: Long? = null,
        @param:JsonProperty("Unloaded RTT Packets Sent")
        @field:JsonProperty("Unloaded RTT Packets Sent")
        val unloadedPacketsSent: Long? = null,
        @param:JsonProperty("Unloaded RTT Packets Lost")
        @field:JsonProperty("Unloaded RTT Packets Lost")
        val unloadedPacketsLost: Long? = null,

        // Loaded Download RTT Result
        @param:JsonProperty("Loaded RTT (Download) Min [ns]")
        @field:JsonProperty("Loaded RTT (Download) Min [ns]")
        val loadedDLMin: Long? = null,
        @param:JsonProperty("Loaded RTT (Download) Avg [ns]")
        @field:JsonProperty("Loaded RTT (Download) Avg [ns]")
        val loadedDLAvg: Double? = null,
        @param:JsonProperty("Loaded RTT (Download) Max [ns]")
        @field:JsonProperty("Loaded RTT (Download) Max [ns]")
        val loadedDLMax: Long? = null,
        @param:JsonProperty("Loaded RTT (Download) Median [ns]")
        @field:JsonProperty("Loaded RTT (Download) Median [ns]")
        val loadedDLMedian: Long? = null,
        @param:JsonProperty("Loaded RTT (Download) 10th Percentile [ns]")
        @field:JsonProperty("Loaded RTT (Download) 10th Percentile [ns]")
        val loadedDLP10: Double? = null,
        @param:JsonProperty("Loaded RTT (Download) 25th Percentile [ns]")
        @field:JsonProperty("Loaded RTT (Download) 25th Percentile [ns]")
        val loadedDLP25: Double? = null,
        @param:JsonProperty("Loaded RTT (Download) 75th Percentile [ns]")
        @field:JsonProperty("Loaded RTT (Download) 75th Percentile [ns]")
        val loadedDLP75: Double? = null,
        @param:JsonProperty("Loaded RTT (Download) 90th Percentile [ns]")
        @field:JsonProperty("Loaded RTT (Download) 90th Percentile [ns]")
        val loadedDLP90: Double? = null,
        @param:JsonProperty("Loaded RTT (Download) 99th Percentile [ns]")
        @field:JsonProperty("Loaded RTT (Download) 99th Percentile [ns]")
        val loadedDLP99: Double? = null,
        @param:JsonProperty("Loaded RTT (Download) Jitter Min [ns]")
        @field:JsonProperty("Loaded RTT (Download) Jitter Min [ns]")
        val loadedDLJitterMin: Long? = null,
        @param:JsonProperty("Loaded RTT (Download) Jitter Avg [ns]")
        @field:JsonProperty("Loaded RTT (Download) Jitter Avg [ns]")
        val loadedDLJitterAvg: Long? = null,
        @param:JsonProperty("Loaded RTT (Download) Jitter Max [ns]")
        @field:JsonProperty("Loaded RTT (Download) Jitter Max [ns]")
        val loadedDLJitterMax: Long? = null,
        @param:JsonProperty("Loaded RTT (Download) Packets Sent")
        @field:JsonProperty("Loaded RTT (Download) Packets Sent")
        val loadedDLPacketsSent: Long? = null,
        @param:JsonProperty("Loaded RTT (Download) Packets Lost")
        @field:JsonProperty("Loaded RTT (Download) Packets Lost")
        val loadedDLPacketsLost: Long? = null,


        // Loaded Upload RTT Result
        @param:JsonProperty("Loaded RTT (Upload) Min [ns]")
        @field:JsonProperty("Loaded RTT (Upload) Min [ns]")
        val loadedULMin: Long? = null,
        @param:JsonProperty("Loaded RTT (Upload) Avg [ns]")
        @field:JsonProperty("Loaded RTT (Upload) Avg [ns]")
        val loadedULAvg: Double? = null,
        @param:JsonProperty("Loaded RTT (Upload) Max [ns]")
        @field:JsonProperty("Loaded RTT (Upload) Max [ns]")
        val loadedULMax: Long? = null,
        @param:JsonProperty("Loaded RTT (Upload) Median [ns]")
        @field:JsonProperty("Loaded RTT (Upload) Median [ns]")
        val loadedULMedian: Long? = null,
        @param:JsonProperty("Loaded RTT (Upload) 10th Percentile [ns]")
        @field:JsonProperty("Loaded RTT (Upload) 10th Percentile [ns]")
        val loadedULP10: Double? = null,
        @param:JsonProperty("Loaded RTT (Upload) 25th Percentile [ns]")
        @field:JsonProperty("Loaded RTT (Upload) 25th Percentile [ns]")
        val loadedULP25: Double? = null,
        @param:JsonProperty("Loaded RTT (Upload) 75th Percentile [ns]")
        @field:JsonProperty("Loaded RTT (Upload) 75th Percentile [ns]")
        val loadedULP75: Double? = null,
        @param:JsonProperty("Loaded RTT (Upload) 90th Percentile [ns]")
        @field:JsonProperty("Loaded RTT (Upload) 90th Percentile [ns]")
        val loadedULP90: Double? = null,
        @param:JsonProperty("Loaded RTT (Upload) 99th Percentile [ns]")
        @field:JsonProperty("Loaded RTT (Upload) 99th Percentile [ns]")
        val loadedULP99: Double? = null,
        @param:JsonProperty("Loaded RTT (Upload) Jitter Min [ns]")
        @field:JsonProperty("Loaded RTT (Upload) Jitter Min [ns]")
        val loadedULJitterMin: Long? = null,
        @param:JsonProperty("Loaded RTT (Upload) Jitter Avg [ns]")
        @field:JsonProperty("Loaded RTT (Upload) Jitter Avg [ns]")
        val loadedULJitterAvg: Long? = null,
        @param:JsonProperty("Loaded RTT (Upload) Jitter Max [ns]")
        @field:JsonProperty("Loaded RTT (Upload) Jitter Max [ns]")
        val loadedULJitterMax: Long? = null,
        @param:JsonProperty("Loaded RTT (Upload) Packets Sent")
        @field:JsonProperty("Loaded RTT (Upload) Packets Sent")
        val loadedULPacketsSent: Long? = null,
        @param:JsonProperty("Loaded RTT (Upload) Packets Lost")
        @field:JsonProperty("Loaded RTT (Upload) Packets Lost")
        val loadedULPacketsLost: Long? = null,

        //Download Speed Result
        @param:JsonProperty("Download Speed Minimum [bps]")
        @field:JsonProperty("Download Speed Minimum [bps]")
        val downloadSpeedMinimum: Long? = null,
        @param:JsonProperty("Download Speed Maximum [bps]")
        @field:JsonProperty("Download Speed Maximum [bps]")
        val downloadSpeedMaximum: Long? = null,
        @param:JsonProperty("Download Speed Average [bps]")
        @field:JsonProperty("Download Speed Average [bps]")
        val downloadSpeedAverage: Long? = null,
        @param:JsonProperty("Downloaded Bytes")
        @field:JsonProperty("Downloaded Bytes")
        val downloadedBytes: Long? = null,

        //Upload Speed Result
        @param:JsonProperty("Upload Speed Minimum [bps]")
        @field:JsonProperty("Upload Speed Minimum [bps]")
        val uploadSpeedMinimum: Long? = null,
        @param:JsonProperty("Upload Speed Average [bps]")
        @field:JsonProperty("Upload Speed Average [bps]")
        val uploadSpeedAverage: Long? = null,
        @param:JsonProperty("Upload Speed Maximum [bps]")
        @field:JsonProperty("Upload Speed Maximum [bps]")
        val uploadSpeedMaximum: Long? = null,
        @param:JsonProperty("Uploaded Bytes")
        @field:JsonProperty("Uploaded Bytes")
        val uploadedBytes: Long? = null,

        @param:JsonProperty("Total Transferred Bytes")
        @field:JsonProperty("Total Transferred Bytes")
        val totalBytes: Long? = null,

        @param:JsonProperty("Unloaded RTT")
        @field:JsonProperty("Unloaded RTT")
        val rttUnloaded: CSVRTTResult2? = null,
        @param:JsonProperty("Loaded RTT (Download)")
        @field:JsonProperty("Loaded RTT (Download)")
        val rttLoadedDownload: CSVRTTResult2? = null,
        @param:JsonProperty("Loaded RTT (Upload)")
        @field:JsonProperty("Loaded RTT (Upload)")
        val rttLoadedUpload: CSVRTTResult2? = null,
        @param:JsonProperty("Download")
        @field:JsonProperty("Download")
        val download: CSVTransportResult? = null,
        @param:JsonProperty("Upload")
        @field:JsonProperty("Upload")
        val upload: CSVTransportResult? = null,
)
