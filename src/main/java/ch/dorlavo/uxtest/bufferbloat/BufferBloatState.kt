/*
 * Holds everything a buffer bloat measurement run reads and writes while it moves through its
 * phases: database identifiers, configuration, reference server and client network details,
 * per-phase results, and raw ping and TCP samples for the idle, download and upload stages. The
 * inherited phase machinery moves through `currentPhase` and `lastPhase`. `copyChild` builds a
 * snapshot object from these fields. `equals` and `hashCode` compare and hash every field on top
 * of the base class's own comparison, so the two must list the same fields to stay consistent.
 */
package ch.dorlavo.uxtest.bufferbloat

import ch.dorlavo.performanceapplet.fx.util.ConnectionType
import ch.dorlavo.speedtest.library.data.bufferbloat.BufferBloatPhaseResult
import ch.dorlavo.speedtest.library.data.bufferbloat.BufferBloatResult
import ch.dorlavo.speedtest.library.measurement.bufferbloat.BufferBloatConfiguration
import ch.dorlavo.speedtest.library.measurement.bufferbloat.BufferBloatMeasurement
import ch.dorlavo.speedtest.library.utils.network.NetworkInformationTask
import ch.dorlavo.uxtest.measurement.MeasurementState

import java.net.InetAddress

/**
 * The state class, that is processed during measurement runtime.
 * In addition to the overall measurement results it also contains variables to
 * decide what to measure next. For history purposes it also keeps the last phase.
 */
class BufferBloatState: MeasurementState<BufferBloatPhase>() {

    // Database Data
    var measurement: Int? = null
    var series: Int? = null
    /**
     * The fully qualified name is needed because the imported `BufferBloatResult` is a different
     * class from the library package, and both share the same simple name.
     */
    var dbBufferBloatResult: ch.dorlavo.uxtest.bufferbloat.model.BufferBloatResult? = null

    // Other
    var config: BufferBloatConfiguration? = null
    /**
     * These fields hold the measurement object and the target and client network details. Most
     * start as null, so readers must handle the case where a phase has not filled them yet.
     */
    var bufferBloat: BufferBloatMeasurement? = null
    var refServerHostname: String? = null
    var refServerIp: InetAddress? = null
    var clientIspName: String? = null
    var clientIspDomain: String? = null
    var subscriptionIp: String? = null
    var useTls: Boolean = false
    /**
     * This default of 200 is what every fresh state starts with. `copyChild` carries over whatever
     * value was set later.
     */
    var pingInterval = 200
    var connectionType: ConnectionType? = null
    /**
     * There is one result per phase: idle, saturated download and saturated upload. The overall
     * outcome is kept separately in `bufferBloatResult`.
     */
    var unsaturated: BufferBloatPhaseResult? = null
    var saturatedDownload: BufferBloatPhaseResult? = null
    var saturatedUpload: BufferBloatPhaseResult? = null
    var bufferBloatResult: BufferBloatResult? = null
    /**
     * The sample lists start empty and are appended to. Each has a matching counter or time-slot
     * field that is compared and copied alongside it.
     */
    var pingRttResults = mutableListOf<Long>()
    var pingCount: Long = 0
    /* Download */
    var pingDownloadRttResults = mutableListOf<Long>()
    var pingDownloadCount: Long = 0
    var tcpDownloadResults = mutableListOf<Long>()
    var tcpDownloadTimeSlot: Long = 0
    /* Upload */
    var pingUploadRttResults = mutableListOf<Long>()
    var pingUploadCount: Long = 0
    var tcpUploadResults = mutableListOf<Long>()
    var tcpUploadTimeSlot: Long = 0
    /**
     * Unlike the other sample lists, this one is nullable and has no initial list, so callers must
     * create it before adding to it.
     */
    var tcpUploadServerResults: MutableList<Long>? = null
    var tcpDownloadBytes: Long = 0
    var tcpUploadBytes: Long = 0

    var networkInformation: NetworkInformationTask? = null
    /**
     * This flag starts false and is only changed by code outside this class.
     */
    var hasDetectedProbableLimitations = false

    var localAccessInfo: String? = null

    /**
     * A new state always starts in `NOT_STARTED` with no previous phase.
     */
    override var currentPhase = BufferBloatPhase.NOT_STARTED
    override var lastPhase: BufferBloatPhase? = null

    /**
     * Because this is a getter, every read builds a new object. `currentPhase` and `lastPhase` are
     * not assigned in it, so the returned object keeps their initial values, `NOT_STARTED` and
     * null.
     */
    override val copyChild: MeasurementState<BufferBloatPhase>
        // A copy constructor for the state
        get() = BufferBloatState().also { copy ->
            copy.series = series
            copy.measurement = measurement
            copy.config = config
            copy.refServerHostname = refServerHostname
            copy.refServerIp = refServerIp
            copy.clientIspName = clientIspName
            copy.clientIspDomain = clientIspDomain
            copy.subscriptionIp = subscriptionIp
            copy.useTls = useTls
            copy.pingInterval = pingInterval
            copy.connectionType = connectionType

            // Objects and lists are assigned by reference, so the copy shares the same
            // measurement, result and `MutableList` instances. Appending a sample through the copy
            // also changes this state's list.
            copy.bufferBloat = bufferBloat
            copy.unsaturated = unsaturated
            copy.saturatedDownload = saturatedDownload
            copy.saturatedUpload = saturatedUpload
            copy.bufferBloatResult = bufferBloatResult

            copy.pingRttResults = pingRttResults
            copy.pingCount = pingCount
            copy.pingDownloadRttResults = pingDownloadRttResults
            copy.pingDownloadCount = pingDownloadCount
            copy.tcpDownloadResults = tcpDownloadResults
            copy.tcpDownloadTimeSlot = tcpDownloadTimeSlot
            copy.pingUploadRttResults = pingUploadRttResults
            copy.pingUploadCount = pingUploadCount
            copy.tcpUploadResults = tcpUploadResults
            copy.tcpUploadTimeSlot = tcpUploadTimeSlot
            copy.tcpUploadServerResults = tcpUploadServerResults
            copy.tcpDownloadBytes = tcpDownloadBytes
            copy.tcpUploadBytes = tcpUploadBytes

            copy.networkInformation = networkInformation
            copy.hasDetectedProbableLimitations = hasDetectedProbableLimitations

            copy.localAccessInfo = localAccessInfo

            copy.dbBufferBloatResult = dbBufferBloatResult
        }

    /**
     * Two states are equal only if they are the same runtime type, the base class agrees, and
     * every field listed here matches. Any new field must be added here and in `hashCode`
     * together.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BufferBloatState) return false
        // The base class check runs first, so any differences it covers end the comparison before
        // the fields below are looked at.
        if (!super.equals(other)) return false

        if (series != other.series) return false
        if (measurement != other.measurement) return false
        if (config != other.config) return false
        if (refServerHostname != other.refServerHostname) return false
        if (refServerIp != other.refServerIp) return false
        if (clientIspName != other.clientIspName) return false
        if (clientIspDomain != other.clientIspDomain) return false
        if (subscriptionIp != other.subscriptionIp) return false
        if (useTls != other.useTls) return false
        if (pingInterval != other.pingInterval) return false
        if (connectionType != other.connectionType) return false
        if (bufferBloat != other.bufferBloat) return false
        if (unsaturated != other.unsaturated) return false
        if (saturatedDownload != other.saturatedDownload) return false
        if (saturatedUpload != other.saturatedUpload) return false
        if (bufferBloatResult != other.bufferBloatResult) return false
        if (pingRttResults != other.pingRttResults) return false
        // This compares the list and also its elements as an array. Both compare element by
        // element in order, so `[1, 2]` and `[2, 1]` are unequal.
        if (!pingRttResults.toTypedArray().contentEquals(other.pingRttResults.toTypedArray())) return false
        if (pingCount != other.pingCount) return false
        if (pingDownloadRttResults != other.pingDownloadRttResults) return false
        if (!pingDownloadRttResults.toTypedArray()
                .contentEquals(other.pingDownloadRttResults.toTypedArray())
        ) return false
        if (pingDownloadCount != other.pingDownloadCount) return false
        if (tcpDownloadResults != other.tcpDownloadResults) return false
        if (!tcpDownloadResults.toTypedArray().contentEquals(other.tcpDownloadResults.toTypedArray())) return false
        if (tcpDownloadTimeSlot != other.tcpDownloadTimeSlot) return false
        if (pingUploadRttResults != other.pingUploadRttResults) return false
        if (!pingUploadRttResults.toTypedArray().contentEquals(other.pingUploadRttResults.toTypedArray())) return false
        if (pingUploadCount != other.pingUploadCount) return false
        if (tcpUploadResults != other.tcpUploadResults) return false
        if (!tcpUploadResults.toTypedArray().contentEquals(other.tcpUploadResults.toTypedArray())) return false
        if (tcpUploadTimeSlot != other.tcpUploadTimeSlot) return false
        if (tcpUploadServerResults != other.tcpUploadServerResults) return false
        // For the element comparison, a null list is replaced by an empty array. The `!=` check
        // just above still makes null and an empty list unequal.
        if (!(tcpUploadServerResults?.toTypedArray() ?: arrayOf()).contentEquals(other.tcpUploadServerResults?.toTypedArray() ?: arrayOf())) return false
        if (tcpDownloadBytes != other.tcpDownloadBytes) return false
        if (tcpUploadBytes != other.tcpUploadBytes) return false
        if (networkInformation != other.networkInformation) return false
        if (hasDetectedProbableLimitations != other.hasDetectedProbableLimitations) return false
        if (localAccessInfo != other.localAccessInfo) return false
        if (dbBufferBloatResult != other.dbBufferBloatResult) return false

        return true
    }

    /**
     * This follows the usual pattern of multiplying by 31 and adding each field's hash, in the
     * same field order as `equals`. For example, a running value of 1 followed by a null `series`
     * gives 31 * 1 + 0 = 31.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        // Nullable fields contribute 0 when null, so a state with all optional fields unset still
        // gets a stable hash.
        result = 31 * result + (series?.hashCode() ?: 0)
        result = 31 * result + (measurement?.hashCode() ?: 0)
        result = 31 * result + (config?.hashCode() ?: 0)
        result = 31 * result + (refServerHostname?.hashCode() ?: 0)
        result = 31 * result + (refServerIp?.hashCode() ?: 0)
        result = 31 * result + (clientIspName?.hashCode() ?: 0)
        result = 31 * result + (clientIspDomain?.hashCode() ?: 0)
        result = 31 * result + (subscriptionIp?.hashCode() ?: 0)
        result = 31 * result + useTls.hashCode()
        result = 31 * result + pingInterval.hashCode()
        result = 31 * result + (connectionType?.hashCode() ?: 0)
        result = 31 * result + (bufferBloat?.hashCode() ?: 0)
        result = 31 * result + (unsaturated?.hashCode() ?: 0)
        result = 31 * result + (saturatedDownload?.hashCode() ?: 0)
        result = 31 * result + (saturatedUpload?.hashCode() ?: 0)
        result = 31 * result + (bufferBloatResult?.hashCode() ?: 0)
        // Each list contributes twice, through its own hash and through its array content hash.
        // Both depend on element order, so the hash changes whenever a sample is appended.
        result = 31 * result + pingRttResults.hashCode()
        result = 31 * result + pingRttResults.toTypedArray().contentHashCode()
        result = 31 * result + pingCount.hashCode()
        result = 31 * result + pingDownloadRttResults.hashCode()
        result = 31 * result + pingDownloadRttResults.toTypedArray().contentHashCode()
        result = 31 * result + pingDownloadCount.hashCode()
        result = 31 * result + tcpDownloadResults.hashCode()
        result = 31 * result + tcpDownloadResults.toTypedArray().contentHashCode()
        result = 31 * result + tcpDownloadTimeSlot.hashCode()
        result = 31 * result + pingUploadRttResults.hashCode()
        result = 31 * result + pingUploadRttResults.toTypedArray().contentHashCode()
        result = 31 * result + pingUploadCount.hashCode()
        result = 31 * result + tcpUploadResults.hashCode()
        result = 31 * result + tcpUploadResults.toTypedArray().contentHashCode()
        result = 31 * result + tcpUploadTimeSlot.hashCode()
        result = 31 * result + (tcpUploadServerResults?.hashCode() ?: 0)
        // When the list is null, both terms for it add 0. This matches how `equals` treats the
        // null case.
        result = 31 * result + (tcpUploadServerResults?.toTypedArray()?.contentHashCode() ?: 0)
        result = 31 * result + tcpDownloadBytes.hashCode()
        result = 31 * result + tcpUploadBytes.hashCode()
        result = 31 * result + (networkInformation?.hashCode() ?: 0)
        result = 31 * result + hasDetectedProbableLimitations.hashCode()
        result = 31 * result + (localAccessInfo?.hashCode() ?: 0)
        result = 31 * result + (dbBufferBloatResult?.hashCode() ?: 0)

        return result
    }


}
