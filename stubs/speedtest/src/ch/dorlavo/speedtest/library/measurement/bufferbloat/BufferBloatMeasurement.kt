// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.measurement.bufferbloat), written from its callers in this program.
package ch.dorlavo.speedtest.library.measurement.bufferbloat

import ch.dorlavo.speedtest.library.data.Result
import ch.dorlavo.speedtest.library.data.bufferbloat.BufferBloatPhaseResult
import ch.dorlavo.speedtest.library.data.bufferbloat.BufferBloatResult
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.icmp.IcmpMeasurement
import ch.dorlavo.speedtest.library.measurement.tcp.TcpResponseTimeMeasurement
import ch.dorlavo.speedtest.library.measurement.tcp.TcpTransfer
import ch.dorlavo.speedtest.library.measurement.tcp.TransferOutcome
import java.util.concurrent.CountDownLatch

/** Receives the progress of a bufferbloat measurement; every method does nothing unless overridden. */
open class BufferBloatListener {
    /** A ping of the current phase: [count] pings so far, [rtt] in ns (negative = lost). */
    open fun notifyPings(count: Long, rtt: Long) {}
    /** The download rate (bit/s) of the last 500 ms of the saturated download phase. */
    open fun notifyDownloadDataRate(dataRate: Long) {}
    /** Bytes downloaded since the last call. */
    open fun notifyDownloadBytes(bytes: Long) {}
    open fun notifyUploadDataRate(dataRate: Long) {}
    open fun notifyUploadBytes(bytes: Long) {}
}

/**
 * Round-trip times (TCP connects to a test port or ICMP echo, by the configuration's type) while the line is idle,
 * then while downloads saturate it, then while uploads do; the load runs as long as the pings of its phase.
 */
class BufferBloatMeasurement(private val config: BufferBloatConfiguration?) {
    @set:JvmName("assignListener")
    var listener: BufferBloatListener? = null

    val combinedResult = BufferBloatResult()
    var downloadResults: TcpDownloadResult? = null
        private set
    var uploadResults: TcpUploadResult? = null
        private set
    /** The idle phase's raw result: a TcpRttResult or an IcmpResult. */
    var pingResultsUnsaturated: Result? = null
        private set

    fun setListener(listener: BufferBloatListener?) {
        this.listener = listener
    }

    /** Whether the configuration can be measured: a server, test ports, streams and pings. */
    fun prepareMeasurement(): Boolean {
        val c = config?.configuration ?: return false
        return !c.referenceServer.isNullOrBlank() && c.testPortList.isNotEmpty() && config.pingsPerPhase > 0 &&
            c.numberOfParallelDownloadStreams > 0 && c.numberOfParallelUploadStreams > 0
    }

    fun runUnsaturatedMeasurement() {
        val (rtts, raw) = pings()
        pingResultsUnsaturated = raw
        combinedResult.unsaturated = BufferBloatPhaseResult(rtts, raw)
    }

    fun runSaturatedDownloadMeasurement() {
        val (outcome, phase) = saturated(upload = false)
        val c = configuration()
        downloadResults = TcpDownloadResult(c, outcome.average, outcome.max, outcome.min, outcome.allBytes, outcome.streamBytes)
        combinedResult.saturatedDownload = phase
    }

    fun runSaturatedUploadMeasurement() {
        val (outcome, phase) = saturated(upload = true)
        val c = configuration()
        uploadResults = TcpUploadResult(c, outcome.average, outcome.max, outcome.min, outcome.allBytes, outcome.streamBytes)
        combinedResult.saturatedUpload = phase
    }

    private fun configuration() = config?.configuration ?: throw PerformanceException("No bufferbloat configuration")

    /** One ping series at the configured interval; returns the times of the replies and the raw result. */
    private fun pings(): Pair<List<Long>, Result> {
        val rtts = mutableListOf<Long>()
        var count = 0L
        val onProbe: (Long) -> Unit = { rtt ->
            count++
            if (rtt >= 0) rtts += rtt
            listener?.notifyPings(count, rtt)
        }
        val raw: Result = when (config?.type) {
            BufferBloatConfiguration.Type.TCP -> TcpResponseTimeMeasurement(configuration()).run {
                this.onProbe = onProbe
                prepareMeasurement()
                runMeasurement()
                result
            }
            else -> IcmpMeasurement(configuration()).run {
                this.onProbe = onProbe
                prepareMeasurement()
                runMeasurement()
                result
            }
        }
        return rtts to raw
    }

    /** Starts the load, pings once its first slot has passed, then stops the load. */
    private fun saturated(upload: Boolean): Pair<TransferOutcome, BufferBloatPhaseResult> {
        val c = configuration()
        val transfer = TcpTransfer(c, upload, if (upload) c.numberOfParallelUploadStreams else c.numberOfParallelDownloadStreams, null)
        val started = CountDownLatch(1)
        var outcome: TransferOutcome? = null
        var failure: Exception? = null
        val load = Thread.ofPlatform().daemon().name("bufferbloat-load").start {
            try {
                outcome = transfer.run { rate, bytes ->
                    listener?.let {
                        if (upload) it.notifyUploadDataRate(rate) else it.notifyDownloadDataRate(rate)
                        if (upload) it.notifyUploadBytes(bytes) else it.notifyDownloadBytes(bytes)
                    }
                    started.countDown()
                }
            } catch (e: Exception) {
                failure = e
            } finally {
                started.countDown()
            }
        }
        started.await()
        val rtts = try {
            if (failure == null) pings() else null
        } finally {
            transfer.stop.set(true)
            load.join()
        }
        failure?.let { throw it as? PerformanceException ?: PerformanceException("Load failed: ${it.message}", it) }
        return outcome!! to BufferBloatPhaseResult(rtts!!.first, rtts.second)
    }
}
