package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.performanceapplet.fx.model.json.ClientAddressInfo
import okhttp3.HttpUrl
import okhttp3.Request
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The client's address information (external address and host name, AS, ISP, LEO and VPN flags) as the
 * server-list service reports it for the calling client; kept until it is asked for again.
 */
class ClientAddressInfoService : KoinComponent {
    private val logger by lazy { createLogger() }
    private val resource: Resource by inject()

    var clientAddressInfo: ClientAddressInfo? = null
        private set

    val ispName: String?
        get() = clientAddressInfo?.ispName

    val ispDomain: String?
        get() = clientAddressInfo?.ispDomain

    val isLEOSatellite: Boolean?
        get() = clientAddressInfo?.isLeo

    /**
     * Asks the server again when [force] is set or nothing is known yet; on failure the last known information stays.
     */
    fun getClientAddressInfo(force: Boolean): ClientAddressInfo? {
        if (force || clientAddressInfo == null) {
            try {
                val url = HttpUrl.Builder()
                    .scheme(resource.getSafeString("performance.protocol"))
                    .host(resource.getSafeString("performance.url"))
                    .addPathSegments(resource.getSafeString("serverlist.path"))
                    .build()
                ServerListService.clientLongSsl.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) {
                        parseClientAddressInfo(response.body.string()).clientAddressInfo?.let { clientAddressInfo = it }
                    } else {
                        logger.warn("Client address info request returned status ${response.code}.")
                    }
                }
            } catch (e: Exception) {
                logger.warn("Couldn't get the client address info: ${e.message}")
            }
        }
        return clientAddressInfo
    }

    fun getExternalIP(force: Boolean): String? = getClientAddressInfo(force)?.externalIp

    fun getExternalHostName(): String? = getClientAddressInfo(false)?.externalHostname
}
