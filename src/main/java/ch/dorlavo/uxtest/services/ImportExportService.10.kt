package ch.dorlavo.uxtest.services

import ch.dorlavo.uxtest.measurement.MeasurementType
import javax.sql.DataSource
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent

class ImportExportService(
    private val applicationScope: CoroutineScope,
    private val dataSource: DataSource
) : CoroutineScope, KoinComponent {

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
        // These `when` blocks are exhaustive, so adding a MeasurementType forces updating each
        // table mapping.
        val typeName = when (type) {
            MeasurementType.PERFORMANCE -> "performance"
            MeasurementType.BUFFER_BLOAT -> "bufferbloat"
        }
        val missingResults = findNonMatchingItems(type)
        // This counts only this type's missing rows and is used in log messages. Progress reports
        // use allMissingResultCount.
        val missingResultCount = missingResults.values.sumOf { it.size }.toLong()
        var copyProgress = currentProgress

        // The rows are copied one by one
        onProgress(0, allMissingResultCount)
        // With no connection, nothing is copied and currentProgress is returned unchanged.
        connection?.use { cnn ->
            cnn.createStatement()?.use { stmt ->
                val q = when (type) {
                    MeasurementType.PERFORMANCE -> "SELECT * FROM results"
                    MeasurementType.BUFFER_BLOAT -> "SELECT * FROM bufferbloat_results"
                }
                stmt.executeQuery(q)?.use { rs ->
                    while (rs.next()) {
                        val baseSeries = rs.getLong("s_id")
                        val resultId = rs.getLong("m_id")
                        // Only rows whose (s_id, m_id) pair appears in the missing set are copied.
                        // All other rows are skipped and do not change progress.
                        if (missingResults.containsKey(baseSeries) && missingResults[baseSeries]!!.contains(resultId)) {
                            // The counter rises before the insert, so rows that fail to insert
                            // still advance progress and the return value. If currentProgress is
                            // 10 and 5 rows of this type are missing, the result is 15.
                            ++copyProgress
                            if (!dryRun) {
                                val (origResultId, newResultId) = rs.insertResult(type, 0)
                                // Either ID being -1 marks a failed insert, and details are then
                                // skipped for this result.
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
                                                // A failed detail insert is only logged. The
                                                // remaining details of the same result are still
                                                // copied.
                                                if (rsDetail.insertDetails(type, newResultId) < 1) {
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
                            onProgress(copyProgress, allMissingResultCount)
                        }
                    }
                    if (!dryRun) logger.debug("Added $copyProgress/$missingResultCount $typeName results.")
                }
            }
        }
        return copyProgress
    }

}
