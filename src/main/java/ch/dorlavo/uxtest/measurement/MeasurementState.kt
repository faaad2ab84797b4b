/*
 * Holds the mutable progress record of one measurement run, typed by its phase type: timing, loop
 * counters, reachability and VPN results, lifecycle flags, user, and per-phase failure and warning
 * lists. A subclass supplies the two phase fields and a blank instance through copyChild. The copy
 * getter fills that instance with the fields declared here and a raised event count, so each
 * snapshot differs from its source. equals and hashCode cover the same fields, including both
 * phase fields.
 */
package ch.dorlavo.uxtest.measurement

import ch.dorlavo.speedtest.library.measurement.utils.VPNDetection
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck
import java.time.LocalDateTime

abstract class MeasurementState<PHASE : MeasurementPhase> {

    abstract var currentPhase: PHASE
    /**
     * Read by equals and hashCode but not written by copy, so a copy keeps whatever lastPhase its
     * copyChild instance starts with.
     */
    abstract var lastPhase: PHASE?

    var eventCount: Long = 0L

    var startedAt: LocalDateTime? = null
    var endedAt: LocalDateTime? = null

    var isMultiMeasurement: Boolean = false
    var currentLoop: Int = 1
    var totalLoops: Int = 1

    var ignoreReachability: Boolean = false
    var reachabilityStatus: Pair<ReachabilityCheck.IPCheckStatus, ReachabilityCheck.Status>? = null

    var isRunning: Boolean = false
    var aborted: Boolean = false
    var completed: Boolean = false

    var successful: Boolean = true

    var uploaded: Boolean = false
    /**
     * Nullable, so equals treats null as a value of its own and hashCode maps it to 0.
     */
    var uploadNotPossible: Boolean? = null

    var persisted: Boolean = false

    /**
     * Both lists are handed to each copy by reference, so they are shared across every snapshot
     * taken from this state.
     */
    var phaseFailures: MutableList<PhaseFailure> = mutableListOf()
    var phaseWarnings: MutableList<PhaseFailure> = mutableListOf()

    var userId: Long = 0

    var vpnResults: VPNDetection.Results? = null

    /**
     * Returns a new list in insertion order, holding only entries whose phase equals the argument,
     * and empty if there are none.
     */
    fun failuresForPhase(
        phase: PHASE,
    ): List<PhaseFailure> = phaseFailures.filter { it.phase == phase }

    /**
     * Uses the phase current at the time of the call, not at the time the failure was recorded.
     */
    fun failuresForCurrentPhase() = failuresForPhase(currentPhase)

    fun warningsForPhase(
        phase: PHASE,
    ): List<PhaseFailure> = phaseWarnings.filter { it.phase == phase }

    fun warningsForCurrentPhase() = warningsForPhase(currentPhase)

    // Fresh child instance carrying the shared state, with the event count bumped by one
    val copy: MeasurementState<PHASE>
        get() {
            // copyChild is read once here so every field below lands on the same instance. For
            // example, a source at eventCount 5 ends at 6 and its copy at 7; a second copy leaves
            // them at 7 and 8.
            val newInstance = copyChild
            // equals compares eventCount, so a copy never equals its source even when nothing else
            // changed; the source counts its copies too, so two copies of one source differ as well
            // (a property's change listeners skip a value equal to the one held).
            newInstance.eventCount = ++this.eventCount + 1
            newInstance.startedAt = this.startedAt
            newInstance.endedAt = this.endedAt
            newInstance.isMultiMeasurement = this.isMultiMeasurement
            newInstance.currentLoop = this.currentLoop
            newInstance.totalLoops = this.totalLoops
            newInstance.ignoreReachability = this.ignoreReachability
            newInstance.reachabilityStatus = this.reachabilityStatus
            newInstance.currentPhase = this.currentPhase
            newInstance.isRunning = this.isRunning
            newInstance.aborted = this.aborted
            newInstance.completed = this.completed
            newInstance.successful = this.successful
            newInstance.uploaded = this.uploaded
            newInstance.uploadNotPossible = this.uploadNotPossible
            newInstance.persisted = this.persisted
            // This is the same list object, so a failure added through the copy also shows up in
            // the source.
            newInstance.phaseFailures = this.phaseFailures
            newInstance.phaseWarnings = this.phaseWarnings
            newInstance.userId = this.userId
            newInstance.vpnResults = this.vpnResults

            return newInstance
        }

    /**
     * Must return an instance of the concrete subclass; copy then overwrites all the fields it
     * sets.
     */
    abstract val copyChild: MeasurementState<PHASE>

    /**
     * Joins values with a pipe, for example 12, 7 and 30 give "12|7|30".
     */
    fun List<Long>.resultsAsString(): String {
        return this.joinToString(separator = "|")
    }

    /**
     * The extension above compiles to the same JVM name and parameter list, so this one is renamed
     * to avoid the clash.
     */
    @JvmName("resultsOfListAsString")
    fun resultsAsString(l: List<Long>) = l.resultsAsString()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Any subclass passes this check, so only the fields declared here decide the result.
        if (other !is MeasurementState<*>) return false

        // Checked first because a source and each of its copies always differ here.
        if (eventCount != other.eventCount) return false
        if (startedAt != other.startedAt) return false
        if (endedAt != other.endedAt) return false
        if (isMultiMeasurement != other.isMultiMeasurement) return false
        if (currentLoop != other.currentLoop) return false
        if (totalLoops != other.totalLoops) return false
        if (ignoreReachability != other.ignoreReachability) return false
        if (reachabilityStatus != other.reachabilityStatus) return false
        if (currentPhase != other.currentPhase) return false
        if (lastPhase != other.lastPhase) return false
        if (isRunning != other.isRunning) return false
        if (aborted != other.aborted) return false
        if (completed != other.completed) return false
        if (successful != other.successful) return false
        if (uploaded != other.uploaded) return false
        if (uploadNotPossible != other.uploadNotPossible) return false
        if (persisted != other.persisted) return false
        if (phaseFailures != other.phaseFailures) return false
        if (phaseWarnings != other.phaseWarnings) return false
        if (userId != other.userId) return false
        if (vpnResults != other.vpnResults) return false

        return true
    }

    /**
     * Folds the fields equals compares with the usual multiply-by-31 step, so equal states hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = eventCount.hashCode()
        result = 31 * result + (startedAt?.hashCode() ?: 0)
        result = 31 * result + (endedAt?.hashCode() ?: 0)
        result = 31 * result + isMultiMeasurement.hashCode()
        result = 31 * result + currentLoop.hashCode()
        result = 31 * result + totalLoops.hashCode()
        result = 31 * result + ignoreReachability.hashCode()
        result = 31 * result + (reachabilityStatus?.hashCode() ?: 0)
        result = 31 * result + currentPhase.hashCode()
        result = 31 * result + (lastPhase?.hashCode() ?: 0)
        result = 31 * result + isRunning.hashCode()
        result = 31 * result + aborted.hashCode()
        result = 31 * result + completed.hashCode()
        result = 31 * result + successful.hashCode()
        result = 31 * result + uploaded.hashCode()
        result = 31 * result + (uploadNotPossible?.hashCode() ?: 0)
        result = 31 * result + persisted.hashCode()
        result = 31 * result + phaseFailures.hashCode()
        result = 31 * result + phaseWarnings.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + (vpnResults?.hashCode() ?: 0)
        return result
    }

}
