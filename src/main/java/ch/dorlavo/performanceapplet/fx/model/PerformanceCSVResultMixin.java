/*
 * Jackson mix-in that supplies CSV column headers and column order for a flat measurement result
 * type. Each abstract getter mirrors one property of the target class, and its @JsonProperty text
 * becomes that column's header, while @JsonPropertyOrder fixes the column sequence. A mix-in
 * carries annotations only, so the class is abstract and never instantiated. It takes effect once
 * it is registered against the target type on the mapper. The five nested result objects are
 * excluded, leaving one scalar value per column.
 */
package ch.dorlavo.performanceapplet.fx.model;

import ch.dorlavo.uxtest.services.CSVRTTResult;
import ch.dorlavo.uxtest.services.CSVTransportResult;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Lists the bean property names derived from the getters below, not the header texts, and sets the
 * left-to-right column order. Download columns run minimum, maximum, average, while upload columns
 * run minimum, average, maximum, so anything that reads columns by position must follow this list
 * exactly.
 */
@JsonPropertyOrder({
        "date",
        "id",
        "userId",
        "appVersion",
        "success",
        "referenceSystem",
        "connectionType",
        "https",
        "downloadSpeedMinimum",
        "downloadSpeedMaximum",
        "downloadSpeedAverage",
        "downloadedBytes",
        "uploadSpeedMinimum",
        "uploadSpeedAverage",
        "uploadSpeedMaximum",
        "uploadedBytes",
        "totalBytes",
        "rttMinimum",
        "rttAverage",
        "rttMaximum",
        "rttPacketsSent",
        "rttPacketsLost",
        "rttJitterMinimum",
        "rttJitterAverage",
        "rttJitterMaximum",
        "icmpMinimum",
        "icmpAverage",
        "icmpMaximum",
        "icmpPacketsSent",
        "icmpPacketsLost",
        "icmpJitterMinimum",
        "icmpJitterAverage",
        "icmpJitterMaximum",
        "icmpGwMinimum",
        "icmpGwAverage",
        "icmpGwMaximum",
        "icmpGwPacketsSent",
        "icmpGwPacketsLost",
        "icmpGwJitterMinimum",
        "icmpGwJitterAverage",
        "icmpGwJitterMaximum"
})
public abstract class PerformanceCSVResultMixin {
    // Header texts carry the unit in brackets: speeds in bits per second, transfer sizes as byte
    // totals, and latency and jitter in milliseconds.
    @JsonProperty("Date & Time")
    abstract String getDate();
    @JsonProperty("Measurement ID")
    abstract String getId();
    @JsonProperty("User ID")
    abstract String getUserId();
    @JsonProperty("App Version")
    abstract String getAppVersion();
    // The getter uses the get prefix rather than is, and Jackson still reads it as the boolean
    // property success.
    @JsonProperty("Was Successful")
    abstract boolean getSuccess();
    @JsonProperty("Reference System")
    abstract String getReferenceSystem();
    @JsonProperty("Connection Type")
    abstract String getConnectionType();
    @JsonProperty("Transport using HTTPS")
    abstract boolean getHttps();
    @JsonProperty("Download Speed Minimum [bps]")
    abstract long getDownloadSpeedMinimum();
    @JsonProperty("Download Speed Maximum [bps]")
    abstract long getDownloadSpeedMaximum();
    @JsonProperty("Download Speed Average [bps]")
    abstract long getDownloadSpeedAverage();
    @JsonProperty("Downloaded Bytes")
    abstract long getDownloadedBytes();
    @JsonProperty("Upload Speed Minimum [bps]")
    abstract long getUploadSpeedMinimum();
    @JsonProperty("Upload Speed Average [bps]")
    abstract long getUploadSpeedAverage();
    @JsonProperty("Upload Speed Maximum [bps]")
    abstract long getUploadSpeedMaximum();
    @JsonProperty("Uploaded Bytes")
    abstract long getUploadedBytes();
    @JsonProperty("Total Transferred Bytes")
    abstract long getTotalBytes();
    @JsonProperty("RTT Minimum [ms]")
    abstract double getRttMinimum();
    @JsonProperty("RTT Average [ms]")
    abstract double getRttAverage();
    @JsonProperty("RTT Maximum [ms]")
    abstract double getRttMaximum();
    @JsonProperty("RTT Packets Sent")
    abstract int getRttPacketsSent();
    @JsonProperty("RTT Packets Lost")
    abstract int getRttPacketsLost();
    @JsonProperty("RTT Jitter Minimum [ms]")
    abstract double getRttJitterMinimum();
    @JsonProperty("RTT Jitter Average [ms]")
    abstract double getRttJitterAverage();
    @JsonProperty("RTT Jitter Maximum [ms]")
    abstract double getRttJitterMaximum();
    @JsonProperty("ICMP Minimum [ms]")
    abstract double getIcmpMinimum();
    @JsonProperty("ICMP Average [ms]")
    abstract double getIcmpAverage();
    @JsonProperty("ICMP Maximum [ms]")
    abstract double getIcmpMaximum();
    @JsonProperty("ICMP Packets Sent")
    abstract int getIcmpPacketsSent();
    @JsonProperty("ICMP Packets Lost")
    abstract int getIcmpPacketsLost();
    @JsonProperty("ICMP Jitter Minimum [ms]")
    abstract double getIcmpJitterMinimum();
    @JsonProperty("ICMP Jitter Average [ms]")
    abstract double getIcmpJitterAverage();
    @JsonProperty("ICMP Jitter Maximum [ms]")
    abstract double getIcmpJitterMaximum();
    // The Gw group repeats the ICMP column set for a second target, labelled Gateway in the
    // headers.
    @JsonProperty("ICMP Gateway Minimum [ms]")
    abstract double getIcmpGwMinimum();
    @JsonProperty("ICMP Gateway Average [ms]")
    abstract double getIcmpGwAverage();
    @JsonProperty("ICMP Gateway Maximum [ms]")
    abstract double getIcmpGwMaximum();
    @JsonProperty("ICMP Gateway Packets Sent")
    abstract int getIcmpGwPacketsSent();
    @JsonProperty("ICMP Gateway Packets Lost")
    abstract int getIcmpGwPacketsLost();
    @JsonProperty("ICMP Gateway Jitter Minimum [ms]")
    abstract double getIcmpGwJitterMinimum();
    @JsonProperty("ICMP Gateway Jitter Average [ms]")
    abstract double getIcmpGwJitterAverage();
    @JsonProperty("ICMP Gateway Jitter Maximum [ms]")
    abstract double getIcmpGwJitterMaximum();


    // Excluded so the nested transport object does not become a column, since a CSV row holds only
    // scalar values; only the flat download columns above are written.
    @JsonIgnore
    abstract CSVTransportResult getDownload();

    @JsonIgnore
    abstract CSVTransportResult getUpload();

    // The three round-trip objects are excluded for the same reason, leaving only their flattened
    // RTT, ICMP and gateway columns.
    @JsonIgnore
    abstract CSVRTTResult getRtt();

    @JsonIgnore
    abstract CSVRTTResult getIcmp();

    @JsonIgnore
    abstract CSVRTTResult getIcmpGw();

}
