/*
 * Parses the JSON string stored under the networkInformation key of a PerformanceDetails into a
 * NetworkInformation model.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.uxtest.model.NetworkInformation
import ch.dorlavo.uxtest.model.parseNetworkInformationJson

/**
 * Reads the stored network information for [details].
 */
internal class NetworkInformationReader(private val details: PerformanceDetails) {

    suspend fun read(): NetworkInformation? {
        // If no string is stored under the key, this returns null without calling the parser.
        return details.getString("networkInformation")?.parseNetworkInformationJson()
    }
}
