/*
 * Steps of the results export wizard. The companion maps each step to a new page instance, and the
 * measurement type goes to the info and result pages. The TYPE page's defaults point back to
 * DIRECTORY and forward to RESULT.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import ch.dorlavo.uxtest.measurement.MeasurementType

enum class ExportResultsWizardPages : WizardPages {
    INFO,
    DIRECTORY,
    TYPE,
    RESULT;

    companion object {
        /**
         * Every call builds new page objects, so pages are not shared between wizard runs.
         */
        fun pageToUIMapping(measurementType: MeasurementType): Map<WizardPages, WizardPage> = mapOf(
            INFO to ExportResultsInfo(measurementType),
            DIRECTORY to ExportResultsDirectory(),
            TYPE to ExportResultsType(),
            RESULT to ExportResultsResult(measurementType),
        )
    }
}
