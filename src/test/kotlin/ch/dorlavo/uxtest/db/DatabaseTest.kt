package ch.dorlavo.uxtest.db

import ch.dorlavo.performanceapplet.fx.db.PerformanceDAO
import ch.dorlavo.performanceapplet.fx.db.PreferencesDAO
import ch.dorlavo.performanceapplet.fx.db.jdbc.ConnectionManager
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.uxtest.koin.appModules
import ch.dorlavo.uxtest.koin.initKoinDI
import ch.dorlavo.uxtest.koin.stopKoin
import java.nio.file.Files
import javax.sql.DataSource
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * The three database files as the program opens them: ConnectionManager on a fresh user folder creates them from the
 * schema templates and runs the migration runner; the DAOs then store and read back results and preferences.
 */
class DatabaseTest {
    private val dataSources = listOf("preferencesDataSource", "resultsDataSource", "bufferBloatDataSource")
        .map { ConnectionManager::class.java.getDeclaredField(it).apply { isAccessible = true } }

    private fun DataSource.migratedVersion() =
        connection.use { c -> c.createStatement().use { s -> s.executeQuery("SELECT max(version) FROM migration").use { it.next(); it.getInt(1) } } }

    @Test
    fun `stores and reads back a result with details and preferences`() {
        // ConnectionManager keeps its data sources for the whole JVM: this test opens its own and gives back the others
        val saved = dataSources.map { it.get(null) }
        val savedHome = System.getProperty("user.home")
        val home = Files.createTempDirectory("db-home")
        System.setProperty("user.home", home.toString())
        // the server list the last migration reads is not reachable here: the program falls back to its bundled list
        home.resolve(".dorlavo/performance").createDirectories().resolve("override.properties")
            .writeText("performance.url=127.0.0.1\nperformance.protocol=http\n")
        dataSources.forEach { it.set(null, null) }
        initKoinDI(*appModules)
        try {
            ConnectionManager.init()
            storeAndReadBack(home)
        } finally {
            stopKoin()
            dataSources.zip(saved).forEach { (field, value) -> field.set(null, value) }
            System.setProperty("user.home", savedHome)
        }
    }

    private fun storeAndReadBack(home: java.nio.file.Path) {
        listOf("settings.db", "performance.db", "bufferbloat.db").forEach { assertTrue(home.resolve(".dorlavo/performance/$it").exists(), it) }
        val prefs = ConnectionManager.getPreferencesDataSource()
        val results = ConnectionManager.getResultsDataSource()
        val bufferBloat = ConnectionManager.getBufferBloatDataSource()
        // the migration runner brought every database to the current version
        listOf(prefs, results, bufferBloat).forEach { assertEquals(4, it.migratedVersion()) }
        val dao = PerformanceDAO.createFromDataSource(prefs, results)

        // a preference name is unique: saving again replaces the value
        dao.setPreference("UserId", 42L)
        dao.setPreference("UserId", 43L)
        assertEquals(43L, dao.getPreference<Long>("UserId"))
        val bbPrefs = PreferencesDAO.createFromDataSource(bufferBloat, "bufferbloat_preferences")
        bbPrefs.setPreference("BufferBloat.Series", 3L)
        assertEquals(3L, bbPrefs.getPreference<Long>("BufferBloat.Series"))

        val result = PerformanceDetails().apply {
            putLong("testTimestamp", 1_700_000_000_000L); putLong("testSeriesId", 7); putLong("testTestId", 2)
            putLong("downloadMaximum", 95_000_000); putLong("downloadAverage", 90_000_000)
            putLong("uploadMaximum", 40_000_000); putLong("uploadAverage", 38_000_000)
            putLong("rttMinimum", 9); putLong("rttAverage", 11)
            putString("testServerName", "server-1"); putLong("userId", 43)
        }
        assert(dao.addResults(result))
        // a detail is unique per result and name: a second note replaces the first
        dao.setTestDetailsString(result.getLong("id"), "userNotes", "first")
        dao.setTestDetailsString(result.getLong("id"), "userNotes", "second")

        val stored = dao.getAllResults(true).single()
        assertEquals(7L, stored.getLong("testSeriesId"))
        assertEquals(90_000_000L, stored.getLong("downloadAverage"))
        assertEquals("server-1", stored.getString("testServerName"))
        assertEquals(43L, stored.getLong("userId"))
        assertEquals("second", stored.getString("userNotes"))

        // two functional migrations of one version for all databases each run once, not once per database
        val ran = mutableListOf<String>()
        val both = listOf("first", "second").map { name -> Migration(name, MigrationTarget.ALL, functions = listOf({ _, _ -> ran += name; true })) }
        MigrationRunner(DataSourceHolder(preferences = prefs, performance = results, bufferBloat = bufferBloat), mapOf(5 to both), 5).applyMigrations(test = true)
        assertEquals(listOf("first", "second"), ran)
    }
}
