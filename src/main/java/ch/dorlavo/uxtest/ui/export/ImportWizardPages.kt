package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages

/**
 * Enum class for clearer access to the import wizards pages.
 */
@Suppress("MemberVisibilityCanBePrivate")
enum class ImportWizardPages : WizardPages {
    INFO,
    FILE,
    INVALID,
    METADATA,
    STRATEGY,
    RESULT;

    /**
     * The map holds export pages too, so the import wizard can show them. ExportInfo goes back to
     * FILE, and ExportResult goes back to FILE. Each call builds new page instances.
     */
    companion object {
        /** Map which links the enum elements with the wizard page views. */
        fun pageToUIMapping(): Map<ch.dorlavo.library.desktop.core.ui.wizard.WizardPages, ch.dorlavo.library.desktop.core.ui.wizard.WizardPage> = mapOf(
            INFO to ImportInfo(),
            FILE to ImportFile(),
            ExportWizardPages.INFO to ExportInfo(previousPage = FILE, goBackAllowed = true),
            ExportWizardPages.DIRECTORY to ExportDirectory(),
            ExportWizardPages.RESULT to ExportResult(previousPage = FILE),
            INVALID to ImportInvalid(),
            METADATA to ImportMetadata(),
            STRATEGY to ImportStrategy(),
            RESULT to ImportResult()
        )
    }
}
