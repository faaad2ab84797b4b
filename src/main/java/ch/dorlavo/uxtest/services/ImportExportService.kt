/*
 * Moves the app's measurement data into and out of archives with the uxe extension, and can
 * restart or stop the app after an import. Export writes a JSON metadata entry, then the settings,
 * performance and bufferbloat database files from the .dorlavo/performance folder under the user's
 * home, into a zip named after the current time. Import can first validate the archive, then
 * extracts the databases into temporary files, opens them as data sources and, for each
 * measurement type, either copies the files over the local ones or copies rows into the local
 * databases through ConnectionManager. After copying rows it resets the series counters through
 * SettingsService, and it deletes the temporary files on normal and early-return paths.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.library.desktop.core.util.asVersionIsLargerOrEqualTo
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.fireProcess
import ch.dorlavo.performanceapplet.fx.db.PerformanceDAO
import ch.dorlavo.performanceapplet.fx.db.jdbc.ConnectionManager
import ch.dorlavo.performanceapplet.fx.db.jdbc.ConnectionManager.getBufferBloatConnection
import ch.dorlavo.performanceapplet.fx.db.jdbc.ConnectionManager.getResultsConnection
import ch.dorlavo.speedtest.library.utils.os.SystemDetection
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.BufferBloatSettings
import ch.dorlavo.uxtest.utils.Constants
import ch.dorlavo.uxtest.utils.createDefaultObjectMapper
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.sql.Connection
import java.sql.ResultSet
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.sql.DataSource
import kotlin.coroutines.CoroutineContext
import kotlin.io.path.createDirectories
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.outputStream
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tools.jackson.databind.json.JsonMapper

/**
 * Runs as a coroutine scope on the given context, Dispatchers.Default unless told otherwise;
 * uiDispatcher is used only to schedule the final exitProcess in restartApp, so tests can pass
 * their own dispatchers.
 */
class ImportExportService(
    override val coroutineContext: CoroutineContext = Dispatchers.Default,
    private val uiDispatcher: CoroutineDispatcher = Dispatchers.JavaFx
) : CoroutineScope, KoinComponent {

    /**
     * SQL statements, archive entry names and formatting settings shared by the export and import
     * code.
     */
    companion object {
        private const val GET_USER_ID = "SELECT pref FROM preferences p WHERE name = 'UserId'"
        /**
         * Picks the highest series id and the highest measurement id within that series, which
         * tells where the next imported or new series may start.
         */
        private const val GET_PERFORMANCE_MAX_SERIES_AND_TEST_ID = "SELECT s_id, max(m_id) FROM results WHERE s_id = (SELECT max(s_id) FROM results)"
        private const val GET_BUFFER_BLOAT_MAX_SERIES_AND_TEST_ID = "SELECT s_id, max(m_id) FROM bufferbloat_results WHERE s_id = (SELECT max(s_id) FROM bufferbloat_results)"

        private const val COUNT_PERFORMANCE_RESULTS = "SELECT count(*) FROM results r"
        private const val COUNT_BUFFER_BLOAT_RESULTS = "SELECT count(*) FROM bufferbloat_results r"

        private const val SELECT_PERFORMANCE_RESULTS = "SELECT * FROM results"
        private const val SELECT_BUFFER_BLOAT_RESULTS = "SELECT * FROM bufferbloat_results"

        /**
         * Column order here must match the setLong indexes in insertResult: date is 1, s_id is 2,
         * and so on up to rtt_avg at 9.
         */
        private const val INSERT_PERFORMANCE_RESULT = "INSERT INTO results (date, s_id, m_id, d_max, d_avg, u_max, u_avg, rtt_min, rtt_avg) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
        private const val INSERT_BUFFER_BLOAT_RESULT = "INSERT INTO bufferbloat_results (date, s_id, m_id, type, https, settings) VALUES (?, ?, ?, ?, ?, ?)"

        private const val SELECT_PERFORMANCE_MAX_RESULT_ID = "SELECT MAX(id) FROM results r"
        private const val SELECT_BUFFER_BLOAT_MAX_RESULT_ID = "SELECT MAX(id) FROM bufferbloat_results r"

        private const val SELECT_PERFORMANCE_DETAILS_FROM_RESULT = "SELECT * FROM result_details WHERE id = ?"
        private const val SELECT_BUFFER_BLOAT_DETAILS_FROM_RESULT = "SELECT * FROM bufferbloat_details WHERE id = ?"

        private const val INSERT_PERFORMANCE_RESULT_DETAIL = "INSERT INTO result_details (id, name, type, value) VALUES (?, ?, ?, ?)"
        private const val INSERT_BUFFER_BLOAT_RESULT_DETAIL = "INSERT INTO bufferbloat_details (id, name, type, value) VALUES (?, ?, ?, ?)"

        /**
         * Gives file names with second resolution, so a second export within the same second
         * builds the same name and is refused by the existence check in export.
         */
        private const val DATE_TIME_FORMAT = "yyyyMMdd_HHmmss"
        private val DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)

        /**
         * needBufferBloat compares an archive's app version against this value to decide whether
         * the archive must also carry a bufferbloat database.
         */
        private val bufferBloatRequiresVersion: String = "2.2.0"

        private const val EXTENSION_IM_EXPORT_ZIP = "uxe"

        /**
         * Entry names inside the archive; validate, getMetadata and extractDBs match entries by
         * these exact names, so a rename here must be made there too.
         */
        private const val METADATA_FILE_NAME = "metadata.json"
        private const val SETTINGS_DB_FILE_NAME = "settings.db"
        private const val PERFORMANCE_DB_FILE_NAME = "performance.db"
        private const val BUFFER_BLOAT_DB_FILE_NAME = "bufferbloat.db"
    }

    /**
     * The logger is created on first use; the injected fields below are resolved lazily by Koin
     * the first time they are read.
     */
    private val logger: Logger by lazy { createLogger() }
    private val version: VersionInfoData by inject()
    private val settings: AppSettings by inject()
    private val bufferBloatSettings: BufferBloatSettings by inject()

    /**
     * performanceDao is only used to write the imported user id; the two DB services only supply
     * result counts for the export metadata.
     */
    private val performanceDao: PerformanceDAO by inject()
    private val performanceDb: PerformanceDBService by inject()
    private val bufferBloatDb: BufferBloatDBService by inject()
    private val settingsService: SettingsService by inject()

    private val mapper: JsonMapper by lazy { createDefaultObjectMapper() }

    /**
     * Falls back to the working directory "." when the user.home property is missing, so every
     * derived data path then points below the working directory.
     */
    private val userHome: String by lazy { System.getProperty("user.home", ".") }



    // Packs the export metadata and the database files into a zip archive inside the target directory.
    suspend fun export(exportTarget: Path, note: String? = null): Path? {

        // A missing target is created with all its parent folders, while an existing regular file
        // in its place aborts the export, because the archive must be created inside a directory.
        if (!exportTarget.isDirectory()) {
            if (exportTarget.isRegularFile()) {
                logger.warn("The export target needs to be a directory! Aborting export.")
                return null
            } else {
                try {
                    exportTarget.createDirectories()
                } catch (e: Exception) {
                    logger.error("Couldn't create target directory structure! Reason: ${e.message}", e)
                    return null
                }
            }
        }

        // All three local database files must exist, otherwise the export returns null without
        // logging anything.
        val settingsDbFileExists = dbFileExists(SETTINGS_DB_FILE_NAME)
        val performanceDbFileExists = dbFileExists(PERFORMANCE_DB_FILE_NAME)
        val bufferBloatDbFileExists = dbFileExists(BUFFER_BLOAT_DB_FILE_NAME)

        if (!settingsDbFileExists || !performanceDbFileExists || !bufferBloatDbFileExists) {
            return null
        }

        // Same folder that dbFileExists checked, built from userHome, so the existence check and
        // the copy below refer to the same files.
        val dorlavoPath = Paths.get(userHome).resolve(".dorlavo")
        val perfPath = dorlavoPath.resolve("performance")

        val settingsDbPath = perfPath.resolve(SETTINGS_DB_FILE_NAME)
        val performanceDbPath = perfPath.resolve(PERFORMANCE_DB_FILE_NAME)
        val bufferBloatDbPath = perfPath.resolve(BUFFER_BLOAT_DB_FILE_NAME)

        // The metadata is serialised into a temporary file first so it can be streamed into the
        // zip with Files.copy like the database files; every later exit path deletes it.
        val metaTempFile = createTempFile("metadata_", ".json")

        try {
            val exportDate = Date()
            val userId = settings.userId
            val appVersion = version.appVersion
            val appRevision = version.appRevision
            // The performance section holds the current series and test counters together with the
            // number of stored results; the bufferbloat section below does the same for its own
            // counters.
            val performanceExportData = ExportDataPerformance(
                settings.performanceSeriesId,
                settings.performanceTestId,
                performanceDb.countResults(all = true)
            )
            val bufferRbloatExportData = ExportDataBufferBloat(
                bufferBloatSettings.series,
                bufferBloatSettings.measurement,
                bufferBloatDb.countResults(all = true)
            )

            // The top-level fields repeat the performance series, test id and result count;
            // getResults falls back to the top-level count when an archive's metadata has no
            // performance section.
            val exportMetadata = ExportMetadata(
                exportDate,
                userId,
                appVersion,
                appRevision,
                note,
                performanceExportData,
                bufferRbloatExportData,
                settings.performanceSeriesId,
                settings.performanceTestId,
                performanceDb.countResults(all = true)
            )

            // Any failure while collecting counts or writing the JSON removes the temporary file
            // and makes the export return null.
            mapper.writeValue(metaTempFile.toFile(), exportMetadata)
        } catch (e: Exception) {
            metaTempFile.removeTempFile()
            logger.error("Couldn't create export metadata! Reason: ${e.message}", e)
            return null
        }

        // Example: an export started at second 15 of minute 45 at hour 15 gets a name of the form
        // dorlavo_ux_export_ followed by eight date digits, an underscore, 154515, then .uxe.
        val exportFile: Path = exportTarget.resolve(
            "dorlavo_ux_export_${LocalDateTime.now().format(DATE_TIME_FORMATTER)}" +
                    ".$EXTENSION_IM_EXPORT_ZIP"
        )

        // An existing archive is never overwritten; the export stops and returns null instead.
        if (exportFile.isRegularFile()) {
            metaTempFile.removeTempFile()
            logger.warn("An export file with the name already exists! Aborting export.")
            return null
        }

        try {
            // Metadata is written as the first entry, so getMetadata usually finds it without
            // reading past the first entry; putNextEntry closes the previous entry before opening
            // the next one.
            exportFile.outputStream().use { str ->
                ZipOutputStream(str).use { zip ->
                    zip.putNextEntry(ZipEntry(METADATA_FILE_NAME))
                    // Files.copy streams the whole file into the currently open zip entry; the
                    // stream is not closed by it, so the following putNextEntry calls keep writing
                    // into the same archive.
                    Files.copy(metaTempFile, zip)
                    zip.putNextEntry(ZipEntry(SETTINGS_DB_FILE_NAME))
                    Files.copy(settingsDbPath, zip)
                    zip.putNextEntry(ZipEntry(PERFORMANCE_DB_FILE_NAME))
                    Files.copy(performanceDbPath, zip)
                    zip.putNextEntry(ZipEntry(BUFFER_BLOAT_DB_FILE_NAME))
                    Files.copy(bufferBloatDbPath, zip)
                }
            }
        } catch (e: Exception) {
            // A failure part way through leaves whatever was already written at exportFile in
            // place; only the temporary metadata file is removed here.
            metaTempFile.removeTempFile()
            logger.error("Couldn't create export file! Reason: ${e.message}", e)
            return null
        }

        // On success the temporary metadata file is deleted and the path of the new archive is
        // returned.
        metaTempFile.removeTempFile()

        return exportFile
    }



    @Throws(
        InvalidFile::class,
        MissingMetadata::class,
        InvalidMetadata::class,
        MissingDatabase::class,
        InvalidDatabase::class
    )
    /**
     * Reads every entry of the archive once, copying each recognised entry into its own temporary
     * file to prove that the metadata parses and that each database opens. Unrecognised entries
     * are skipped. Problems are reported by throwing: InvalidFile for a wrong path, extension or
     * broken zip, InvalidMetadata or InvalidDatabase for entries that fail, and MissingMetadata or
     * MissingDatabase for absent entries. Returning normally means the archive passed.
     */
    suspend fun validate(importSource: Path, requireBufferBloat: Boolean = false) {
        // Starts from the caller's requirement and may be raised, never lowered, once the metadata
        // is read.
        var needBufferBloat: Boolean = requireBufferBloat
        validateFileAndRethrow(importSource)
        openInputStreamOrRethrow(importSource).use { inStream ->
            toZipInputStreamOrRethrow(inStream, importSource).use { zip ->
                var hasMetadata = false;
                var hasPrefs = false;
                var hasPerformance = false
                var hasBufferBloat = false
                // All four temporary files exist before the loop and are removed in the finally
                // block, whether the scan succeeds or throws.
                val tmpMetadata: Path = createTempFile("tmp_metadata_", ".json")
                val tmpPrefsDb: Path = createTempFile("tmp_prefs_", ".db")
                val tmpPerformanceDb: Path = createTempFile("tmp_performance_", ".db")
                val tmpBufferBloatDb: Path = createTempFile("tmp_bufferbloat_", ".db")
                try {
                    var entry: ZipEntry? = zip.nextEntry
                    while (entry != null) {
                        // The flags only ever turn true, so a duplicated entry name does no harm;
                        // a later copy of the same entry just replaces the temporary file.
                        hasMetadata = hasMetadata || "metadata.json" == entry.name
                        hasPrefs = hasPrefs || "settings.db" == entry.name
                        hasPerformance = hasPerformance || "performance.db" == entry.name
                        hasBufferBloat = hasBufferBloat || "bufferbloat.db" == entry.name

                        when (entry.name) {
                            "metadata.json" -> {
                                try {
                                    // Copying from the ZipInputStream reads only up to the end of
                                    // the current entry, which is why one stream can feed each
                                    // temporary file in turn.
                                    Files.copy(zip, tmpMetadata, StandardCopyOption.REPLACE_EXISTING)
                                    val metadata: ExportMetadata = mapper.readValue(
                                        tmpMetadata.toFile(), ExportMetadata::class.java
                                    )
                                    // This exception is caught right below, so an archive without
                                    // an app version gets the same generic parse message as
                                    // malformed JSON.
                                    if (metadata.appVersion == null) throw InvalidMetadata("Metadata is missing App Version data!")
                                    // Metadata from a version at or above the required one, or
                                    // with a bufferbloat section, makes the bufferbloat database
                                    // mandatory for this archive.
                                    needBufferBloat = requireBufferBloat || metadata.needBufferBloat()
                                } catch (e: Exception) {
                                    throw InvalidMetadata("Couldn't parse metadata from import file.")
                                }
                            }

                            "settings.db" -> {
                                tryToCopyAndInitDatabaseOrRethrow(
                                    zip, tmpPrefsDb, "Couldn't extract preference DB or resulting file not a valid database."
                                )
                            }

                            "performance.db" -> {
                                tryToCopyAndInitDatabaseOrRethrow(
                                    zip, tmpPerformanceDb, "Couldn't extract performance DB or resulting file not a valid database."
                                )
                            }

                            "bufferbloat.db" -> {
                                tryToCopyAndInitDatabaseOrRethrow(
                                    zip, tmpBufferBloatDb, "Couldn't extract bufferbloat DB or resulting file not a valid database."
                                )
                            }
                        }
                        entry = zip.nextEntry
                    }
                    // Only a ZipException becomes InvalidFile here; InvalidMetadata and
                    // InvalidDatabase thrown inside the loop pass through unchanged after the
                    // finally block has run.
                    zip.closeEntry()
                } catch (e: ZipException) {
                    throw InvalidFile("Couldn't extract all data from '$importSource'.")
                } finally {
                    // cleanup tmp files
                    Files.deleteIfExists(tmpMetadata)
                    Files.deleteIfExists(tmpPrefsDb)
                    Files.deleteIfExists(tmpPerformanceDb)
                    Files.deleteIfExists(tmpBufferBloatDb)
                }
                // Checked in this order, so an archive missing both metadata and a database
                // reports the metadata first. A missing bufferbloat database only fails when it is
                // required; otherwise it is just logged.
                if (!hasMetadata) throw MissingMetadata("'$importSource' is missing it's metadata!")
                if (!hasPrefs || !hasPerformance) throw MissingDatabase("'$importSource' is missing at least one database!")
                if (needBufferBloat && !hasBufferBloat) throw MissingDatabase("'$importSource' is missing the bufferbloat database!")
                if (!hasBufferBloat) logger.warn("Old App version without bufferbloat DB detected!")
            }
        }
    }

    @Throws(InvalidFile::class)
    private fun validateFileAndRethrow(path: Path) {
        // Path.extension is the text after the last dot and is compared case-sensitively, so a
        // file ending in .UXE is rejected.
        if (!path.isRegularFile()) throw InvalidFile("'$path' is not a regular file to import.")
        if (path.extension != "uxe") throw InvalidFile("Can't import '$path': expected a file ending with '.uxe'.")
    }

    @Throws(InvalidFile::class)
    private fun openInputStreamOrRethrow(path: Path): InputStream {
        return try {
            // Only IOException is translated; other runtime failures from opening the file pass
            // through to the caller.
            Files.newInputStream(path)
        } catch (e: IOException) {
            throw InvalidFile("Couldn't properly open '$path'.")
        }
    }

    @Throws(InvalidFile::class)
    private fun toZipInputStreamOrRethrow(input: InputStream, path: Path): ZipInputStream {
        return try {
            // The constructor only wraps the stream, so a file that is not a zip is reported
            // later, when the first entry is read, as a ZipException.
            ZipInputStream(input)
        } catch (e: Exception) {
            throw InvalidFile("Couldn't properly open '$path'.")
        }
    }

    @Throws(InvalidDatabase::class)
    private fun tryToCopyAndInitDatabaseOrRethrow(zip: ZipInputStream, tmpDB: Path, failMessage: String) {
        try {
            // The entry is copied first, and then ConnectionManager.tryInitDataSource must succeed
            // on the copy; either failure becomes InvalidDatabase with the caller's message, and
            // the original cause is dropped.
            Files.copy(zip, tmpDB, StandardCopyOption.REPLACE_EXISTING)
            ConnectionManager.tryInitDataSource(tmpDB)
        } catch (e: Exception) {
            throw InvalidDatabase(failMessage)
        }
    }

    /**
     * Reads the metadata of an export file.
     *
     * @param importSource The path to the ZIP file with the export data.
     * @param validate Whether to validate the whole file first.
     * @return the [ExportMetadata] of the file, or null if none could be read
     */
    @Throws(
        InvalidFile::class,
        MissingMetadata::class,
        InvalidMetadata::class,
        MissingDatabase::class,
        InvalidDatabase::class
    )
    /**
     * Without validate, only the metadata entry is read and the file's extension is not checked. A
     * missing entry or a broken zip gives null, the zip case being logged, while metadata that
     * fails to parse throws InvalidMetadata.
     */
    suspend fun getMetadata(importSource: Path, validate: Boolean = false): ExportMetadata? {
        if (validate) validateOrRethrow(importSource)
        Files.newInputStream(importSource).use { inStream ->
            ZipInputStream(inStream).use { zip ->
                val tmpMetadata: Path = Files.createTempFile("tmp_metadata_", ".json")
                try {
                    var metadata: ExportMetadata? = null
                    var entry: ZipEntry? = zip.nextEntry
                    while (entry != null) {
                        if ("metadata.json" == entry.name) {
                            try {
                                Files.copy(zip, tmpMetadata, StandardCopyOption.REPLACE_EXISTING)
                                metadata = mapper.readValue(
                                    tmpMetadata.toFile(), ExportMetadata::class.java
                                )
                            } catch (e: Exception) {
                                throw InvalidMetadata("Couldn't parse metadata from import file.")
                            }
                        }
                        // Stops at the first metadata entry that parsed, so later entries are
                        // never read.
                        if (metadata != null) break
                        entry = zip.nextEntry
                    }

                    zip.closeEntry()
                    if (metadata != null) return metadata
                } catch (e: ZipException) {
                    logger.error("Couldn't extract all data from '$importSource'.")
                } finally {
                    // cleanup tmp files
                    Files.deleteIfExists(tmpMetadata)
                }
            }
        }
        return null
    }

    @Throws(
        InvalidFile::class,
        MissingMetadata::class,
        InvalidMetadata::class,
        MissingDatabase::class,
        InvalidDatabase::class
    )
    /**
     * Adds a log line with the stack trace and rethrows the same exception, so callers still see
     * the precise validation error type.
     */
    private suspend fun validateOrRethrow(path: Path) {
        try {
            validate(path)
        } catch (e: Exception) {
            logger.error("Validation failed for import file '$path'!", e)
            throw e
        }
    }



    /**
     * Import entry point: checks the source, extracts the three databases into temporary files,
     * counts the results and runs the import per measurement type.
     */
    @Throws(InvalidFile::class, MissingMetadata::class, InvalidMetadata::class, MissingDatabase::class, InvalidDatabase::class)
    suspend fun import(
        importSource: Path,
        metadata: ExportMetadata,
        strategy: ImportStrategy,
        validate: Boolean,
        dryRun: Boolean,
        onProgress: suspend (Long, Long) -> Unit
    ): Boolean {
        // Validation is optional here because callers may already have validated the archive, for
        // example through getMetadata with validate set.
        if (validate) {
            validateOrRethrow(importSource)
        }

        // Whether bufferbloat data is imported follows from the metadata passed in, not from what
        // the archive actually contains; extractDBs then requires the file when this is true.
        val requireBufferBloat = metadata.needBufferBloat()
        val tmpPrefsDb = createTempFile("tmp_prefs_", ".db")
        val tmpPerformanceDb = createTempFile("tmp_performance_", ".db")
        val tmpBufferBloatDb = createTempFile("tmp_bufferbloat_", ".db")
        if (!extractDBs(importSource, tmpPrefsDb!!, tmpPerformanceDb!!, tmpBufferBloatDb!!, requireBufferBloat)) {
            cleanUp(tmpPrefsDb, tmpPerformanceDb, tmpBufferBloatDb)
            return false
        }

        // Each database must open as a data source; on the first failure all three temporary files
        // are removed and the import reports false.
        val importDBPrefs = tmpPrefsDb.getDataSource() ?: run {
            cleanUp(tmpPrefsDb, tmpPerformanceDb, tmpBufferBloatDb)
            return false
        }
        val importDBPerformance = tmpPerformanceDb.getDataSource() ?: run {
            cleanUp(tmpPrefsDb, tmpPerformanceDb, tmpBufferBloatDb)
            return false
        }
        val importDBBufferBloat = tmpBufferBloatDb.getDataSource() ?: run {
            cleanUp(tmpPrefsDb, tmpPerformanceDb, tmpBufferBloatDb)
            return false
        }

        // progress
        val allResultCount = getResults(MeasurementType.PERFORMANCE, metadata, importDBPerformance) +
                (if (requireBufferBloat) getResults(MeasurementType.BUFFER_BLOAT, metadata, importDBBufferBloat) else 0L)
        // Reports the start with zero done, before any copying begins.
        onProgress(0, allResultCount)

        // Counts the imported rows that are absent locally or differ in date, summed over all
        // series; only MERGE_SAME_USER_ID uses it as its progress total.
        val allMissingResultCount = findNonMatchingItems(importDBPerformance, MeasurementType.PERFORMANCE).values.sumOf { it.size }.toLong() +
                (if (requireBufferBloat) findNonMatchingItems(importDBBufferBloat, MeasurementType.BUFFER_BLOAT).values.sumOf { it.size }.toLong() else 0L)

        val commonDBPath = Paths.get(userHome).resolve(".dorlavo").resolve("performance")
        var resultCount = 0L
        // Performance data is always imported; its mapping includes settings.db, so
        // OVERWRITE_COMPLETELY also replaces the local settings file during this call.
        resultCount = importByTypeWithSeriesAndMeasurements(
            type = MeasurementType.PERFORMANCE,
            dsData = importDBPerformance,
            dsPrefs = importDBPrefs,
            strategy = strategy,
            currentProgress = resultCount,
            allResultCount = allResultCount,
            allMissingResultCount = allMissingResultCount,
            tmpDbPathsMapping = mapOf("settings.db" to tmpPrefsDb, "performance.db" to tmpPerformanceDb),
            commonDBPath = commonDBPath!!,
            dryRun = dryRun,
            onProgress = onProgress
        )

        // Bufferbloat data is imported second, continuing the progress count from where the
        // performance import ended.
        if (requireBufferBloat) {
            importByTypeWithSeriesAndMeasurements(
                type = MeasurementType.BUFFER_BLOAT,
                dsData = importDBBufferBloat,
                dsPrefs = importDBPrefs,
                strategy = strategy,
                currentProgress = resultCount,
                allResultCount = allResultCount,
                allMissingResultCount = allMissingResultCount,
                tmpDbPathsMapping = mapOf("bufferbloat.db" to tmpBufferBloatDb),
                commonDBPath = commonDBPath!!,
                dryRun = dryRun,
                onProgress = onProgress
            )
        }

        // The temporary files are deleted only once both imports have finished, since the data
        // sources read from them until then.
        cleanUp(tmpPrefsDb, tmpPerformanceDb, tmpBufferBloatDb)
        return true
    }

    /**
     * Returns true when the version check passes or the metadata has a bufferbloat section. A
     * version starting with "dev" skips the version check entirely, so for such archives only the
     * presence of the bufferbloat section decides.
     */
    private fun ExportMetadata.needBufferBloat(): Boolean {
        return when {
            appVersion != null && !appVersion.startsWith("dev")
                    && asVersionIsLargerOrEqualTo(appVersion, bufferBloatRequiresVersion) -> true
            bufferBloat != null -> true
            else -> false
        }
    }

    private fun createTempFile(prefix: String, suffix: String) =
        Files.createTempFile(prefix, suffix)

    /**
     * Number of results to import: taken from the metadata when it holds one,
     * otherwise counted in the database.
     */
    private fun getResults(type: MeasurementType, metadata: ExportMetadata, ds: DataSource): Long {
        // The type name is used only in the log messages.
        val typeName = when(type) {
            MeasurementType.PERFORMANCE -> "performance"
            MeasurementType.BUFFER_BLOAT -> "bufferbloat"
        }

        val fromMetadata = when(type) {
            // For performance, the count in the performance section wins, then the top-level
            // count; for bufferbloat, only its section's count is used. Example: a section count
            // of 40 returns 40 without querying the database.
            MeasurementType.PERFORMANCE -> metadata.performance?.numberOfResults?.toLong() ?: metadata.numberOfResults?.toLong()
            MeasurementType.BUFFER_BLOAT -> metadata.bufferBloat?.numberOfResults?.toLong()
        }
        val metadataHasCount = fromMetadata != null

        // Without a count in the metadata, the result table is counted, which gives -1 when no
        // connection or row is available.
        val count: Long = fromMetadata ?: ds.getResultCount(type)

        logger.debug(Supplier {
            "There will be $count $typeName results in the " +
                    "database to import${if (metadataHasCount) " (from metadata)" else ""}."
        })

        // The database is counted here every time, even when the metadata supplied the number, so
        // the log shows both values.
        val dbCountMessage = "Results count from $typeName DB to import: ${ds.getResultCount(type)}"
        logger.debug(Supplier { dbCountMessage })

        return count
    }


    /**
     * Handles the import of measurements from a datasource given a strategy.
     * Read the method code docs for more details.
     * @param type the type of measurement for the import
     * @param dsData the import datasource from only the data db
     * @param dsPrefs the import datasource from the prefs db. Only needed for [ImportStrategy.USE_IMPORTED_USER_ID].
     * @param strategy the import strategy to use
     * @param currentProgress the current progress.
     * @param allResultCount the number of all results from the import.
     * @param allMissingResultCount the number of all missing results from the import. For [ImportStrategy.MERGE_SAME_USER_ID] only.
     * @param tmpDbPathsMapping the mapping of some strings and tmp db paths
     * @param commonDBPath the app db dir path
     * @param dryRun indicates if this is a dry run
     * @param onProgress the callback
     * @return the new currentProgress
     */
    private suspend fun importByTypeWithSeriesAndMeasurements(
        type: MeasurementType,
        dsData: DataSource,
        dsPrefs: DataSource,
        strategy: ImportStrategy,
        currentProgress: Long,
        allResultCount: Long,
        allMissingResultCount: Long,
        tmpDbPathsMapping: Map<String, Path>,
        commonDBPath: Path,
        dryRun: Boolean,
        onProgress: suspend (Long, Long) -> Unit,
    ): Long {
        // The label is used only in log messages.
        val str =
            when (type) {
                MeasurementType.PERFORMANCE -> "performance"
                MeasurementType.BUFFER_BLOAT -> "bufferbloat"
            }
        // Local and imported maxima are read before anything is copied; the local series becomes
        // the offset added to every imported series id.
        val (cSeries, cMeasurement) = getLocalMaxSeriesAndMeasurements(type)
        logger.debug("The last $str series and measurement from the current database are $cSeries and $cMeasurement.")

        val (iSeries, iMeasurement) = dsData.connection.getMaxSeriesAndMeasurements(type)
        logger.debug("The last $str series and measurement from the database to import are $iSeries and $iMeasurement.")

        /*
        Depending on the strategy, the current results are fully or partly overwritten by the imported results.
        OVERWRITE_COMPLETELY
            Replaces the whole application database file with the imported one. Simple file copy.

        USE_CURRENT_USER_ID
            Imports the whole timelines of measurements, but uses the user id of the current device.

        USE_IMPORTED_USER_ID
            Imports the whole timelines of measurements and uses the user id from the imported database.

        MERGE_SAME_USER_ID
            Imports measurements without duplicates. I.e. it tries to merge both databases as best as it can.
        */

        return when (strategy) {
            // Copies each temporary database file over the file of the same name in commonDBPath,
            // which replaces all existing local data of that type. Progress jumps straight to the
            // full count, and the full count is returned as the new progress.
            ImportStrategy.OVERWRITE_COMPLETELY -> {
                tmpDbPathsMapping.forEach { (dbName, tmpDb) ->
                    val dbTarget = commonDBPath.resolve(dbName)
                    if (!dryRun) {
                        Files.copy(
                            tmpDb,
                            dbTarget,
                            StandardCopyOption.REPLACE_EXISTING,
                        )
                    } else {
                        logger.debug("Would copy $tmpDb to $dbTarget.")
                    }
                }
                onProgress(allResultCount, allResultCount)
                allResultCount
            }
            // Appends every imported row with its series shifted by the local maximum. Example: a
            // local last series of 5 and an imported last series of 3 turn imported series 1, 2
            // and 3 into 6, 7 and 8, and the counters are reset to series 9 with measurement 0.
            ImportStrategy.USE_CURRENT_USER_ID -> {
                val newCurrentProgress =
                    dsData.copyResultsAndDetails(
                        type,
                        cSeries,
                        currentProgress,
                        allResultCount,
                        onProgress,
                        dryRun,
                    )
                val newSeries = cSeries + iSeries + 1
                if (!dryRun) {
                    logger.debug("The new $str series and measurement will be adjusted to $newSeries and 0.")
                    when (type) {
                        MeasurementType.PERFORMANCE -> settingsService.adjustPerformanceSeries(newSeries, 0)
                        MeasurementType.BUFFER_BLOAT -> settingsService.adjustBufferBloatSeries(newSeries, 0)
                    }
                } else {
                    logger.debug("Would adjust $str series and measurement to $newSeries and 0.")
                }
                newCurrentProgress
            }
            // Copies the rows exactly as USE_CURRENT_USER_ID does, and also replaces the stored
            // user id with the one from the imported preferences.
            ImportStrategy.USE_IMPORTED_USER_ID -> {
                val newCurrentProgress =
                    dsData.copyResultsAndDetails(
                        type,
                        cSeries,
                        currentProgress,
                        allResultCount,
                        onProgress,
                        dryRun,
                    )
                // Take the user id from the imported prefs database.
                val dsPrefsUserId = dsPrefs.getUserId()
                if (!dryRun) {
                    performanceDao.setPreference("UserId", dsPrefsUserId)
                } else {
                    logger.debug("Would replace current User-ID ${settings.userId} with $dsPrefsUserId.")
                }
                val newSeries = cSeries + iSeries + 1
                if (!dryRun) {
                    logger.debug("The new $str series and measurement will be adjusted to $newSeries and 0.")
                    when (type) {
                        MeasurementType.PERFORMANCE ->
                            settingsService.adjustPerformanceSeries(
                                newSeries,
                                0,
                            )
                        MeasurementType.BUFFER_BLOAT -> settingsService.adjustBufferBloatSeries(newSeries, 0)
                    }
                } else {
                    logger.debug("Would adjust $str series and measurement to $newSeries and 0.")
                }
                newCurrentProgress
            }
            // Copies only imported rows whose series and measurement pair is absent locally or has
            // a different date, keeping their series ids unchanged.
            ImportStrategy.MERGE_SAME_USER_ID -> {
                val newCurrentProgress =
                    dsData.copyMissingResultsAndDetails(
                        type,
                        currentProgress,
                        allMissingResultCount,
                        onProgress,
                        dryRun,
                    )
                if (!dryRun) {
                    // The local maximum is read again after merging, because merged rows can raise
                    // it. Example: a merged maximum series of 7 sets the counters to series 8 and
                    // measurement 0; a dry run skips this adjustment.
                    val (mergedSeries, mergedMeasurement) = getLocalMaxSeriesAndMeasurements(type)
                    logger.debug(
                        "The last $str series and measurement from the current database (after merging with the imported) " +
                            "are $mergedSeries and $mergedMeasurement.",
                    )
                    logger.debug(
                        "The new $str series and measurement will be adjusted to ${mergedSeries + 1} and 0.",
                    )
                    when (type) {
                        MeasurementType.PERFORMANCE ->
                            settingsService.adjustPerformanceSeries(
                                mergedSeries + 1,
                                0,
                            )
                        MeasurementType.BUFFER_BLOAT -> settingsService.adjustBufferBloatSeries(mergedSeries + 1, 0)
                    }
                } else {
                    logger.debug("Would adjust $str series and measurement after merging both databases.")
                }
                newCurrentProgress
            }
        }
    }


    /**
     * Read on each access, so it reflects Constants.isDevBuild at that moment.
     */
    val isDevBuild: Boolean
        get() = Constants.isDevBuild()

    /**
     * Runs the same three checks as restartApp without any side effects, so a caller can decide up
     * front whether to offer a restart or only a stop.
     */
    fun canRestart(): Boolean {

        if (isDevBuild) {
            logger.info("Support for restarting the development version is not available. Only stopping is supported.")
            return false
        }

        val executable = getAppExecutable()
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

    /**
     * Always ends the process. A new instance is started first only if the build is not a
     * development build, the executable exists and a platform command could be built; any failed
     * check only disables the restart.
     */
    fun restartApp() {
        var restart = true
        if (Constants.isDevBuild()) {
            logger.info("Support for restarting the development version is not available. Only stopping is supported.")
            restart = false
        }

        val executable = getAppExecutable()
        if (executable == null || !Files.isRegularFile(executable)) {
            logger.warn("We couldn't find the executable at $executable! Can't restart, but only stop the application.")
            restart = false
        }

        // A missing command yields an empty array, which the condition below treats as a reason
        // not to start anything.
        val openCommand = createRestartCommand() ?: run {
            logger.warn(
                "Couldn't create the command for the current platform (${SystemDetection.getSystemName()}). Only stopping the application",
            )
            restart = false
            emptyArray()
        }

        if (restart && openCommand.isNotEmpty()) {
            // Passes the command and a lambda that gives the executable's parent directory, or
            // null when the executable is unknown.
            fireProcess(openCommand) {
                executable?.parent?.toFile()
            }
        }
        // exitProcess is launched on the UI dispatcher, so this method returns before the process
        // ends; the handler logs any exception thrown by the launched block.
        CoroutineScope(uiDispatcher).launch(exceptionHandler(logger)) {
            exitProcess(0)
        }
    }

    private fun dbFileExists(dbFile: String): Boolean {
        // Resolves the same .dorlavo/performance folder under userHome that export copies from.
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
        // Copies the needed database entries into the given temporary files and reports false,
        // after logging, when the zip is broken or a required entry was not copied. Other I/O
        // errors from opening the file propagate to the caller.
        Files.newInputStream(importSource).use { input ->
            ZipInputStream(input).use { zip ->
                var prefsExtracted = false
                var performanceExtracted = false
                var bufferBloatExtracted = false
                try {
                    var entry = zip.nextEntry
                    while (entry != null) {
                        // The metadata entry and unknown entries are skipped; each known database
                        // entry sets its flag from the copy result, so a failed copy leaves it
                        // false.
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
                // After the loop, any required database that was never copied aborts the import.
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
        // Reports only whether copying the current entry succeeded; whether the file is a usable
        // database is checked later by getDataSource.
        try {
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
        try {
            // Opening the data source is the check that the extracted file is a database that
            // ConnectionManager accepts.
            val dataSource = ConnectionManager.tryInitDataSource(this)
            logger.debug(Supplier { "Opened connection to DB $this." })
            return dataSource
        } catch (e: Exception) {
            logger.error("Couldn't open database to import data from at $this! Reason: ${e.message}", e)
        }
        return null
    }

    /**
     * Returns the number of result rows of the given type, or -1 when no connection, statement or
     * row is available; the connection is closed after the query.
     */
    private fun DataSource.getResultCount(type: MeasurementType): Long {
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

    /**
     * Opens a fresh local connection for the type; getMaxSeriesAndMeasurements closes it after
     * reading.
     */
    private fun getLocalMaxSeriesAndMeasurements(type: MeasurementType): Pair<Long, Long> {
        val connection = when (type) {
            MeasurementType.PERFORMANCE -> ConnectionManager.getResultsConnection()
            MeasurementType.BUFFER_BLOAT -> ConnectionManager.getBufferBloatConnection()
        }
        return connection.getMaxSeriesAndMeasurements(type)
    }

    /**
     * Closes the connection it is called on. A missing connection, statement or row yields series
     * 1 with measurement 0; getLong reads a SQL NULL as 0.
     */
    private fun Connection?.getMaxSeriesAndMeasurements(type: MeasurementType): Pair<Long, Long> {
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
                        1L to 0L
                    }
                }
            }
        } ?: (1L to 0L)
    }

    /**
     * Returns the imported UserId preference, or the current device's user id when the row,
     * statement or connection is missing.
     */
    private fun DataSource.getUserId(): Long? {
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



    /**
     * Copies all results of the given type, together with their details, from this data source
     * into the current DB and reports the progress after each result. Returns the new progress.
     */
    private suspend fun DataSource.copyResultsAndDetails(
        type: MeasurementType, baseSeries: Long, currentProgress: Long, results: Long,
        onProgress: suspend (Long, Long) -> Unit, dryRun: Boolean
    ): Long {
        // Walks every row of the imported result table and, unless this is a dry run, inserts it
        // locally with its series shifted by baseSeries and then copies its details. Progress
        // rises by one per row before the callback, in dry runs as well. Details are read over the
        // same import connection while the row cursor is still open, and inserts go through
        // separate local connections.
        var currentProgress = currentProgress
        connection?.use { con ->
            con.createStatement()?.use { stmt ->
                val query = when (type) {
                    MeasurementType.PERFORMANCE -> "SELECT * FROM results"
                    MeasurementType.BUFFER_BLOAT -> "SELECT * FROM bufferbloat_results"
                }
                stmt.executeQuery(query)?.use { rs ->
                    while (rs.next()) {
                        currentProgress++
                        if (!dryRun) {
                            val newResultId = insertResult(rs, type, baseSeries)
                            val oldId = newResultId.first
                            val newId = newResultId.second

                            // Details are copied only when both the imported id and the new local
                            // id are known; otherwise the row is logged and skipped.
                            if (oldId != -1L && newId != -1L) {
                                val detailsQuery = when (type) {
                                    MeasurementType.PERFORMANCE -> "SELECT * FROM result_details WHERE id = ?"
                                    MeasurementType.BUFFER_BLOAT -> "SELECT * FROM bufferbloat_details WHERE id = ?"
                                }
                                con.prepareStatement(detailsQuery)?.use { readSt ->
                                    readSt.setLong(1, oldId)
                                    readSt.executeQuery()?.use { resD ->
                                        var counter = 0L
                                        while (resD.next()) {
                                            counter++
                                            if (insertDetails(resD, type, newId) < 1)
                                                logger.warn("Couldn't add a result detail from the imported DB to the current DB!")
                                        }
                                        logger.debug(Supplier { "Added $counter details." })
                                    }
                                }
                            } else {
                                logger.warn("Couldn't add a result from the imported DB to the current DB! Old ID = $oldId, new ID = $newId")
                            }
                        } else {
                            logger.debug(Supplier { "Would add result $currentProgress/$results." })
                        }
                        // The total passed on is the overall result count, so a performance import
                        // followed by a bufferbloat import shows one continuous progress.
                        onProgress(currentProgress, results)
                    }
                    if (!dryRun) {
                        logger.debug(Supplier { "Added $currentProgress/$results results." })
                    }
                }
            }
        }
        return currentProgress
    }


    /**
     * Opens a new local connection for each call, inserts one row from the imported cursor and
     * returns the imported row's first column paired with the largest local id read right after
     * the insert. Any missing connection or statement, or a failed insert, gives -1 for both.
     */
    private fun insertResult(
        rs: ResultSet,
        type: MeasurementType,
        baseSeries: Long
    ): Pair<Long, Long> {
        val id = run {
            (when (type) {
                MeasurementType.PERFORMANCE -> getResultsConnection()
                MeasurementType.BUFFER_BLOAT -> getBufferBloatConnection()
            })?.use { conn ->
                (when (type) {
                    MeasurementType.PERFORMANCE -> {
                        conn.prepareStatement(
                            "INSERT INTO results (date, s_id, m_id, d_max, d_avg, u_max, u_avg, rtt_min, rtt_avg) " +
                                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
                        )?.use { stmt ->
                            stmt.setLong(1, rs.getLong("date"))
                            // The series id is shifted by baseSeries; the measurement id and all
                            // values are copied as they are.
                            stmt.setLong(2, baseSeries + rs.getLong("s_id"))
                            stmt.setLong(3, rs.getLong("m_id"))
                            stmt.setLong(4, rs.getLong("d_max"))
                            stmt.setLong(5, rs.getLong("d_avg"))
                            stmt.setLong(6, rs.getLong("u_max"))
                            stmt.setLong(7, rs.getLong("u_avg"))
                            stmt.setLong(8, rs.getLong("rtt_min"))
                            stmt.setLong(9, rs.getLong("rtt_avg"))
                            stmt.executeUpdate()
                        }
                    }
                    MeasurementType.BUFFER_BLOAT -> {
                        conn.prepareStatement(
                            "INSERT INTO bufferbloat_results (date, s_id, m_id, type, https, settings) " +
                                    "VALUES (?, ?, ?, ?, ?, ?)"
                        )?.use { stmt ->
                            stmt.setLong(1, rs.getLong("date"))
                            stmt.setLong(2, baseSeries + rs.getLong("s_id"))
                            stmt.setLong(3, rs.getLong("m_id"))
                            stmt.setString(4, rs.getString("type"))
                            stmt.setInt(5, rs.getInt("https"))
                            stmt.setString(6, rs.getString("settings"))
                            stmt.executeUpdate()
                        }
                    }
                } ?: -1).let {
                    if (it < 1) {
                        logger.warn("Couldn't add a result from the imported DB to the current DB!")
                        -1L to -1L
                    } else {
                        // The first column of the imported row is used as its old id; the new id
                        // is taken as MAX(id) on the same connection that just made the insert.
                        rs.getLong(1) to (conn.createStatement()?.use { stmt ->
                            stmt.executeQuery(
                                when (type) {
                                    MeasurementType.PERFORMANCE -> "SELECT MAX(id) FROM results r"
                                    MeasurementType.BUFFER_BLOAT -> "SELECT MAX(id) FROM bufferbloat_results r"
                                }
                            )?.use { if (it.next()) it.getLong(1) else -1L }
                        } ?: -1L)
                    }
                }
            }
        }
        return id ?: (-1L to -1L)
    }

    /**
     * Inserts one detail row under the given result id on a new local connection and returns the
     * update count, or -1 when no connection or statement is available.
     */
    private fun insertDetails(
        rs: ResultSet,
        type: MeasurementType,
        id: Long
    ): Int {
        val res = run {
            (when (type) {
                MeasurementType.PERFORMANCE -> getResultsConnection()
                MeasurementType.BUFFER_BLOAT -> getBufferBloatConnection()
            })?.use { conn ->
                when (type) {
                    MeasurementType.PERFORMANCE -> {
                        conn.prepareStatement("INSERT INTO result_details (id, name, type, value) VALUES (?, ?, ?, ?)")
                            ?.use { stmt ->
                                stmt.setLong(1, id)
                                stmt.setString(2, rs.getString("name"))
                                stmt.setString(3, rs.getString("type"))
                                stmt.setString(4, rs.getString("value"))
                                stmt.executeUpdate()
                            }
                    }
                    MeasurementType.BUFFER_BLOAT -> {
                        conn.prepareStatement("INSERT INTO bufferbloat_details (id, name, type, value) VALUES (?, ?, ?, ?)")
                            ?.use { stmt ->
                                stmt.setLong(1, id)
                                stmt.setString(2, rs.getString("name"))
                                stmt.setString(3, rs.getString("type"))
                                stmt.setString(4, rs.getString("value"))
                                stmt.executeUpdate()
                            }
                    }
                }
            }
        }
        return res ?: -1
    }

    /**
     * Maps each imported series id to the measurement ids to merge. Both sides are first read into
     * maps from series to measurement to date, and an imported pair is chosen when the local side
     * lacks it or stores a different date. Example: local {1: {1: 100, 2: 200}} and imported {1:
     * {1: 100, 2: 250, 3: 300}, 2: {1: 400}} give {1: {2, 3}, 2: {1}}.
     */
    private fun findNonMatchingItems(dataSource: DataSource, type: MeasurementType): Map<Long, Set<Long>> {
        val currentMap = mutableMapOf<Long, MutableMap<Long, Long>>()
        val importedMap = mutableMapOf<Long, MutableMap<Long, Long>>()

        val toImport = mutableMapOf<Long, MutableSet<Long>>()

        run {
            (when (type) {
                MeasurementType.PERFORMANCE -> getResultsConnection()
                MeasurementType.BUFFER_BLOAT -> getBufferBloatConnection()
            })?.apply {
                // fillMap closes the connection it reads from, so each call here uses a connection
                // of its own.
                fillMap(type, currentMap)
            }
        }
        dataSource.connection?.apply {
            fillMap(type, importedMap)
        }

        // Every imported series gets a key, even when nothing in it is missing, so the map can
        // hold empty sets.
        importedMap.keys.forEach { sid ->
            if (toImport[sid] == null) toImport[sid] = mutableSetOf()

            val cur = currentMap[sid]
            val imp = importedMap[sid]

            if (cur == null) {
                //If the current db doesn't know the imported sid, import every item!
                imp?.forEach {
                    toImport[sid]!!.add(it.key)
                }
            } else {
                //For every known sid, find the items to import
                imp?.forEach { entry ->
                    val curVal = cur[entry.key]
                    if (curVal == null || curVal != entry.value) {
                        toImport[sid]!!.add(entry.key)
                    }
                }
            }
        }

        return toImport
    }


    /**
     * Copy all missing measurement results and their details from an attached DB to the current DB.
     *
     * Note: This may take a while and will block the current thread, so it should be done in a background thread!
     *
     * @param type               Type of measurements to copy.
     * @param currentProgress    Current number of items already copied, used for progress information.
     * @param allMissingResultCount    Total number of items that need to be copied, used for progress information.
     * @param onProgress         Progress status callback function (itemsCopiedSoFar, totalItemsToCopy) -> Unit.
     * @param dryRun             If true, only log what would be done without actually touching the DB.
     * @return Returns the number of items that have been copied so far.
     */
    private suspend fun DataSource.copyMissingResultsAndDetails(
        type: MeasurementType,
        currentProgress: Long,
        allMissingResultCount: Long,
        onProgress: suspend (Long, Long) -> Unit,
        dryRun: Boolean = false
    ): Long {
        // Recomputes the missing set itself and walks every imported row, copying only those
        // listed in it; series ids are kept as they are.
        val typeName = when (type) {
            MeasurementType.PERFORMANCE -> "performance"
            MeasurementType.BUFFER_BLOAT -> "bufferbloat"
        }
        val missingResults = findNonMatchingItems(this, type)
        val missingResultCount = missingResults.values.sumOf { it.size }.toLong()
        var copyProgress = currentProgress

        // The rows are copied one by one
        onProgress(0, allMissingResultCount)
        connection?.use { cnn ->
            cnn.createStatement()?.use { stmt ->
                val q = when (type) {
                    MeasurementType.PERFORMANCE -> "SELECT * FROM results"
                    MeasurementType.BUFFER_BLOAT -> "SELECT * FROM bufferbloat_results"
                }
                stmt.executeQuery(q)?.use { rs ->
                    while (rs.next()) {
                        // This is the imported row's own series id, used only to look the row up
                        // in missingResults.
                        val baseSeries = rs.getLong("s_id")
                        val resultId = rs.getLong("m_id")
                        if (missingResults.containsKey(baseSeries) && missingResults[baseSeries]!!.contains(resultId)) {
                            ++copyProgress
                            if (!dryRun) {
                                // A base of 0 keeps the imported series id unchanged, since a
                                // merge keeps both databases' numbering.
                                val (origResultId, newResultId) = insertResult(rs, type, 0)
                                if (origResultId == -1L || newResultId == -1L) {
                                    logger.warn("Couldn't add a $typeName result from the imported DB to the current DB! Old ID = $origResultId, new ID = $newResultId")
                                } else {
                                    // Now, also copy all the details information if it exists!
                                    val detailQuery = when (type) {
                                        MeasurementType.PERFORMANCE -> "SELECT * FROM result_details WHERE id = ?"
                                        MeasurementType.BUFFER_BLOAT -> "SELECT * FROM bufferbloat_details WHERE id = ?"
                                    }
                                    cnn.prepareStatement(detailQuery)?.use { ps ->
                                        ps.setLong(1, origResultId)
                                        ps.executeQuery()?.use { rsDetail ->
                                            var count = 0L
                                            while (rsDetail.next()) {
                                                ++count
                                                if (insertDetails(rsDetail, type, newResultId) < 1) {
                                                    logger.warn("Couldn't add a $typeName result detail from the imported DB to the current DB!")
                                                }
                                            }
                                            logger.debug("Added $count $typeName details.")
                                        }
                                    }
                                }
                            } else {
                                logger.debug("Would add $typeName result $copyProgress/$missingResultCount.")
                            }
                            // Only copied rows report progress; rows that already exist locally
                            // are passed over silently.
                            onProgress(copyProgress, allMissingResultCount)
                        }
                    }
                    if (!dryRun) logger.debug("Added $copyProgress/$missingResultCount $typeName results.")
                }
            }
        }
        return copyProgress
    }


    /**
     * Starts from the user.dir property; a folder named app, bin or MacOS is replaced by its
     * parent. Example: a working dir ending in /bin gives the folder above it. A missing or
     * non-directory path gives null.
     */
    private fun getAppDirectory(): Path? {
        // Get the directory where our app resides (probably the bin directory)
        return System.getProperty("user.dir", null)?.let {
            val dir = Paths.get(it)
            // This return leaves getAppDirectory itself with null, not just the let block.
            if (!Files.isDirectory(dir)) return null

            when {
                dir.endsWith("app")     -> dir.parent
                dir.endsWith("bin")     -> dir.parent
                dir.endsWith("MacOS")   -> dir.parent
                else                    -> dir
            }
        }
    }

    private fun getAppExecutable(): Path? {
        return getAppDirectory()?.let {
            when {
                SystemDetection.isWindows() -> it.resolve("dorlavoSpeedTest.exe")
                // On macOS the app directory is expected to contain a MacOS folder holding the
                // executable, which matches stripping MacOS off the working directory above.
                SystemDetection.isMac() -> it.resolve("MacOS").resolve("dorlavoSpeedTest")
                SystemDetection.isUnix() -> it.resolve("dorlavoSpeedTest")
                else -> null
            }
        }
    }

    /**
     * Builds the platform command that launches the executable as a new detached process, or
     * returns null when the executable is missing or the platform is not recognised.
     */
    private fun createRestartCommand(): Array<String>? {
        return (getAppExecutable() ?: return null).takeIf { Files.isRegularFile(it) }?.let { appExecutable ->
            appExecutable.toFile().absolutePath.let { appPath ->
                when {
                    // The empty string fills the window-title argument of start, so the path that
                    // follows is taken as the program to run.
                    SystemDetection.isWindows() -> arrayOf("cmd", "/C", "start", "", appPath)
                    SystemDetection.isMac() -> arrayOf("nohup", "open", appPath)
                    SystemDetection.isUnix() -> arrayOf("nohup", "xdg-open", appPath)
                    else -> null
                }
            }
        }
    }

    /**
     * Deletion errors are only logged, so cleanup never interrupts the export's own error
     * handling.
     */
    private fun Path.removeTempFile() {
        try {
            Files.deleteIfExists(this)
        } catch (e: Exception) {
            logger.warn("Something went wrong when we attempted to remove a temp file.")
        }
    }

    /**
     * Unlike removeTempFile, deletion errors here propagate to the caller of import.
     */
    private fun cleanUp(tmpPrefsDb: Path?, tmpPerformanceDb: Path?, tmpBufferBloatDb: Path?) {
        Files.deleteIfExists(tmpPrefsDb!!)
        Files.deleteIfExists(tmpPerformanceDb!!)
        Files.deleteIfExists(tmpBufferBloatDb!!)
    }

    /**
     * Fills someMap with series id mapped to measurement id and date for every result row, then
     * closes the connection. When the same series and measurement pair appears twice, the later
     * row's date overwrites the earlier one.
     */
    private fun Connection.fillMap(someMeasurementType: MeasurementType, someMap: MutableMap<Long, MutableMap<Long, Long>>) {
        use { conn ->
            conn.createStatement()?.use { stmt ->
                when(someMeasurementType) {
                    MeasurementType.PERFORMANCE -> {
                        // Query for Performance measurement data
                        stmt.executeQuery("SELECT * FROM results")?.use { rs ->
                            while (rs.next()) {
                                val date = rs.getLong("date")
                                val sId = rs.getLong("s_id")
                                val mId = rs.getLong("m_id")
                                someMap.getOrPut(sId) { mutableMapOf() }[mId] = date
                            }
                        }
                    }
                    MeasurementType.BUFFER_BLOAT -> {
                        // Query for BufferBloat measurement data
                        stmt.executeQuery("SELECT * FROM bufferbloat_results")?.use { rs ->
                            while (rs.next()) {
                                val date = rs.getLong("date")
                                val sId = rs.getLong("s_id")
                                val mId = rs.getLong("m_id")
                                someMap.getOrPut(sId) { mutableMapOf() }[mId] = date
                            }
                        }
                    }
                }
            }
        }
    }

}
