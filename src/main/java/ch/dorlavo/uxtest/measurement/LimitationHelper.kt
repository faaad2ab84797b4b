/*
 * Converts reachability check statuses into network limitations. The status name is recorded in
 * the limitation's metadata under REACHABILITY_STATUS. A second step turns that limitation into
 * the app's NetLimitation model.
 */
package ch.dorlavo.uxtest.measurement

import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitation
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitationCode
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck
import ch.dorlavo.uxtest.model.NetLimitation
import ch.dorlavo.uxtest.model.toNetLimitation

const val REACHABILITY_STATUS = "status"

/**
 * Only SUCCESS and NO_IP_DORLAVO get their own codes, and every other status falls to NLE00003.
 */
fun ReachabilityCheck.Status.toNetworkLimitation(): NetworkLimitation {
    return NetworkLimitation.of(
        when(this) {
            ReachabilityCheck.Status.SUCCESS -> NetworkLimitationCode.NLE00001
            ReachabilityCheck.Status.NO_IP_DORLAVO -> NetworkLimitationCode.NLE00002
            else -> NetworkLimitationCode.NLE00003
        }
    ).also {
        // Storing the name keeps statuses that share NLE00003 distinguishable later.
        it.metaData[REACHABILITY_STATUS] = this.name
    }
}

fun ReachabilityCheck.Status.toNetLimitation(): NetLimitation {
    // Going through toNetworkLimitation ensures the status metadata is set before the model
    // conversion.
    return this.toNetworkLimitation().toNetLimitation()
}
