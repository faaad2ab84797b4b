/*
 * Drives a rating prompt: it fills a message and two buttons with translated text, keeps that text
 * in step with the locale, and on rating opens a web dialog for the widget's Countly URL. Call
 * init to attach the locale listener and set the first texts, and dispose to detach it. In the
 * dialog, the page element with id close-btn is handed to handlers that remove it and close the
 * overlay.
 */
package ch.dorlavo.uxtest.ui.root.info

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.CountlyService
import ch.dorlavo.uxtest.ui.WebDialog
import java.util.Locale
import javafx.beans.value.ChangeListener
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.w3c.dom.Element
import org.w3c.dom.Node

class RatingsMessageController(ui: RatingsMessage) : UIController<RatingsMessage>(ui), KoinComponent {
    private val logger: Logger by lazy { createLogger() }

    private val resource: Resource by inject()
    private val countly: CountlyService by inject()

    /**
     * Held in a field so dispose removes the very listener instance init added.
     */
    private val languageListener = ChangeListener<Locale> { _, _, _ -> updateLanguage() }

    fun rate() {
        // A null URL means no dialog is shown and nothing else happens.
        countly.getUrlForWidget(ui.widget)?.let { url ->
            WebDialog.show(
                dialogTitleKey = "rating.dialog.title",
                urlToDisplay = url,
                overrideWidth = FXSize(575, 575, 575),
                overrideHeight = FXSize(575, 575, 575),
                fullScreen = false,
                handleElementById = mapOf("close-btn" to { e, _, _ -> hideCloseButton(e) }),
                onClickOnElementById = mapOf("close-btn" to { _, d, _ -> handleCloseButton(d) }),
            )
        }
    }

    // Removes the page's own close button from the DOM
    private fun hideCloseButton(e: Element): Node = e.parentNode.removeChild(e)

    private fun handleCloseButton(d: OverlayDialog) {
        d.close { false }

    }

    fun hide() {
        HideRatingDialog.show()
    }

    fun init() {
        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }

    /**
     * Runs once from init and again on every locale change.
     */
    private fun updateLanguage() {
        ui.message.text = translate("rating.message", resource)
        ui.ratingsButton.text = translate("rating.button.yes", resource)
        ui.hideButton.text = translate("rating.button.no", resource)
    }
}
