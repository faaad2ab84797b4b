/*
 * Holds the mutable state of one performance measurement: the server and configuration,
 * intermediate and final results, client ISP data, TCP download and upload samples with their byte
 * counts, and network and location information, along with the current and last PerformancePhase.
 * copyChild builds a new PerformanceState carrying the same field values. equals and hashCode both
 * start from the superclass result and then fold in the same fields declared here.
 */
package ch.dorlavo.uxtest.performance

import ch.dorlavo.performanceapplet.fx.model.json.HSIServer
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.performanceapplet.fx.test.PerformanceResult
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import ch.dorlavo.speedtest.library.utils.location.GeoLocation
import ch.dorlavo.speedtest.library.utils.network.NetworkInformationTask
import ch.dorlavo.uxtest.measurement.MeasurementState

class PerformanceState : MeasurementState<PerformancePhase>() {
    /**
     * Every field starts as null, zero, false or an empty list, so a fresh state represents a
     * measurement that has not begun.
     */
    var server: HSIServer? = null
    var config: MeasurementConfiguration? = null
    var intermediateResults: PerformanceResult? = null
    var results: PerformanceResult? = null
    var details: PerformanceDetails? = null
    var clientIspName: String? = null
    var clientIspDomain: String? = null
    var tcpDownloadResults: MutableList<Long> = mutableListOf()
    var tcpDownloadTimeSlot: Int = 0
    var tcpUploadResults: MutableList<Long> = mutableListOf()
    var tcpUploadTimeSlot: Int = 0
    /**
     * Unlike the two lists above, this one is read-only and nullable, so null and an empty list
     * stay distinct values here.
     */
    var tcpUploadServerResults: List<Long>? = null
    var tcpDownloadBytes: Long = 0
    var tcpUploadBytes: Long = 0
    var networkInformation: NetworkInformationTask? = null
    var hasDetectedProbableLimitations: Boolean = false
    var geoLocation: GeoLocation? = null
    /**
     * Starts at NOT_STARTED. lastPhase starts as null, so it has no earlier phase to report.
     */
    override var currentPhase: PerformancePhase = PerformancePhase.NOT_STARTED
    override var lastPhase: PerformancePhase? = null

    /**
     * Each access builds a new object. The lists are assigned by reference, so the copy and this
     * state share the same MutableList instances, and an element added through either one is
     * visible in both. This getter does not assign currentPhase or lastPhase, so the copy keeps
     * its own initial values for them.
     */
    override val copyChild: MeasurementState<PerformancePhase> get() {
        return PerformanceState().also {
            it.server = this.server
            it.config = this.config
            it.intermediateResults = this.intermediateResults
            it.results = this.results
            it.details = this.details
            it.clientIspName = this.clientIspName
            it.clientIspDomain = this.clientIspDomain
            it.tcpDownloadResults = this.tcpDownloadResults
            it.tcpDownloadTimeSlot = this.tcpDownloadTimeSlot
            it.tcpUploadResults = this.tcpUploadResults
            it.tcpUploadTimeSlot = this.tcpUploadTimeSlot
            it.tcpUploadServerResults = this.tcpUploadServerResults
            it.tcpDownloadBytes = this.tcpDownloadBytes
            it.tcpUploadBytes = this.tcpUploadBytes
            it.networkInformation = this.networkInformation
            it.hasDetectedProbableLimitations = this.hasDetectedProbableLimitations
            it.geoLocation = this.geoLocation
        }
    }

    /**
     * Fails fast on the first differing field, after identity, type and superclass checks.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PerformanceState) return false
        if (!super.equals(other)) return false

        if (server != other.server) return false
        if (config != other.config) return false
        if (intermediateResults != other.intermediateResults) return false
        if (results != other.results) return false
        if (details != other.details) return false
        if (clientIspName != other.clientIspName) return false
        if (clientIspDomain != other.clientIspDomain) return false
        if (tcpDownloadResults != other.tcpDownloadResults) return false
        // Converts both lists to arrays and compares them element by element in order.
        if (!(tcpDownloadResults.toTypedArray() contentEquals other.tcpDownloadResults.toTypedArray())) return false
        if (tcpDownloadTimeSlot != other.tcpDownloadTimeSlot) return false
        if (tcpUploadResults != other.tcpUploadResults) return false
        if (!(tcpUploadResults.toTypedArray() contentEquals other.tcpUploadResults.toTypedArray())) return false
        if (tcpUploadTimeSlot != other.tcpUploadTimeSlot) return false
        if (tcpUploadServerResults != other.tcpUploadServerResults) return false
        // On either side, a null list becomes an empty array for this element check. The plain
        // comparison on the line above has already treated null and empty as unequal.
        if (!((tcpUploadServerResults?.toTypedArray() ?: arrayOf()) contentEquals (other.tcpUploadServerResults?.toTypedArray()
                ?: arrayOf()))
        ) return false
        if (tcpDownloadBytes != other.tcpDownloadBytes) return false
        if (tcpUploadBytes != other.tcpUploadBytes) return false
        if (networkInformation != other.networkInformation) return false
        if (hasDetectedProbableLimitations != other.hasDetectedProbableLimitations) return false
        if (geoLocation != other.geoLocation) return false
        return true
    }

    /**
     * Folds each field in with the usual multiply-by-31 step: for a running value r and a field
     * hash of 5, the new value is 31 * r + 5. A null field adds 0.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (intermediateResults?.hashCode() ?: 0)
        result = 31 * result + (results?.hashCode() ?: 0)
        result = 31 * result + (details?.hashCode() ?: 0)
        result = 31 * result + (server?.hashCode() ?: 0)
        result = 31 * result + (config?.hashCode() ?: 0)
        result = 31 * result + (clientIspName?.hashCode() ?: 0)
        result = 31 * result + (clientIspDomain?.hashCode() ?: 0)
        result = 31 * result + tcpDownloadResults.hashCode()
        result = 31 * result + tcpDownloadResults.toTypedArray().contentHashCode()
        result = 31 * result + tcpDownloadTimeSlot.hashCode()
        result = 31 * result + tcpUploadResults.hashCode()
        result = 31 * result + tcpUploadResults.toTypedArray().contentHashCode()
        result = 31 * result + tcpUploadTimeSlot.hashCode()
        result = 31 * result + (tcpUploadServerResults?.hashCode() ?: 0)
        // A null list adds 0 here, while an empty list adds the content hash of an empty array, so
        // the two yield different results.
        result = 31 * result + (tcpUploadServerResults?.toTypedArray()?.contentHashCode() ?: 0)
        result = 31 * result + tcpDownloadBytes.hashCode()
        result = 31 * result + tcpUploadBytes.hashCode()
        result = 31 * result + (networkInformation?.hashCode() ?: 0)
        result = 31 * result + hasDetectedProbableLimitations.hashCode()
        result = 31 * result + (geoLocation?.hashCode() ?: 0)
        return result
    }
}
