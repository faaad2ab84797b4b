/*
 * Ties the message history page to the application locale. init subscribes to the locale property
 * of the Resource injected through Koin and calls updateLanguage once immediately, so it runs for
 * the current locale and again on each change.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.util.createLogger
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MessageHistoryController(ui: MessageHistory)
    : UIController<MessageHistory>(ui), KoinComponent {

    /**
     * Created only on first access.
     */
    private val logger: Logger by lazy { createLogger() }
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
