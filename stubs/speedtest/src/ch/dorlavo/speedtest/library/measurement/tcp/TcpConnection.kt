// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.measurement.tcp), written from its callers in this program.
package ch.dorlavo.speedtest.library.measurement.tcp

import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * A connection to a test port of the reference server. The test-port protocol is one request line
 * ("HELLO", "DOWNLOAD" or "UPLOAD <userId> <seriesId> <testId>") answered by "OK <client address as the server sees it>";
 * a download then receives bytes until it closes, an upload sends bytes until it closes.
 */
internal class TcpConnection(val socket: Socket) : AutoCloseable {
    /** The client address the server reported in its greeting. */
    var publicAddress: String? = null
        private set

    /** Sends [request] and reads the server's "OK" line. */
    fun request(request: String) {
        socket.getOutputStream().apply { write((request + "\n").toByteArray(Charsets.US_ASCII)); flush() }
        val line = ByteArrayOutputStream()
        val input = socket.getInputStream()
        while (true) {
            val b = input.read()
            if (b < 0) throw PerformanceException("Server closed the connection during the greeting")
            if (b == '\n'.code) break
            line.write(b)
        }
        val answer = line.toString(Charsets.US_ASCII).trim()
        if (!answer.startsWith("OK")) throw PerformanceException("Unexpected answer from server: $answer")
        publicAddress = answer.substringAfter("OK").trim().takeIf { it.isNotEmpty() }
    }

    /** Stores the addresses of this connection in the configuration's remote values. */
    fun fillRemoteValues(config: MeasurementConfiguration) {
        config.remoteValues.localIp4 = (socket.localAddress as? Inet4Address)?.hostAddress ?: "n/a"
        config.remoteValues.serverIp = socket.inetAddress.hostAddress
        publicAddress?.let { config.remoteValues.publicIp = it }
    }

    override fun close() {
        runCatching { socket.close() }
    }

    companion object {
        /** The server's addresses in the order to try: IPv6 first unless IPv4 is forced, a resolved reference address first of all. */
        fun addresses(config: MeasurementConfiguration): List<InetAddress> {
            val resolved = config.referenceServer?.takeIf { it.isNotBlank() }
                ?.let { runCatching { InetAddress.getAllByName(it).toList() }.getOrDefault(emptyList()) } ?: emptyList()
            val all = (listOfNotNull(config.referenceServerIp) + resolved.sortedBy { if (it is Inet6Address) 0 else 1 }).distinct()
            val usable = if (config.isForceIpv4) all.filterIsInstance<Inet4Address>() else all
            if (usable.isEmpty()) throw PerformanceException("Reference server '${config.referenceServer}' cannot be resolved")
            return usable
        }

        /** The test ports to use: the fixed one, else the configured list. */
        fun ports(config: MeasurementConfiguration): List<Int> =
            config.effectiveTestPorts().takeIf { it.isNotEmpty() } ?: throw PerformanceException("No test ports configured")

        /** A fresh TLS context, so the trust store given by the system properties at this moment is used. */
        fun tlsContext(): SSLContext = SSLContext.getInstance("TLS").apply { init(null, null, null) }

        /**
         * Opens a connection to [port] (TLS when the configuration asks for HTTPS, handshake included), trying the
         * server's addresses in turn. [timeoutMs] bounds the TCP connect.
         */
        fun open(config: MeasurementConfiguration, port: Int, timeoutMs: Int, tls: SSLContext?): TcpConnection {
            var failure: Exception? = null
            for (address in addresses(config)) {
                val socket = Socket()
                try {
                    config.fixSocketBufferSize.takeIf { it > 0 }?.let {
                        socket.receiveBufferSize = it
                        socket.sendBufferSize = it
                    }
                    socket.tcpNoDelay = true
                    socket.connect(InetSocketAddress(address, port), timeoutMs)
                    socket.soTimeout = maxOf(timeoutMs, 5000)
                    val connected = tls?.let { ctx ->
                        (ctx.socketFactory.createSocket(socket, config.referenceServer ?: address.hostAddress, port, true) as SSLSocket)
                            .also {
                                it.sslParameters = it.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                                it.startHandshake()
                            }
                    } ?: socket
                    return TcpConnection(connected)
                } catch (e: Exception) {
                    runCatching { socket.close() }
                    failure = e
                }
            }
            throw PerformanceException("Cannot connect to ${config.referenceServer} port $port: ${failure?.message}", failure)
        }
    }
}
