/*
 * Defines the migration to version 3, which removes the entries of `.dorlavo/performance/temp/`
 * under the user's home directory. The function ignores the data sources and the boolean flag. It
 * returns false only when `user.home` is missing or empty. A missing directory, or files that fail
 * to delete, still count as success.
 */
package ch.dorlavo.uxtest.db.migration

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.uxtest.db.DataSourceHolder
import ch.dorlavo.uxtest.db.Migration
import ch.dorlavo.uxtest.db.MigrationTarget
import kotlin.io.path.Path
import kotlin.io.path.absolutePathString
import kotlin.io.path.deleteIfExists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import org.apache.logging.log4j.Logger

/**
 * Definition of Migrated to Version 3.
 *
 * Changes in this version:
 * - Migration 0: Remove temporary Countly files: `~/.dorlavo/performance/temp/`
 */
internal object V3 {
    private const val TARGET_VERSION = 3

    val logger: Logger by lazy { createLogger() }

    /**
     * - Migration 0: Remove temporary Countly files: `~/.dorlavo/performance/temp/`
     */
    val migrations: Pair<Int, List<Migration>> = TARGET_VERSION to listOf(
        getCleanCountlyOnceMigration()
    )

    /**
     * Migration 0: Remove temporary Countly files: `~/.dorlavo/performance/temp/`
     */
    private fun getCleanCountlyOnceMigration(): Migration = Migration(
        "Clean up temporary Countly files in the user's home directory.",
        target = MigrationTarget.ALL,
        functions = listOf { _: DataSourceHolder, _: Boolean ->
            val userHome: String? = System.getProperty("user.home")
            if (userHome.isNullOrEmpty()) {
                logger.error("Could not determine the current user's home!")
                return@listOf false
            }

            // The path is built by string concatenation with forward slashes, for example
            // `/home/u/.dorlavo/performance/temp`.
            val kPath = Path("$userHome/.dorlavo/performance/temp/")

            if (!kPath.isDirectory()) {
                logger.info("Path $kPath does not exist. Nothing to do.")
                return@listOf true
            }

            // Only the direct entries are listed, and the directory itself is kept.
            // `deleteIfExists` on a non-empty subdirectory throws. That error is logged, and the
            // loop moves on to the next entry.
            kPath.listDirectoryEntries()
                .forEach { file ->
                    try {
                        file.deleteIfExists()
                        logger.info("Deleted file ${file.absolutePathString()}")
                    } catch (e: Exception) {
                        logger.error("Failed to delete file ${file.absolutePathString()}: ${e.message}")
                    }
                }

            // Returns true even when some deletions failed, because those failures are only
            // logged.
            return@listOf true
        }
    )
}
