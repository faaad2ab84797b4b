/*
 * Adapts the Wi-Fi environment page so it can live inside a dialog. It fills the base page's
 * controls that the dialog does not show and builds its own VBox root. The root holds a row of
 * three band toggles above a stack pane that grows vertically. It also answers the dialog's header
 * button actions.
 */
package ch.dorlavo.uxtest.ui.pages.wifi

import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setPaddingLeft
import ch.dorlavo.library.desktop.core.fx.setPaddingTop
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.fx.stackpane
import ch.dorlavo.library.desktop.core.fx.togglebutton
import ch.dorlavo.library.desktop.core.fx.togglegroup
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.uxtest.ui.DefaultDialog
import ch.dorlavo.uxtest.ui.pages.WifiEnvironment

import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

internal class WifiEnvironmentDialogUI :
    WifiEnvironment(),
    DefaultDialog.OnActionHandler {

    /**
     * Root layout with 10px spacing between the toggle row and the stack, plus 10px top padding.
     */
    private val box = VBox(10.0).apply { setPaddingTop(10.0) }

    override val root: VBox
        get() = box

    init {

        // Detached placeholders for base page controls not shown in the dialog
        content = VBox()
        cardPane = createCardPane()
        reload = Button()
        help = Button()
        statusLabel = Label()
        info = Label()
        waiting = HBox()

        // Growing regions on both sides keep the three toggles centred. The left and right style
        // classes mark the outer buttons of the group.
        box.hbox {
            alignment = Pos.CENTER_LEFT

            region { setHgrow(Priority.ALWAYS) }

            toggleGroup = togglegroup {
                toggle2GHz = togglebutton { styleClass.add("left") }
                toggle51GHz = togglebutton()
                toggle52GHz = togglebutton { styleClass.add("right") }
            }

            region { setHgrow(Priority.ALWAYS) }
        }

        // The stack takes all remaining vertical space in the VBox, with an unbounded maximum
        // height.
        stack = box.stackpane {
            setPaddingLeft(10.0)
            setVgrow(Priority.ALWAYS)
            maxHeight = Double.MAX_VALUE
        }
        // Points the base page's shadowRoot at this dialog layout.
        shadowRoot = box
    }

    /**
     * Only ID_HELP triggers work, through the page controller's showHelp. Every id, known or not,
     * returns true.
     */
    override fun onAction(buttonId: String, dialog: OverlayDialog, data: Any?): Boolean {
        when (buttonId) {
            WifiEnvironmentDialogConstants.ID_HELP -> controller.showHelp()
        }
        return true
    }
}
