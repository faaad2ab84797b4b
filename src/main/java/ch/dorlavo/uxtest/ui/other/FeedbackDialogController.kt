/*
 * Drives a two-stage feedback dialog: the first OK press sends feedback in the background, and
 * after a successful send the next press closes the dialog. Dialog texts follow the resource
 * locale through a listener that init attaches and dispose detaches, so each init call should be
 * matched by one dispose call. Sending hides the intro text, shows a waiting box and disables both
 * buttons. It then either restores the first view on failure or switches to the result view.
 */
package ch.dorlavo.uxtest.ui.other

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.FeedbackService
import java.util.Locale
import javafx.beans.value.ChangeListener
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class FeedbackDialogController(ui: FeedbackDialog) : UIController<FeedbackDialog>(ui), KoinComponent {
    private val resource: Resource by inject()
    private val feedbackService: FeedbackService by inject()

    /**
     * Set only after a successful send; it switches onOk from sending to closing.
     */
    private var send = false

    private val languageListener = ChangeListener<Locale?> { _, _, _ ->
        updateLanguage()
    }

    fun onOk() {
        if (!send) {
            sendFeedback()
        } else {
            ui.onClose.invoke(ui, true)
        }
    }

    fun init() {
        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }

    private fun updateLanguage() {
        ui.title.text = ui.altTitle ?: translate("menu.basic.hyperlink.troubleDorlavo", resource)
        val beforeText = translate("feedback.app.dialog.before", resource)
        // Prepended text is separated from the translated intro by a blank line, so "A" becomes
        // "A", an empty line, then the intro text.
        ui.before.text = ui.prependText?.let { "$it\n\n$beforeText" } ?: beforeText
        ui.waitingMessage.text = translate("feedback.app.dialog.waiting", resource)
        ui.result.text = translate("feedback.app.dialog.after", resource)
        ui.buttonOk.text = translate("dialog.button.yes", resource)
        ui.buttonNo.text = translate("dialog.button.no", resource)
    }

    private fun sendFeedback() {
        // Runs on the JavaFX thread so the UI changes are allowed, and failures rethrown below go
        // to the logging exception handler.
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger(this))) {
            ui.before.isVisible = false
            ui.waitingBox.isVisible = true
            ui.buttonOk.isDisable = true
            ui.buttonNo.isDisable = true

            // Keeps the waiting box on screen for at least 500 ms before the call starts.
            delay(500.milliseconds)

            try {
                feedbackService.gotoFeedbackPageAndAppendLogs(ui.attachDBs)
            } catch (e: Exception) {
                ui.waitingBox.isVisible = false
                ui.before.isVisible = true
                ui.buttonOk.isDisable = false
                ui.buttonNo.isDisable = false
                throw e
            }
            send = true
            ui.waitingBox.isVisible = false
            ui.result.isVisible = true
            // Only closing remains after the send, so OK is relabelled and the No button is
            // hidden.
            ui.buttonOk.text = translate("dialog.button.close", resource)
            ui.buttonOk.isDisable = false
            ui.buttonNo.isVisible = false
        }
    }
}
