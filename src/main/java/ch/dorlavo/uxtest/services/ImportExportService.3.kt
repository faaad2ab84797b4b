package ch.dorlavo.uxtest.services

import ch.dorlavo.performanceapplet.fx.db.jdbc.ConnectionManager
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile

class ImportExportService : CoroutineScope, KoinComponent {

    @Throws(
        InvalidFile::class,
        MissingMetadata::class,
        InvalidMetadata::class,
        MissingDatabase::class,
        InvalidDatabase::class
    )
    suspend fun validate(importSource: Path, requireBufferBloat: Boolean = false) {
        var needBufferBloat: Boolean = requireBufferBloat
        validateFileAndRethrow(importSource)
        openInputStreamOrRethrow(importSource).use { inStream ->
            toZipInputStreamOrRethrow(inStream, importSource).use { zip ->
                var hasMetadata = false;
                var hasPrefs = false;
                var hasPerformance = false
                var hasBufferBloat = false
                val tmpMetadata: Path = createTempFile("tmp_metadata_", ".json")
                val tmpPrefsDb: Path = createTempFile("tmp_prefs_", ".db")
                val tmpPerformanceDb: Path = createTempFile("tmp_performance_", ".db")
                val tmpBufferBloatDb: Path = createTempFile("tmp_bufferbloat_", ".db")
                try {
                    var entry: ZipEntry? = zip.nextEntry
                    while (entry != null) {
                        // Flags are OR-ed, so a repeated entry name keeps them true. That entry is
                        // then extracted again over the same temp file.
                        hasMetadata = hasMetadata || "metadata.json" == entry.name
                        hasPrefs = hasPrefs || "settings.db" == entry.name
                        hasPerformance = hasPerformance || "performance.db" == entry.name
                        hasBufferBloat = hasBufferBloat || "bufferbloat.db" == entry.name

                        when (entry.name) {
                            "metadata.json" -> {
                                try {
                                    // REPLACE_EXISTING is needed because the temp file already
                                    // exists; without it the copy would fail. Copying from the
                                    // ZipInputStream reads only the current entry.
                                    Files.copy(zip, tmpMetadata, StandardCopyOption.REPLACE_EXISTING)
                                    val metadata: ExportMetadata = mapper.readValue(
                                        tmpMetadata.toFile(), ExportMetadata::class.java
                                    )
                                    if (metadata.appVersion == null) throw InvalidMetadata("Metadata is missing App Version data!")
                                    // Metadata can raise the requirement but never lower it. The
                                    // flag is only checked after the loop, so entry order inside
                                    // the archive does not matter.
                                    needBufferBloat = requireBufferBloat || metadata.needBufferBloat()
                                } catch (e: Exception) {
                                    // Every failure here, including the missing App Version check
                                    // above, surfaces as InvalidMetadata with this generic
                                    // message.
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
                    zip.closeEntry()
                } catch (e: ZipException) {
                    // A corrupt archive becomes InvalidFile; other exceptions propagate with their
                    // own type.
                    throw InvalidFile("Couldn't extract all data from '$importSource'.")
                } finally {
                    // cleanup tmp files
                    Files.deleteIfExists(tmpMetadata)
                    Files.deleteIfExists(tmpPrefsDb)
                    Files.deleteIfExists(tmpPerformanceDb)
                    Files.deleteIfExists(tmpBufferBloatDb)
                }
                // Presence checks run only after the whole archive was read and the temp files
                // removed, so extraction errors take precedence over missing entries.
                if (!hasMetadata) throw MissingMetadata("'$importSource' is missing it's metadata!")
                if (!hasPrefs || !hasPerformance) throw MissingDatabase("'$importSource' is missing at least one database!")
                if (needBufferBloat && !hasBufferBloat) throw MissingDatabase("'$importSource' is missing the bufferbloat database!")
                // The bufferbloat DB is optional unless the caller or the metadata requires it;
                // otherwise its absence only logs a warning.
                if (!hasBufferBloat) logger.warn("Old App version without bufferbloat DB detected!")
            }
        }
    }

    @Throws(InvalidFile::class)
    private fun validateFileAndRethrow(path: Path) {
        if (!path.isRegularFile()) throw InvalidFile("'$path' is not a regular file to import.")
        // Compared without the dot and case-sensitively, so 'x.UXE' is rejected.
        if (path.extension != "uxe") throw InvalidFile("Can't import '$path': expected a file ending with '.uxe'.")
    }

    @Throws(InvalidFile::class)
    private fun openInputStreamOrRethrow(path: Path): InputStream {
        return try {
            Files.newInputStream(path)
        } catch (e: IOException) {
            throw InvalidFile("Couldn't properly open '$path'.")
        }
    }

    @Throws(InvalidFile::class)
    private fun toZipInputStreamOrRethrow(input: InputStream, path: Path): ZipInputStream {
        return try {
            ZipInputStream(input)
        } catch (e: Exception) {
            throw InvalidFile("Couldn't properly open '$path'.")
        }
    }

    @Throws(InvalidDatabase::class)
    private fun tryToCopyAndInitDatabaseOrRethrow(zip: ZipInputStream, tmpDB: Path, failMessage: String) {
        try {
            Files.copy(zip, tmpDB, StandardCopyOption.REPLACE_EXISTING)
            ConnectionManager.tryInitDataSource(tmpDB)
        } catch (e: Exception) {
            // Any failure from copying or initializing the data source becomes InvalidDatabase
            // with the caller's message.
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
    suspend fun getMetadata(importSource: Path, validate: Boolean = false): ExportMetadata? {
        // Validation reads the whole archive, so the file is opened and read twice.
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
                        // Stops at the first metadata entry; later entries are never read.
                        if (metadata != null) break
                        entry = zip.nextEntry
                    }

                    zip.closeEntry()
                    // Returning from inside try still runs the finally block, so the temp file is
                    // deleted.
                    if (metadata != null) return metadata
                } catch (e: ZipException) {
                    // Unlike validate, a ZIP error here is only logged and the method falls
                    // through to return null.
                    logger.error("Couldn't extract all data from '$importSource'.")
                } finally {
                    // cleanup tmp files
                    Files.deleteIfExists(tmpMetadata)
                }
            }
        }
        // Reached when no metadata entry exists or the archive could not be read.
        return null
    }

    @Throws(
        InvalidFile::class,
        MissingMetadata::class,
        InvalidMetadata::class,
        MissingDatabase::class,
        InvalidDatabase::class
    )
    private suspend fun validateOrRethrow(path: Path) {
        try {
            validate(path)
        } catch (e: Exception) {
            logger.error("Validation failed for import file '$path'!", e)
            // The original exception is rethrown unchanged, so callers see its declared type.
            throw e
        }
    }

}
