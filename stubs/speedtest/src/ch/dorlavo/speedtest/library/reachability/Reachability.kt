// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.reachability), written from its callers in this program.
package ch.dorlavo.speedtest.library.reachability

import ch.dorlavo.speedtest.library.data.services.Server
import ch.dorlavo.speedtest.library.utils.LibraryLogger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException

/** Simple reachability tests: name resolution, TCP connects and ICMP echo. */
object Reachability {
    /** The outcome of a test. */
    enum class Result { SUCCESS, NOT_RESOLVABLE, NOT_REACHABLE, INVALID_CONFIGURATION }

    private const val TIMEOUT_MS = 3000
    private val logger = LibraryLogger(this)

    @JvmStatic
    @JvmOverloads
    fun urlIsReachable(url: String, port: Int = 80): Result {
        val address = try {
            InetAddress.getByName(url)
        } catch (_: UnknownHostException) {
            return Result.NOT_RESOLVABLE
        }
        return addressIsReachable(address, port)
    }

    /** Whether the server's host answers on [port]. */
    @JvmStatic
    fun serverIsReachable(server: Server, port: Int): Result =
        server.hostname?.takeIf { it.isNotBlank() }?.let { urlIsReachable(it, port) } ?: Result.INVALID_CONFIGURATION

    /** Whether the server answers on one of its test ports (the TLS list with [useTlsPortList]), picked at random. */
    @JvmStatic
    fun randomServerTestPortIsReachable(server: Server, useTlsPortList: Boolean): Result {
        val port = server.testPortList(useTlsPortList).randomOrNull() ?: return Result.INVALID_CONFIGURATION
        return serverIsReachable(server, port)
    }

    @JvmStatic
    fun urlIsResolvable(url: String): Result = try {
        InetAddress.getAllByName(url)
        Result.SUCCESS
    } catch (_: UnknownHostException) {
        Result.NOT_RESOLVABLE
    }

    /** Whether a TCP connection to [address]:[port] can be opened. */
    @JvmStatic
    fun addressIsReachable(address: InetAddress, port: Int): Result = try {
        Socket().use { it.connect(InetSocketAddress(address, port), TIMEOUT_MS) }
        Result.SUCCESS
    } catch (e: Exception) {
        logger.debug("{}:{} not reachable: {}", address, port, e.toString())
        Result.NOT_REACHABLE
    }

    /** Whether [host] answers an ICMP echo (Java's reachability test, which falls back to TCP echo without privileges). */
    @JvmStatic
    fun hostIsIcmpReachable(host: String): Result = try {
        if (InetAddress.getByName(host).isReachable(TIMEOUT_MS)) Result.SUCCESS else Result.NOT_REACHABLE
    } catch (_: UnknownHostException) {
        Result.NOT_RESOLVABLE
    } catch (e: Exception) {
        Result.NOT_REACHABLE
    }
}
