package ch.dorlavo.uxtest.services

import ch.dorlavo.uxtest.measurement.MeasurementType
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import javax.sql.DataSource
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent

class ImportExportService : CoroutineScope, KoinComponent {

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
        // The `when` is exhaustive, so a new MeasurementType will not compile here until it gets a
        // name for the log lines.
        val str =
            when (type) {
                MeasurementType.PERFORMANCE -> "performance"
                MeasurementType.BUFFER_BLOAT -> "bufferbloat"
            }
        // Both maxima are read before any copying, because copying changes the local maximum that
        // the new series number is based on.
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
            ImportStrategy.OVERWRITE_COMPLETELY -> {
                // Each key is resolved as a file name under commonDBPath, so every temporary
                // database replaces the file with the same name.
                tmpDbPathsMapping.forEach { (dbName, tmpDb) ->
                    val dbTarget = commonDBPath.resolve(dbName)
                    if (!dryRun) {
                        // REPLACE_EXISTING is needed because the target databases normally exist
                        // already. Without it, the copy throws FileAlreadyExistsException.
                        Files.copy(
                            tmpDb,
                            dbTarget,
                            StandardCopyOption.REPLACE_EXISTING,
                        )
                    } else {
                        logger.debug("Would copy $tmpDb to $dbTarget.")
                    }
                }
                // A file copy has no per-result progress, so all results are reported as done at
                // once. The returned progress ignores currentProgress.
                onProgress(allResultCount, allResultCount)
                allResultCount
            }
            ImportStrategy.USE_CURRENT_USER_ID -> {
                // cSeries is passed on to the copy, so imported series are handled relative to the
                // current local maximum.
                val newCurrentProgress =
                    copyResultsAndDetails(
                        dsData,
                        type,
                        cSeries,
                        currentProgress,
                        allResultCount,
                        onProgress,
                        dryRun,
                    )
                // The next series starts past both timelines combined. For example, with cSeries 5
                // and iSeries 3 it becomes 9, and the measurement counter restarts at 0.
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
                // The returned progress is fed into the next call, which continues the same
                // running total.
                newCurrentProgress
            }
            ImportStrategy.USE_IMPORTED_USER_ID -> {
                val newCurrentProgress =
                    copyResultsAndDetails(
                        dsData,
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
                    // The current user id is overwritten with the imported one. dsPrefs is read
                    // only in this strategy.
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
            ImportStrategy.MERGE_SAME_USER_ID -> {
                // Progress here is measured against allMissingResultCount, not allResultCount,
                // because only rows absent locally are copied.
                val newCurrentProgress =
                    copyMissingResultsAndDetails(
                        dsData,
                        type,
                        currentProgress,
                        allMissingResultCount,
                        onProgress,
                        dryRun,
                    )
                if (!dryRun) {
                    // After merging, the local maximum has to be read again because the merged
                    // rows may carry a higher series. In a dry run nothing was written, so this
                    // step is skipped.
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
}
