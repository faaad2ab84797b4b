/*
 * Counts results matching the performance filter currently held in the controller's app data.
 */
package ch.dorlavo.uxtest.ui.pages

class FilteredResultsCount(private val controller: PerformanceResultsOverviewController) {
    suspend fun run(): Long? {
        return controller.dbService.countResults(controller.appData.filterPerformance)
    }
}
