/*
 * Builds the settings page's overlay dialogs: two yes/no confirmations, a server-selection help
 * page, a per-measurement-type help page and a new-series help page. Each public method passes a
 * builder block to the injected OverlayDialog's show, typed as Boolean, and returns whatever show
 * returns. Inside the block a card pane is built, and its card node is the block's last
 * expression, so it becomes the dialog content. Buttons set result on the show receiver before
 * calling close on it. All visible text is looked up by key through the injected Resource.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.paddingBottom
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.adjustScrollSpeed
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.uxtest.measurement.MeasurementType
import javafx.geometry.Pos
import javafx.scene.control.ScrollPane
import javafx.scene.layout.Priority
import javafx.scene.text.TextAlignment
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Container class holding all overlay dialogs for settings page.
 */
class SettingsDialogs : KoinComponent {

    /* === Injections === */

    /** Inject resource handler. */
    private val resource: Resource by inject()

    /** Inject overlay dialogs. */
    private val dialogs: OverlayDialog by inject()

    /* === Overlay Dialogs === */

    /** Display a dialog asking for a confirmation regarding resetting values to their defaults. */
    fun createConfirmDefaultsDialog(): Boolean? {
        // The dialog is pinned to 400 by 153, since each value equals its max, while the content
        // box below is pinned to 400 by 125. That leaves 28 px of dialog height outside the
        // content box, so change both pairs together when resizing.
        return dialogs.show<Boolean>(FXSize(400, max = 400), FXSize(153, max = 153)) {
            // The lambda ignores both of its parameters and configures the content box through its
            // receiver; the card of the returned pane is taken at the end of the block.
            createCardPane(
                resource.getSafeString("dialog.combinedsettings.defaults.title"),
                fillHeight = true,
                transparent = true
            ) { _, _ ->
                maxHeight = Double.MAX_VALUE
                // Unlimited maxHeight together with vgrow ALWAYS lets the content box take all the
                // spare height the card offers instead of staying at its preferred size.
                vgrow = Priority.ALWAYS
                applySize(FXSize(400, max = 400), FXSize(125, max = 125))
                alignment = Pos.CENTER

                /* Message to user */
                label {
                    // The message is centered and given a fixed 375-px width, 25 px narrower than
                    // the 400-px box, so long text stays inside the card.
                    wrapping(textAlignment = TextAlignment.CENTER, width = FXSize(375, max = 375))
                    // Letting the message grow vertically absorbs the extra height, which keeps
                    // the button row at the bottom of the card.
                    vgrow = Priority.ALWAYS
                    text = resource.getSafeString("dialog.combinedsettings.defaults.message")
                }

                /* Buttons */
                hbox(10.0) {
                    // This empty region grows to fill the free width of the row, pushing the two
                    // buttons to its right edge.
                    region {
                        maxWidth = Double.MAX_VALUE
                        hgrow = Priority.ALWAYS
                    }
                    button {
                        text = resource.getSafeString("dialog.button.apply")
                        // Apply stores true. The result is set before close so the value is
                        // already in place when the dialog shuts, and consuming stops the
                        // ActionEvent from reaching parent handlers.
                        setOnAction { e ->
                            this@show.result = true
                            this@show.close()
                            e.consume()
                        }
                    }
                    button {
                        text = resource.getSafeString("dialog.button.cancel")
                        // Cancel stores false, using the same order as Apply: set result, close,
                        // then consume.
                        setOnAction { e ->
                            this@show.result = false
                            this@show.close()
                            e.consume()
                        }
                    }
                }
            }.card
        }
    }

    /** Display a dialog asking for a confirmation regarding adding a new series. */
    fun createConfirmNewSeriesDialog(): Boolean? {
        // Uses the same sizes and layout as the defaults confirmation, 400 by 153 outside and 400
        // by 125 inside; only the resource keys and the button labels differ.
        return dialogs.show<Boolean>(FXSize(400, max = 400), FXSize(153, max = 153)) {
            createCardPane(
                resource.getSafeString("dialog.confirmNewSeries.label.title"),
                fillHeight = true,
                transparent = true
            ) { _, _ ->
                maxHeight = Double.MAX_VALUE
                vgrow = Priority.ALWAYS
                applySize(FXSize(400, max = 400), FXSize(125, max = 125))
                alignment = Pos.CENTER

                /* Message to user */
                label {
                    wrapping(textAlignment = TextAlignment.CENTER, width = FXSize(375, max = 375))
                    vgrow = Priority.ALWAYS
                    text = resource.getSafeString("dialog.confirmNewSeries.label.msg")
                }

                /* Buttons */
                hbox(10.0) {
                    region {
                        maxWidth = Double.MAX_VALUE
                        hgrow = Priority.ALWAYS
                    }
                    button {
                        text = resource.getSafeString("dialog.button.yes")
                        // Yes stores true and No stores false, so callers read true as consent to
                        // add the series.
                        setOnAction { e ->
                            this@show.result = true
                            this@show.close()
                            e.consume()
                        }
                    }
                    button {
                        text = resource.getSafeString("dialog.button.no")
                        setOnAction { e ->
                            this@show.result = false
                            this@show.close()
                            e.consume()
                        }
                    }
                }
            }.card
        }
    }

    /** Display a dialog as a help page for server selection. */
    fun createHelpServerDialog(): Boolean? {
        // The help frame is 600 by 428, and the content box below is 600 by 400. The same 28-px
        // gap as in the confirmation dialogs must be kept if either size changes.
        return dialogs.show<Boolean>(FXSize(600, max = 600), FXSize(428, max = 428)) {
            createCardPane(
                resource.getSafeString("dialog.serverlist.title"),
                fillHeight = true,
                transparent = true
            ) { _, _ ->
                maxHeight = Double.MAX_VALUE
                vgrow = Priority.ALWAYS
                applySize(FXSize(600, max = 600), FXSize(400, max = 400))
                alignment = Pos.CENTER

                /* Content (inside scroll pane) */
                children += PrettyScrollPane().apply {
                    // The pane prefers 350 px of height but may grow to 400. That leaves about 50
                    // px of the 400-px box for the spacer and the close row.
                    applySize(height = FXSize(350, max = 400))
                    // Inside the vbox builder below, this refers to the vbox, so the pane is
                    // captured under its own name to hand it to adjustScrollSpeed.
                    val scroll = this
                    // Fitting to width makes the content follow the viewport width, which is why
                    // the horizontal bar can be set to NEVER. Fitting to height stretches short
                    // content to the viewport.
                    isFitToWidth = true
                    isFitToHeight = true
                    styleClass += "transparent-scroll-pane"
                    hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
                    vbarPolicy = ScrollPane.ScrollBarPolicy.ALWAYS
                    // The help text is written as pairs, a bold heading label followed by a plain
                    // body label, with 5 px between the labels.
                    content = vbox(5) {
                        adjustScrollSpeed(scroll)
                        label {
                            // Every label uses the same 575-px width, 25 px less than the 600-px
                            // card.
                            wrapping(FXSize(575, max = 575))
                            styleClass += "label-bold"
                            text = resource.getSafeString("dialog.serverlist.title.selection")
                        }
                        label {
                            wrapping(FXSize(575, max = 575))
                            text = resource.getSafeString("dialog.serverlist.tooltip2")
                        }
                        label {
                            wrapping(FXSize(575, max = 575))
                            styleClass += "label-bold"
                            text = resource.getSafeString("dialog.serverlist.ipStack")
                        }
                        label {
                            wrapping(FXSize(575, max = 575))
                            text = resource.getSafeString("dialog.serverlist.ipStack.tooltip")
                        }
                    }
                }

                /* Dismiss button */
                region {
                    // This spacer takes the remaining vertical space, which pins the close row to
                    // the bottom of the card below the scroll pane.
                    maxHeight = Double.MAX_VALUE
                    vgrow = Priority.ALWAYS
                }
                hbox(10.0) {
                    // The 6-px bottom padding lifts the close button off the card edge. The
                    // new-series help row has no such padding.
                    paddingBottom = 6.0
                    region {
                        maxWidth = Double.MAX_VALUE
                        hgrow = Priority.ALWAYS
                    }
                    button {
                        text = resource.getSafeString("dialog.button.close")
                        // Here the event is consumed first, unlike the confirmation buttons, but
                        // result is still set before close. The help dialogs have no other button,
                        // so they only ever store true.
                        setOnAction { event ->
                            event.consume()
                            this@show.result = true
                            this@show.close()
                        }
                    }
                }
            }.card
        }
    }

    /** Display a dialog as a help page for a certain measurement type. */
    fun createHelpMeasurementDialog(measurementType: MeasurementType): Boolean? {
        // Uses the same frame, scroll pane and close row as the server help. Only the labels in
        // the vbox depend on measurementType.
        return dialogs.show<Boolean>(FXSize(600, max = 600), FXSize(428, max = 428)) {
            createCardPane(
                resource.getSafeString("dialog.settings.label.title"),
                fillHeight = true,
                transparent = true
            ) { _, _ ->
                maxHeight = Double.MAX_VALUE
                vgrow = Priority.ALWAYS
                applySize(FXSize(600, max = 600), FXSize(400, max = 400))
                alignment = Pos.CENTER

                /* Content (inside scroll pane) */
                children += PrettyScrollPane().apply {
                    applySize(height = FXSize(350, max = 400))
                    val scroll = this
                    isFitToWidth = true
                    isFitToHeight = true
                    styleClass += "transparent-scroll-pane"
                    hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
                    vbarPolicy = ScrollPane.ScrollBarPolicy.ALWAYS
                    // The PERFORMANCE and BUFFER_BLOAT checks below are separate enum comparisons,
                    // so at most one group applies. PERFORMANCE shows 9 heading/body pairs,
                    // BUFFER_BLOAT shows 7, and any other type shows the 5 shared pairs: multi,
                    // both stream counts, https and ping count.
                    content = vbox(5) {
                        adjustScrollSpeed(scroll)
                        // The duration pair appears only for PERFORMANCE and comes first in that
                        // case.
                        if (measurementType == MeasurementType.PERFORMANCE) {
                            label {
                                wrapping(FXSize(575, max = 575))
                                styleClass += "label-bold"
                                text = resource.getSafeString("dialog.settings.label.duration")
                            }
                            label {
                                wrapping(FXSize(575, max = 575))
                                text = resource.getSafeString("dialog.settings.label.duration.tooltip")
                            }
                        }
                        // The multi pair is shown for every measurement type.
                        label {
                            wrapping(FXSize(575, max = 575))
                            styleClass += "label-bold"
                            text = resource.getSafeString("dialog.settings.label.multi")
                        }
                        label {
                            wrapping(FXSize(575, max = 575))
                            text = resource.getSafeString("dialog.settings.label.multi.tooltip")
                        }
                        // The autostart pair is PERFORMANCE-only and sits between multi and the
                        // stream counts.
                        if (measurementType == MeasurementType.PERFORMANCE) {
                            label {
                                wrapping(FXSize(575, max = 575))
                                styleClass += "label-bold"
                                text = resource.getSafeString("dialog.settings.label.autostart")
                            }
                            label {
                                wrapping(FXSize(575, max = 575))
                                text = resource.getSafeString("dialog.settings.label.autostart.tooltip")
                            }
                        }
                        // The download and upload stream pairs are shown for every type.
                        label {
                            wrapping(FXSize(575, max = 575))
                            styleClass += "label-bold"
                            text = resource.getSafeString("dialog.settings.label.streams.down")
                        }
                        label {
                            wrapping(FXSize(575, max = 575))
                            text = resource.getSafeString("dialog.settings.label.streams.down.tooltip")
                        }
                        label {
                            wrapping(FXSize(575, max = 575))
                            styleClass += "label-bold"
                            text = resource.getSafeString("dialog.settings.label.streams.up")
                        }
                        label {
                            wrapping(FXSize(575, max = 575))
                            text = resource.getSafeString("dialog.settings.label.streams.up.tooltip")
                        }
                        // PERFORMANCE adds two buffer-size pairs here, download then upload,
                        // placed before the https pair.
                        if (measurementType == MeasurementType.PERFORMANCE) {
                            label {
                                wrapping(FXSize(575, max = 575))
                                styleClass += "label-bold"
                                text = resource.getSafeString("dialog.settings.label.buffersize")
                            }
                            label {
                                wrapping(FXSize(575, max = 575))
                                text = resource.getSafeString("dialog.settings.label.buffersize.down.tooltip")
                            }
                            label {
                                wrapping(FXSize(575, max = 575))
                                styleClass += "label-bold"
                                text = resource.getSafeString("dialog.settings.label.buffersize.up")
                            }
                            label {
                                wrapping(FXSize(575, max = 575))
                                text = resource.getSafeString("dialog.settings.label.buffersize.up.tooltip")
                            }
                        }
                        // The https pair is shown for every type.
                        label {
                            wrapping(FXSize(575, max = 575))
                            styleClass += "label-bold"
                            text = resource.getSafeString("dialog.settings.label.https")
                        }
                        label {
                            wrapping(FXSize(575, max = 575))
                            text = resource.getSafeString("dialog.settings.label.https.tooltip")
                        }
                        // The ping-type pair is BUFFER_BLOAT-only and is placed before ping count.
                        // Its keys use the settings.measurement prefix rather than
                        // dialog.settings.
                        if (measurementType == MeasurementType.BUFFER_BLOAT) {
                            label {
                                wrapping(FXSize(575, max = 575))
                                styleClass += "label-bold"
                                text = resource.getSafeString("settings.measurement.bufferBloat.pingType")
                            }
                            label {
                                wrapping(FXSize(575, max = 575))
                                text = resource.getSafeString("settings.measurement.bufferBloat.pingType.tooltip")
                            }
                        }
                        // The ping-count pair is shown for every type.
                        label {
                            wrapping(FXSize(575, max = 575))
                            styleClass += "label-bold"
                            text = resource.getSafeString("dialog.settings.label.pingCount")
                        }
                        label {
                            wrapping(FXSize(575, max = 575))
                            text = resource.getSafeString("dialog.settings.label.pingCount.tooltip")
                        }
                        // The ping-interval pair is BUFFER_BLOAT-only and follows ping count, so
                        // that type ends with ping type, count and interval.
                        if (measurementType == MeasurementType.BUFFER_BLOAT) {
                            label {
                                wrapping(FXSize(575, max = 575))
                                styleClass += "label-bold"
                                text = resource.getSafeString("settings.measurement.bufferBloat.pingInterval")
                            }
                            label {
                                wrapping(FXSize(575, max = 575))
                                text = resource.getSafeString("settings.measurement.bufferBloat.pingInterval.tooltip")
                            }
                        }
                    }
                }

                /* Dismiss button */
                region {
                    maxHeight = Double.MAX_VALUE
                    vgrow = Priority.ALWAYS
                }
                hbox(10.0) {
                    paddingBottom = 6.0
                    region {
                        maxWidth = Double.MAX_VALUE
                        hgrow = Priority.ALWAYS
                    }
                    button {
                        text = resource.getSafeString("dialog.button.close")
                        setOnAction { event ->
                            event.consume()
                            this@show.result = true
                            this@show.close()
                        }
                    }
                }
            }.card
        }
    }

    /** Display a dialog as a help page for adding a new measurement series. */
    fun createHelpSeriesDialog(): Boolean? {
        // The new-series help is 400 by 210 outside and 400 by 180 inside. That is a 30-px gap,
        // while the other dialogs use 28.
        return dialogs.show<Boolean>(FXSize(400, max = 400), FXSize(210, max = 210)) {
            createCardPane(
                resource.getSafeString("dialog.newSeries.label.title"),
                fillHeight = true,
                transparent = true
            ) { _, _ ->
                maxHeight = Double.MAX_VALUE
                vgrow = Priority.ALWAYS
                applySize(FXSize(400, max = 400), FXSize(180, max = 180))
                alignment = Pos.CENTER

                /* Article/Headline */
                label {
                    // A bold headline at a fixed 375-px width, matching the width of the body text
                    // below.
                    wrapping(FXSize(375, max = 375))
                    styleClass += "label-bold"
                    text = resource.getSafeString("dialog.newSeries.help.title")
                }

                /* Content */
                label {
                    // The body label has no scroll pane around it, so its text must fit the 180-px
                    // box next to the headline and the close row.
                    wrapping(FXSize(375, max = 375))
                    text = resource.getSafeString("dialog.newSeries.help.title.tooltip")
                    maxHeight = Double.MAX_VALUE
                    vgrow
                }

                /* Dismiss button */
                region {
                    // This spacer takes the leftover height so the close row stays at the bottom
                    // even when the body text is short.
                    maxHeight = Double.MAX_VALUE
                    vgrow = Priority.ALWAYS
                }
                // This close row has no bottom padding, unlike the two scrolling help dialogs.
                hbox(10.0) {
                    region {
                        maxWidth = Double.MAX_VALUE
                        hgrow = Priority.ALWAYS
                    }
                    button {
                        text = resource.getSafeString("dialog.button.close")
                        // Consumes the event, stores true, then closes, the same order as the
                        // other help dialogs.
                        setOnAction { event ->
                            event.consume()
                            this@show.result = true
                            this@show.close()
                        }
                    }
                }
            }.card
        }
    }
}
