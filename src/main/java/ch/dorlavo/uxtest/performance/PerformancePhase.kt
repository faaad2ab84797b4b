/*
 * Lists the phases of a performance measurement in declaration order and maps each phase to the
 * runner that executes it. The enum meets MeasurementPhase by exposing its own name and ordinal,
 * so the declaration order is also the numeric order callers see. The companion's getPhaseRunner
 * constructs a new runner on every call and hands each the same state and message callbacks.
 */
package ch.dorlavo.uxtest.performance

import ch.dorlavo.uxtest.measurement.MeasurementPhase
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.NoOpPhaseRunner
import ch.dorlavo.uxtest.measurement.ReachabilityPhaseRunner
import ch.dorlavo.uxtest.performance.phases.DnsPhase
import ch.dorlavo.uxtest.performance.phases.DonePhase
import ch.dorlavo.uxtest.performance.phases.FinalizePhase
import ch.dorlavo.uxtest.performance.phases.IcmpPhase
import ch.dorlavo.uxtest.performance.phases.SendPhase
import ch.dorlavo.uxtest.performance.phases.SetupPhase
import ch.dorlavo.uxtest.performance.phases.TcpDownloadPhase
import ch.dorlavo.uxtest.performance.phases.TcpFctPhase
import ch.dorlavo.uxtest.performance.phases.TcpRttPhase
import ch.dorlavo.uxtest.performance.phases.TcpUploadPhase
import ch.dorlavo.uxtest.performance.phases.TraceroutePhase

enum class PerformancePhase :
    MeasurementPhase {
    NOT_STARTED,
    SETUP,
    REACHABILITY,
    TCP_FCT,
    TCP_DOWNLOAD,
    TCP_UPLOAD,
    TCP_RTT,
    ICMP,
    DNS,
    TRACEROUTE,
    FINALIZE,
    SEND,
    DONE,
    ;

    override val phaseName: String get() {
        return name
    }

    /**
     * Equal to the declaration position, e.g. TCP_FCT is 3; inserting or reordering entries shifts
     * every later value.
     */
    override val phaseOrdinal: Int get() {
        return ordinal
    }

    companion object {
        /**
         * The when result is cast to the declared runner type without a runtime check of its
         * generic arguments, which this suppression permits.
         */
        @Suppress("UNCHECKED_CAST")
        fun getPhaseRunner(
            phase: PerformancePhase,
            stateUpdate: (MeasurementState<PerformancePhase>) -> Unit,
            messageUpdate: (message: String) -> Unit,
        ): MeasurementPhaseRunner<PerformancePhase, MeasurementState<PerformancePhase>> {
            // The when is exhaustive over the enum, so a new entry without a branch here fails to
            // compile.
            return when (phase) {
                NOT_STARTED -> NoOpPhaseRunner(stateUpdate, messageUpdate)
                SETUP -> SetupPhase(stateUpdate, messageUpdate)
                REACHABILITY -> ReachabilityPhaseRunner(stateUpdate, messageUpdate)
                TCP_FCT -> TcpFctPhase(stateUpdate, messageUpdate)
                TCP_DOWNLOAD -> TcpDownloadPhase(stateUpdate, messageUpdate)
                TCP_UPLOAD -> TcpUploadPhase(stateUpdate, messageUpdate)
                TCP_RTT -> TcpRttPhase(stateUpdate, messageUpdate)
                ICMP -> IcmpPhase(stateUpdate, messageUpdate)
                DNS -> DnsPhase(stateUpdate, messageUpdate)
                TRACEROUTE -> TraceroutePhase(stateUpdate, messageUpdate)
                FINALIZE -> FinalizePhase(stateUpdate, messageUpdate)
                SEND -> SendPhase(stateUpdate, messageUpdate)
                DONE -> DonePhase(stateUpdate, messageUpdate)
            } as MeasurementPhaseRunner<PerformancePhase, MeasurementState<PerformancePhase>>
        }
    }
}
