package ch.dorlavo.uxtest.db

import ch.dorlavo.library.desktop.core.util.createLogger
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import javax.sql.DataSource
import org.apache.logging.log4j.Logger

/**
 * Helper class that handle migrating preferences from results DB to preferences DB.
 *
 * Once all preferences where successfully migrated the preferences in the results DB will be deleted.
 */
class PreferencesMigrationHelper(
    private val dsPreferences: DataSource,
    private val dsResults: DataSource
) {
    /**
     * These statements all target a table named preferences. The helper runs them against either
     * DataSource, so both databases need that table.
     */
    companion object {
        private const val QUERY_ALL_PREFERENCES = "SELECT id, name, type, pref FROM preferences;"
        private const val INSERT_PREFERENCE =
            "INSERT INTO preferences (id, name, type, pref) VALUES (?,?,?,?)"

        private const val QUERY_COUNT = "SELECT count(*) FROM preferences;"

        private const val QUERY_GET_FAILURES = "SELECT pref FROM preferences WHERE name LIKE 'debug.pref-migration-failures'"
        private const val INSERT_FAILURES = "INSERT INTO preferences (name, type, pref) VALUES ('debug.pref-migration-failures', 'L', '0')"
        private const val UPDATE_FAILURES = "UPDATE preferences SET pref=? WHERE name='debug.pref-migration-failures'"
    }

    private val logger: Logger by lazy { createLogger() }

    /**
     * Checks whether the current preferences DB has any preferences saved.
     */
    fun preferencesPresent(): Boolean {
        return checkPreferencePresent(dsPreferences)
    }

    /**
     * Checks whether the current results DB has any preferences saved.
     */
    fun resultsHasPreferences(): Boolean {
        return checkPreferencePresent(dsResults)
    }

    /**
     * Returns false for a null connection, an empty result, a zero count or an SQLException. A
     * failed check therefore reads the same as "no preferences".
     */
    private fun checkPreferencePresent(ds: DataSource): Boolean {
        return try {
            ds.connection?.use { connection ->
                connection.createStatement()?.use { stmt ->
                    val rs: ResultSet = stmt.executeQuery(QUERY_COUNT)
                    // If the count query returns no row, this yields false instead of reading from
                    // an empty result.
                    rs.next() && rs.getInt(1) > 0
                }
            } ?: false
        } catch (e: SQLException) {
            logger.error("Couldn't check whether the preferences where empty or not: ${e.message}")
            false
        }
    }

    /**
     * Move preferences in results DB to preferences DB.
     *
     * Drops settings only, if all where moved.
     *
     * Returns whether the migration was successful. A return value of true should not be interpreted as the migration
     * was successful and no changes where needed to the DB, but that it was either successful or no changes where
     * needed.
     */
    fun doFullMigration(): Boolean {
        return try {
            dsResults.connection?.use { connResults ->
                connResults.createStatement()?.use { stmtResults ->
                    val rs: ResultSet = stmtResults.executeQuery(QUERY_ALL_PREFERENCES)

                    // The insert@ label lets a failed count check return false from this block
                    // only. The results connection is still closed normally.
                    dsPreferences.connection?.use insert@{ connPrefs ->
                        connPrefs.prepareStatement(INSERT_PREFERENCE).use { insert ->
                            while (rs.next()) {
                                // The statement is reused for every row, so values from the
                                // previous row are cleared first.
                                insert.clearParameters()
                                // The id is copied as well, so each migrated row keeps its id from
                                // the results DB.
                                insert.setLong(1, rs.getLong(1))
                                insert.setString(2, rs.getString(2))
                                insert.setString(3, rs.getString(3))
                                insert.setString(4, rs.getString(4))
                                // A row that inserts nothing is only logged here. The count
                                // comparison below is what decides whether the migration failed.
                                if (insert.executeUpdate() < 1) {
                                    logger.warn("Couldn't migrate setting ${rs.getString(2)} from results DB to settings DB!")
                                }
                            }
                        }

                        // Migration of all preferences complete

                        // Check that all preferences where successfully migrated:
                        // Has the amount of entries in the results DB before the migration equals the amount of
                        // entries in the preferences DB?

                        val rsBefore: ResultSet = stmtResults.executeQuery(QUERY_COUNT)
                        // This query runs on stmtResults after the loop. In JDBC, running a new
                        // query on a Statement closes its open ResultSet, so it cannot run any
                        // earlier. A missing row counts as 0.
                        val resultBefore: Int = if (rsBefore.next()) {
                            rsBefore.getInt(1)
                        } else {
                            0
                        }

                        val resultAfter: Int? = connPrefs.createStatement()?.use { stmt ->
                            val rsAfter: ResultSet = stmt.executeQuery(QUERY_COUNT)
                            if (rsAfter.next()) {
                                rsAfter.getInt(1)
                            } else {
                                0
                            }
                        }

                        // This compares the whole preferences DB with the results DB. Rows that
                        // already existed in the preferences DB break equality: 5 migrated plus 2
                        // existing gives 7, which is not 5. Only when the counts match is the
                        // results table dropped.
                        if (resultAfter == null || resultBefore != resultAfter) {
                            logger.warn("Not all setting where migrated successfully! Not removing preferences from results DB.")
                            // The counter is written into the results DB's preferences table,
                            // which is kept on this path.
                            increaseFailureCounter(connResults)
                            return@insert false
                        }

                        // If migration was successful, drop the preferences table from the results database
                        stmtResults.executeUpdate("DROP TABLE IF EXISTS preferences")

                        logger.info("Successfully migrated settings from results DB to preferences DB.")
                        true
                    } ?: false
                }
            } ?: false
        } catch (e: SQLException) {
            // An exception part-way through keeps the rows already inserted into the preferences
            // DB, and the results table is not dropped.
            logger.error("Couldn't perform migration of preferences from the results DB to the preferences DB: ${e.message}", e)
            false
        }
    }

    /**
     * Keeps a failure count in a 'debug.pref-migration-failures' row. Errors are only logged,
     * never thrown. If no row exists, one is inserted with '0' and then updated, so the first
     * failure stores 1.
     */
    private fun increaseFailureCounter(conn: Connection) {
        val count: Int? = conn.createStatement()?.use { stmt ->
            val rs = try {
                stmt.executeQuery(QUERY_GET_FAILURES)
            } catch (e: SQLException) {
                logger.warn("Failed to get current preference migration failure count!")
                return@use null
            }
            if (rs != null && rs.next()) {
                rs.getInt(1)
            } else {
                try {
                    stmt.executeUpdate(INSERT_FAILURES)
                    0
                } catch (e: SQLException) {
                    logger.warn("Failed to insert preference migration failure count!")
                    null
                }
            }
        }

        if (count == null) {
            logger.warn("Couldn't get or insert preference migration failure count!")
            return
        }

        // Sets the new value on every row that has this name.
        conn.prepareStatement(UPDATE_FAILURES)?.use { stmt ->
            stmt.setInt(1, count + 1)
            try {
                stmt.executeUpdate()
            } catch (e: SQLException) {
                logger.warn("Couldn't update the preference migration failure count!")
            }
        }
    }
}
