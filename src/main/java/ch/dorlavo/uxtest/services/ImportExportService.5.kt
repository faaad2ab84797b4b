/*
 * Imports a gzip-compressed results export into the application database. `import_` accepts only
 * exports whose metadata schema major version is 4. It unpacks the archive into a temporary
 * `.sqlite` file on the IO dispatcher and connects Exposed to an SQLite URL built from that path.
 * Then, in one transaction, it creates the tables and runs the V4 import routines for run data and
 * then measurement data.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.asVersionIsLargerOrEqualTo
import ch.dorlavo.uxtest.measurement.MeasurementType
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import javax.sql.DataSource
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlin.time.ExperimentalTime
import kotlin.time.measureTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.transactions.transaction
import org.koin.core.component.KoinComponent

class ImportExportService : CoroutineScope, KoinComponent {

    /**
     * Coroutines launched from this scope run on the IO dispatcher.
     */
    override val coroutineContext = Dispatchers.IO

    @OptIn(ExperimentalTime::class)
    suspend fun import_(
            source: Path, metadata: ExportMetadata,
            existing: ImportStrategy, generateRunGroups: Boolean = false, dropAll: Boolean = false,
            progress: suspend (Long, Long) -> Unit = { _, _ -> }
    ) {
        getLogger().debug(Supplier {
            """
                Importing data: [
                    ${with(metadata) {
                "app version: $appVersion, server version: $serverVersion, " +
                        "schema version: ${schemaVersion.toJsonValue()}, runs: $runs, " +
                        "has performance: ${performance != null}, " +
                        "has bufferBloat: ${bufferBloat != null}"
            }}
                ]
            """.trimIndent().replace("\n", "")
        })

        // Only the major part is compared, so 4.x versions pass and 3.x or 5.x throw before any
        // file is created.
        if (metadata.schemaVersion.major != 4U)
            throw UnsupportedMetadataVersionException(metadata.schemaVersion, 4U)

        // The unpacked export is written here so it can be opened as an SQLite database.
        val tempN = createTempFile("uxtest-results", ".sqlite")
        getLogger().trace(Supplier { "Created temp results db: $tempN" })

        withContext(Dispatchers.IO) {
            tempN.outputStream().use {
                source.inputStream().buffered().use { iis ->
                    getLogger().debug(Supplier { "Unpacking results" })
                    // Streams the decompressed bytes into the temp file, reading through a buffer.
                    GZIPInputStream(iis)
                            .copyTo(it, DEFAULT_BUFFER_SIZE)
                }
            }
        }

        // The timing covers only the database phase, not the unpacking above.
        val tms = measureTime {
            withContext(Dispatchers.IO) {
                val n = DatabaseConnectionProvider.SQLITEUrl(tempN.toString(), false, true)
                Database.connect(n, "org.sqlite.JDBC")
                // Both import steps share this transaction, so the run tables are created and
                // filled before `Performance` and `BufferBloat` are created.
                transaction {
                    getLogger().debug(Supplier { "Importing runs, sensor, clickables, hardware buttons" })
                    SchemaUtils.create(Runs, Sensors, SensorData, Clickables, ClickableData, HardwareButtons)
                    // A missing data source throws `IllegalStateException`, which ends the
                    // transaction before any import runs.
                    val ds = DatabaseConnectionProvider.getDataSource() ?: error("missing ds")
                    val result = importResultDataV4(ds)
                    getLogger().debug(Supplier { result.message })

                    getLogger().debug(Supplier { "Importing measurement results" })
                    SchemaUtils.create(Performance, BufferBloat)
                    importMeasurementResultDataV4(ds)
                }
            }
        }
        getLogger().debug(Supplier { "Import took $tms" })
    }

    companion object {
        private val bufferBloatRequiresVersion: String = "1.0.9"
    }

}
