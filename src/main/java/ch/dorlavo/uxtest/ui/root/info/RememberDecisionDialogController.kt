/*
 * Drives a dialog that asks whether to stop showing the Win32 deprecation warning. init registers
 * a locale listener so every label is retranslated when the language changes, and dispose removes
 * that same listener, so each init needs a matching dispose. Both close actions set the dialog
 * result to true, but only closeAndHide saves the choice (when the checkbox is ticked) and hides
 * the message.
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
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RememberDecisionDialogController(
    ui: RememberDecisionDialog
): UIController<RememberDecisionDialog>(ui),
    KoinComponent {

    private val logger: Logger by lazy { createLogger() }
    private val resource by inject<Resource>()
    private val settings by inject<SettingsService>()

    /**
     * Held in a field so dispose can remove the same instance that init added.
     */
    private val languageListener = ChangeListener<Locale> { _, _, _ ->
        updateLanguage()
    }


    fun closeAndHide() {
        if(ui.rememberCheckBox.isSelected) {
            // A false or null save result is only logged, so the dialog still closes and the
            // message is still hidden.
            var result = settings.setHideWin32DeprecationWarning(true)

            if(result != true) {
                logger.warnLog("Couldn't set the flag to remember to hide the deprecation warning!")
            }

            // The opt-out timestamp is written even if saving the flag failed.
            result = settings.setHideWin32DeprecationWarningDate(LocalDateTime.now())

            if(result != true) {
                logger.warnLog("Couldn't set the date to remember when the user opted to hide the deprecation warning!")
            }
        }

        ui.dialog.result = true
        ui.dialog.close()
        Win32DeprecationMessage.hide()
    }

    fun closeAndKeep() {
        // Unlike closeAndHide, nothing is saved and the message stays visible.
        ui.dialog.result = true
        ui.dialog.close()
    }


    //////////////////////////
    // INIT
    //////////////////////////

    fun init() {
        resource.localeProperty().addListener(languageListener)

        // Called directly because the listener only fires on later locale changes.
        updateLanguage()
    }


    //////////////////////////
    // DISPOSE
    //////////////////////////

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }


    //////////////////////////
    // LAYOUT
    //////////////////////////

    private fun updateLanguage(): Unit = ui.run {
        cardPane.title.text = translate("win32.deprecation.hide.title", resource)
        messageLabel.text = translate("win32.deprecation.hide.message", resource)
        // wrongArch picks between the app-architecture key and the OS key.
        rememberCheckBox.text = translate(
            if(wrongArch) "win32.deprecation.appArch.hide.remember" else "win32.deprecation.OS.hide.remember",
            resource,
        )
        yesButton.text = translate("dialog.button.yes", resource)
        noButton.text = translate("dialog.button.no", resource)
    }

    
}
