package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.debugLog
import ch.dorlavo.performanceapplet.fx.model.json.HSIServer
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils
import ch.dorlavo.uxtest.model.AppSettings
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ServerSelectionService(
    override val coroutineContext: CoroutineContext = Dispatchers.Default,
    private val ioDispatcher: CoroutineContext = Dispatchers.IO,
): CoroutineScope, KoinComponent {

    companion object {

        /**
         * This is the last resort when neither the stored server nor a weighted default is on the
         * list; isDefaultServer compares against it with ==.
         */
        private val DEFAULT_SERVER = HSIServer()
            .apply {
                name = "Default ISP"
                hostname = "speedtest.isp.example"
                isIpv4 = true
                isIpv6 = true
                ispAs.addAll(listOf("AS3303", "AS6837", "AS8300", "AS29166", "AS21273"))
                logo = ""
                port = 80
                testPorts = "8008,8009,8010,8011,8012,8013,8014,8015,8016,8017,8019,8020"
                testPortsTls = "9008,9009,9010"
                cgiPath = "speedtest/"
                serverSpeed = 1_000_000_000L
                serverThreashold = 0.75
                city = "Bern"
                country = "Switzerland"
                countryCode = "CH"
                weighting = 1
                isDefault = true
            }

        fun isDefaultServer(server: HSIServer): Boolean =
                DEFAULT_SERVER == server
    }

    private val logger by lazy { createLogger(this) }

    private val appSettings: AppSettings by inject()

    private val clientAddressInfo: ClientAddressInfoService by inject()

    private val serverList: ServerListService by inject()

    /**
     * Selection runs on coroutineContext, while the client address lookup is moved to
     * ioDispatcher.
     */
    suspend fun getSelectedServer(): HSIServer =
            withContext(coroutineContext) {

                // The fallback is resolved first, even when a better match turns up later, because
                // every early return below needs it; this may already fetch the server list.
                val fallbackServer = getFallback()

                // Now we start to check for the right server to be selected by either a ISP ANR,
                // an AS or fallback to stored values.
                val clientAddressInfo = withContext(ioDispatcher) { clientAddressInfo.getClientAddressInfo(true) }
                if (clientAddressInfo == null) {
                    logger.warn("Fallback to '${fallbackServer.name}' (${fallbackServer.hostname}): No client address info available!")
                    return@withContext fallbackServer
                }

                // The cached list is used if present; otherwise one is fetched, and a failed fetch
                // ends in the fallback.
                val serverList = ServerListService.latestServerList ?: serverList.fetchServerList()
                if (serverList == null) {
                    logger.warn("Fallback to '${fallbackServer.name}' (${fallbackServer.hostname}): No server list to check this client against!")
                    return@withContext fallbackServer
                }

                // I: Try to select the server by its client's ISP Domain
                val selectedIspDomain = clientAddressInfo.ispDomain
                // A missing domain is only logged; the AS and hostname searches below still run.
                if (selectedIspDomain == null) {
                    logger.warn("Fallback to '${fallbackServer.name}' (${fallbackServer.hostname}): Client address info doesn't contain a ISP domain name!")
                }

                var selectedServer: HSIServer? = selectedIspDomain?.let { provider ->
                    serverList.serverList.firstOrNull {
                        // In this step an ispName entry has to equal the domain exactly, or the
                        // server hostname has to equal it.
                        it.ispName?.contains(provider) == true ||
                                it.hostname == provider
                    }.also {
                        if (it != null) logger.info("Found a server by the client's selected ISP Domain '$provider'.")
                    }
                } ?: run {
                    // This also runs when the domain was null, so that case logs twice.
                    logger.warn("Couldn't find a server by the given ISP Domain '${selectedIspDomain ?: "n/a"}'!")
                    logger.debugLog("Server List: $serverList")
                    null
                }

                // II: If we couldn't find a server by its selected ISP domain:
                // First we try to select a server by its AS or its external hostname/address.
                // If both fails (e.g. because external hostname is a IP, and AS is missing),
                // we select the default server.
                if (selectedServer == null
                    && clientAddressInfo.`as`.isNullOrEmpty()
                    && (NetworkUtils.isValidIpv4(clientAddressInfo.externalHostname) || NetworkUtils.isValidIpv6(clientAddressInfo.externalHostname))) {
                    // This is reached only when the domain search failed, the AS is null or empty,
                    // and the external hostname is a bare IPv4 or IPv6 literal, so neither search
                    // below could match.
                    logger.warn("Fallback to '${fallbackServer.name}' (${fallbackServer.hostname}): No server found by the client's selected ISP Domain '${selectedIspDomain ?: "n/a"}' and both AS (${clientAddressInfo.`as`}) and external hostname (${clientAddressInfo.externalHostname}) can't help to solve this issue!")
                    return@withContext fallbackServer
                }

                // III: If we cannot fallback, we continue with the searches:

                // 1. First search by the client's external hostname (FQDN)
                if (selectedServer == null && !clientAddressInfo.externalHostname.isNullOrEmpty()) {
                    // Unlike step I, each ispName entry is matched as a substring of the client's
                    // hostname, so an entry "isp.example" matches "host-1.isp.example".
                    selectedServer = serverList.serverList
                        .filter { it.ispName.isNotEmpty() }
                        .firstOrNull { us ->
                            us.ispName.any { it in clientAddressInfo.externalHostname!! }
                        }
                    if (selectedServer == null) {
                        logger.warn("Couldn't find a server by its external hostname '${clientAddressInfo.externalHostname}'!")
                    }
                }

                // 2. Then by the client's AS (autonomous system)
                if (selectedServer == null && !clientAddressInfo.`as`.isNullOrEmpty()) {
                    // The client's AS string only has to contain a server's AS entry, so an entry
                    // "AS3303" matches a client value "AS3303 some name".
                    selectedServer = serverList.serverList
                        .filter { it.ispAs.isNotEmpty() }
                        .firstOrNull { us ->
                            us.ispAs.any {
                                // The non-null assertion is covered by the isNullOrEmpty check
                                // that guards this block.
                                clientAddressInfo.`as`!!.contains(it)
                            }
                        }
                    if (selectedServer == null) {
                        logger.warn("Couldn't find a server by its AS '${clientAddressInfo.`as`}'!")
                    }
                }

                // IV. If all failed, we try to select
                // the stored server or fallback to the stored default one

                // Make sure we return a server...
                selectedServer ?: run {
                    logger.warn("Fallback to '${fallbackServer.name}' (${fallbackServer.hostname}): Couldn't find appropriate server for this client!")
                    fallbackServer
                }
            }

    /**
     * Fetches a fallback server from the list.
     *
     * @return The currently selected or stored server if it is/was found on the latest list,
     *          any other server, marked as default, with weighting equals '1', or fallback to
     *          the application's default server.
     */
    suspend fun getFallback(): HSIServer {
        val serverList = ServerListService.latestServerList
            ?: serverList.fetchServerList()

        // Without a stored server, the lookup runs with a null hostname and port 0.
        val storedServer = appSettings.selectedServer

        // 1. Try to use the currently selected / stored server from settings.
        val current = serverList?.findServer(
            storedServer?.hostname,
            storedServer?.port ?: 0,
            storedServer?.testPorts,
        )

        // 2. If none found...
        val fallbackServer = current ?:
        // ... select a random default server whose weighting is set to 1.
        serverList?.serverList?.filter { it.weighting == 1 && it.isDefault == true }
            ?.shuffled()?.firstOrNull()

        // 3. If all failed, we use the app's default server:
        return fallbackServer
            ?: DEFAULT_SERVER
    }
}
