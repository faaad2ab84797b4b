// Stand-in measurement/result/update server for local runs: a forward proxy that lets the program reach the server's
// web ports when these are not the default ports 80/443 (the program names no port in its web addresses).
package ch.dorlavo.standin.server

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI

/**
 * An HTTP proxy on 127.0.0.1: "CONNECT host:port" and plain "GET http://host:port/..." requests are passed to
 * 127.0.0.1 at [portFor] of the asked port (so 80 and 443 can be mapped to the server's HTTP and HTTPS ports).
 * A program uses it with the JVM's proxy properties (http(s).proxyHost/Port, and an empty http.nonProxyHosts so
 * that this machine's addresses go through it too).
 */
class WebProxy(port: Int, private val portFor: (Int) -> Int) : AutoCloseable {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val server = ServerSocket(port, 50, loopback)

    val port: Int get() = server.localPort

    init {
        Thread.ofPlatform().daemon().name("web-proxy-${server.localPort}").start {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: continue
                Thread.ofVirtual().start { runCatching { serve(client) } }
            }
        }
    }

    private fun serve(client: Socket) {
        client.use {
            val input = client.getInputStream()
            val head = readHead(input) ?: return
            val (method, target) = head.substringBefore("\r\n").split(" ")
            val asked = if (method == "CONNECT") target.substringAfterLast(':').toInt()
            else URI(target).let { if (it.port >= 0) it.port else 80 }
            Socket(loopback, portFor(asked)).use { upstream ->
                if (method == "CONNECT") client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                // the web server takes the request line's absolute address as it is
                else upstream.getOutputStream().write(head.toByteArray(Charsets.ISO_8859_1))
                val back = Thread.ofVirtual().start { copy(upstream.getInputStream(), client.getOutputStream()) }
                copy(input, upstream.getOutputStream())
                runCatching { upstream.shutdownOutput() }
                back.join()
            }
        }
    }

    private fun copy(from: InputStream, to: OutputStream) {
        runCatching {
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val n = from.read(buffer)
                if (n < 0) break
                to.write(buffer, 0, n)
                to.flush()
            }
        }
    }

    /** The request head up to and with its empty line, or null if the client closes first. */
    private fun readHead(input: InputStream): String? {
        val head = ByteArrayOutputStream()
        while (!head.toString(Charsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0 || head.size() > 16 * 1024) return null
            head.write(b)
        }
        return head.toString(Charsets.ISO_8859_1)
    }

    override fun close() = server.close()
}
