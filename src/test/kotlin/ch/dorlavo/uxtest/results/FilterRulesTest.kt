/*
 * Checks each filter of FilterParameters on stored results of both types, three results per type
 * in a series of their own. The same table of filters and expected test numbers is run in three
 * ways: against the performance and bufferbloat DB services, which turn the filter into SQL, and
 * against the delete dialog's matchesFilter, which checks loaded results in memory. The series
 * entry is always replaced by this class's series, so results that other test classes store in the
 * shared databases never count. A last test checks when a filter counts as set and how sqlWhere
 * lines its arguments up with its placeholders.
 */
package ch.dorlavo.uxtest.results

import ch.dorlavo.uxtest.db.IPAddressType
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.results.StoredResults.HOUR
import ch.dorlavo.uxtest.results.StoredResults.T0
import ch.dorlavo.uxtest.results.StoredResults.bufferBloat
import ch.dorlavo.uxtest.results.StoredResults.performance
import ch.dorlavo.uxtest.results.StoredResults.store
import ch.dorlavo.uxtest.services.BufferBloatDBService
import ch.dorlavo.uxtest.services.PerformanceDBService
import ch.dorlavo.uxtest.ui.pages.results.FilterParameters
import ch.dorlavo.uxtest.ui.pages.results.delete.DeleteResultDialogController
import ch.dorlavo.uxtest.ui.pages.results.delete.DeleteResultDialogUI
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.koin.mp.KoinPlatform

/**
 * Each filter of the filter dialog narrows the stored results of both kinds as its SQL selects them; map entries
 * set to false count as unset, time bounds include their end points, the limit keeps the newest.
 */
class FilterRulesTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            ResultsEnvironment.start()
            // Result 1 keeps every default of the helper. Result 2 differs in connection,
            // reference system, an IPv6 address, no TLS and an error. Result 3 differs only in
            // reference system and in an address that is no IP address.
            store(performance(9101, 1), performance(9101, 2, "DEFAULT", "ref-b", "::1", tls = false, error = true),
                performance(9101, 3, server = "ref-b", ip = "unknown-host"))
            store(bufferBloat(9102, 1), bufferBloat(9102, 2, "DEFAULT", "ref-b", "::1", https = false, error = true),
                bufferBloat(9102, 3, server = "ref-b", ip = "unknown-host"))
        }

        @JvmStatic
        @AfterAll
        fun stop() = ResultsEnvironment.stop()
    }

    private val koin get() = KoinPlatform.getKoin()

    /** The results the filter selects among this test's series, by their number in the series. */
    private fun performanceSelects(filter: FilterParameters) = runBlocking {
        koin.get<PerformanceDBService>().getResults(filter = filter.copy(series = mapOf(9101 to true)))!!
            .map { it.getLong("testTestId") }.sorted()
    }

    private fun bufferBloatSelects(filter: FilterParameters) = runBlocking {
        koin.get<BufferBloatDBService>().getResults(filter.copy(series = mapOf(9102 to true)))!!.map { it.measurement }.sorted()
    }

    /**
     * Two hours after T0; T0 is in milliseconds and is therefore divided by 1000 before it becomes
     * a UTC date and time.
     */
    private val hour2 = LocalDateTime.ofEpochSecond((T0 + 2 * HOUR) / 1000, 0, ZoneOffset.UTC)

    /**
     * Result 2 lies exactly at hour2, so from keeps 2 and 3 and to keeps 1 and 2; the limit of 2
     * keeps the two newest, 2 and 3.
     */
    private val cases = listOf(
        FilterParameters() to listOf(1L, 2L, 3L),
        FilterParameters(connection = mapOf("WIFI" to true)) to listOf(1L, 3L),
        FilterParameters(connection = mapOf("WIFI" to false)) to listOf(1L, 2L, 3L),
        FilterParameters(from = hour2) to listOf(2L, 3L),
        FilterParameters(to = hour2) to listOf(1L, 2L),
        FilterParameters(success = true) to listOf(1L, 3L),
        FilterParameters(success = false) to listOf(2L),
        FilterParameters(secure = true) to listOf(1L, 3L),
        FilterParameters(secure = false) to listOf(2L),
        FilterParameters(referenceSystems = mapOf("ref-b" to true, "ref-a" to false)) to listOf(2L, 3L),
        FilterParameters(ipAddressTypes = mapOf(IPAddressType.IPv4 to true)) to listOf(1L),
        FilterParameters(ipAddressTypes = mapOf(IPAddressType.IPv6 to true)) to listOf(2L),
        FilterParameters(ipAddressTypes = mapOf(IPAddressType.UNKNOWN to true)) to listOf(3L),
        FilterParameters(limit = 2) to listOf(2L, 3L),
    )

    @Test
    fun `each filter narrows the performance results and clearing it restores them`() {
        // Every case builds a new query from its own filter, so no case depends on the one before
        // it.
        cases.forEach { (filter, expected) -> assertEquals(expected, performanceSelects(filter), "$filter") }
    }

    @Test
    fun `each filter narrows the bufferbloat results and clearing it restores them`() {
        cases.forEach { (filter, expected) -> assertEquals(expected, bufferBloatSelects(filter), "$filter") }
    }

    @Test
    fun `the delete dialog's own filter keeps what the lists keep`() = runBlocking {
        // The dialog is built but never shown; only its matchesFilter is used.
        val dialog = DeleteResultDialogController(DeleteResultDialogUI(MeasurementType.PERFORMANCE, initialFilter = FilterParameters(), onClose = {}))
        // The results are loaded once, and each case then picks from that list in memory.
        val performance = koin.get<PerformanceDBService>().getResults(true, null, true)!!
        val bufferBloat = koin.get<BufferBloatDBService>().getResults(null, true)!!
        // it has no limit, and it tells address types apart by resolving the address
        cases.filter { (filter, _) -> filter.limit == FilterParameters.DEFAULT_LIMIT && filter.ipAddressTypes.isEmpty() }.forEach { (filter, expected) ->
            assertEquals(expected, performance.filter { dialog.matchesFilter(it, filter.copy(series = mapOf(9101 to true))) }
                .map { it.getLong("testTestId") }.sorted(), "$filter")
            assertEquals(expected, bufferBloat.filter { dialog.matchesFilter(it, filter.copy(series = mapOf(9102 to true))) }
                .map { it.measurement }.sorted(), "$filter")
        }
    }

    @Test
    fun `only a selected entry or a positive limit makes a filter`() {
        // The default parameters already count as a filter, because their default limit is
        // positive.
        assertTrue(FilterParameters().requireFiltering())
        assertFalse(FilterParameters(limit = null).requireFiltering())
        // Entries set to false and a zero limit leave nothing to filter on.
        assertFalse(FilterParameters(series = mapOf(1 to false), connection = mapOf("WIFI" to false), limit = 0).requireFiltering())
        assertTrue(FilterParameters(series = mapOf(1 to true), limit = null).requireFiltering())
        // the SQL arguments follow the placeholders: lists are written into the clause, the rest is bound in order
        val (where, args) = FilterParameters(series = mapOf(7 to true), from = hour2, success = true, limit = null)
            .sqlWhere(MeasurementType.PERFORMANCE)
        // There is one placeholder each for series, from and success.
        assertEquals(3, where!!.count { it == '?' })
        // from is bound as epoch milliseconds, T0 plus two hours, and success = true is bound as
        // false.
        assertEquals(listOf(listOf(7), T0 + 2 * HOUR, false), args)
    }
}
