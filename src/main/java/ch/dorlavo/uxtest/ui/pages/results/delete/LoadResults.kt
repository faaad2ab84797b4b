/*
 * Loads the stored results for the dialog's measurement type from the matching database service;
 * the star-projected list holds either service's results.
 */
package ch.dorlavo.uxtest.ui.pages.results.delete

import ch.dorlavo.uxtest.measurement.MeasurementType

suspend fun DeleteResultDialogController.loadResults(): List<*> {
    val measurementType = ui.measurementType
    return when (measurementType) {
        MeasurementType.PERFORMANCE -> performanceDBService.getResults(true, null, true)
        MeasurementType.BUFFER_BLOAT -> bufferBloatDBService.getResults(null, true)
    }
}
