/*
 * Jackson mix-in that gives the CSV rows of a buffer bloat result human-readable column headers
 * and a fixed column order without annotating the result class itself. It takes effect only once
 * registered on a mapper for that class, and Jackson matches each abstract getter to the target's
 * getter by name. The order annotation lists properties by their getter-derived names while
 * @JsonProperty sets the header text, so renaming a getter means updating both places. The nested
 * RTT and transport objects are excluded, so only the flat getters yield columns.
 */
package ch.dorlavo.performanceapplet.fx.model;

import ch.dorlavo.uxtest.services.CSVRTTResult;
import ch.dorlavo.uxtest.services.CSVTransportResult;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Mixin class to specify the serialisation names and order for buffer bloat CSV results.
 */
@JsonPropertyOrder(
    {
        "date",
        "id",
        "userId",
        "appVersion",
        "type",
        "referenceSystem",
        "connectionType",
        "https",
        "pingCount",
        "pingInterval",

        "unloadedMin",
        "unloadedAvg",
        "unloadedMax",
        "unloadedMedian",
        "unloadedP10",
        "unloadedP25",
        "unloadedP75",
        "unloadedP90",
        "unloadedP99",
        "unloadedJitterMin",
        "unloadedJitterAvg",
        "unloadedJitterMax",
        "unloadedPacketsSent",
        "unloadedPacketsLost",

        "loadedDLMin",
        "loadedDLAvg",
        "loadedDLMax",
        "loadedDLMedian",
        "loadedDLP10",
        "loadedDLP25",
        "loadedDLP75",
        "loadedDLP90",
        "loadedDLP99",
        "loadedDLJitterMin",
        "loadedDLJitterAvg",
        "loadedDLJitterMax",
        "loadedDLPacketsSent",
        "loadedDLPacketsLost",

        "loadedULMin",
        "loadedULAvg",
        "loadedULMax",
        "loadedULMedian",
        "loadedULP10",
        "loadedULP25",
        "loadedULP75",
        "loadedULP90",
        "loadedULP99",
        "loadedULJitterMin",
        "loadedULJitterAvg",
        "loadedULJitterMax",
        "loadedULPacketsSent",
        "loadedULPacketsLost",

        "downloadSpeedMinimum",
        "downloadSpeedMaximum",
        "downloadSpeedAverage",
        "downloadedBytes",

        "uploadSpeedMinimum",
        "uploadSpeedAverage",
        "uploadSpeedMaximum",
        "uploadedBytes",
        "totalBytes"
    }
)
public abstract class BufferBloatCSVResultMixin {

    /*
     General Data
     */
    @JsonProperty("Date & Time")
    abstract String getDate();

    // Second column, right after the date, as the order list dictates.
    @JsonProperty("Measurement ID")
    abstract String getId();

    @JsonProperty("User ID")
    abstract String getUserId();

    @JsonProperty("App Version")
    abstract String getAppVersion();

    @JsonProperty("Measurement Type")
    abstract String getType();

    @JsonProperty("Reference System")
    abstract String getReferenceSystem();

    @JsonProperty("Connection Type")
    abstract String getConnectionType();

    // Named getHttps rather than isHttps, so the logical property is "https", matching the order
    // list entry.
    @JsonProperty("Transport using HTTPS")
    abstract boolean getHttps();

    // Ping count and interval are int, while every RTT figure below is long or double.
    @JsonProperty("No. of Pings")
    abstract int getPingCount();

    @JsonProperty("Ping Interval [ms]")
    abstract int getPingInterval();

    /*
    Unloaded RTT Data
     */
    @JsonProperty("Unloaded RTT Min [ns]")
    abstract long getUnloadedMin();

    // Average and percentiles are double, while min, max and median are long. Only these columns
    // can carry fractional digits, and the "[ns]" unit lives only in the header text.
    @JsonProperty("Unloaded RTT Avg [ns]")
    abstract double getUnloadedAvg();

    @JsonProperty("Unloaded RTT Max [ns]")
    abstract long getUnloadedMax();

    @JsonProperty("Unloaded RTT Median [ns]")
    abstract long getUnloadedMedian();

    @JsonProperty("Unloaded RTT 10th Percentile [ns]")
    abstract double getUnloadedP10();

    @JsonProperty("Unloaded RTT 25th Percentile [ns]")
    abstract double getUnloadedP25();

    @JsonProperty("Unloaded RTT 75th Percentile [ns]")
    abstract double getUnloadedP75();

    @JsonProperty("Unloaded RTT 90th Percentile [ns]")
    abstract double getUnloadedP90();

    @JsonProperty("Unloaded RTT 99th Percentile [ns]")
    abstract double getUnloadedP99();

    // Jitter average is long, unlike the RTT average above, so it is written without a fraction.
    @JsonProperty("Unloaded RTT Jitter Min [ns]")
    abstract long getUnloadedJitterMin();

    @JsonProperty("Unloaded RTT Jitter Avg [ns]")
    abstract long getUnloadedJitterAvg();

    @JsonProperty("Unloaded RTT Jitter Max [ns]")
    abstract long getUnloadedJitterMax();

    @JsonProperty("Unloaded RTT Packets Sent")
    abstract long getUnloadedPacketsSent();

    // Last column of the unloaded block, followed by the loaded download block.
    @JsonProperty("Unloaded RTT Packets Lost")
    abstract long getUnloadedPacketsLost();

    /*
    Loaded RTT (Download) Data
     */
    @JsonProperty("Loaded RTT (Download) Min [ns]")
    abstract long getLoadedDLMin();

    // The download and upload loaded blocks repeat the unloaded pattern of types and fourteen
    // columns each.
    @JsonProperty("Loaded RTT (Download) Avg [ns]")
    abstract double getLoadedDLAvg();

    @JsonProperty("Loaded RTT (Download) Max [ns]")
    abstract long getLoadedDLMax();

    @JsonProperty("Loaded RTT (Download) Median [ns]")
    abstract long getLoadedDLMedian();

    @JsonProperty("Loaded RTT (Download) 10th Percentile [ns]")
    abstract double getLoadedDLP10();

    @JsonProperty("Loaded RTT (Download) 25th Percentile [ns]")
    abstract double getLoadedDLP25();

    @JsonProperty("Loaded RTT (Download) 75th Percentile [ns]")
    abstract double getLoadedDLP75();

    @JsonProperty("Loaded RTT (Download) 90th Percentile [ns]")
    abstract double getLoadedDLP90();

    @JsonProperty("Loaded RTT (Download) 99th Percentile [ns]")
    abstract double getLoadedDLP99();

    @JsonProperty("Loaded RTT (Download) Jitter Min [ns]")
    abstract long getLoadedDLJitterMin();

    @JsonProperty("Loaded RTT (Download) Jitter Avg [ns]")
    abstract long getLoadedDLJitterAvg();

    @JsonProperty("Loaded RTT (Download) Jitter Max [ns]")
    abstract long getLoadedDLJitterMax();

    @JsonProperty("Loaded RTT (Download) Packets Sent")
    abstract long getLoadedDLPacketsSent();

    @JsonProperty("Loaded RTT (Download) Packets Lost")
    abstract long getLoadedDLPacketsLost();

    /*
    Loaded RTT (Upload) Data
     */
    @JsonProperty("Loaded RTT (Upload) Min [ns]")
    abstract long getLoadedULMin();

    // Headers carry "(Upload)" so each column stays distinct from its "(Download)" counterpart.
    @JsonProperty("Loaded RTT (Upload) Avg [ns]")
    abstract double getLoadedULAvg();

    @JsonProperty("Loaded RTT (Upload) Max [ns]")
    abstract long getLoadedULMax();

    @JsonProperty("Loaded RTT (Upload) Median [ns]")
    abstract long getLoadedULMedian();

    @JsonProperty("Loaded RTT (Upload) 10th Percentile [ns]")
    abstract double getLoadedULP10();

    @JsonProperty("Loaded RTT (Upload) 25th Percentile [ns]")
    abstract double getLoadedULP25();

    @JsonProperty("Loaded RTT (Upload) 75th Percentile [ns]")
    abstract double getLoadedULP75();

    @JsonProperty("Loaded RTT (Upload) 90th Percentile [ns]")
    abstract double getLoadedULP90();

    @JsonProperty("Loaded RTT (Upload) 99th Percentile [ns]")
    abstract double getLoadedULP99();

    @JsonProperty("Loaded RTT (Upload) Jitter Min [ns]")
    abstract long getLoadedULJitterMin();

    @JsonProperty("Loaded RTT (Upload) Jitter Avg [ns]")
    abstract long getLoadedULJitterAvg();

    @JsonProperty("Loaded RTT (Upload) Jitter Max [ns]")
    abstract long getLoadedULJitterMax();

    @JsonProperty("Loaded RTT (Upload) Packets Sent")
    abstract long getLoadedULPacketsSent();

    @JsonProperty("Loaded RTT (Upload) Packets Lost")
    abstract long getLoadedULPacketsLost();

    /*
    Loaded Transport Data
     */
    @JsonProperty("Download Speed Minimum [bps]")
    abstract long getDownloadSpeedMinimum();

    // Download speed columns appear as minimum, maximum, average in both the declarations and the
    // order list.
    @JsonProperty("Download Speed Maximum [bps]")
    abstract long getDownloadSpeedMaximum();

    @JsonProperty("Download Speed Average [bps]")
    abstract long getDownloadSpeedAverage();

    @JsonProperty("Downloaded Bytes")
    abstract long getDownloadedBytes();

    // Upload speed columns use minimum, average, maximum instead, so the upload block is not
    // ordered like the download block.
    @JsonProperty("Upload Speed Minimum [bps]")
    abstract long getUploadSpeedMinimum();

    @JsonProperty("Upload Speed Average [bps]")
    abstract long getUploadSpeedAverage();

    @JsonProperty("Upload Speed Maximum [bps]")
    abstract long getUploadSpeedMaximum();

    @JsonProperty("Uploaded Bytes")
    abstract long getUploadedBytes();

    // Last entry in the order list, so it is the final column.
    @JsonProperty("Total Transferred Bytes")
    abstract long getTotalBytes();

    /* Nested classes we don't need to serialise */
    @JsonIgnore
    abstract CSVRTTResult getRttUnloaded();

    // The nested result objects are ignored so that the header row stays flat, with one column per
    // scalar getter above.
    @JsonIgnore
    abstract CSVRTTResult getRttLoadedDownload();

    @JsonIgnore
    abstract CSVRTTResult getRttLoadedUpload();

    @JsonIgnore
    abstract CSVTransportResult getDownload();

    @JsonIgnore
    abstract CSVTransportResult getUpload();

    // The result class names these objects on its fields too, so the fields are hidden as well.
    @JsonIgnore Object rttUnloaded, rttLoadedDownload, rttLoadedUpload, download, upload;
}
