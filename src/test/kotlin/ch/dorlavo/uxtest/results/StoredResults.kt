/*
 * Builds performance and bufferbloat result records with fixed measurement values. It stores them
 * through the DB services Koin provides, so later steps can find them by series and test number.
 * The builders vary only the timestamp and the download figures by the test number. Connection,
 * server, address, TLS or HTTPS and the error flag come in as arguments. The store functions need
 * a started Koin context, and they fail the test on any addResult that returns false.
 */
package ch.dorlavo.uxtest.results

import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.speedtest.library.measurement.bufferbloat.BufferBloatConfiguration
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatResult
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatSettings
import ch.dorlavo.uxtest.services.BufferBloatDBService
import ch.dorlavo.uxtest.services.PerformanceDBService
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.koin.mp.KoinPlatform

/** Results of both kinds stored through the program's DB services, in series of their own (from 9000 up). */
object StoredResults {
    /** 2024-03-01T12:00:00Z; result n of a series is stored n hours later. */
    const val T0 = 1_709_294_400_000L
    /**
     * Milliseconds in an hour: test 3 of a series gets the timestamp T0 + 10_800_000.
     */
    const val HOUR = 3_600_000L

    /**
     * Read on every use, so it follows whichever Koin context the running test has started.
     */
    private val koin get() = KoinPlatform.getKoin()

    fun performance(series: Long, test: Long, connection: String = "WIFI", server: String = "ref-a", ip: String = "127.0.0.1",
                    tls: Boolean = true, error: Boolean = false) = PerformanceDetails().apply {
        putLong("testTimestamp", T0 + test * HOUR); putLong("testSeriesId", series); putLong("testTestId", test)
        // Adding test keeps each result's figures distinct; test 2 stores 95_000_002 as maximum
        // and 90_000_002 as average.
        putLong("downloadMaximum", 95_000_000 + test); putLong("downloadAverage", 90_000_000 + test)
        putLong("uploadMaximum", 40_000_000); putLong("uploadAverage", 38_000_000); putLong("rttMinimum", 9); putLong("rttAverage", 11)
        putString("connectionType", connection); putString("testServerName", server); putString("testServerIP", ip)
        // Booleans go in as longs, 1 for true and 0 for false.
        putLong("tlsEnabled", if (tls) 1 else 0); putLong("errorDuringTest", if (error) 1 else 0); putLong("userId", 43)
        putString("appVersion", "2.3.0")
    }

    fun bufferBloat(series: Long, measurement: Long, connection: String = "WIFI", server: String = "ref-a", ip: String = "127.0.0.1",
                    https: Boolean = true, error: Boolean = false) = BufferBloatResult(
        date = T0 + measurement * HOUR, series = series, measurement = measurement, type = BufferBloatConfiguration.Type.TCP,
        useHttps = https,
        settings = BufferBloatSettings(43, "2.3.0", "230", "25", "vendor", "Linux", connection, server, ip, "192.0.2.1",
            "10.0.0.2", "isp.example", 4, 4, 10, 200),
        details = mutableMapOf("errorDuringTest" to error, "ConnectionType" to connection)
    )

    /**
     * runBlocking waits for every addResult, so the rows are in the database before the caller
     * goes on.
     */
    fun store(vararg results: PerformanceDetails) = runBlocking {
        results.forEach { assertTrue(koin.get<PerformanceDBService>().addResult(it)) }
    }

    fun store(vararg results: BufferBloatResult) = runBlocking {
        results.forEach { assertTrue(koin.get<BufferBloatDBService>().addResult(it)) }
    }
}
