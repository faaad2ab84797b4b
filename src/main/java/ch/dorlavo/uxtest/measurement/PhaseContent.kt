/*
 * Decides whether extra network tests must run again, by comparing the current measurement state
 * with values stored from an earlier run. Subclasses supply each value through the abstract
 * accessors, and areAdditionalTestsRequired walks through them in a fixed order. The first
 * differing check wins, and only its reason is logged. A Koin module registers one shared instance
 * of each concrete subclass.
 */
package ch.dorlavo.uxtest.measurement

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.speedtest.library.data.icmp.IcmpResult
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementRemoteValues
import org.apache.logging.log4j.Logger
import org.koin.core.module.Module
import org.koin.dsl.module

abstract class PhaseContent <PHASE: MeasurementPhase, STATE: MeasurementState<PHASE>> () {
    val logger: Logger by lazy { createLogger(this) }
    var lastWLANState: Boolean? = null

    var lastExternalIP: String? = null

    var lastInternalIP: String? = null


    abstract fun getLogPrefix(): String

    abstract fun getFirstRunPredicate(): Boolean

    abstract fun stateRemoteValues(state: STATE): MeasurementRemoteValues?

    abstract fun getStoredRemoteValues(): MeasurementRemoteValues?

    abstract fun stateReferenceSystem(state: STATE): String?

    abstract fun getStoredReferenceSystem(): String?

    abstract fun icmpResultCheck(state: STATE): Boolean

    abstract fun stateIcmpResult(state: STATE): IcmpResult?

    abstract fun getStoredTtl(): Long


    /**
     * Checks run in order: first run, missing data, local IP, public IP, reference system, missing
     * ICMP result, ICMP TTL. Each branch sets the flag and picks its own log reason, and the state
     * accessors are called again in every branch instead of being cached.
     */
    fun areAdditionalTestsRequired(state: STATE): Boolean {
        var runAdditionalTests = false
        val message =
            if (getFirstRunPredicate()) {
                runAdditionalTests = true
                "${getLogPrefix()}: first run"
            } else if (stateRemoteValues(state) == null ||
                stateReferenceSystem(state) == null ||
                getStoredRemoteValues() == null ||
                getStoredReferenceSystem() == null) {
                runAdditionalTests = true
                "${getLogPrefix()}: some data is missing"
            } else if (!stateRemoteValues(state)?.localIp4.equals(getStoredRemoteValues()?.localIp4, true)) {
                runAdditionalTests = true
                "${getLogPrefix()}: local IP changed"
            } else if (!stateRemoteValues(state)?.publicIp.equals(getStoredRemoteValues()?.publicIp, true)) {
                runAdditionalTests = true
                "${getLogPrefix()}: public IP changed"
            } else if (stateReferenceSystem(state) != getStoredReferenceSystem()) {
                runAdditionalTests = true
                "${getLogPrefix()}: reference system changed"
            } else if (icmpResultCheck(state) && stateIcmpResult(state) == null) {
                runAdditionalTests = true
                "${getLogPrefix()}: missing ICMP results"
            } else if (icmpResultCheck(state) && (stateIcmpResult(state)?.ttlAvg != getStoredTtl())) {
                runAdditionalTests = true
                 "${getLogPrefix()}: ICMP TTL changed"
            } else {
                "${getLogPrefix()}: no changes"
            }
        logger.info(message)
        return runAdditionalTests
    }

    companion object {
        /**
         * Both contents are singletons, so the stored values in each one persist across every run
         * that resolves them from Koin.
         */
        val module: Module = module {
            single { PerformancePhaseContent() }
            single { BufferBloatPhaseContent() }
        }
    }
}
