/*
 * Asks the controller's database service to count all results; may be null.
 */
package ch.dorlavo.uxtest.ui.pages

class AllResultsCount(private val controller: PerformanceResultsOverviewController) {
    suspend fun run(): Long? {
        return controller.dbService.countResults(all = true)
    }
}
