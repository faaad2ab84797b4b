/*
 * Controller for the blank page that calls updateLanguage once at startup and again whenever the
 * locale property of the injected Resource changes.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.util.createLogger

import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Controller for [Empty]
 */
internal class EmptyController(ui: Empty) : UIController<Empty>(ui), KoinComponent {
    private val logger: Logger by lazy { createLogger(this) }

    private val resource: Resource by inject()

    override fun dispose() {
    }

    /**
     * Each call adds another locale listener, so calling init twice runs updateLanguage twice per
     * change.
     */
    fun init() {
        with(resource.localeProperty()) {
            addListener { _, _, _ -> updateLanguage() }

            // Runs once right away so the current locale applies without waiting for a change.
            updateLanguage()
        }
    }

    private fun updateLanguage() {

    }
}
