package ch.dorlavo.speedtest

import ch.dorlavo.speedtest.library.data.services.Server
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import ch.dorlavo.speedtest.library.measurement.dns.DnsMeasurement
import ch.dorlavo.speedtest.library.measurement.tcp.TcpDownloadMeasurement
import ch.dorlavo.speedtest.library.measurement.tcp.TcpFirstConnectMeasurement
import ch.dorlavo.speedtest.library.measurement.tcp.TcpResponseTimeMeasurement
import ch.dorlavo.speedtest.library.measurement.tcp.TcpUploadMeasurement
import ch.dorlavo.speedtest.library.reachability.Reachability
import ch.dorlavo.standin.server.Certificates
import ch.dorlavo.standin.server.StandInOptions
import ch.dorlavo.standin.server.StandInServer
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Path
import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The speedtest library stand-in measuring against the stand-in server, on free ports of this machine. */
class SpeedtestStandInTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var server: StandInServer

    @BeforeEach
    fun start() {
        server = StandInServer(StandInOptions(dir.toFile(), 0, 0, listOf(0, 0), listOf(0)))
        System.setProperty("javax.net.ssl.trustStore", Certificates.trustStore(dir.toFile()).path)
        System.setProperty("javax.net.ssl.trustStorePassword", Certificates.PASSWORD)
    }

    @AfterEach
    fun stop() {
        server.close()
        System.clearProperty("javax.net.ssl.trustStore")
        System.clearProperty("javax.net.ssl.trustStorePassword")
    }

    private fun config(tls: Boolean = false) = MeasurementConfiguration().apply {
        referenceServer = "127.0.0.1"
        isHttps = tls
        testPortList = if (tls) server.testPorts.tlsPortNumbers else server.testPorts.plainPortNumbers
        numberOfParallelDownloadStreams = 2
        numberOfParallelUploadStreams = 2
        downloadDuration = 2000
        uploadDuration = 2000
        numberOfTcpResponseTimeTests = 3
        userId = 7
        testSeriesId = 1
        testId = 5
    }

    /** bit/s of [bytes] over [ms] */
    private fun rate(bytes: Long, ms: Int) = bytes * 8 * 1000.0 / ms

    private fun assertClose(expected: Double, actual: Long, what: String) =
        assertTrue(abs(actual - expected) <= 0.1 * expected, "$what: $actual bit/s, server counted $expected bit/s")

    @Test
    fun `download and upload rates match what the server counted, over plain and TLS ports`() {
        val config = config()
        val rates = mutableListOf<Long>()
        val down = TcpDownloadMeasurement(config).apply { setDataRateListener { rates += it }; prepareMeasurement(); runMeasurement() }.result
        // one rate per 500 ms slot, as the traffic chart reads them
        assertEquals(4, rates.size)
        assertEquals(2, down.streamResults.size)
        assertClose(rate(server.testPorts.downloadBytesSent.get(), 2000), down.dataRateAvg, "download")
        assertTrue(down.allTransferredBytes <= server.testPorts.downloadBytesSent.get())
        assertEquals("127.0.0.1", config.remoteValues.serverIp)
        assertEquals("127.0.0.1", config.remoteValues.publicIp)

        val up = TcpUploadMeasurement(config).apply { prepareMeasurement(); runMeasurement() }.result
        Thread.sleep(300)
        assertClose(rate(server.testPorts.uploadBytesReceived.get(), 2000), up.dataRateAvg, "upload")
        // the server keeps each stream's byte log under the test id the program asks for
        val log = URI("http://127.0.0.1:${server.httpPort}/speedtest/getUploadApplet.php?testuserid=7&seriesid=1&testid=${5 + 3000000 + 100000}")
            .toURL().readText()
        assertTrue(log.startsWith("{\"byteArray\":[{\"time\":0,") && log.split("\"time\"").size > 20, log)

        val tlsConfig = config(tls = true).apply { numberOfParallelDownloadStreams = 1; downloadDuration = 1000 }
        val sentBefore = server.testPorts.downloadBytesSent.get()
        val tlsDown = TcpDownloadMeasurement(tlsConfig).apply { prepareMeasurement(); runMeasurement() }.result
        // the server counts a chunk once its write returns, which may be after the client has read it
        Thread.sleep(300)
        assertTrue(tlsDown.allTransferredBytes in 1..(server.testPorts.downloadBytesSent.get() - sentBefore))
    }

    @Test
    fun `round-trip and connect times, name resolution and reachability`() {
        val rtt = TcpResponseTimeMeasurement(config()).apply { prepareMeasurement(); runMeasurement() }.result
        assertEquals(3, rtt.pingCount)
        assertEquals(0, rtt.lostPackets)
        assertTrue(rtt.rttAvg > 0 && rtt.rttMin <= rtt.rttAvg && rtt.rttAvg <= rtt.rttMax)
        assertTrue(TcpFirstConnectMeasurement(config()).apply { prepareMeasurement(); runMeasurement() }.result.firstConnectTime > 0)

        val dns = DnsMeasurement(config().apply { dnsResolveTarget = "localhost" }).apply { prepareMeasurement(); runMeasurement() }.result
        assertTrue(dns.dnsResolveIp!!.isLoopbackAddress)
        assertTrue(dns.dnsTime1st > 0 && dns.dnsTime2nd > 0)

        val closed = ServerSocket(0).use { it.localPort }
        val local = Server("local", "127.0.0.1", true, false, emptyList(), emptyList(), null, server.httpPort,
            server.testPorts.plainPortNumbers.joinToString(","), "$closed", null, null, null, null, null, null, 1, true)
        assertEquals(Reachability.Result.SUCCESS, Reachability.serverIsReachable(local, server.httpPort))
        assertEquals(Reachability.Result.SUCCESS, Reachability.randomServerTestPortIsReachable(local, false))
        assertEquals(Reachability.Result.NOT_REACHABLE, Reachability.randomServerTestPortIsReachable(local, true))
    }
}
