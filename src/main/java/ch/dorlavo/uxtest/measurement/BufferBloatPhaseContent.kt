/*
 * Adapts a buffer-bloat state to the PhaseContent hooks. The state-side methods read remote
 * values, the reference server and the unsaturated ICMP ping result from a BufferBloatState. The
 * stored-side methods return whatever the tmp fields currently hold.
 */
package ch.dorlavo.uxtest.measurement

import ch.dorlavo.speedtest.library.data.icmp.IcmpResult
import ch.dorlavo.speedtest.library.measurement.bufferbloat.BufferBloatConfiguration
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementRemoteValues
import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.bufferbloat.BufferBloatState

class BufferBloatPhaseContent: PhaseContent<BufferBloatPhase, BufferBloatState>() {

    /**
     * While this stays null, getFirstRunPredicate reports a first run and getStoredReferenceSystem
     * returns null.
     */
    var tmpConfig : BufferBloatConfiguration? = null
    var tmpRemoteValues : MeasurementRemoteValues? = null
    /**
     * Starts at 0 and is returned unchanged by getStoredTtl.
     */
    var tmpTtl : Long = 0

    override fun getFirstRunPredicate(): Boolean =
        tmpConfig == null

    override fun getLogPrefix(): String =
        "BufferBloat"

    // Download results first, then upload results, then the configured values
    override fun stateRemoteValues(state: BufferBloatState): MeasurementRemoteValues? {
        return state.bufferBloat?.downloadResults?.config?.remoteValues
            ?: state.bufferBloat?.uploadResults?.config?.remoteValues
            ?: state.config?.configuration?.remoteValues
    }

    override fun getStoredRemoteValues() = tmpRemoteValues

    override fun stateReferenceSystem(state: BufferBloatState): String? {
        // The !! throws if the state has no config yet.
        return state.config!!.configuration?.referenceServer
    }

    override fun getStoredReferenceSystem(): String? {
        return tmpConfig?.configuration?.referenceServer
    }

    override fun icmpResultCheck(state: BufferBloatState): Boolean {
        // state.config is also asserted non-null here, so stateIcmpResult throws if there is no
        // config.
        return BufferBloatConfiguration.Type.ICMP == state.config!!.type
    }

    override fun stateIcmpResult(state: BufferBloatState) =
        if (icmpResultCheck(state)) {
            // The safe cast yields null when the unsaturated ping result is not an IcmpResult.
            state.bufferBloat?.pingResultsUnsaturated as? IcmpResult
        } else {
            null
        }

    override fun getStoredTtl() = tmpTtl
}
