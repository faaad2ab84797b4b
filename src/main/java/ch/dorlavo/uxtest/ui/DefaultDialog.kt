/*
 * Shows a content UI component inside an overlay dialog with header, content and footer areas, and
 * hands the dialog's result to the onClose callback. show gets an OverlayDialog, either from
 * parameters.getDialog or from Koin, wraps it in a DefaultDialogUI, and stores both as the current
 * dialog pair. setResult, close, lookupButton and footerContainer all read that pair. On the SHOWN
 * event the content is built and initialized and its root is kept as currentContent. On HIDDEN the
 * UI is disposed, currentContent is cleared and onClose runs. Before a new dialog is made, show
 * calls close on the pair stored by the previous call.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.dialog.DialogEvent
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import org.kordamp.ikonli.Ikon

/**
 * Default Dialog
 * @param INIT init parameter data
 * @param BUILD build parameter data
 * @param RESULT result data
 * @param contentUI content UI
 * @param parameters default dialog parameters
 * @param customization default dialog customization
 * @param onClose onClose callback
 */
class DefaultDialog<INIT : Any?, BUILD : Any?, RESULT : Any?>(
    val contentUI: UIComponent<INIT, BUILD>,
    var parameters: Parameters = Parameters(),
    val customization: Customization = Customization(),
    val onClose: (RESULT) -> Unit = {}) : KoinComponent {

    // These factories build buttons through DefaultDialogUI, so callers need no instance of this
    // class and no shown dialog.
    companion object {

        /**
         * ID back button
         */
        const val ID_BACK_BUTTON = "default-dialog.back-button"

        /**
         * ID close button
         */
        const val ID_CLOSE_BUTTON = "default-dialog.close-button"

        /**
         * ID maximize button
         */
        const val ID_MAXIMIZE_BUTTON = "default-dialog.maximize-button"

        /**
         * ID minimized close button
         */
        const val ID_MINIMIZED_CLOSE_BUTTON = "default-dialog.minimized-close-button"

        /**
         * Create additional minimized header button
         * @param id button ID, see [ID_CLOSE_BUTTON] etc.
         * @param icon ikon
         * @param op on built button
         * @return button
         */
        fun createAdditionalMinimizedHeaderButton(
            id: String? = null,
            icon: Ikon? = null,
            op: (Button.() -> Unit) = {}): Button {
            // also(op) runs the configuration block on the new button and returns that same
            // button.
            return DefaultDialogUI.createAdditionalMinimizedHeaderButton(id, icon).also(op)
        }

        /**
         * Create footer button
         * @param id button ID, see [ID_CLOSE_BUTTON] etc.
         * @param icon ikon
         * @param op op on built button
         * @return button
         */
        fun createFooterButton(
            id: String? = null,
            maximized: Boolean = false,
            icon: Ikon? = null,
            op: (Button.() -> Unit) = {}): Button {
            // maximized is passed on to DefaultDialogUI unchanged, and op is applied afterwards,
            // as for header buttons.
            return DefaultDialogUI.createFooterButton(id, maximized, icon).also(op)
        }

    }

    /**
     * Current dialog with UI
     */
    private var currentDialog: Pair<OverlayDialog, DefaultDialogUI<INIT, BUILD, RESULT>>? = null

    /**
     * Current content node
     */
    internal var currentContent: Node? = null

    /**
     * Default dialog parameters
     */
    data class Parameters(
        val sizeWidth: FXSize = FXSize(800, 800, 800),
        val sizeHeight: FXSize = FXSize(600, 600, 600),
        val maximizable: Boolean = false,
        val maximized: Boolean = false,
        val minimizedCloseButton: Boolean = false,
        val showFooter: Boolean = true,
        val getDialog: () -> OverlayDialog? = { null }
    )

    /**
     * Default dialog customization
     */
    data class Customization(
        val dialog: OverlayDialog.() -> Unit = {},
        val titleLabel: Label.() -> Unit = {},
        val closeButton: Button.() -> Unit = {},
        val toggleMaximizeButton: Button.(Boolean) -> Unit = {},
        val minimizedCloseButton: Button.() -> Unit = {},
        val additionalHeaderContainer: HBox.(Boolean) -> Unit = {},
        val contentContainer: VBox.() -> Unit = {},
        val footerContainer: HBox.(Boolean) -> Unit = {},
        val onAction: OnActionHandler? = null)

    /**
     * Handler for default dialog button actions
     */
    fun interface OnActionHandler {
        fun onAction(buttonId: String, dialog: OverlayDialog, data: Any?): Boolean
    }

    /**
     * Size width inner
     */
    private val sizeWidthInner
        get() = parameters.sizeWidth.copy(pref = parameters.sizeWidth.pref?.let { it.toDouble() - 10 },
            min = parameters.sizeWidth.min?.let { it.toDouble() - 10 }, max = parameters.sizeWidth.max?.let { it.toDouble() - 10 })

    /**
     * Sehe [OverlayDialog.show] und [DefaultDialogUI]
     */
    fun show(
        animated: Boolean = true,
        overrideParameters: Parameters? = null,
        initParameter: INIT? = null,
        buildParameter: BUILD? = null,
        dialogEventHandler: OverlayDialog.OnDialogEvent? = null
    ) {
        // A non-null override replaces parameters for good, so later show calls without an
        // override use it too. It is applied first so that getDialog and the sizes below come from
        // the new set.
        overrideParameters?.also { parameters = it }

        /* close current dialog */
        currentDialog?.first?.close { null }

        // A dialog from parameters.getDialog takes precedence. Only when it returns null, which
        // the default does, is a new OverlayDialog fetched from Koin with the argument false.
        val dialog = parameters.getDialog() ?: get<OverlayDialog> { parametersOf(false) }

        // The flags are read from parameters at this moment, so replacing parameters later does
        // not change this dialog's UI.
        val dialogUI = DefaultDialogUI(
            dialog = dialog,
            defaultDialog = this,
            contentUI = contentUI,
            maximizable = parameters.maximizable,
            maximized = parameters.maximized,
            hasMinimizedCloseButton = parameters.minimizedCloseButton,
            showFooter = parameters.showFooter)

        // The pair is stored before the handler is set and before show, so setResult, close and
        // lookupButton reach this dialog at once.
        currentDialog = dialog to dialogUI

        // The caller's dialogEventHandler receives every event before the internal handling below.
        dialog.setDialogEventHandler { d, e ->

            dialogEventHandler?.onEvent(dialog, e)

            // Only SHOWN and HIDDEN get internal handling; any other event reaches only the
            // external handler.
            when (e) {
                DialogEvent.SHOWN -> {
                    (buildParameter)?.also { dialogUI.build(it) }
                    // Build runs only when a build parameter was given and always before init,
                    // while init is called even when initParameter is null.
                    dialogUI.init(initParameter)
                    // The root is recorded after init, so currentContent is set while the dialog
                    // is showing and cleared again on HIDDEN.
                    currentContent = dialogUI.root
                }

                DialogEvent.HIDDEN -> {
                    // The UI is disposed and currentContent cleared before onClose runs, so the
                    // callback sees the dialog as already gone.
                    dialogUI.dispose()
                    currentContent = null
                    // The cast is unchecked because of type erasure, so a result of another type
                    // surfaces only where the callback uses it; the close { null } call in show
                    // gives a null result.
                    @Suppress("UNCHECKED_CAST")
                    onClose(d.result as RESULT)
                }
            }
        }

        // A null animation leaves the choice to OverlayDialog, and NONE is passed only when
        // animated is false. The root is supplied through a lambda, and the outer sizes from
        // parameters are used.
        dialog.show<Any>(
            width = parameters.sizeWidth,
            height = parameters.sizeHeight,
            maximized = parameters.maximized,
            animation = if (!animated) OverlayDialog.Animation.NONE else null) { dialogUI.root }

    }

    /**
     * Sehe [OverlayDialog.setResult]
     */
    fun setResult(result: RESULT? = null) {
        // This does nothing until show has stored a dialog.
        currentDialog?.first?.setResult(result)
    }

    /**
     * Sehe [OverlayDialog.close]
     */
    fun close(result: RESULT? = null) {
        // The result is handed to the dialog through a lambda, and nothing happens if show was
        // never called.
        currentDialog?.first?.close { result }
    }

    /**
     * Sehe [UIComponent.lookupButton]
     */
    fun lookupButton(id: String): Button? = currentDialog?.second
        ?.let { ui ->
            ((ui.additionalHeaderContainer?.children ?: emptyList()) +
                    (ui.additionalHeaderContainer?.parent?.childrenUnmodifiable ?: emptyList()) +
                    (ui.footerContainer?.children ?: emptyList()) +
                    (ui.footerContainer?.parent?.childrenUnmodifiable ?: emptyList()))
                .firstOrNull { c -> c is Button && c.id == id } as? Button
        }

    /**
     * Sehe [UIComponent.footerContainer]
     */
    val footerContainer: Pane?
        get() = currentDialog?.second?.footerContainer
}
