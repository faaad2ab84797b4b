/*
 * Builds three modal help dialogs whose text all comes from translation keys. Each public show
 * method opens an OverlayDialog of fixed size and passes createCardPane a builder lambda. That
 * lambda fills a scrolling VBox through addLabel and addTextFlow, and the resulting card becomes
 * the dialog content. The result of dialogs.show is returned to the caller, and the Close button
 * sets it to true. On Windows an extra section is appended, which the attention flag can colour.
 */
package ch.dorlavo.uxtest.ui.pages.wifi

import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setPaddingBottom
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.fx.textflow
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.adjustScrollSpeed
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createCardPane as createCorePane
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.text.TextFlowService
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.speedtest.library.utils.os.SystemDetection

import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.TextFlow

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class HelpDialogs : KoinComponent {
    /**
     * The Koin inject delegates resolve lazily on first access, so Koin must be started before any
     * show method is called.
     */
    private val resource by inject<Resource>()
    private val tfs by inject<TextFlowService>()
    private val dialogs by inject<OverlayDialog>()

    /**
     * Shows the most sections of the three dialogs, because it alone includes the overlap section;
     * attention only changes the colour of the Windows-only section.
     */
    fun show2GHzHelp(attention: Boolean): Boolean? {
        // Preferred and max are equal, so the dialog keeps a fixed 600 by 428 size, leaving margin
        // around the card's 600 by 400.
        return dialogs.show(FXSize(600, max = 600), FXSize(428, max = 428)) {
            val pane = createCardPane(
                this, "dialog.measurement.wlan.info.label.2gh"
            ) {
                // Each section is a bold heading label (bold = true) followed by a plain body
                // label.
                addLabel(this, "dialog.measurement.wlan.help.label.2gh.desc", true)
                addLabel(this, "dialog.measurement.wlan.help.label.2gh.desc.text")
                addLabel(this, "dialog.measurement.wlan.help.label.speed", true)
                // The speed body goes through TextFlowService, which turns the string into nodes
                // instead of plain label text.
                addTextFlow(this, "dialog.measurement.wlan.help.label.speed.text")
                addLabel(this, "dialog.measurement.wlan.help.label.2gh.overlap", true)
                addLabel(this, "dialog.measurement.wlan.help.label.2gh.overlap.text")
                addLabel(this, "dialog.measurement.wlan.help.label.signal", true)
                addLabel(this, "dialog.measurement.wlan.help.label.signal.text")
                // Only on Windows is a further section added; with attention it is drawn in the
                // security colour.
                if (SystemDetection.isWindows) {
                    addLabel(this, "dialog.measurement.wlan.help.label.winissue", true, attention)
                    addLabel(this, "dialog.measurement.wlan.help.label.winissue.text", false, attention)
                }
            }
            // The lambda's value, the card node, is the content the dialog displays.
            pane.card
        }
    }

    /**
     * Same as the 2 GHz dialog but without the overlap section.
     */
    fun show5GHzLowHelp(attention: Boolean): Boolean? {
        return dialogs.show(FXSize(600, max = 600), FXSize(428, max = 428)) {
            val pane = createCardPane(
                this, "dialog.measurement.wlan.info.label.5gh.low"
            ) {
                addLabel(this, "dialog.measurement.wlan.help.label.5gh.desc", true)
                addLabel(this, "dialog.measurement.wlan.help.label.5gh.desc.text")
                addLabel(this, "dialog.measurement.wlan.help.label.speed", true)
                addTextFlow(this, "dialog.measurement.wlan.help.label.speed.text")
                addLabel(this, "dialog.measurement.wlan.help.label.signal", true)
                addLabel(this, "dialog.measurement.wlan.help.label.signal.text")
                if (SystemDetection.isWindows) {
                    addLabel(this, "dialog.measurement.wlan.help.label.winissue", true, attention)
                    addLabel(this, "dialog.measurement.wlan.help.label.winissue.text", false, attention)
                }
            }
            pane.card
        }
    }

    /**
     * Its body is identical to show5GHzLowHelp; only the header key differs.
     */
    fun show5GHzUpHelp(attention: Boolean): Boolean? {
        return dialogs.show(FXSize(600, max = 600), FXSize(428, max = 428)) {
            val pane = createCardPane(
                this, "dialog.measurement.wlan.info.label.5gh.up"
            ) {
                addLabel(this, "dialog.measurement.wlan.help.label.5gh.desc", true)
                addLabel(this, "dialog.measurement.wlan.help.label.5gh.desc.text")
                addLabel(this, "dialog.measurement.wlan.help.label.speed", true)
                addTextFlow(this, "dialog.measurement.wlan.help.label.speed.text")
                addLabel(this, "dialog.measurement.wlan.help.label.signal", true)
                addLabel(this, "dialog.measurement.wlan.help.label.signal.text")
                if (SystemDetection.isWindows) {
                    addLabel(this, "dialog.measurement.wlan.help.label.winissue", true, attention)
                    addLabel(this, "dialog.measurement.wlan.help.label.winissue.text", false, attention)
                }
            }
            pane.card
        }
    }

    /**
     * The dialog passed in is the receiver of the show lambda, and the Close button uses it to set
     * the result and close. op fills the scrollable content area.
     */
    private fun createCardPane(dialog: OverlayDialog, header: String, op: VBox.() -> Unit): CardPane {
        // The header joins the translated help word and the translated header key as "A: B", e.g.
        // "Help" and "Title" give "Help: Title".
        val h = String.format("%s: %s", resource.getSafeString("dialog.button.help"), resource.getSafeString(header))
        return createCorePane(h, fillHeight = true, fillWidth = true) { _, _ ->
            styleClass += "help-dialog"
            maxHeight = Double.MAX_VALUE
            setVgrow(Priority.ALWAYS)
            applySize(FXSize(600, max = 600), FXSize(400, max = 400))
            alignment = Pos.CENTER
            // The text sits in a scroll pane 345 px tall, so long help text scrolls inside the
            // fixed card instead of enlarging it.
            children += PrettyScrollPane().apply {
                val scroll = this
                applySize(height = FXSize(345, max = 400))
                // Fitting to width makes the labels wrap to the pane width; the vertical bar is
                // always shown so the width does not jump when content overflows.
                isFitToWidth = true
                isFitToHeight = true
                styleClass += "transparent-scroll-pane"
                hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
                vbarPolicy = ScrollPane.ScrollBarPolicy.ALWAYS
                content = vbox(5) {
                    // The scroll pane was captured as scroll because inside the vbox builder this
                    // is the VBox.
                    adjustScrollSpeed(scroll)
                    // op runs with the VBox as receiver, so this in the show methods' lambdas is
                    // the pane given to addLabel.
                    op()
                }
            }
            // This growing spacer pushes the separator and the button row to the bottom of the
            // card.
            region {
                maxHeight = Double.MAX_VALUE
                setVgrow(Priority.ALWAYS)
            }
            children += cardContentSeparator
            hbox(10.0) {
                setPaddingBottom(6.0)
                // The growing spacer pushes the Close button to the right edge.
                region {
                    maxWidth = Double.MAX_VALUE
                    setHgrow(Priority.ALWAYS)
                }
                button {
                    text = resource.getSafeString("dialog.button.close")
                    onAction = EventHandler { e ->
                        e.consume()
                        // The result is set before close so the value returned from show is true.
                        dialog.result = true
                        dialog.close()
                    }
                }
            }
        }
    }

    /**
     * Labels wrap at 575 px, inside the 600 px card, which leaves room for the always-visible
     * scroll bar.
     */
    private fun addLabel(pane: Pane, translationKey: String, bold: Boolean = false, attention: Boolean = false): Label {
        return pane.label {
            wrapping(FXSize(575, max = 575))
            if (bold) {
                styleClass += "label-bold"
            }
            if (attention) {
                // Assigning style replaces any earlier inline style on the label.
                style = "-fx-text-fill: -new-color-security;"
            }
            text = resource.getSafeString(translationKey)
        }
    }

    private fun addTextFlow(pane: Pane, translationKey: String): TextFlow {
        return pane.textflow {
            // Matches the label wrap width so both kinds of body text line up.
            maxWidth = 575.0
            children += tfs.nodeListFromString(resource.getSafeString(translationKey))
        }
    }
}
