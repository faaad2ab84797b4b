/*
 * Keeps the version history page in step with the locale held by a Resource that is injected
 * through Koin.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.util.createLogger
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class VersionHistoryController(ui: VersionHistory) : UIController<VersionHistory>(ui), KoinComponent {

    private val logger: Logger by lazy { createLogger(this) }

    private val resource: Resource by inject()

    fun init() {
        // The listener reruns updateLanguage on each locale change; the direct call afterwards
        // applies the current locale once, because the listener fires only on later changes.
        resource.localeProperty().addListener { _, _, _ ->
            updateLanguage()
        }

        updateLanguage()
    }

    override fun dispose() {

    }

    private fun updateLanguage() {

    }
}
