package ch.dorlavo.uxtest.ui.pages.results.delete

import ch.dorlavo.library.desktop.core.ui.utils.PrettyListView
import ch.dorlavo.performanceapplet.fx.db.DeletionException
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatResult
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.DeleteResult
import ch.dorlavo.uxtest.ui.SnackBar
import kotlinx.coroutines.withContext

/**
 * Deletes the selected results from the database.
 *
 * On success the deleted items are removed from the list and a snackbar is shown;
 * on failure (partial or complete) an error dialog is shown.
 */
suspend fun DeleteResultDialogController.deleteSelectedResults(
    resultList: PrettyListView<Any>,
    selectedIds: List<Long>,
) {
    try {
        // Deletion runs on the given dispatcher, and a DeletionException thrown here goes to the
        // first catch block.
        val deletedCount = withContext(dispatcher) {
            when (ui.measurementType) {
                MeasurementType.PERFORMANCE -> performanceDBService.deleteResults(selectedIds)
                MeasurementType.BUFFER_BLOAT -> bufferBloatDBService.deleteResults(selectedIds)
            }
        }

        // Mark that results were deleted
        if (deletedCount > 0) resultsWereDeleted = true

        // Remove deleted items from allResults and refresh UI
        allResults.removeAll { item ->
            val id = when (item) {
                is BufferBloatResult -> item.id
                is PerformanceDetails -> item.getLong("id")
                else -> null
            }
            // Items of any other type get a null id, which is never in selectedIds, so they always
            // stay.
            id in selectedIds
        }

        // Trigger refresh of the results display
        ui.uiRefresh(true)
        resultList.selectionModel.clearSelection()

        applyFiltersToList()

        logger.info("Successfully deleted $deletedCount results")

        // Show success snackbar; fewer rows deleted than selected show the error dialog instead,
        // e.g. 2 of 5 gives PARTIAL_FAILURE (2, 5) and 0 of 5 COMPLETE_FAILURE.
        if (deletedCount < selectedIds.size) {
            val result = if (deletedCount == 0) DeleteResult.COMPLETE_FAILURE else DeleteResult.PARTIAL_FAILURE
            showDeletionErrorDialog(result, deletedCount, selectedIds.size)
        } else {
            val message = if (deletedCount == 1) {
                // Only a count of exactly one uses the singular text.
                translate("results.delete.snackbar.info.singular", resource, deletedCount)
            } else {
                translate("results.delete.snackbar.info.plural", resource, deletedCount)
            }
            SnackBar(message = message).show()
        }

        AnalyticsService.APP_RESULT_DELETION_SUCCESS
            .addData {
                put("type", ui.measurementType.name)
                put("deleted_count", deletedCount)
            }.send()
    } catch (e: DeletionException) {
        logger.error("Deletion failed: ${e.message}", e)

        // Determine result type based on partial vs complete failure
        val deleteResult =
            if (e.isPartialFailure) DeleteResult.PARTIAL_FAILURE else DeleteResult.COMPLETE_FAILURE

        // Track error to analytics
        AnalyticsService.APP_RESULT_DELETION_FAILURE
            .addData {
                put("type", ui.measurementType.name)
                put("result", deleteResult.value)
                put("attempted_count", e.attemptedCount)
                put("deleted_count", e.deletedCount)
                put("error_message", e.message ?: "Unknown error")
                put("error_cause", e.cause?.javaClass?.simpleName ?: "Unknown")
            }.send()

        // The exception's own counts are shown, so a partial failure tells how many rows were
        // actually removed.
        showDeletionErrorDialog(
            deleteResult = deleteResult,
            deletedCount = e.deletedCount,
            attemptedCount = e.attemptedCount
        )
    } catch (e: Exception) {
        logger.error("Unexpected error during deletion: ${e.message}", e)
        AnalyticsService.APP_RESULT_DELETION_FAILURE
            .addData {
                put("type", ui.measurementType.name)
                put("result", DeleteResult.COMPLETE_FAILURE.value)
                put("error_message", e.message ?: "Unknown error")
                put("error_type", e.javaClass.simpleName)
            }.send()

        // No count is known here, so none are reported as deleted and every selected id as
        // attempted.
        showDeletionErrorDialog(
            deleteResult = DeleteResult.COMPLETE_FAILURE,
            deletedCount = 0,
            attemptedCount = selectedIds.size
        )
    }
}
