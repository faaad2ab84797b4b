/*
 * Defines the migration to version 2, which copies the two BufferBloat counters from the
 * preferences DB into the `bufferbloat_preferences` table of the BufferBloat DB and then deletes
 * them from the preferences DB. The migration function takes the second and fourth data sources
 * from the holder and wraps each in a PreferencesDAO. It reads both counters, writes Series and
 * then Measurement, and deletes the source rows only after both writes report success. Each failed
 * step before the delete logs a warning and returns false, which leaves the source rows untouched.
 */
package ch.dorlavo.uxtest.db.migration

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.performanceapplet.fx.db.PreferencesDAO
import ch.dorlavo.uxtest.db.DataSourceHolder
import ch.dorlavo.uxtest.db.Migration
import ch.dorlavo.uxtest.db.MigrationTarget
import org.apache.logging.log4j.Logger

/**
 * Definition of Migrated to Version 2.
 */
internal object V2 {
    private const val TARGET_VERSION = 2

    val logger: Logger by lazy { createLogger() }

    /**
     * Pairs the target version with its migrations; this version has exactly one.
     */
    val migrations: Pair<Int, List<Migration>> = TARGET_VERSION to listOf(
        getBufferBloatPreferenceMigration()
    )

    /**
     * Migration: Move the BufferBloat series and measurement preferences to the BufferBloat DB.
     */
    private fun getBufferBloatPreferenceMigration(): Migration = Migration(
        "Migrate existing BufferBloat preferences from Preference DB to BufferBloat DB.",
        target = MigrationTarget.ALL,
        functions = listOf { (_, dsPrefs, _, dsBB): DataSourceHolder, _: Boolean ->
            if (dsPrefs == null || dsBB == null) {
                logger.warn("Couldn't execute migration: Some required DataSources where not present.")
                return@listOf false
            }

            // `!!` turns a null DAO into a NullPointerException, which the catch below turns into
            // a false result.
            val (prefs, bb) = try {
                Pair(
                    PreferencesDAO.createFromDataSource(dsPrefs)!!,
                    PreferencesDAO.createFromDataSource(dsBB, "bufferbloat_preferences")!!,
                )
            } catch (e: Exception) {
                logger.warn("Couldn't execute migration: PreferencesDAO creation failed. ${e.message}", e)
                return@listOf false
            }

            val (bbSeries, bbMeasure) = try {
                // A value of another type fails the `Long?` cast and returns false. Missing keys
                // fall back to Series 1 and Measurement 0, so both keys are always written.
                val series = prefs.getPreference("BufferBloat.Series") as Long?
                val measure = prefs.getPreference("BufferBloat.Measurement") as Long?
                Pair(series ?: 1L, measure ?: 0L)
            } catch (e: Exception) {
                logger.warn("Couldn't execute migration: Failed to get Series and Measurement from Preference DB. ${e.message}", e)
                return@listOf false
            }

            // If Series is saved but Measurement then fails, the source keys stay in place, so a
            // rerun writes Series again.
            val result = try {
                bb.setPreference("BufferBloat.Series", bbSeries)
            } catch (e: Exception) {
                logger.debug(e.message, e)
                false
            }
            if (!result) {
                logger.warn("Couldn't complete migration: Failed to save Series to the BufferBloat DB.")
                return@listOf false
            }

            val resultMeasurement = try {
                bb.setPreference("BufferBloat.Measurement", bbMeasure)
            } catch (e: Exception) {
                logger.debug(e.message, e)
                false
            }
            if (!resultMeasurement) {
                logger.warn("Couldn't complete migration: Failed to save Measurement to the BufferBloat DB.")
                return@listOf false
            }

            // This delete sits outside any try, so an SQLException here leaves the function as an
            // exception instead of a false result.
            dsPrefs.connection.use { conn ->
                conn.createStatement().use { stmt ->
                    stmt.executeUpdate("DELETE FROM preferences WHERE name IN ('BufferBloat.Series', 'BufferBloat.Measurement')")
                }
            }

            return@listOf true
        }
    )
}
