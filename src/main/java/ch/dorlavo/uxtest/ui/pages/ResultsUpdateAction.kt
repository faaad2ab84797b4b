/*
 * Hands result refreshing to the controller's series and connection data update.
 */
package ch.dorlavo.uxtest.ui.pages

class ResultsUpdateAction(private val controller: PerformanceResultsOverviewController) {
    suspend fun run() {
        controller.updateSeriesAndConnectionData()
    }
}
