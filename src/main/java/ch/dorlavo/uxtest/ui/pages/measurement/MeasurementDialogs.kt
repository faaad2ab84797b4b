/*
 * Builds overlay dialogs for the measurement pages and casts what each `dialogs.show` call returns
 * to `Boolean?`. The companion's `showAbortMessage` works with any `OverlayDialog` and builds a
 * yes/no accept dialog: yes sets the dialog result to true, no sets it to false, and both then
 * close it. The instance overload passes in the injected dialog. The no-reference-system and
 * invalid-setup dialogs share `dialogHusk`, which builds a titled card with a wrapped message, an
 * optional extra content box and one OK button that sets the result to true.
 */
package ch.dorlavo.uxtest.ui.pages.measurement

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.updateText
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.ui.buildAcceptDialog

import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MeasurementDialogs : KoinComponent {
    companion object : KoinComponent {
        /**
         * The companion injects its own `resource`, separate from the instance field, so the
         * static `showAbortMessage` works without a `MeasurementDialogs` instance.
         */
        private val resource: Resource by inject()

        fun showAbortMessage(
            dialog: OverlayDialog,
            overrideWidth: FXSize? = null,
            overrideHeight: FXSize? = null
        ) : Boolean? {
            // Default sizes are 450 wide at most and preferred, and at most 150 high; any override
            // replaces the whole size.
            val width = overrideWidth ?: FXSize(
                pref = 450,
                max = 450
            )
            val height = overrideHeight ?: FXSize(
                max = 150
            )
            return dialog.show(
                width,
                height
            ) {
                buildAcceptDialog(
                    title = translate("dialog.cancelMeasuremment.label.title"),
                    contentHandler = {
                        text = translate("dialog.cancelMeasuremment.label.msg")
                    },
                    yesHandler = {
                        updateText(resource, "dialog.button.yes")
                        action {
                            // `this@show` is the receiver of the `show` lambda, so `result` and
                            // `close` act on the overlay rather than on the button.
                            this@show.result = true
                            this@show.close()
                        }
                    },
                    noHandler = {
                        updateText(resource, "dialog.button.no")
                        action {
                            this@show.result = false
                            this@show.close()
                        }
                    }
                )
            } as Boolean?
        }
    }
    
    private val resource: Resource by inject()
    private val dialogs: OverlayDialog by inject()
    
    fun showNoRefSystemDialog(): Boolean? {
        // Both simple dialogs differ only in their resource keys and take every layout default of
        // `dialogHusk`.
        return dialogHusk("dialog.noRefSystem.label.title", "dialog.noRefSystem.label.msg")
    }
    
    fun showInvalidSetupDialog(): Boolean? {
        return dialogHusk("dialog.invalidSetup.label.title", "dialog.invalidSetup.label.msg")
    }
    
    fun showAbortMessage(): Boolean? {
        return showAbortMessage(dialogs)
    }
    
    /**
     * `op` runs inside an extra growing `VBox` that sits between the message and the button row,
     * so callers can add content there.
     */
    private fun dialogHusk(
        titleKey: String,
        msgKey: String,
        msgGrow: Boolean = true,
        msgTextAlignment: TextAlignment = TextAlignment.CENTER,
        widthDialog: FXSize = FXSize(400, max = 400),
        heightDialog: FXSize = FXSize(153, max = 153),
        heightInner: FXSize = FXSize(125, max = 125),
        op: VBox.() -> Unit = {}
    ): Boolean? {
        return dialogs.show(
            widthDialog,
            heightDialog
        ) {
            createCardPane(
                title = resource.getSafeString(titleKey),
                fillHeight = true,
                scrollable = false) { _, _ ->
                maxHeight = Double.MAX_VALUE
                setVgrow(Priority.ALWAYS)
                // With the defaults, the card is 125 high inside a dialog 153 high.
                applySize(widthDialog, heightInner)
                alignment = Pos.TOP_LEFT

                label {
                    // If `widthDialog` has no `min`, the label width falls back to 400 - 25 = 375.
                    val labelWidth = (widthDialog.min ?: 400).toDouble() - 25
                    wrapping(FXSize(labelWidth, max = labelWidth), textAlignment = msgTextAlignment)
                    // When `msgGrow` is true, the label takes the free vertical space, which
                    // pushes the button row to the bottom.
                    if (msgGrow) setVgrow(Priority.ALWAYS)
                    text = resource.getSafeString(msgKey)
                }

                vbox {
                    setVgrow(Priority.ALWAYS)
                    op()
                }
                
                hbox(10.0) {
                    // This growing empty region fills the row, so the OK button sits at the right
                    // edge.
                    region {
                        maxWidth = Double.MAX_VALUE
                        setHgrow(Priority.ALWAYS)
                    }
                    button {
                        text = resource.getSafeString("dialog.button.ok")
                        onAction = EventHandler { e ->
                            this@show.result = true
                            this@show.close()
                            // Consuming the event stops the action from going on to other
                            // handlers.
                            e.consume()
                        }
                    }
                }
            }.card
        } as Boolean?
    }
}
