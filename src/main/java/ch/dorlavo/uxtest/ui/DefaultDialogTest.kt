/*
 * Opens a sample DefaultDialog around a DefaultDialogTestUI with size limits, labels, an extra
 * header button and a footer button built from the maximized flag. Its onAction callback prints
 * the action id, handler and data to stderr and returns true. The content gets the dialog
 * reference before the dialog is shown. The event callback calls ignoreKeyBindings() on SHOWN. On
 * HIDDEN it disposes the content, then calls ignoreKeyBindings(false).
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.ui.dialog.DialogEvent
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.Tooltip
import ch.dorlavo.uxtest.model.ignoreKeyBindings
import org.kordamp.ikonli.javafx.FontIcon
import org.kordamp.ikonli.materialdesign2.MaterialDesignP

object DefaultDialogTest {
    fun show() {
        val content = DefaultDialogTestUI()
        // The three positional booleans follow the named sizes, so their meaning depends on the
        // order of the Parameters constructor.
        val parameters = DefaultDialog.Parameters(
            sizeWidth = FXSize(575, max = 600),
            sizeHeight = FXSize(200, max = Double.NEGATIVE_INFINITY),
            true,
            false,
            false,
        )
        val customization = DefaultDialog.Customization(
            dialog = { canPop(true); onPopResult(true) },
            titleLabel = { text = "DefaultDialog Test"},
            closeButton = { text = "Close" },
            toggleMaximizeButton = { tooltip = Tooltip("Toggle Maximize") },
            minimizedCloseButton = { tooltip = Tooltip("Close") },
            additionalHeaderContainer = {
                addDefaultDialogAdditionalMinimizedHeaderButton(
                    "DefaultDialogTest.plus", MaterialDesignP.PLUS, ) {}
            },
            footerContainer = { maximized ->
                addDefaultDialogFooterButton("DefaultDialogTest.play", maximized, MaterialDesignP.PLAY) {
                    text = "Play"
                    (graphic as? FontIcon)?.iconColor = Theming.colorText
                }
            },
            onAction = { id, handler, parameters ->
                System.err.println("React to [$id] on @$handler with data: $parameters")
                true
            }
        )
        val dialog =DefaultDialog<Any, Any, Any>(content,
            parameters,
            customization)
        // Assigned before show(), so the reference is already in place when the SHOWN event
        // arrives.
        content.dialog = dialog
        dialog.show { _, e ->
            when (e) {
                DialogEvent.SHOWN -> ignoreKeyBindings()
                DialogEvent.HIDDEN -> {
                    content.dispose()
                    ignoreKeyBindings(false)
                }
            }
        }
    }

}
