package ch.dorlavo.uxtest.ui.root.licence

import ch.dorlavo.library.desktop.core.res.LocaleChangeListener
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.fireWindowCloseEvent
import ch.dorlavo.library.desktop.core.ui.toCSSColor
import ch.dorlavo.library.desktop.core.ui.updateText
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.execOnFx
import ch.dorlavo.uxtest.res.translate

import java.io.StringWriter

import javafx.animation.Animation
import javafx.animation.TranslateTransition
import javafx.application.ColorScheme
import javafx.application.Platform
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.concurrent.Worker
import javafx.scene.paint.Color
import javafx.util.Duration

import javax.swing.text.DefaultStyledDocument
import javax.swing.text.html.HTMLEditorKit
import javax.swing.text.rtf.RTFEditorKit

import netscape.javascript.JSObject

import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Controller for the License view. When shown as a dialog that is not yet accepted, the accept
 * button stays disabled and the hint stays visible until the page reports that it is scrolled to
 * the bottom.
 */
internal class LicenseController(ui: License) : UIController<License>(ui), KoinComponent {
    private val logger by lazy { createLogger(this) }

    private val resource by inject<Resource>()

    /** The [LocaleChangeListener] for this controller. */
    private val languageListener = LocaleChangeListener { _, _ -> updateLanguage() }

    /**
     * Held in a field so the object handed to the page stays strongly referenced while the page
     * calls into it.
     */
    private val jsBridge = JSBridge()

    /** The [TranslateTransition] for the hint animation. */
    private var hintAnimation: TranslateTransition? = null

    /** Accepts the license. */
    fun accept() {
        ui.onAccept(true)
    }

    /** Rejects the license. */
    fun reject() {
        // The owner's callback stores the refusal and closes the program.
        ui.onAccept(false)
    }

    /** Updates all visible content of the [UIComponent]. */
    fun update() {
        execOnFx { }
    }

    /** Initializes other things of the controller. */
    fun init() = execOnFx {
        resource.addLocaleChangeListener(languageListener)

        updateLanguage()

        // Runs on every successful load, and each language change reloads the page, so the bridge
        // and scroll listener are installed again on each new document.
        ui.webView.engine.loadWorker.stateProperty().addListener { _, _, newState ->
            if (newState == Worker.State.SUCCEEDED) {
                // Register Java bridge
                (ui.webView.engine.executeScript("window") as? JSObject)?.setMember("javaApp", jsBridge)

                // Register JavaScript event listener to detect when the user has reached the bottom of the license text
                ui.webView.engine.executeScript("""
                    window.addEventListener('scroll', function() {
                        var scrollY = window.scrollY || window.pageYOffset;
                        var viewportHeight = window.innerHeight;
                        var contentHeight = document.body.scrollHeight;
                        if (scrollY + viewportHeight >= contentHeight) {
                            javaApp.onBottomReached(true);
                        } else {
                            javaApp.onBottomReached(false);
                        }
                    }, true);
                """.trimIndent())
            }
        }

        // Bind content properties to elements
        if (!ui.isAccepted && ui.isDialog) {
            // Setup hint animation
            setupHintAnimation()

            // Bind controls properties
            ui.hint.visibleProperty().bind(jsBridge.licenseReadProperty.not())
            ui.acceptButton.disableProperty().bind(jsBridge.licenseReadProperty.not())
        }

        // Don't fill pane background
        ui.webView.pageFill = Color.TRANSPARENT
    }

    override fun dispose() {
        // Stops language changes from reloading content after disposal.
        resource.removeLocaleChangeListener(languageListener)
    }

    /**
     * Setup visual animation for the hint text "Please scroll down" to show that the whole license must be read before accepting.
     */
    private fun setupHintAnimation() {
        // Moves up 8 px over 700 ms and back, so one full bounce takes 1.4 s, repeating until
        // stopped.
        hintAnimation = TranslateTransition(Duration.millis(700.0), ui.hint).apply {
            fromY = 0.0
            toY = -8.0
            cycleCount = Animation.INDEFINITE
            isAutoReverse = true
        }
        // Follows the hint's bound visibility. Stopping leaves the node at its current offset, so
        // translateY is reset to rest it at 0.
        ui.hint.visibleProperty().addListener { _, _, isVisible ->
            if (isVisible) {
                hintAnimation?.play()
            }
            else {
                hintAnimation?.stop()
                ui.hint.translateY = 0.0
            }
        }

        // The listener only fires on changes, and the hint starts visible because the bound
        // property starts false.
        if (ui.hint.isVisible) {
            hintAnimation?.play()
        }
    }

    /**
     * Called from the [LocaleChangeListener] if the language has changed.
     */
    private fun updateLanguage() {
        if (ui.isDialog) {
            // Before acceptance the buttons read accept/decline; afterwards only a close button is
            // relabelled.
            ui.acceptButton.updateText(resource, if (!ui.isAccepted) "dialog.button.accept" else "dialog.button.close")
            if (!ui.isAccepted) {
                ui.rejectButton.updateText(resource, "dialog.button.decline", "license.reject.tooltip")
            }
        }
        else {
            ui.card.title.text = translate("menu.about.userAgreement", resource)
        }

        val html = loadLicense()
        ui.webView.engine.loadContent(html)
    }

    /**
     * Load the license in the target language.
     */
    private fun loadLicense(): String {
        // Requires a locale; "de" resolves to /res/license/DE/License.rtf, so each language needs
        // such a file.
        val language = resource.locale!!.language.uppercase()
        val rtf = LicenseController::class.java.getResourceAsStream("/res/license/$language/License.rtf")
        rtf.use { stream ->
            val doc = DefaultStyledDocument()
            val rtfEditorKit = RTFEditorKit()
            val htmlEditorKit = HTMLEditorKit()
            val out = StringWriter()
            rtfEditorKit.read(stream, doc, 0)
            htmlEditorKit.write(out, doc, 0, doc.length)

            // Optimize HTML content
            var htmlContent = out.toString()
            htmlContent = htmlContent.run {
                // Declares UTF-8 so the WebView decodes non-ASCII text correctly; output without a
                // head is wrapped in a minimal document.
                if (contains("<head>")) {
                    replace("<head>", "<head>\n<meta charset=\"utf-8\">")
                }
                else {
                    """<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
</head>
<body>
$this
</body>
</html>"""
                }
            }
            htmlContent = htmlContent.run {
                if (contains("<body>")) {
                    replace("<body>", "<body style=\"padding-right: 5px;\">")
                }
                else {
                    this
                }
            }

            // Set the desired theme color for the text
            val theming = if (isDarkTheme()) Color.WHITE else Theming.colorText
            htmlContent = htmlContent.replace("Times New Roman", "Ubuntu") // Better font
            // Plain text replacement of black in the whole HTML, so text stays readable on the
            // transparent page in dark theme.
            htmlContent = htmlContent.replace("#000000", theming.toCSSColor())

            return htmlContent
        }
    }

    /**
     * Detects if the dark theme is active.
     */
    private fun isDarkTheme(): Boolean {
        // SYSTEM follows the platform color scheme.
        return Theming.theme == Theming.Theme.DARK ||
                (Theming.theme == Theming.Theme.SYSTEM && Platform.getPreferences().colorScheme == ColorScheme.DARK)
    }

    /**
     * Java bridge for the JavaScript.
     */
    class JSBridge {
        /** The [Logger] for this class. */
        private val logger by lazy { createLogger(this) }

        val licenseReadProperty: BooleanProperty = SimpleBooleanProperty(false)

        fun onBottomReached(isAtBottom: Boolean) {
            // Called from the page script on every scroll event; true only while the bottom is in
            // view, so scrolling back up disables accepting again.
            licenseReadProperty.value = isAtBottom
        }
    }

}
