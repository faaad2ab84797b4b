package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.fireProcess
import ch.dorlavo.performanceapplet.fx.db.jdbc.ConnectionManager
import ch.dorlavo.speedtest.library.utils.os.SystemDetection
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.utils.Constants
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.sql.Connection
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import javax.sql.DataSource
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.logging.log4j.util.Supplier
import org.koin.core.component.KoinComponent

class ImportExportService(
    private val performanceDB: InMemoryTable<Measurements>,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val uiDispatcher: CoroutineDispatcher = dispatcher,
) : CoroutineScope by CoroutineScope(dispatcher), KoinComponent {

    val isDevBuild: Boolean
        get() = Constants.isDevBuild()

    /**
     * These checks must stay the same as those in restartApp, so that a true result here means
     * restartApp will actually relaunch.
     */
    fun canRestart(): Boolean {

        if (isDevBuild) {
            logger.info("Support for restarting the development version is not available. Only stopping is supported.")
            return false
        }

        val executable = appExecutable
        if (executable == null || !Files.isRegularFile(executable)) {
            logger.warn("We couldn't find the executable at $executable! Can't restart, but only stop the application.")
            return false
        }

        if (createRestartCommand() == null) {
            logger.warn(
                "Couldn't create the command for the current platform (${SystemDetection.getSystemName()}). Only stopping the application",
            )
            return false
        }

        return true
    }

    fun restartApp() {
        var restart = true
        if (Constants.isDevBuild()) {
            logger.info("Support for restarting the development version is not available. Only stopping is supported.")
            restart = false
        }

        val executable = appExecutable
        if (executable == null || !Files.isRegularFile(executable)) {
            logger.warn("We couldn't find the executable at $executable! Can't restart, but only stop the application.")
            restart = false
        }

        // An empty array stands in for a missing command, so the code continues on to the exit
        // below instead of returning early.
        val openCommand = createRestartCommand() ?: run {
            logger.warn(
                "Couldn't create the command for the current platform (${SystemDetection.getSystemName()}). Only stopping the application",
            )
            restart = false
            emptyArray()
        }

        if (restart && openCommand.isNotEmpty()) {
            // The new process runs with the executable's folder as its working directory. It is
            // started only when every check above passed; an empty command is never run.
            fireProcess(openCommand) {
                executable?.parent?.toFile()
            }
        }
        // The application always exits here, even when no restart was started. The exit is
        // launched on uiDispatcher (the same as dispatcher unless one is given), and the new
        // process has already been started above, so the restart is never skipped because the
        // process ended first.
        CoroutineScope(uiDispatcher).launch(exceptionHandler(logger)) {
            exitProcess(0)
        }
    }

    private fun dbFileExists(dbFile: String): Boolean {
        val testDbPath = Path.of(userHome, "/.dorlavo/performance/", dbFile)
        return Files.isRegularFile(testDbPath)
    }

    /**
     * Extracts the databases from the zip file at [importSource] into the given temporary files.
     * Returns `false` if not all required databases could be extracted.
     */
    private fun extractDBs(
        importSource: Path,
        tmpPrefsDb: Path,
        tmpPerformanceDb: Path,
        tmpBufferBloatDb: Path,
        requireBufferBloat: Boolean,
    ): Boolean {
        Files.newInputStream(importSource).use { input ->
            ZipInputStream(input).use { zip ->
                var prefsExtracted = false
                var performanceExtracted = false
                var bufferBloatExtracted = false
                try {
                    var entry = zip.nextEntry
                    while (entry != null) {
                        when (entry.name) {
                            "performance.db" -> performanceExtracted = zip.extractDBFromZip(tmpPerformanceDb, "performance")
                            "settings.db" -> prefsExtracted = zip.extractDBFromZip(tmpPrefsDb, "preferences")
                            "bufferbloat.db" -> bufferBloatExtracted = zip.extractDBFromZip(tmpBufferBloatDb, "bufferbloat")
                        }
                        // Stop reading as soon as all required databases are extracted
                        if (!requireBufferBloat && prefsExtracted && performanceExtracted ||
                            requireBufferBloat && prefsExtracted && performanceExtracted && bufferBloatExtracted
                        ) {
                            break
                        }
                        entry = zip.nextEntry
                    }
                    zip.closeEntry()
                } catch (e: ZipException) {
                    logger.error("Couldn't extract all data from '$importSource'.")
                    return false
                }
                // A missing entry and a failed copy both lead here and both abort the import.
                if (!requireBufferBloat && (!prefsExtracted || !performanceExtracted)) {
                    logger.error("Not all required data could be extracted! Aborting import process.")
                    return false
                }
                if (requireBufferBloat && (!prefsExtracted || !performanceExtracted || !bufferBloatExtracted)) {
                    logger.error("Not all required data could be extracted! Aborting import process.")
                    return false
                }
            }
        }
        return true
    }

    /**
     * Returns `true` if the file was extracted correctly.
     */
    private fun ZipInputStream.extractDBFromZip(tmpDb: Path, which: String): Boolean {
        try {
            // Reading from a ZipInputStream ends at the end of the current entry, so this copies
            // only that entry's bytes. REPLACE_EXISTING is needed because the target file may
            // already exist, and without it the copy would fail. A repeated entry name overwrites
            // the earlier copy, and its flag shows only the last attempt.
            Files.copy(this, tmpDb, StandardCopyOption.REPLACE_EXISTING)
            return true
        } catch (e: Exception) {
            logger.error("Couldn't extract $which DB or resulting file not a valid database.")
        }
        return false
    }

    /**
     * Gets a data source for this path and logs an error if it couldn't open the DB.
     */
    private fun Path.getDataSource(): DataSource? {
        // Returns null rather than throwing, so callers must handle a database that could not be
        // opened.
        try {
            val dataSource = ConnectionManager.tryInitDataSource(this)
            logger.debug(Supplier { "Opened connection to DB $this." })
            return dataSource
        } catch (e: Exception) {
            logger.error("Couldn't open database to import data from at $this! Reason: ${e.message}", e)
        }
        return null
    }

    private fun DataSource.getResultCount(type: MeasurementType): Long {
        // count(*) always returns one row, so -1 means the connection or statement could not be
        // obtained.
        return connection?.use { connection ->
            connection.createStatement()?.use { statement ->
                val query = when (type) {
                    MeasurementType.PERFORMANCE -> "SELECT count(*) FROM results r"
                    MeasurementType.BUFFER_BLOAT -> "SELECT count(*) FROM bufferbloat_results r"
                }
                statement.executeQuery(query).use { rs ->
                    if (rs.next()) {
                        rs.getLong(1)
                    } else {
                        -1L
                    }
                }
            }
        } ?: -1L
    }

    private fun getLocalMaxSeriesAndMeasurements(type: MeasurementType): Pair<Long, Long> {
        val connection = when (type) {
            MeasurementType.PERFORMANCE -> ConnectionManager.getResultsConnection()
            MeasurementType.BUFFER_BLOAT -> ConnectionManager.getBufferBloatConnection()
        }
        return connection.getMaxSeriesAndMeasurements(type)
    }

    private fun Connection?.getMaxSeriesAndMeasurements(type: MeasurementType): Pair<Long, Long> {
        // This closes the connection it is given. Callers must not reuse it afterwards.
        return this?.use {
            it.createStatement()?.use { statement ->
                val query = when (type) {
                    MeasurementType.PERFORMANCE -> "SELECT s_id, max(m_id) FROM results WHERE s_id = (SELECT max(s_id) FROM results)"
                    MeasurementType.BUFFER_BLOAT -> "SELECT s_id, max(m_id) FROM bufferbloat_results WHERE s_id = (SELECT max(s_id) FROM bufferbloat_results)"
                }
                statement.executeQuery(query).use { resultSet ->
                    if (resultSet.next()) {
                        resultSet.getLong(1) to resultSet.getLong(2)
                    } else {
                        // With no connection or no row, the result is series 1 with measurement 0.
                        1L to 0L
                    }
                }
            }
        } ?: (1L to 0L)
    }

    private fun DataSource.getUserId(): Long? {
        // If the preference row or the connection is missing, the local settings.userId is used.
        return connection?.use {
            it.createStatement()?.use { statement ->
                statement.executeQuery("SELECT pref FROM preferences p WHERE name = 'UserId'").use { resultSet ->
                    if (resultSet.next()) {
                        resultSet.getLong(1)
                    } else {
                        settings.userId
                    }
                }
            }
        } ?: settings.userId
    }

}
