/*
 * Keeps a web dialog's header title, card title and close button text in the current resource
 * locale. init registers a locale listener and applies the texts once, dispose removes that
 * listener, and close sets a true result and then closes the dialog.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.uxtest.res.translate
import java.util.Locale
import javafx.beans.value.ChangeListener
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class WebDialogController(
    ui: WebDialog
) : UIController<WebDialog>(ui), KoinComponent {

    private val logger by lazy { createLogger(this) }

    private val resource: Resource by inject()
    /**
     * Held in a field so that dispose removes the same listener instance that init added.
     */
    private val languageListener = ChangeListener<Locale> { _, _, _ -> updateLanguage() }

    fun close() {
        // The result is set first so it is already in place when the dialog closes.
        ui.dialog.setResult(true)
        ui.dialog.close()
    }

    fun init() {
        resource.localeProperty().addListener(languageListener)

        updateLanguage()
    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }

    private fun updateLanguage() {
        ui.dialogHeaderTitle.text = translate(ui.dialogTitleKey, resource)
        ui.dialogCardTitle.text = translate(ui.dialogTitleKey, resource)

        // Translate buttons
        ui.closeButton.text = translate("dialog.button.close", resource)
    }
}
