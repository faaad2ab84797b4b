/*
 * Re-checks each server in the list whose last check is missing or older than thirty minutes by
 * launching three concurrent probes in the receiver scope: general reachability, plain test ports
 * and TLS test ports. Each probe writes its result back onto the HSIServer when it finishes, so
 * the function returns before the results arrive.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.performanceapplet.fx.model.json.HSIServer
import ch.dorlavo.performanceapplet.fx.model.json.HSIServerList
import ch.dorlavo.speedtest.library.data.services.Server
import ch.dorlavo.uxtest.utils.toLibraryServer
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun CoroutineScope.refreshServerListReachability(
    forceCheck: Boolean,
    server: HSIServerList,
    reachabilityService: ServerListService
) {
    // Clearing every timestamp makes all servers count as stale in the loop below.
    if (forceCheck) {
        server.serverList.forEach{ it.reachabilityCheckedAt = null }
    }
    server.serverList.forEach { s: HSIServer ->
        if (s.reachabilityCheckedAt == null || s.reachabilityCheckedAt!!.isBefore(
                LocalDateTime.now().minusMinutes(30)
            )
        ) {
            val refSystem: Server = s.toLibraryServer()
            // The timestamp is set before the probes start, so a server checked at 10:00 is
            // skipped by a call at 10:20, even while its probes are still running, and is checked
            // again at 10:31.
            s.reachabilityCheckedAt = LocalDateTime.now()
            launch { s.generalReachability = reachabilityService.reachability.isReferenceSystemReachable(refSystem) }
            launch {
                s.portReachability =
                    reachabilityService.reachability.isReferenceSystemTestPortsReachable(refSystem, false)
            }
            launch {
                s.tlsPortReachability =
                    reachabilityService.reachability.isReferenceSystemTestPortsReachable(refSystem, true)
            }
        }
    }
}
