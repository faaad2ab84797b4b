/*
 * Three-step export wizard with no format-selection step. Each call to pageToUIMapping creates new
 * page instances.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages

enum class ExportWizardPages : WizardPages {
    INFO,
    DIRECTORY,
    RESULT;

    companion object {
        fun pageToUIMapping(): Map<WizardPages, WizardPage> = mapOf(
            INFO to ExportInfo(),
            DIRECTORY to ExportDirectory(),
            RESULT to ExportResult()
        )
    }
}
