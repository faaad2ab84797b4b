/*
 * Drives a message view whose text is picked by ui.wrongArch from one of two translation keys,
 * with an update button and a close button. init subscribes to the update check result, so the
 * update button is enabled only while an updateInfo is present, and adds a locale listener that
 * re-translates every text. dispose undoes both, so each init needs a matching dispose. update
 * hides the message and opens UpdateWizard, while hide opens RememberDecisionDialog with the
 * wrongArch flag.
 */
package ch.dorlavo.uxtest.ui.root.info

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.uxtest.model.AppReady
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.ui.update.UpdateWizard
import java.util.Locale
import javafx.beans.value.ChangeListener
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class Win32DeprecationMessageController(ui: Win32DeprecationMessage) : UIController<Win32DeprecationMessage>(ui), KoinComponent {
    private val appReady: AppReady by inject()
    private val resource: Resource by inject()

    /**
     * Kept in a field so dispose can remove this same listener instance.
     */
    private val languageListener: ChangeListener<Locale> = ChangeListener { _, _, _ -> this.updateLanguage() }
    private var updateCheckResultSub: Subscription? = null

    fun update() {
        Win32DeprecationMessage.hide()

        UpdateWizard.show()
    }

    fun hide() {
        RememberDecisionDialog.show(ui.wrongArch)
    }

    fun init() {
        updateCheckResultSub = appReady.updateCheckResultProperty.subscribeCompat { result ->
            ui.updateButton.isDisable = result.updateInfo == null
        }

        resource.localeProperty().addListener(languageListener)

        // The listener fires only on later locale changes, so the texts are set once here.
        updateLanguage()
    }

    override fun dispose() {
        updateCheckResultSub?.unsubscribe()
        updateCheckResultSub = null

        resource.localeProperty().removeListener(languageListener)
    }

    private fun updateLanguage() {
        ui.deprecationMessage.text = translate(
            if (ui.wrongArch) "win32.deprecation.appArch" else "win32.deprecation.OS",
            resource
        )

        ui.updateButton.text = translate("dialog.button.update", resource)
        ui.hideButton.text = translate("dialog.button.close", resource)

        // Widths are per language, and a null or unlisted locale falls back to 125.
        ui.buttonBox.minWidth = when(resource.locale?.language?.lowercase()) {
            "de" -> 125.0
            "en" -> 85.0
            "fr" -> 100.0
            "it" -> 125.0
            else -> 125.0
        }
    }
}
