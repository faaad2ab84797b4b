/*
 * Lists the update wizard's pages and maps each to its UI. Every call to pageToUIMapping makes new
 * page objects, and DONE, FAILED and UNKNOWN all use UpdateWizardDone, told apart by the state
 * each is given.
 */
package ch.dorlavo.uxtest.ui.update

import ch.dorlavo.library.desktop.core.ui.wizard.WizardPage
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages

enum class UpdateWizardPages : WizardPages {
    CHANGELOG, TARGET, PROGRESS, DONE, FAILED, UNKNOWN;

    companion object {
        fun pageToUIMapping() = mapOf<WizardPages, WizardPage>(
            CHANGELOG to UpdateWizardChangelog(),
            TARGET to UpdateWizardTarget(),
            PROGRESS to UpdateWizardProgress(),
            DONE to UpdateWizardDone(),
            FAILED to UpdateWizardDone(FAILED),
            UNKNOWN to UpdateWizardDone(UNKNOWN),
        )
    }
}
