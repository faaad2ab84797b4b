// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.measurement.dns), written from its callers in this program.
package ch.dorlavo.speedtest.library.measurement.dns

import ch.dorlavo.speedtest.library.data.dns.DnsResult
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import ch.dorlavo.speedtest.library.utils.LibraryLogger
import ch.dorlavo.speedtest.library.utils.jsonMapper
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlin.coroutines.CoroutineContext

/**
 * Times the resolution of the configuration's dnsResolveTarget through the system resolver: the first lookup,
 * then the same again (answered from the caches).
 */
class DnsMeasurement(private val config: MeasurementConfiguration) {
    private val logger = LibraryLogger(this)
    lateinit var result: DnsResult
        private set

    fun prepareMeasurement() {
        if (config.dnsResolveTarget.isNullOrBlank()) throw PerformanceException("No DNS target configured")
    }

    fun runMeasurement() {
        val target = config.dnsResolveTarget ?: throw PerformanceException("No DNS target configured")
        val (first, addresses) = resolve(target)
        val (second, _) = resolve(target)
        val address = addresses.firstOrNull { it is Inet4Address }.takeIf { config.isForceIpv4 } ?: addresses.first()
        val server = NetworkUtils.systemResolvers().firstOrNull()
        result = DnsResult(server ?: "system", server?.let { runCatching { InetAddress.getByName(it) }.getOrNull() }, target, address, first, second)
        logger.debug("DNS: {}", result)
    }

    private fun resolve(target: String): Pair<Long, List<InetAddress>> {
        val t0 = System.nanoTime()
        val addresses = try {
            InetAddress.getAllByName(target).toList()
        } catch (e: UnknownHostException) {
            throw PerformanceException("$target cannot be resolved", e)
        }
        return (System.nanoTime() - t0) to addresses
    }
}

/** Fetches the list of DNS targets (a JSON array of host names) from the endpoint. */
class DnsListService(private val ioDispatcher: CoroutineContext, private val defaultDispatcher: CoroutineContext) {
    private val logger = LibraryLogger(this)
    private var endpoint: String? = null

    fun setEndpoint(url: String) {
        endpoint = url
    }

    /** The host names, or an empty list when they cannot be fetched. */
    fun getDnsListSync(): List<String> = runBlocking(ioDispatcher) {
        val url = endpoint ?: return@runBlocking emptyList()
        try {
            val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build()
            val response = client.send(HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(15)).GET().build(), HttpResponse.BodyHandlers.ofString())
            check(response.statusCode() in 200..299) { "status ${response.statusCode()}" }
            withContext(defaultDispatcher) {
                jsonMapper().readValue(response.body(), Array<String>::class.java).filter { it.isNotBlank() }
            }
        } catch (e: Exception) {
            logger.warn("Could not fetch the DNS list from {}: {}", url, e.toString())
            emptyList()
        }
    }
}
