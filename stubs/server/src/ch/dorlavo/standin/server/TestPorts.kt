// Stand-in measurement/result/update server for local runs: the test ports that the speedtest library stand-in measures against.
package ch.dorlavo.standin.server

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLContext
import kotlin.random.Random

/**
 * Listens on the test ports (plain, and TLS with [tls]) on 127.0.0.1 and answers the library's test-port protocol:
 * a request line "HELLO", "DOWNLOAD" or "UPLOAD <userId> <seriesId> <testId>" gets "OK <client address>";
 * a download then gets bytes until the client closes, an upload is read and its cumulative byte count logged
 * every 100 ms under its key. A connection that sends nothing (a TCP RTT probe) is just closed.
 */
class TestPorts(plainPorts: List<Int>, tlsPorts: List<Int>, tls: SSLContext) : AutoCloseable {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val sockets: List<Pair<ServerSocket, Boolean>> =
        plainPorts.map { ServerSocket(it, 200, loopback) to false } +
            tlsPorts.map { tls.serverSocketFactory.createServerSocket(it, 200, loopback) to true }
    private val sampler = Executors.newSingleThreadScheduledExecutor { Thread(it, "upload-sampler").apply { isDaemon = true } }

    /** Bytes written to download streams. */
    val downloadBytesSent = AtomicLong()

    /** Bytes read from upload streams. */
    val uploadBytesReceived = AtomicLong()

    /** Per upload key "userId/seriesId/testId": the cumulative bytes received, one value per 100 ms. */
    val uploadLogs = ConcurrentHashMap<String, MutableList<Long>>()

    val plainPortNumbers: List<Int> get() = sockets.filter { !it.second }.map { it.first.localPort }
    val tlsPortNumbers: List<Int> get() = sockets.filter { it.second }.map { it.first.localPort }

    init {
        sockets.forEach { (server, _) ->
            Thread.ofPlatform().daemon().name("test-port-${server.localPort}").start {
                while (!server.isClosed) {
                    val client = runCatching { server.accept() }.getOrNull() ?: continue
                    Thread.ofVirtual().start { runCatching { serve(client) } }
                }
            }
        }
    }

    private fun serve(socket: Socket) {
        socket.use {
            socket.soTimeout = 60_000
            val input = socket.getInputStream()
            val request = readLine(input) ?: return
            val out = socket.getOutputStream()
            out.write("OK ${socket.inetAddress.hostAddress}\n".toByteArray(Charsets.US_ASCII))
            out.flush()
            val words = request.trim().split(" ")
            when (words[0]) {
                "DOWNLOAD" -> {
                    val buffer = Random.nextBytes(64 * 1024)
                    val end = System.nanoTime() + TimeUnit.MINUTES.toNanos(10)
                    while (System.nanoTime() < end) {
                        out.write(buffer)
                        downloadBytesSent.addAndGet(buffer.size.toLong())
                    }
                }
                "UPLOAD" -> receiveUpload(input, words.drop(1).joinToString("/"))
                else -> while (input.read() >= 0) Unit
            }
        }
    }

    private fun receiveUpload(input: InputStream, key: String) {
        val received = AtomicLong()
        val log = java.util.Collections.synchronizedList(mutableListOf<Long>())
        uploadLogs[key] = log
        val sampling = sampler.scheduleAtFixedRate({ log += received.get() }, 100, 100, TimeUnit.MILLISECONDS)
        try {
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                received.addAndGet(n.toLong())
                uploadBytesReceived.addAndGet(n.toLong())
            }
        } finally {
            sampling.cancel(false)
            log += received.get()
        }
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            if (b == '\n'.code) return line.toString(Charsets.US_ASCII)
            if (line.size() > 200) return null
            line.write(b)
        }
    }

    override fun close() {
        sockets.forEach { runCatching { it.first.close() } }
        sampler.shutdownNow()
    }
}
