// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.measurement.tcp), written from its callers in this program.
package ch.dorlavo.speedtest.library.measurement.tcp

import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult
import ch.dorlavo.speedtest.library.data.tcp.TcpFirstConnectResult
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import ch.dorlavo.speedtest.library.measurement.utils.RttStatistics
import java.net.InetSocketAddress
import java.net.Socket

/** Checks what every TCP measurement needs: a server and test ports. */
private fun MeasurementConfiguration.validate() {
    if (referenceServer.isNullOrBlank() && referenceServerIp == null) throw PerformanceException("No reference server configured")
    TcpConnection.ports(this)
}

/** Downloads from the server over numberOfParallelDownloadStreams connections for downloadDuration ms. */
class TcpDownloadMeasurement(private val config: MeasurementConfiguration) {
    private var listener: ((Long) -> Unit)? = null
    lateinit var result: TcpDownloadResult
        private set

    /** Called every measurementServiceUpdates ms with the data rate (bit/s) of that slot. */
    fun setDataRateListener(listener: (Long) -> Unit) {
        this.listener = listener
    }

    fun prepareMeasurement() = config.validate()

    fun runMeasurement() {
        val outcome = TcpTransfer(config, false, config.numberOfParallelDownloadStreams, config.downloadDuration)
            .run { rate, _ -> listener?.invoke(rate) }
        result = TcpDownloadResult(config, outcome.average, outcome.max, outcome.min, outcome.allBytes, outcome.streamBytes)
    }
}

/** Uploads to the server over numberOfParallelUploadStreams connections for uploadDuration ms. */
class TcpUploadMeasurement(private val config: MeasurementConfiguration) {
    private var listener: ((Long) -> Unit)? = null
    lateinit var result: TcpUploadResult
        private set

    /** Called every measurementServiceUpdates ms with the data rate (bit/s) of that slot. */
    fun setDataRateListener(listener: (Long) -> Unit) {
        this.listener = listener
    }

    fun prepareMeasurement() = config.validate()

    fun runMeasurement() {
        val outcome = TcpTransfer(config, true, config.numberOfParallelUploadStreams, config.uploadDuration)
            .run { rate, _ -> listener?.invoke(rate) }
        result = TcpUploadResult(config, outcome.average, outcome.max, outcome.min, outcome.allBytes, outcome.streamBytes)
    }
}

/**
 * TCP round-trip time: the time of the TCP handshake to a test port, numberOfTcpResponseTimeTests times every
 * tcpRttIntervalMs ms. A probe that fails or takes longer than tcpRttPacketLossTimeoutMs counts as lost.
 */
class TcpResponseTimeMeasurement(private val config: MeasurementConfiguration) {
    private var listener: ((Long, TcpRttResult) -> Unit)? = null
    /** Gets each probe's round-trip time in ns (-1 = lost). */
    internal var onProbe: ((Long) -> Unit)? = null
    lateinit var result: TcpRttResult
        private set

    /** Called after each probe with its number and the result so far. */
    fun setListener(listener: (Long, TcpRttResult) -> Unit) {
        this.listener = listener
    }

    fun prepareMeasurement() = config.validate()

    fun runMeasurement() {
        val count = config.numberOfTcpResponseTimeTests
        if (count < 1) throw PerformanceException("Invalid number of TCP RTT tests: $count")
        val port = TcpConnection.ports(config).random()
        val address = TcpConnection.addresses(config).first()
        val stats = RttStatistics()
        result = stats.toTcpRttResult()
        for (probe in 1..count) {
            val started = System.nanoTime()
            val rtt = connectTime(InetSocketAddress(address, port))
            stats.add(rtt)
            result = stats.toTcpRttResult()
            onProbe?.invoke(rtt)
            listener?.invoke(probe.toLong(), result)
            if (probe < count) Thread.sleep(maxOf(0, config.tcpRttIntervalMs - (System.nanoTime() - started) / 1_000_000))
        }
    }

    /** The handshake time in ns, or -1 when lost. */
    private fun connectTime(address: InetSocketAddress): Long = try {
        Socket().use { socket ->
            val t0 = System.nanoTime()
            socket.connect(address, config.tcpRttConnectTimeoutMs)
            (System.nanoTime() - t0).takeIf { it <= config.tcpRttPacketLossTimeoutMs * 1_000_000L } ?: -1
        }
    } catch (_: Exception) {
        -1
    }
}

/** Time until the first connection to the server is usable: TCP (and TLS) handshake plus the first request and answer. */
class TcpFirstConnectMeasurement(private val config: MeasurementConfiguration) {
    lateinit var result: TcpFirstConnectResult
        private set

    fun prepareMeasurement() = config.validate()

    fun runMeasurement() {
        val tls = if (config.isHttps == true) TcpConnection.tlsContext() else null
        val port = TcpConnection.ports(config).first()
        val t0 = System.nanoTime()
        TcpConnection.open(config, port, config.tcpRttConnectTimeoutMs.coerceAtLeast(1000), tls).use {
            it.request("HELLO")
            result = TcpFirstConnectResult(System.nanoTime() - t0)
            it.fillRemoteValues(config)
        }
    }
}
