package ch.dorlavo.uxtest.services

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.outputStream
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent

class ImportExportService : CoroutineScope, KoinComponent {

    companion object {
        private const val EXTENSION_IM_EXPORT_ZIP = "uxe"
        private val DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")

        private const val METADATA_FILE_NAME = "metadata.json"
        private const val SETTINGS_DB_FILE_NAME = "settings.db"
        private const val PERFORMANCE_DB_FILE_NAME = "performance.db"
        private const val BUFFER_BLOAT_DB_FILE_NAME = "bufferbloat.db"
    }

    // Packs the export metadata and the database files into a zip archive inside the target directory.
    suspend fun export(exportTarget: Path, note: String? = null): Path? {

        // A regular file at the target path aborts the export, while a missing path is created
        // together with any missing parent directories.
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

        val settingsDbFileExists = dbFileExists(SETTINGS_DB_FILE_NAME)
        val performanceDbFileExists = dbFileExists(PERFORMANCE_DB_FILE_NAME)
        val bufferBloatDbFileExists = dbFileExists(BUFFER_BLOAT_DB_FILE_NAME)

        // All three database files must exist; if any is missing, the export returns null without
        // logging.
        if (!settingsDbFileExists || !performanceDbFileExists || !bufferBloatDbFileExists) {
            return null
        }

        val dorlavoPath = Paths.get(userHome).resolve(".dorlavo")
        val perfPath = dorlavoPath.resolve("performance")

        val settingsDbPath = perfPath.resolve(SETTINGS_DB_FILE_NAME)
        val performanceDbPath = perfPath.resolve(PERFORMANCE_DB_FILE_NAME)
        val bufferBloatDbPath = perfPath.resolve(BUFFER_BLOAT_DB_FILE_NAME)

        // Every return after this point deletes this temp file first.
        val metaTempFile = createTempFile("metadata_", ".json")

        try {
            val exportDate = Date()
            val userId = settings.userId
            val appVersion = version.appVersion
            val appRevision = version.appRevision
            val performanceExportData = ExportDataPerformance(
                settings.performanceSeriesId,
                settings.performanceTestId,
                performanceDb.countResults(includeSynchronized = true)
            )
            val bufferRbloatExportData = ExportDataBufferBloat(
                bufferBloatSettings.series,
                bufferBloatSettings.measurement,
                bufferBloatDb.countResults(includeSynchronized = true)
            )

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
                performanceDb.countResults(includeSynchronized = true)
            )

            mapper.writeValue(metaTempFile.toFile(), exportMetadata)
        } catch (e: Exception) {
            removeTempFile(metaTempFile, this)
            logger.error("Couldn't create export metadata! Reason: ${e.message}", e)
            return null
        }

        // The timestamp has second precision, so two exports in the same second resolve to the
        // same name.
        val exportFile: Path = exportTarget.resolve(
            "dorlavo_ux_export_${LocalDateTime.now().format(DATE_TIME_FORMATTER)}" +
                    ".$EXTENSION_IM_EXPORT_ZIP"
        )

        // An existing file with that name is never overwritten; the export aborts instead.
        if (exportFile.isRegularFile()) {
            removeTempFile(metaTempFile, this)
            logger.warn("An export file with the name already exists! Aborting export.")
            return null
        }

        try {
            // Closing the zip stream writes the archive directory, and then the outer stream
            // closes the file.
            exportFile.outputStream().use { str ->
                ZipOutputStream(str).use { zip ->
                    zip.putNextEntry(ZipEntry(METADATA_FILE_NAME))
                    // Metadata is written as the first entry. Each putNextEntry closes the
                    // previous entry, so entries follow the order of these calls.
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
            removeTempFile(metaTempFile, this)
            logger.error("Couldn't create export file! Reason: ${e.message}", e)
            return null
        }

        // The path is returned only after the archive has been fully written and closed.
        removeTempFile(metaTempFile, this)

        return exportFile
    }

}
