package ch.dorlavo.uxtest.services

import ch.dorlavo.uxtest.measurement.MeasurementType
import java.nio.file.Path
import java.nio.file.Paths
import javax.sql.DataSource
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent

class ImportExportService : CoroutineScope, KoinComponent {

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
        if (validate) {
            importSource.validateOrRethrow()
        }

        val requireBufferBloat = metadata.needBufferBloat()
        val tmpPrefsDb = createTempFile("tmp_prefs_", ".db")
        val tmpPerformanceDb = createTempFile("tmp_performance_", ".db")
        // This file is created even when buffer bloat is not required, so every path can clean up
        // the same three files.
        val tmpBufferBloatDb = createTempFile("tmp_bufferbloat_", ".db")
        // If extraction fails, all three temp files are removed before returning false.
        if (!extractDBs(importSource, tmpPrefsDb!!, tmpPerformanceDb!!, tmpBufferBloatDb!!, requireBufferBloat)) {
            importCleanUp(tmpPrefsDb, tmpPerformanceDb, tmpBufferBloatDb)
            return false
        }

        // Each data source that cannot be opened triggers the same full cleanup and a false
        // result.
        val importDBPrefs = tmpPrefsDb.getDataSource() ?: run {
            importCleanUp(tmpPrefsDb, tmpPerformanceDb, tmpBufferBloatDb)
            return false
        }
        val importDBPerformance = tmpPerformanceDb.getDataSource() ?: run {
            importCleanUp(tmpPrefsDb, tmpPerformanceDb, tmpBufferBloatDb)
            return false
        }
        val importDBBufferBloat = tmpBufferBloatDb.getDataSource() ?: run {
            importCleanUp(tmpPrefsDb, tmpPerformanceDb, tmpBufferBloatDb)
            return false
        }

        // progress
        val allResultCount = getResults(MeasurementType.PERFORMANCE, metadata, importDBPerformance) +
                (if (requireBufferBloat) getResults(MeasurementType.BUFFER_BLOAT, metadata, importDBBufferBloat) else 0L)
        // The total counts buffer bloat results only when metadata requires them; progress starts
        // at zero of that total.
        onProgress(0, allResultCount)

        // Missing items from both types are summed into one total, and both passes get the same
        // value.
        val allMissingResultCount = importDBPerformance.findNonMatchingItems(MeasurementType.PERFORMANCE).values.sumOf { it.size }.toLong() +
                (if (requireBufferBloat) importDBBufferBloat.findNonMatchingItems(MeasurementType.BUFFER_BLOAT).values.sumOf { it.size }.toLong() else 0L)

        val commonDBPath = Paths.get(getUserHome()).resolve(".dorlavo").resolve("performance")
        var resultCount = 0L
        // The performance pass starts at offset 0, and its returned count becomes the offset for
        // the buffer bloat pass, so progress keeps rising across both passes.
        resultCount = importByTypeWithSeriesAndMeasurements(
            type = MeasurementType.PERFORMANCE,
            importDs = importDBPerformance,
            importDBPrefs = importDBPrefs,
            strategy = strategy,
            resultCountOffset = resultCount,
            allResultCount = allResultCount,
            allMissingResultCount = allMissingResultCount,
            dbMap = mapOf("settings.db" to tmpPrefsDb, "performance.db" to tmpPerformanceDb),
            commonDBPath = commonDBPath!!,
            dryRun = dryRun,
            onProgress = onProgress
        )

        if (requireBufferBloat) {
            // This pass's returned count is not used after it finishes.
            importByTypeWithSeriesAndMeasurements(
                type = MeasurementType.BUFFER_BLOAT,
                importDs = importDBBufferBloat,
                importDBPrefs = importDBPrefs,
                strategy = strategy,
                resultCountOffset = resultCount,
                allResultCount = allResultCount,
                allMissingResultCount = allMissingResultCount,
                dbMap = mapOf("bufferbloat.db" to tmpBufferBloatDb),
                commonDBPath = commonDBPath!!,
                dryRun = dryRun,
                onProgress = onProgress
            )
        }

        importCleanUp(tmpPrefsDb, tmpPerformanceDb, tmpBufferBloatDb)
        return true
    }
}
