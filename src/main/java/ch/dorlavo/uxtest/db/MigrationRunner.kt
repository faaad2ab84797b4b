package ch.dorlavo.uxtest.db

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.uxtest.services.AnalyticsService
import java.sql.SQLException
import java.util.Date
import javax.sql.DataSource
import kotlin.math.max
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Class responsible for running database migrations against the held data sources.
 * See [MigrationData] for a list of prepared migrations. [MigrationData.migrations] holds a
 * list of available migrations per version.
 *
 * In a nutshell:
 * In [ch.dorlavo.uxtest.db.MigrationData], migrations are created for each required database schema change,
 * with a target (a single database or [MigrationTarget.ALL]) and a list of raw SQL statements to execute.
 * Migrations which cannot be realized by plain SQL may supply functional migrations in [Migration.functions].
 * Functional migrations targeting [MigrationTarget.ALL] are only applied once, not once per data source.
 *
 * After each migration of a version, the migration info is written to the database (except in test mode).
 * When a migration fails, a crash report is sent, the remaining migrations of that version are skipped
 * and the failure counter in the preferences is increased.
 */
class MigrationRunner(private val dataSourceHolder: DataSourceHolder, private val migrationMap: Map<Int, List<Migration>> = MigrationData.migrations, private val currentVersion: Int = 4) : KoinComponent {

    private val logger: Logger by lazy { createLogger() }

    /**
     * Apply all necessary migrations on the held data sources. In test mode, no migration infos
     * and failure counters are written.
     */
    fun applyMigrations(test: Boolean = false) {
        // Version 1 is the baseline schema, so there is nothing to migrate below version 2.
        if (currentVersion < 2) {
            logger.debug(Supplier { "No migration necessary. We're still on the first version." })
            return
        }

        // To avoid functional migrations being applied multiple times (e.g. for both performance and bufferbloat)
        val alreadyAppliedFunctionalMigration = mutableMapOf<Migration, Int>()
        // Counts the failures of the data source currently processed. Reset for each data source.
        var migrationFailures = 0
        // Set once any data source failed in this run; drives the failure counter.
        var anyMigrationFailure = false
        val databases = dataSourceHolder.toMap()
        for ((target, db) in databases) {
            if (db == null) { // Data source not available, skip it.
                continue
            }
            migrationFailures = 0
            // A data source with no migration rows reports version 1, so migration starts at
            // version 2. With version 2 stored and currentVersion 4, versions 3 and 4 are applied.
            val from = getCurrentVersion(db) + 1
            if (from > currentVersion) {
                logger.debug("$target database already up to date. Version in DB is ${from -1}, and current version is set to $currentVersion.")
                continue
            }
            // The check above already guarantees from <= currentVersion, so this range always ends
            // at currentVersion.
            for (v in from..max(currentVersion, from)) {
                if (migrationMap[v].isNullOrEmpty()) {
                    logger.debug("No migrations to apply specified for version $v.")
                } else {
                    // Loop through migrations for that version
                    for (migration in migrationMap[v]!!) {
                        when {
                            (migration.statements.isEmpty() && migration.functions.isEmpty()) -> {
                                logger.warn(
                                    "Migrations '${migration.description}' to version $v for data " +
                                            "source(s) ${migration.target} has no statements and no functions to apply. Ignoring it."
                                )
                                // Skips both the failure check and the migration row written
                                // below.
                                continue
                            }
                            (MigrationTarget.ALL != migration.target && target == migration.target) -> {
                                try {
                                    // Wraps only this data source, so statements and functions see
                                    // a single target.
                                    val holder = DataSourceHolder.buildForTarget(target, db)
                                    applyMigrationPerDataSource(holder!!, test, v, migration)
                                } catch (e: MigrationFailedException) {
                                    // The break leaves the rest of this version's migrations. The
                                    // version loop then stops for this data source.
                                    get<AnalyticsService>().sendCrashReport(e)
                                    migrationFailures++
                                    break
                                }
                            }
                            (MigrationTarget.ALL == migration.target) -> {
                                // Only apply each functional migration once, not again for
                                // later data sources.
                                val appliedMigration = alreadyAppliedFunctionalMigration[migration]
                                if (appliedMigration == null) {
                                    val msg = "functional migration tasks for ${migration.target} to version $v" +
                                            (if (migration.description.isNotEmpty()) " with description ${migration.description}." else ".")
                                    try {
                                        // Receives the full holder, so the functions reach every
                                        // data source in one call.
                                        applyMigrationFunctions(dataSourceHolder, migration, test, v, msg)
                                    } catch (e: MigrationFailedException) {
                                        get<AnalyticsService>().sendCrashReport(e)
                                        migrationFailures++
                                        break
                                    }
                                    // Marked only on success. A failed one is tried again when the
                                    // next data source is processed.
                                    alreadyAppliedFunctionalMigration[migration] = v
                                } else {
                                    logger.debug("Functional migrations '${migration.description}' to version $v for data sources " +
                                            "${migration.target} was already applied. Skip.")
                                }
                            }
                            else -> logger.debug(
                                "Migrations '${migration.description}' to version " +
                                "$v for data sources ${migration.target} can't be applied on the current " +
                                "data source $target. Skip."
                            )
                        }
                        // Once migrationFailures is non-zero for this data source, the migration
                        // loop stops here without writing a row.
                        if (migrationFailures > 0) {
                            break
                        }
                        // Record the migration info for this version, except in test mode.
                        if (!test) {
                            // Also written for migrations skipped as not applicable to this
                            // target, so max(version) in this database advances to v either way.
                            updateMigrationInfos(db, migration, v)
                        }
                    }
                }
                if (migrationFailures > 0) {
                    anyMigrationFailure = true
                    break
                }
            }
            if (!test) {
                // Without preferences no counter is updated. This runs once per data source, not
                // once per run.
                dataSourceHolder.preferences?.let {
                    if (anyMigrationFailure) {
                        DBQueries.increaseFailureCounter(it)
                    } else {
                        DBQueries.increaseFailureCounter(it, true)
                    }
                }
            }
        }
    }

    private fun getCurrentVersion(dataSource: DataSource): Int {
        // max(version) is NULL on an empty table. getInt then returns 0, which is mapped to
        // version 1 below.
        dataSource.connection.use { conn ->
            conn.createStatement().use { stmt ->
                stmt.executeQuery("SELECT max(version) FROM migration;").use {
                    if (it.next()) {
                        var from = it.getInt(1)
                        if (from == 0) { // No migration recorded yet, we suppose we're just at version 1.
                            from = 1
                        }
                        if (from != currentVersion) {
                            return from
                        }
                        return currentVersion
                    }
                }
            }
        }
        // An SQLException here is not caught in applyMigrations, so it aborts the whole run.
        throw SQLException("Couldn't determine the last migration version.")
    }

    private fun applyMigrationPerDataSource(dataSourceHolder: DataSourceHolder, test: Boolean, v: Int, migration: Migration) {
        val msg = "migration tasks for ${migration.target} to version $v" +
                (if (migration.description.isNotEmpty()) " with description ${migration.description}." else ".")

        if (migration.statements.isEmpty()) {
            logger.info("There where no $msg Statements were empty.")
        } else {
            // applies SQL statements
            applyMigrationStatements(dataSourceHolder.forTarget()!!, migration, v, msg)
        }

        if (migration.functions.isEmpty()) {
            logger.info("There where no $msg No functional migrations required.")
        } else {
            // applies functional migrations
            applyMigrationFunctions(dataSourceHolder, migration, test, v, msg)
        }
    }

    /**
     * Each statement uses its own connection, and statements executed before a failing one are not
     * undone here. Empty statements are skipped and count as missing: with three statements, one
     * of them empty, the result reads "Executed 2/3" and is logged as a warning.
     */
    private fun applyMigrationStatements(dataSource: DataSource, migration: Migration, v: Int, msg: String) {
        var counter = 0
        for (statement in migration.statements) {
            if (statement.isEmpty()) {
                logger.warn(
                    "Couldn't apply a statement for ${migration.target} version $v: the statement was empty."
                )
                continue
            }
            try {
                dataSource.connection.use { conn ->
                    conn.createStatement().use { stmt ->
                        stmt.execute(statement)
                        counter++
                    }
                }
            } catch (e: SQLException) {
                logger.error("Failed to apply $msg Couldn't execute SQL $statement.")
                logger.error("Reason: ${e.message}", e)
                throw MigrationFailedException("Couldn't apply all $msg")
            }
        }
        val result = "Migration for ${migration.target} to version $v " +
                (if (migration.description.isNotEmpty()) " (${migration.description})" else "") +
                ": Executed $counter/${migration.statements.size} statement(s)."
        if (counter == migration.statements.size) {
            logger.info(result)
        } else {
            logger.warn(result)
        }
    }

    /**
     * A function returning false is logged and counted as missing but does not stop the loop. Only
     * an exception aborts it.
     */
    private fun applyMigrationFunctions(dataSourceHolder: DataSourceHolder, migration: Migration, test: Boolean, v: Int, msg: String) {
        var counter = 0
        for (func in migration.functions) {
            try {
                if (func(dataSourceHolder, test)) {
                    counter++
                } else {
                    logger.error("Failed to apply $msg Failed to apply a functional migration.")
                }
            } catch (e: Exception) {
                logger.error("Failed to apply $msg Couldn't invoke a functional migration due to an exception.")
                logger.error("Reason: ${e.message}", e)
                throw MigrationFailedException("Couldn't apply all $msg")
            }
        }
        val result = "Migration for ${migration.target} to version $v " +
                (if (migration.description.isNotEmpty()) " (${migration.description})" else "") +
                ": Executed $counter/${migration.functions.size} function(s)."
        if (counter == migration.functions.size) {
            logger.info(result)
        } else {
            logger.warn(result)
        }
    }

    /**
     * One row per processed migration, with ts in epoch milliseconds. Any update count other than
     * 1 raises an SQLException, which applyMigrations does not catch.
     */
    private fun updateMigrationInfos(dataSource: DataSource, migration: Migration, v: Int) {
        dataSource.connection.use { conn ->
            conn.prepareStatement(
                "INSERT INTO migration (ts, version, desc) VALUES (?, ?, ?);"
            ).use { stmt ->
                stmt.setLong(1, Date().time)
                stmt.setInt(2, v)
                stmt.setString(3, migration.description)

                val result = stmt.executeUpdate()
                if (result != 1) {
                    throw SQLException("Incorrect number of updates: $result")
                }
            }
        }
    }
}
