package ch.dorlavo.uxtest.services

import ch.dorlavo.uxtest.measurement.MeasurementType
import kotlinx.coroutines.CoroutineScope
import org.apache.logging.log4j.util.Supplier
import org.koin.core.component.KoinComponent
import javax.sql.DataSource

class ImportExportService : CoroutineScope, KoinComponent {

    /**
     * Copies all results of the given type, together with their details, from this data source
     * into the current DB and reports the progress after each result. Returns the new progress.
     */
    private suspend fun DataSource.copyResultsAndDetails(
        type: MeasurementType, baseSeries: Long, currentProgress: Long, results: Long,
        onProgress: suspend (Long, Long) -> Unit, dryRun: Boolean
    ): Long {
        // Progress continues from the caller's value, so it accumulates across calls.
        var currentProgress = currentProgress
        // With no connection or statement, nothing is copied and the progress comes back
        // unchanged.
        connection?.use { con ->
            con.createStatement()?.use { stmt ->
                val query = when (type) {
                    MeasurementType.PERFORMANCE -> "SELECT * FROM results"
                    MeasurementType.BUFFER_BLOAT -> "SELECT * FROM bufferbloat_results"
                }
                stmt.executeQuery(query)?.use { rs ->
                    while (rs.next()) {
                        // Counted before the insert, so failed rows and dry-run rows still advance
                        // progress.
                        currentProgress++
                        if (!dryRun) {
                            val newResultId = rs.insertResult(type, baseSeries)
                            val oldId = newResultId.first
                            val newId = newResultId.second

                            // An ID of -1 on either side skips the detail copy for that row.
                            if (oldId != -1L && newId != -1L) {
                                val detailsQuery = when (type) {
                                    MeasurementType.PERFORMANCE -> "SELECT * FROM result_details WHERE id = ?"
                                    MeasurementType.BUFFER_BLOAT -> "SELECT * FROM bufferbloat_details WHERE id = ?"
                                }
                                // Details are read from the source connection by the old ID, then
                                // written under the new ID.
                                con.prepareStatement(detailsQuery)?.use { readSt ->
                                    readSt.setLong(1, oldId)
                                    readSt.executeQuery()?.use { resD ->
                                        var counter = 0L
                                        while (resD.next()) {
                                            counter++
                                            if (resD.insertDetails(type, newId) < 1)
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
                        // Reported after every row, also in a dry run.
                        onProgress(currentProgress, results)
                    }
                    if (!dryRun) {
                        // The count includes progress carried in from earlier calls, not just this
                        // table's rows.
                        logger.debug(Supplier { "Added $currentProgress/$results results." })
                    }
                }
            }
        }
        return currentProgress
    }

}
