/*
 * Base controller for a notification card that keeps the card's texts in step with the app locale.
 * init subscribes to the locale property of the injected resource and applies the current language
 * once, and dispose unsubscribes.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIController
import java.util.Locale
import javafx.beans.value.ChangeListener
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class NotificationUIController(ui: NotificationUI) :
        UIController<NotificationUI>(ui), KoinComponent {

    protected val resource: Resource by inject()
    /**
     * Kept in a field so that dispose removes the same listener instance that init added.
     */
    private val languageListener = ChangeListener<Locale> { _, _, _ -> updateLanguage() }

    open fun init() {
        resource.localeProperty().addListener(languageListener)
        // Applies the current locale right away, because the listener fires only on later changes.
        updateLanguage()
    }

    abstract fun updateLanguage()

    abstract fun close()

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }
}
