/*
 * Runs a default dialog's UI. init registers a locale listener, builds the content, lets the
 * dialog's customization callbacks adjust each part, and wraps identified header and footer
 * buttons so an action handler can veto them. Close, back, minimized-close and maximize first
 * consult the optional onAction handler, and only an explicit false cancels them. dispose removes
 * the locale listener that init registered.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.res.LocaleChangeListener
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.util.createLogger

import javafx.scene.Node
import javafx.scene.control.Button

import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class DefaultDialogUIController<INIT, BUILD, RESULT>(ui: DefaultDialogUI<INIT, BUILD, RESULT>) : UIController<DefaultDialogUI<INIT, BUILD, RESULT>>(ui), KoinComponent {

    private val logger: Logger by lazy { this.createLogger() }

    private val resource by inject<Resource>()

    private val resourceChangeListener = LocaleChangeListener { _, _ -> onLocaleChange() }

    fun close() = close("default-dialog.close-button")

    fun back() = close("default-dialog.back-button")

    fun onMinimizedClose() = close("default-dialog.minimized-close-button")

    /**
     * The handler receives the button id, the dialog and null data. A null result (no handler) or
     * true closes the dialog, and false keeps it open.
     */
    fun close(id: String) {
        val execute = ui.defaultDialog.customization.onAction?.onAction(
                id,
                ui.dialog,
                null
        )

        if (execute != false) {
            ui.dialog.close { null }
        }
    }

    fun toggleMaximized() {
        // The data passed is the maximized state the dialog would switch to, for example true when
        // it is currently not maximized.
        val execute = ui.defaultDialog.customization.onAction?.onAction(
            "default-dialog.maximize-button",
            ui.dialog,
            ui.defaultDialog.parameters.maximized.not()
        )

        if (execute != false) {
            // The dialog is closed without animation and shown again, unanimated, with a parameter
            // copy whose maximized flag is flipped.
            ui.dialog.close(OverlayDialog.Animation.NONE) { null }

            ui.defaultDialog.show(
                animated = false,
                ui.defaultDialog.parameters.copy(
                    maximized = ui.defaultDialog.parameters.maximized.not()
                )
            )
        }
    }

    fun update() {
        // Re-runs initAndBuild on the content with the UI's current init and build parameters.
        ui.contentUI.initAndBuild(ui.initParam, ui.buildParam)
    }

    fun init() {
        resource.addLocaleChangeListener(resourceChangeListener)

        // Applies the locale update once right away, so the UI matches the current locale before
        // any change event arrives.
        onLocaleChange()

        ui.contentContainer.children.setAll(
            ui.contentUI.initAndBuild()
        )

        ui.defaultDialog.customization.apply {
            dialog.invoke(ui.dialog)
            titleLabel.invoke(ui.title)

            // The close and minimized-close buttons can be null, so their callbacks run only when
            // the button exists. The maximize button is always passed, together with the current
            // maximized flag.
            val closeButton: Button? = ui.closeButton

            if (closeButton != null) {
                this.closeButton.invoke(closeButton)
            }

            toggleMaximizeButton.invoke(ui.toggleMaximizedButton, ui.defaultDialog.parameters.maximized)

            val minimizedCloseButton: Button? = ui.minimizedCloseButton

            if (minimizedCloseButton != null) {
                this.minimizedCloseButton.invoke(minimizedCloseButton)
            }

            additionalHeaderContainer.invoke(ui.additionalHeaderContainer, ui.defaultDialog.parameters.maximized)

            contentContainer.invoke(ui.contentContainer)

            footerContainer.invoke(ui.footerContainer, ui.defaultDialog.parameters.maximized)

            // Buttons are wrapped only when a handler is configured.
            ui.defaultDialog.customization.onAction?.let { onAction ->
                ui.additionalHeaderContainer.children.attachOnAction(this@DefaultDialogUIController, onAction)
                ui.footerContainer.children.attachOnAction(this@DefaultDialogUIController, onAction)
            }
        }
    }

    override fun dispose() {
        resource.removeLocaleChangeListener(resourceChangeListener)
    }

    private fun onLocaleChange() {
        ui.apply {

        }
    }

    // Wraps the existing handlers of all identified buttons except close and maximize with the dialog's onAction handler
    private fun List<Node>.attachOnAction(controller: DefaultDialogUIController<INIT, BUILD, RESULT>, onAction: DefaultDialog.OnActionHandler) {
        // Close and maximize are excluded because close and toggleMaximized already consult the
        // handler for them. Buttons without an id are skipped, since the wrapper passes the id
        // with !!.
        filterIsInstance<Button>().filterNot {
            it.id == "default-dialog.close-button"
            || it.id == "default-dialog.maximize-button"
        }.filter { it.id != null }.forEach { button ->
            logger.debug("Attach 'onAction' handler to button '${button.id}'.")
            // The previous handler is captured before setOnAction replaces it, so the wrapper can
            // still call it.
            val currentAction = button.onAction

            button.setOnAction { event ->
                val execute = onAction.onAction(
                        button.id!!,
                        controller.ui.dialog,
                        button.userData
                )

                // A false result suppresses the original handler. A button with no earlier handler
                // only reports its id and userData.
                if (execute && currentAction != null) {
                    currentAction.handle(event)
                }
            }
        }
    }
}
