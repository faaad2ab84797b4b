/*
 * Checks the results export. Results of two series are stored, the app-wide filters in AppData are
 * set to them, and the export service writes every measurement type in every export format into a
 * temporary folder. The files are then read back with Jackson: CSV with its header row as keys,
 * and JSON through its "results" array. Their rows, column names and values are compared. The
 * export reads the filters from AppData, so they must be set before export is called.
 */
package ch.dorlavo.uxtest.results

import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatPerformanceResult
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatPerformanceType.RESULT_DOWNLOAD
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.results.StoredResults.bufferBloat
import ch.dorlavo.uxtest.results.StoredResults.performance
import ch.dorlavo.uxtest.results.StoredResults.store
import ch.dorlavo.uxtest.services.ExportResultsService
import ch.dorlavo.uxtest.services.ExportResultsType
import ch.dorlavo.uxtest.ui.pages.results.FilterParameters
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.mp.KoinPlatform
import tools.jackson.databind.json.JsonMapper
import tools.jackson.dataformat.csv.CsvMapper
import tools.jackson.dataformat.csv.CsvSchema

/** The results export of the results pages: the listed results of each kind to CSV, JSON and flat JSON files. */
class ExportResultsTest {
    /**
     * One environment serves the whole class; its databases are shared with other test classes of
     * the run, so only these series are looked at.
     */
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() = ResultsEnvironment.start()

        @JvmStatic
        @AfterAll
        fun stop() = ResultsEnvironment.stop()
    }

    private val koin get() = KoinPlatform.getKoin()

    /**
     * Each CSV row becomes a map from header name to cell text, so numbers and booleans are
     * compared as strings.
     */
    private fun csvRows(file: Path): List<Map<String, String>> =
        CsvMapper().readerFor(Map::class.java).with(CsvSchema.emptySchema().withHeader())
            .readValues<Map<String, String>>(file.toFile()).readAll()

    /**
     * Reads the top-level object and returns its "results" list, with numbers kept as JSON
     * numbers.
     */
    @Suppress("UNCHECKED_CAST")
    private fun jsonRows(file: Path) = JsonMapper().readValue(file.toFile(), Map::class.java)["results"] as List<Map<String, Any?>>

    @Test
    fun `the listed results of both kinds are written in each format`(@TempDir dir: Path) = runBlocking {
        store(performance(9201, 1), performance(9201, 2, "DEFAULT"))
        // The second bufferbloat result is stored without HTTPS and with a download result whose
        // rates 10, 20 and 30 come out below as minimum, average and maximum.
        store(bufferBloat(9202, 1), bufferBloat(9202, 2, https = false).apply {
            performanceResults = mapOf(RESULT_DOWNLOAD to BufferBloatPerformanceResult(RESULT_DOWNLOAD, 10, 20, 30, 4, 5, null, null))
        })
        // the export takes the results the list shows, within its filter
        koin.get<AppData>().apply {
            filterPerformance = FilterParameters(series = mapOf(9201 to true))
            filterBufferBloat = FilterParameters(series = mapOf(9202 to true))
        }
        val service = koin.get<ExportResultsService>()
        // Writes one file per type and format, named for example PERFORMANCE.CSV or
        // BUFFER_BLOAT.JSON_FLAT, and export must return true for each.
        for (kind in MeasurementType.entries) for (format in ExportResultsType.entries)
            assertTrue(service.export(dir.resolve("$kind.$format"), format, kind), "$kind $format")

        val performanceRows = csvRows(dir.resolve("PERFORMANCE.CSV"))
        // Rows come newest first, so test 2 of the series precedes test 1.
        assertEquals(listOf("9201.2", "9201.1"), performanceRows.map { it["Measurement ID"] })
        assertEquals(listOf("90000002", "90000001"), performanceRows.map { it["Download Speed Average [bps]"] })
        assertEquals(listOf("true", "true"), performanceRows.map { it["Was Successful"] })
        val bufferBloatRows = csvRows(dir.resolve("BUFFER_BLOAT.CSV"))
        assertEquals(listOf("9202.2", "9202.1"), bufferBloatRows.map { it["Measurement ID"] })
        assertEquals(listOf("false", "true"), bufferBloatRows.map { it["Transport using HTTPS"] })
        // The CSV is flat: the measured values are spread into columns of their own rather than
        // kept as nested Download or Unloaded RTT entries.
        assertTrue("Download" !in bufferBloatRows[0] && "Unloaded RTT" !in bufferBloatRows[0], "no nested columns")
        // the download columns each hold their own rate (the CSV lists the maximum before the average)
        assertEquals(listOf("10", "30", "20"), bufferBloatRows[0].let { r -> listOf("Minimum", "Maximum", "Average").map { r["Download Speed $it [bps]"] } })

        // flat JSON has the CSV's columns, JSON nests the measured values
        val flat = jsonRows(dir.resolve("PERFORMANCE.JSON_FLAT"))
        // In flat JSON the rate is a number, 90000002, where the CSV held the text "90000002".
        assertEquals(listOf(90_000_002, 90_000_001), flat.map { it["Download Speed Average [bps]"] })
        val nested = jsonRows(dir.resolve("PERFORMANCE.JSON"))
        // Nested JSON keeps the rate inside the Download object, under a column name of its own.
        assertEquals(listOf(90_000_002, 90_000_001), nested.map { (it["Download"] as Map<*, *>)["Data Rate Average [bps]"] })
        assertEquals(listOf("9202.2", "9202.1"), jsonRows(dir.resolve("BUFFER_BLOAT.JSON")).map { it["Measurement ID"] })
        assertEquals(listOf("9202.2", "9202.1"), jsonRows(dir.resolve("BUFFER_BLOAT.JSON_FLAT")).map { it["Measurement ID"] })
    }
}
