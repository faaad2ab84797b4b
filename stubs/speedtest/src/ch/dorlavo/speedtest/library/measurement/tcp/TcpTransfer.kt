// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.measurement.tcp), written from its callers in this program.
package ch.dorlavo.speedtest.library.measurement.tcp

import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import ch.dorlavo.speedtest.library.utils.LibraryLogger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

/** What a transfer measured: the data rate of each listener slot (bit/s), the bytes of each stream and the measured time. */
internal class TransferOutcome(val slotRates: List<Long>, val streamBytes: List<Long>, val durationNs: Long) {
    val allBytes: Long get() = streamBytes.sum()
    /** Average over the measured time in bit/s. */
    val average: Long get() = if (durationNs > 0) (allBytes * 8 * 1_000_000_000.0 / durationNs).toLong() else 0
    val max: Long get() = slotRates.maxOrNull() ?: 0
    val min: Long get() = slotRates.minOrNull() ?: 0
}

/**
 * Runs a download or an upload over [streams] parallel connections to the configured test ports. Every
 * measurementServiceUpdates ms [onSlot] gets the slot's data rate (bit/s) and the bytes moved in it. The transfer
 * lasts [durationMs], or until [stop] is set when [durationMs] is null.
 */
internal class TcpTransfer(
    private val config: MeasurementConfiguration,
    private val upload: Boolean,
    private val streams: Int,
    private val durationMs: Int?,
) {
    private val logger = LibraryLogger(this)
    val stop = AtomicBoolean(false)

    fun run(onSlot: (rate: Long, bytes: Long) -> Unit): TransferOutcome {
        if (streams < 1) throw PerformanceException("Invalid number of streams: $streams")
        val ports = TcpConnection.ports(config)
        val tls = if (config.isHttps == true) TcpConnection.tlsContext() else null
        val connections = mutableListOf<TcpConnection>()
        try {
            for (i in 0 until streams) {
                val connection = TcpConnection.open(config, ports[i % ports.size], config.tcpRttConnectTimeoutMs.coerceAtLeast(1000), tls)
                connections += connection
                connection.request(
                    if (upload) "UPLOAD ${config.userId} ${config.testSeriesId} ${config.testId + 3000000 + 100000 * i}" else "DOWNLOAD"
                )
            }
            connections.first().fillRemoteValues(config)
            return transfer(connections, onSlot)
        } finally {
            connections.forEach { it.close() }
        }
    }

    private fun transfer(connections: List<TcpConnection>, onSlot: (rate: Long, bytes: Long) -> Unit): TransferOutcome {
        val counters = connections.map { AtomicLong() }
        val running = AtomicBoolean(true)
        val workers = connections.mapIndexed { i, connection ->
            Thread.ofPlatform().daemon().name("tcp-${if (upload) "up" else "down"}-$i").start {
                val buffer = ByteArray(64 * 1024).also { if (upload) Random.nextBytes(it) }
                try {
                    if (upload) {
                        val out = connection.socket.getOutputStream()
                        while (running.get()) {
                            out.write(buffer)
                            counters[i].addAndGet(buffer.size.toLong())
                        }
                    } else {
                        val input = connection.socket.getInputStream()
                        while (running.get()) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            counters[i].addAndGet(n.toLong())
                        }
                    }
                } catch (e: Exception) {
                    if (running.get()) logger.warn("Stream {} ended: {}", i, e.toString())
                }
            }
        }

        val slotMs = config.measurementServiceUpdates.coerceAtLeast(100).toLong()
        val sampleMs = config.importInterval.coerceIn(10, slotMs.toInt()).toLong()
        val slots = durationMs?.let { ((it + slotMs - 1) / slotMs).coerceAtLeast(1) }
        val rates = mutableListOf<Long>()
        val start = System.nanoTime()
        val startBytes = counters.map { it.get() }
        var slotStart = start
        var slotBytes = startBytes.sum()
        var end = start
        var endBytes = startBytes
        try {
            while (if (slots != null) rates.size < slots else !stop.get()) {
                val slotEnd = start + (rates.size + 1) * slotMs * 1_000_000
                // sample the counters until the end of the slot, leaving early when every stream has ended
                while (System.nanoTime() < slotEnd && workers.any { it.isAlive } && !(slots == null && stop.get())) {
                    Thread.sleep(minOf(sampleMs, maxOf(1, (slotEnd - System.nanoTime()) / 1_000_000)))
                }
                if (workers.none { it.isAlive }) throw PerformanceException("All streams to the server ended early")
                end = System.nanoTime()
                endBytes = counters.map { it.get() }
                val bytes = endBytes.sum() - slotBytes
                val rate = (bytes * 8 * 1_000_000_000.0 / (end - slotStart)).toLong()
                rates += rate
                onSlot(rate, bytes)
                slotStart = end
                slotBytes = endBytes.sum()
            }
        } finally {
            running.set(false)
            connections.forEach { c -> runCatching { if (upload) c.socket.shutdownOutput() } }
        }
        val streamBytes = endBytes.zip(startBytes) { e, s -> e - s }
        logger.debug("{} of {} bytes in {} ms over {} streams", if (upload) "Upload" else "Download", streamBytes.sum(), (end - start) / 1_000_000, connections.size)
        return TransferOutcome(rates, streamBytes, end - start)
    }
}
