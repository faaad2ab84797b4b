/*
 * Runs performance measurements through the PerformanceService from Koin against one
 * StandInEnvironment shared by the whole class. The environment is set up once before all tests
 * and torn down after them. measure shortens the run, listens on stateProperty and blocks on
 * executeMeasurement. Tests that change AppSettings restore them in finally, because the settings
 * and the stored results outlive each test. The single-measurement test expects exactly one
 * uploaded result file, so the series test deletes its own.
 */
package ch.dorlavo.uxtest.performance

import ch.dorlavo.performanceapplet.fx.model.json.HSIServer
import ch.dorlavo.uxtest.measurement.StandInEnvironment
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.services.PerformanceDBService
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.koin.mp.KoinPlatform

/** Performance measurements through the program's own service against the stand-in server. */
class PerformanceMeasurementTest {
    companion object {
        /**
         * JvmStatic in the companion gives JUnit the static methods that BeforeAll and AfterAll
         * need, so one environment serves every test in the class.
         */
        @JvmStatic
        @BeforeAll
        fun start() = StandInEnvironment.start()

        @JvmStatic
        @AfterAll
        fun stop() = StandInEnvironment.stop()
    }

    private val koin get() = KoinPlatform.getKoin()
    private val service get() = koin.get<PerformanceService>()
    private val settings get() = koin.get<AppSettings>()

    /**
     * Runs one measurement; returns the phase, the number of download rates and whether the server's upload rates
     * were there, of each state published while the run was flagged running, as the cards saw them.
     */
    private fun measure(multi: Boolean = false, onPhase: (PerformancePhase) -> Unit = {}): List<Triple<PerformancePhase, Int, Boolean>> {
        // 5 s per transfer and 3 pings keep a run short; the download check below depends on the 5
        // s.
        settings.duration = 5L
        settings.pingCount = 3L
        val seen = CopyOnWriteArrayList<Triple<PerformancePhase, Int, Boolean>>()
        service.stateProperty.addListener { _, _, state ->
            if (state?.isRunning == true) (state as PerformanceState).let {
                seen += Triple(it.currentPhase, it.tcpDownloadResults.size, it.details?.getString("uploadServerResults") != null)
            }
            // onPhase gets the phase of every state, including the one an abort publishes.
            state?.let { onPhase(it.currentPhase) }
        }
        runBlocking { service.executeMeasurement(multi) }
        return seen
    }

    @Test
    fun `a single measurement runs through every phase and is stored and sent`() {
        val states = measure()
        val last = service.lastCompletedState as PerformanceState
        assertTrue(last.phaseFailures.isEmpty(), "failures: ${last.phaseFailures.map { "${it.phase}: ${it.logMessage}" }}")
        assertTrue(last.completed && !last.aborted && last.persisted && last.uploaded)
        // the cards see every phase while the run is flagged running, then the state is cleared
        assertEquals(PerformancePhase.entries, states.map { it.first }.distinct())
        // the traffic chart gets one rate per 500 ms of the 5 s download
        assertEquals((0..10).toList(), states.filter { it.first == PerformancePhase.TCP_DOWNLOAD }.map { it.second }.distinct())
        // each update of a phase reaches them, the server's upload rates fetched at the end of the upload too
        assertTrue(states.any { it.first == PerformancePhase.TCP_UPLOAD && it.third })
        assertEquals(null, service.state)

        val stored = assertNotNull(runBlocking {
            // The result is looked up by the config's series and test ids; config must be set on
            // the completed state.
            koin.get<PerformanceDBService>().getResult(last.config!!.testSeriesId.toLong(), last.config!!.testId.toLong())
        })
        // the local link: well above 10 Mbit/s both ways, round trips under 100 ms
        assertTrue(stored.getLong("downloadAverage") > 10_000_000, "download ${stored.getLong("downloadAverage")}")
        assertTrue(stored.getLong("uploadAverage") > 10_000_000, "upload ${stored.getLong("uploadAverage")}")
        assertTrue(stored.getLong("uploadServerAverage") > 10_000_000, "server-side upload ${stored.getLong("uploadServerAverage")}")
        // The range 0..100 includes both ends.
        assertTrue(stored.getLong("rttAverage") in 0..100, "rtt ${stored.getLong("rttAverage")}")
        assertEquals(1L, stored.getLong("uploadedToServer"))
        // The upload lands as exactly one non-empty file in the server's results folder.
        assertTrue(File(StandInEnvironment.dataDir, "results").listFiles()!!.single().length() > 0)
    }

    @Test
    fun `a series given only an interval longer than the default duration runs once`() {
        // The shared AppSettings are changed for this test only; finally restores mode 0 and "1:6"
        // so the later tests start from those values.
        settings.multiMode = 1L
        settings.multiValue = "10"
        try {
            measure(multi = true)
        } finally {
            settings.multiMode = 0L
            settings.multiValue = "1:6"
        }
        val last = service.lastCompletedState as PerformanceState
        // totalLoops of 1 shows that the series ended after a single loop.
        assertTrue(last.isMultiMeasurement && last.totalLoops == 1 && last.completed)
        // its sent result is taken away, so the single measurement's test finds only its own
        File(StandInEnvironment.dataDir, "results").listFiles()!!.forEach { it.delete() }
    }

    @Test
    fun `an abort ends the run after the phase at hand, and the service is ready again`() {
        // the abort publishes a state too, so it is asked for once
        val phases = measure { if (it == PerformancePhase.TCP_FCT && !service.isAborted) service.abort(true) }.map { it.first }.distinct()
        val last = service.lastCompletedState as PerformanceState
        // TCP_FCT is the last phase seen while the run is flagged running: the abort lets it
        // finish, and no later phase starts.
        assertEquals(PerformancePhase.TCP_FCT, phases.last())
        // An aborted run is neither completed nor stored, and the abort itself records no phase
        // failure.
        assertTrue(last.aborted && !last.completed && !last.persisted && last.phaseFailures.isEmpty())
        assertEquals(null, service.state)
        assertTrue(!service.isRunning)
    }

    @Test
    fun `a server that can't be reached fails the run at REACHABILITY`() {
        // Binding port 0 and closing the socket at once yields a free port that nothing listens
        // on; it is then used for all of the server's ports.
        val closed = ServerSocket(0).use { it.localPort }
        val automatic = settings.useAutomaticServerSelection
        // The settings are saved before the change; !! requires that a server is already selected.
        val server = settings.selectedServer!!
        settings.useAutomaticServerSelection = false
        settings.selectedServer = HSIServer().apply {
            // The server has an IPv4 address on this machine and no IPv6, so only the closed port
            // is ever tried.
            name = "gone"; hostname = "127.0.0.1"; isIpv4 = true; isIpv6 = false; port = closed
            testPorts = "$closed"; testPortsTls = "$closed"
        }
        try {
            measure()
        } finally {
            settings.useAutomaticServerSelection = automatic
            settings.selectedServer = server
        }
        val last = service.lastCompletedState as PerformanceState
        val failure = last.phaseFailures.single()
        assertEquals(PerformancePhase.REACHABILITY, failure.phase)
        assertEquals("measurement.failure.noInternet", failure.detailMessageKey)
        // The failure is fatal, so the run ends aborted and not completed.
        assertTrue(failure.isFatal && last.aborted && !last.completed)
        // the failure is still stored, marked as not sent
        val stored = assertNotNull(runBlocking {
            koin.get<PerformanceDBService>().getResult(last.config!!.testSeriesId.toLong(), last.config!!.testId.toLong())
        })
        // uploadNotPossible of 1 marks the stored row as not sent.
        assertEquals(1L, stored.getLong("uploadNotPossible"))
    }
}
