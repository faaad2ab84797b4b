/*
 * Runs a dialog that asks whether to hide the ratings message. Both buttons set the dialog result
 * to true and close it; only closeAndHide also hides the message, and it first stores the current
 * time in settings if the remember box is ticked. init translates the labels and keeps them in
 * step with locale changes until dispose detaches the listener, so each init call needs a matching
 * dispose.
 */
package ch.dorlavo.uxtest.ui.root.info

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.warnLog
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.SettingsService
import java.time.LocalDateTime
import java.util.Locale
import javafx.beans.value.ChangeListener
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class HideRatingDialogController(
    ui: HideRatingDialog
): UIController<HideRatingDialog>(ui), KoinComponent {
    private val logger by lazy { createLogger() }

    private val resource: Resource by inject()
    private val settings: SettingsService by inject()

    fun closeAndHide() {
        if (ui.rememberCheckBox.isSelected) {
            // A save that returns false or null is only logged as a warning, and the dialog still
            // closes and hides the message.
            if (settings.setHideRatingsMessageTimestamp(LocalDateTime.now()) != true) logger.warnLog("Couldn't set the flag to remember to hide the ratings message!")
        }

        ui.dialog.result = true
        ui.dialog.close()
        RatingsMessage.hide()
    }

    fun closeAndKeep() {
        ui.dialog.result = true
        ui.dialog.close()
    }

    fun init() {
        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }

    /**
     * This is set up when the object is built, so it exists before init registers it, and dispose
     * removes that same instance.
     */
    private val languageListener = ChangeListener<Locale> { _, _, _ ->
        updateLanguage()
    }

    private fun updateLanguage() {
        ui.cardPane.title.text = translate("rating.hide.title", resource)
        ui.messageLabel.text = translate("rating.hide.message", resource)
        ui.rememberCheckBox.text = translate("rating.hide.remember", resource)
        ui.yesButton.text = translate("dialog.button.yes", resource)
        ui.noButton.text = translate("dialog.button.no", resource)
    }
}
