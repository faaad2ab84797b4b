package ch.dorlavo.uxtest.db

import ch.dorlavo.performanceapplet.fx.db.PerformanceDAO
import ch.dorlavo.performanceapplet.fx.db.PreferencesDAO
import ch.dorlavo.performanceapplet.fx.db.definition.Tables
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import java.nio.file.Path
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.sqlite.javax.SQLiteConnectionPoolDataSource

/**
 * The schema templates with the DAOs on the three database files, created the way ConnectionManager
 * creates them (it joins the build with the services it needs).
 */
class DatabaseTest {
    @TempDir
    lateinit var home: Path

    private fun open(file: String, vararg ddl: String) = SQLiteConnectionPoolDataSource().apply {
        url = "jdbc:sqlite:$home/$file"
        connection.use { c -> c.createStatement().use { s -> ddl.forEach { s.executeUpdate(it) } } }
    }

    @Test
    fun `stores and reads back a result with details and preferences`() {
        val prefs = open("settings.db", Tables.Preferences.SQL_CREATE, Tables.Migration.SQL_CREATE)
        val results = open("performance.db", Tables.Results.SQL_CREATE, Tables.ResultDetails.SQL_CREATE, Tables.Migration.SQL_CREATE)
        val bufferBloat = open("bufferbloat.db", Tables.BufferBloatPreferences.SQL_CREATE, Tables.BufferBloat.SQL_CREATE,
            Tables.BufferBloatDetails.SQL_CREATE, Tables.Migration.SQL_CREATE)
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
    }
}
