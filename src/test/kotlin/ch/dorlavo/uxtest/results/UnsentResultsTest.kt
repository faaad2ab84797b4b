/*
 * Stores one result of each kind and stops the result server, so both upload attempts fail and
 * each service writes its result to disk. It then restarts the environment and runs the start-up
 * check that sends files left on disk. The paths gathered in the first phase link the two runs:
 * they must exist between the runs and be gone afterwards. The server must also have received both
 * ids, and each DB row must carry uploadedToServer = 1. ResultsEnvironment.stop sits in finally
 * blocks, so a failing step never leaves the server or Koin running.
 */
package ch.dorlavo.uxtest.results

import ch.dorlavo.uxtest.results.StoredResults.T0
import ch.dorlavo.uxtest.results.StoredResults.bufferBloat
import ch.dorlavo.uxtest.results.StoredResults.performance
import ch.dorlavo.uxtest.results.StoredResults.store
import ch.dorlavo.uxtest.services.BufferBloatDBService
import ch.dorlavo.uxtest.services.BufferBloatResultsService
import ch.dorlavo.uxtest.services.PerformanceDBService
import ch.dorlavo.uxtest.services.PerformanceResultsService
import java.io.File
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.koin.mp.KoinPlatform

/**
 * Results whose upload failed while the result server was down are kept on disk by the send phases and sent by
 * the check the program runs once its window is shown at the next start.
 */
class UnsentResultsTest {
    private val koin get() = KoinPlatform.getKoin()

    /**
     * Reads every file the result server wrote under its two folders; a folder that does not exist
     * gives null from listFiles and counts as empty.
     */
    private fun received() = listOf("results", "bufferbloat").flatMap { File(ResultsEnvironment.dataDir, it).listFiles()?.toList().orEmpty() }
        .map { it.readText() }

    @Test
    fun `results saved while the server was down are sent at the next start`() = runBlocking {
        val saved = mutableListOf<Path>()
        ResultsEnvironment.start(withServer = true)
        try {
            store(performance(9401, 1))
            store(bufferBloat(9402, 1))
            // Stopping the server before the upload calls is what makes both of them return false.
            ResultsEnvironment.stopServer()
            // what the send phases do: the upload fails, so their stop step saves the result
            val performanceResults = koin.get<PerformanceResultsService>()
            assertFalse(performanceResults.uploadResult(null, "<result id='9401.1'/>", "127.0.0.1", "192.0.2.1"))
            // The pair's second element is the written path; !! fails the test if nothing was
            // saved.
            saved.add(performanceResults.saveResultToDisk(T0, 9401, 1, "<result id='9401.1'/>", "127.0.0.1", "192.0.2.1").second!!)
            val bufferBloatResults = koin.get<BufferBloatResultsService>()
            assertFalse(bufferBloatResults.uploadResult(null, """{"id":"9402.1"}"""))
            saved.add(bufferBloatResults.saveResultToDisk(T0, 43, 9402, 1, """{"id":"9402.1"}""").second!!)
        } finally {
            ResultsEnvironment.stop()
        }

        // The files must outlive the stop, or the next start would find nothing to send.
        assertTrue(saved.all { it.exists() })
        ResultsEnvironment.start(withServer = true)
        try {
            koin.get<PerformanceResultsService>().checkForResultsAndSendThem()
            koin.get<BufferBloatResultsService>().checkForResultsAndSendThem()
            assertTrue(saved.none { it.exists() })
            assertTrue(received().any { "9401.1" in it } && received().any { "9402.1" in it }, "${received()}")
            // The performance side returns the flag as a long, while the bufferbloat side keeps it
            // as a map entry of some Number type, hence toLong.
            assertEquals(1L, koin.get<PerformanceDBService>().getResult(9401, 1)!!.getLong("uploadedToServer"))
            assertEquals(1L, (koin.get<BufferBloatDBService>().getResult(9402, 1)!!.details["uploadedToServer"] as Number).toLong())
        } finally {
            ResultsEnvironment.stop()
        }
    }
}
