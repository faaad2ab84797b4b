/*
 * Shows a message in an overlay dialog with a caller-chosen set of result buttons and reports the
 * chosen Result through a callback. show() gets a fresh OverlayDialog from Koin and wraps it in a
 * MessageDialogUI. It registers one event handler before showing: on HIDDEN it disposes the UI and
 * calls onClose, and on any other event it applies the button list and the two configure
 * callbacks. Missing sizes fall back to the defaults, and the UI is built inside the show call.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.dialog.DialogEvent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import org.kordamp.ikonli.javafx.FontIcon
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf

object MessageDialog : KoinComponent {

    /**
     * The first FXSize is the default width and the second the default height, read through
     * defaultWidth and defaultHeight.
     */
    private val size = (FXSize(400, 400, 400) to FXSize(200, max = Double.NEGATIVE_INFINITY))
    private val defaultWidth get() = size.first
    private val defaultHeight get() = size.second

    data class ButtonConfig(val dialog: OverlayDialog, val buttons: List<Button>)
    data class DialogConfig(
        val dialog: OverlayDialog,
        val card: CardPane,
        val iconLabel: Label,
        val icon: FontIcon,
        val message: Label,
        val buttonBox: HBox
    )

    enum class Result {
        OK,
        YES,
        SAVE,
        APPLY,
        ALLOW,
        NEXT,
        BACK,
        DECLINE,
        NO,
        ABORT,
        CLOSE,
        CANCEL,
        NONE,
        DELETE
    }

    fun show(
        title: String,
        message: String,
        buttonTypes: List<Result>,
        sizeWidth: FXSize? = null,
        sizeHeight: FXSize? = null,
        configureCard: (DialogConfig) -> Unit = {},
        configureButtons: (ButtonConfig) -> Unit = {},
        onClose: (Result) -> Unit = {}
    ) {
        val dialog = get<OverlayDialog> { parametersOf(false) }
        dialog.canPop(true)
        val ui = MessageDialogUI(dialog, title, message)

        dialog.setDialogEventHandler { d, e ->
            if (e == DialogEvent.HIDDEN) {
                ui.dispose()
                // If the dialog closed without a result, the null cast becomes Result.NONE, so
                // onClose always gets a value.
                onClose(d.result as Result? ?: Result.NONE)
            } else {
                // Every event other than HIDDEN runs configure, so it can run more than once if
                // the dialog fires several such events.
                ui.configure(buttonTypes, configureCard, configureButtons)
            }
        }

        val dWidth = sizeWidth ?: defaultWidth
        val dHeight = sizeHeight ?: defaultHeight
        dialog.show<Any>(width = dWidth, height = dHeight) { ui.initAndBuild() }

    }
}
