/*
 * Adds network details to performance details as JSON.
 */
package ch.dorlavo.uxtest.performance

import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.speedtest.library.utils.network.NetworkInformationTask
import ch.dorlavo.uxtest.model.toNetworkInformationJson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext

// Performance-specific extension methods
suspend fun PerformanceDetails.addNetworkInformation(
    netInfo: NetworkInformationTask,
    coroutineContext: CoroutineContext = Dispatchers.Default,
) = withContext(coroutineContext) {
    // Conversion runs on the given context, Dispatchers.Default unless the caller passes another.
    val networkInformation = netInfo.toNetworkInformationJson()
    // A null conversion leaves the details untouched; the result, null or not, is also returned to
    // the caller.
    if (networkInformation != null) {
        this@addNetworkInformation.putString("networkInformation", networkInformation)
    }
    networkInformation
}
