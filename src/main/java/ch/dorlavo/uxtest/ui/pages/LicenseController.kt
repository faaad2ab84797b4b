/*
 * Keeps the licence page in step with the application locale: init subscribes to locale changes on
 * the injected Resource and applies the language once right away.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIController
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class LicenseController(ui: License)
    : UIController<License>(ui), KoinComponent {

    /**
     * Resolved from Koin on first access, so a Koin context must be running before init.
     */
    private val resource by inject<Resource>()

    fun init() {
        resource.localeProperty().addListener { _, _, _ -> updateLanguage() }

        updateLanguage()
    }

    override fun dispose() {
    }

    private fun updateLanguage() {

    }
}
