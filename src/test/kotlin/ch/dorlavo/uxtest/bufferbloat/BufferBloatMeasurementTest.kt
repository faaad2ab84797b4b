/*
 * Runs complete bufferbloat measurements through the BufferBloatService from Koin, with
 * StandInEnvironment set up before each test and torn down after it, so every test gets a new
 * server and container. measure subscribes to the service's stateProperty before starting and
 * collects phase and ping count from running states. It blocks until executeMeasurement returns.
 * The tests then read lastCompletedState and fetch the stored result by series and measurement
 * number.
 */
package ch.dorlavo.uxtest.bufferbloat

import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatPerformanceType
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatRTTType
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.StandInEnvironment
import ch.dorlavo.uxtest.model.BufferBloatSettings
import ch.dorlavo.uxtest.services.BufferBloatDBService
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.koin.mp.KoinPlatform

/** Bufferbloat measurements through the program's own service against the stand-in server. */
class BufferBloatMeasurementTest {
    @BeforeEach
    fun start() = StandInEnvironment.start()

    @AfterEach
    fun stop() = StandInEnvironment.stop()

    /**
     * Both are getters, so each use resolves from the Koin context that the current test's start
     * created.
     */
    private val koin get() = KoinPlatform.getKoin()
    private val service get() = koin.get<BufferBloatService>()

    /**
     * Runs one measurement, handing every state the service publishes to [onState]; returns the phase and the ping
     * count of each state published while the run was flagged running, as the phase cards saw them.
     */
    private fun measure(onState: (MeasurementState<BufferBloatPhase>) -> Unit = {}): List<Pair<BufferBloatPhase, Long>> {
        // Small settings keep a run short: 25 pings per phase, two download streams and one upload
        // stream, the figures the checks below expect.
        koin.get<BufferBloatSettings>().apply { pingCount = 25; streamsDown = 2; streamsUp = 1 }
        // A CopyOnWriteArrayList, because the listener may run on the measurement's threads while
        // the test thread reads the list afterwards.
        val seen = CopyOnWriteArrayList<Pair<BufferBloatPhase, Long>>()
        service.stateProperty.addListener { _, _, state ->
            if (state?.isRunning == true) seen += state.currentPhase to (state as BufferBloatState).pingCount
            // onState sees every state, running or not, so a test can act while a phase is under
            // way, for example by stopping the server.
            state?.let(onState)
        }
        runBlocking { service.executeMeasurement(false) }
        return seen
    }

    /**
     * The series and measurement numbers must be set on the completed state, or !! throws;
     * assertNotNull fails when no stored row matches them.
     */
    private fun stored(state: BufferBloatState) = assertNotNull(runBlocking {
        koin.get<BufferBloatDBService>().getResult(state.series!!.toLong(), state.measurement!!.toLong())
    })

    @Test
    fun `a measurement runs through every phase and is stored and sent`() {
        val states = measure()
        val last = service.lastCompletedState as BufferBloatState
        assertTrue(last.phaseFailures.isEmpty(), "failures: ${last.phaseFailures.map { "${it.phase}: ${it.logMessage}" }}")
        assertTrue(last.completed && last.persisted && last.uploaded)
        assertEquals(BufferBloatPhase.entries, states.map { it.first }.distinct())
        // the phase cards count the pings as they come
        assertEquals((0L..25L).toList(), states.filter { it.first == BufferBloatPhase.UNSATURATED }.map { it.second }.distinct())

        val result = stored(last)
        for (type in BufferBloatRTTType.entries) {
            val rtt = assertNotNull(result.rttResults[type], "$type")
            assertEquals(25L, rtt.packetsSent)
            // For each RTT type the order min ≤ median ≤ max must hold and the average must be
            // above zero.
            assertTrue(rtt.min!! <= rtt.median!! && rtt.median!! <= rtt.max!! && rtt.avg!! > 0, "$type: $rtt")
        }
        for (type in BufferBloatPerformanceType.entries) {
            // Every performance type must average above 10,000,000 on the local link.
            assertTrue(result.performanceResults[type]!!.dataRateAvg!! > 10_000_000, "$type: ${result.performanceResults[type]}")
        }
        // each direction keeps its own stream count
        assertEquals(listOf(2, 1), BufferBloatPerformanceType.entries.map { result.performanceResults[it]!!.streams })
        assertEquals(1L, (result.details["uploadedToServer"] as Number).toLong())
        // The upload arrives as exactly one file in the server's bufferbloat folder, and its text
        // must carry the saturated-upload RTT field.
        val sent = File(StandInEnvironment.dataDir, "bufferbloat").listFiles()!!.single().readText()
        assertTrue("RESULT_RTT_SATURATED_UL" in sent, sent.take(300))
    }

    @Test
    fun `the server going away fails the phase that measures against it, and the result is kept for later`() {
        // stopServer is called from the state listener on the first state of SATURATED_DL, so that
        // phase's own transfers meet closed ports.
        measure { if (it.currentPhase == BufferBloatPhase.SATURATED_DL) StandInEnvironment.stopServer() }
        val last = service.lastCompletedState as BufferBloatState
        assertEquals(BufferBloatPhase.SATURATED_DL, last.phaseFailures.first().phase)
        assertEquals("measurement.bufferBloat.failure.saturatedDown", last.phaseFailures.first().detailMessageKey)
        assertTrue(last.persisted && !last.uploaded && !last.successful)
        assertEquals(0L, (stored(last).details["uploadedToServer"] as Number).toLong())
        // The unsent result waits as a single file in the home's bufferbloat-results folder.
        assertEquals(1, File(StandInEnvironment.home, ".dorlavo/performance/bufferbloat-results").listFiles()!!.size)
    }
}
