/*
 * Checks the result lists and details through PerformanceDBService and BufferBloatDBService.
 * Results of a series are stored, the app-wide filter in AppData narrows the list to it, and the
 * services' results are checked for order, neighbour ids, notes and deletion. Notes are read back
 * through a DAO created anew on the same data sources, which shows they reached the database. The
 * filters are shared through AppData and are reset after each test.
 */
package ch.dorlavo.uxtest.results

import ch.dorlavo.performanceapplet.fx.db.BufferBloatDAO
import ch.dorlavo.performanceapplet.fx.db.PerformanceDAO
import ch.dorlavo.performanceapplet.fx.db.jdbc.ConnectionManager
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.results.StoredResults.bufferBloat
import ch.dorlavo.uxtest.results.StoredResults.performance
import ch.dorlavo.uxtest.results.StoredResults.store
import ch.dorlavo.uxtest.services.BufferBloatDBService
import ch.dorlavo.uxtest.services.PerformanceDBService
import ch.dorlavo.uxtest.ui.pages.results.FilterParameters
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.koin.mp.KoinPlatform

/**
 * The result lists, details and deletion of both kinds, through the DB services the result pages call: the list
 * is read within the app-wide filter, details step to their neighbours, notes are kept, deletion removes rows.
 */
class ResultsTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() = ResultsEnvironment.start()

        @JvmStatic
        @AfterAll
        fun stop() = ResultsEnvironment.stop()
    }

    private val koin get() = KoinPlatform.getKoin()
    private val appData get() = koin.get<AppData>()

    @AfterEach
    fun clearFilters() {
        appData.filterPerformance = FilterParameters()
        appData.filterBufferBloat = FilterParameters()
    }

    @Test
    fun `performance results are listed, opened with previous and next, noted and deleted`() = runBlocking {
        val db = koin.get<PerformanceDBService>()
        store(performance(9001, 1), performance(9001, 2), performance(9001, 3))
        appData.filterPerformance = FilterParameters(series = mapOf(9001 to true))
        // getResults without arguments reads the filter set in AppData just above.
        val listed = db.getResults()!!
        // Results come newest first: test 3, then 2, then 1.
        assertEquals(listOf(3L, 2L, 1L), listed.map { it.getLong("testTestId") })
        assertEquals(3L, db.countResults())
        // The ids follow the list order, so ids[0] is the newest and ids[2] the oldest.
        val ids = listed.map { it.getLong("id") }

        // the newest has only an older neighbour; stepping back and forth walks the list
        val newest = db.getResult(ids[0])!!
        // The newest result has no next one, and the oldest, checked below, has no previous one.
        assertNull(newest.getNullableLong("id.next"))
        val middle = db.getResult(newest.getNullableLong("id.previous")!!)!!
        assertEquals(ids[1], middle.getLong("id"))
        assertEquals(ids[2], middle.getNullableLong("id.previous"))
        assertEquals(ids[0], middle.getNullableLong("id.next"))
        assertNull(db.getResult(ids[2])!!.getNullableLong("id.previous"))

        // a note is read back by a DAO opened anew, as after a restart
        db.updateNotes(ids[1], "cable swapped")
        val reopened = PerformanceDAO.createFromDataSource(ConnectionManager.getPreferencesDataSource(), ConnectionManager.getResultsDataSource())
        // The where clause and its single argument select the noted row directly.
        assertEquals("cable swapped", reopened.getResults("r.id = ?", listOf(ids[1]), null, true, true).single().getString("userNotes"))

        assertEquals(1, db.deleteResults(listOf(ids[1])))
        // After deletion the list holds only the other two, and the newest's previous neighbour
        // skips to the oldest.
        assertEquals(listOf(ids[0], ids[2]), db.getResults()!!.map { it.getLong("id") })
        assertNull(db.getResult(ids[1]))
        assertEquals(ids[2], db.getResult(ids[0])!!.getNullableLong("id.previous"))
    }

    @Test
    fun `bufferbloat results are listed, opened with previous and next, noted and deleted`() = runBlocking {
        val db = koin.get<BufferBloatDBService>()
        store(bufferBloat(9002, 1), bufferBloat(9002, 2), bufferBloat(9002, 3))
        appData.filterBufferBloat = FilterParameters(series = mapOf(9002 to true))
        val listed = db.getResults()!!
        assertEquals(listOf(3L, 2L, 1L), listed.map { it.measurement })
        assertEquals(3L, db.countResults())
        val ids = listed.map { it.id!! }

        // A bufferbloat result carries its neighbours as previousResultId and nextResultId.
        val middle = db.getResult(db.getResult(ids[0])!!.previousResultId!!)!!
        assertEquals(ids[1], middle.id)
        assertEquals(ids[2], middle.previousResultId)
        assertEquals(ids[0], middle.nextResultId)
        assertNull(db.getResult(ids[0])!!.nextResultId)

        db.updateNotes(ids[1], "router restarted")
        val reopened = BufferBloatDAO.createFromDataSource(ConnectionManager.getBufferBloatDataSource())
        // Here the note is read from the result's details map.
        assertEquals("router restarted", reopened.getResults("r.id = ?", listOf(ids[1]), null, true).single().details["userNotes"])

        assertEquals(1, db.deleteResults(listOf(ids[1])))
        assertEquals(listOf(ids[0], ids[2]), db.getResults()!!.map { it.id })
        assertNull(db.getResult(ids[1]))
    }
}
