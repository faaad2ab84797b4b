/*
 * Holds SQL text for the migration and preferences tables, plus a helper that raises or resets a
 * migration-failure counter. The counter is stored as a preferences row and written through an
 * upsert, so the first call creates the row and later calls change it in place.
 */
package ch.dorlavo.uxtest.db

import ch.dorlavo.library.desktop.core.util.createLogger
import org.apache.logging.log4j.Logger
import java.sql.SQLException
import javax.sql.DataSource

internal object DBQueries {
    private val logger: Logger by lazy { createLogger(this) }

    const val QUERY_MAX_VERSION = "SELECT max(version) FROM migration;"
    const val INSERT_MIGRATION_INFO = "INSERT INTO migration (ts, version, desc) VALUES (?, ?, ?);"

    const val QUERY_GET_FAILURES = "SELECT pref FROM preferences WHERE name LIKE 'debug.db-migration-failures'"
    const val INCREASE_FAILURES = "INSERT INTO preferences (name, type, pref) VALUES ('debug.db-migration-failures', 'L', '1') ON CONFLICT (name) DO UPDATE SET pref = pref + 1"
    const val RESET_FAILURES = "INSERT INTO preferences (name, type, pref) VALUES ('debug.db-migration-failures', 'L', '0') ON CONFLICT (name) DO UPDATE SET pref = 0"


    /**
     * Opens a connection from the given source, and `use` closes both the connection and the
     * statement afterwards. With reset false the stored value goes up by one; with reset true it
     * is set to 0.
     */
    fun increaseFailureCounter(ds: DataSource, reset: Boolean = false) {
        ds.connection.use { conn ->
            conn.createStatement()?.use {
                try {
                    it.executeUpdate(if (!reset) INCREASE_FAILURES else RESET_FAILURES)
                } catch(e: SQLException) {
                    // SQL errors are only logged here, so callers cannot tell that the write
                    // failed.
                    logger.warn("Failed to Insert or Upsert failure count! Reset: $reset")
                }
            }
        }
    }
}
