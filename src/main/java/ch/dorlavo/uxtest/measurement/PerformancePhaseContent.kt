/*
 * Gives the performance phase its inputs to PhaseContent's rerun decision. Values read from a
 * PerformanceState are compared with values kept from an earlier run, in tmpConfig and tmpTtl,
 * with traceRouteResult gating the first-run check. This class never writes those stored fields
 * itself; they are public vars that callers must fill after a run.
 */
package ch.dorlavo.uxtest.measurement

import ch.dorlavo.performanceapplet.fx.test.PerformanceResult
import ch.dorlavo.speedtest.library.data.icmp.IcmpResult
import ch.dorlavo.speedtest.library.data.traceroute.TraceRouteResult
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementRemoteValues
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceState

class PerformancePhaseContent : PhaseContent<PerformancePhase, PerformanceState>() {
    var tmpConfig: MeasurementConfiguration? = null
    var tmpTtl: Long = 0

    var traceRouteResultId: Long? = null
    var traceRouteResult: TraceRouteResult? = null

    override fun getLogPrefix(): String = "Performance"

    /**
     * Counts as a first run until both a trace-route result and a configuration have been stored,
     * so storing only one of them still forces a rerun.
     */
    override fun getFirstRunPredicate(): Boolean =
        traceRouteResult == null || tmpConfig == null

    /**
     * Throws if the state has no config yet, so only configured states may be passed in.
     */
    override fun stateRemoteValues(state: PerformanceState): MeasurementRemoteValues? =
        state.config!!.remoteValues

    override fun getStoredRemoteValues() = tmpConfig?.remoteValues
    override fun stateReferenceSystem(state: PerformanceState): String? =
        state.config!!.referenceServer

    override fun getStoredReferenceSystem(): String? =
        tmpConfig?.referenceServer

    /**
     * ICMP data is checked only once the phase ordering has reached FINALIZE or a later phase.
     */
    override fun icmpResultCheck(state: PerformanceState): Boolean =
        state.currentPhase >= PerformancePhase.FINALIZE

    /**
     * Throws if the state carries no results object.
     */
    override fun stateIcmpResult(state: PerformanceState): IcmpResult? =
        state.results!!.icmpResult

    override fun getStoredTtl() = tmpTtl
}
