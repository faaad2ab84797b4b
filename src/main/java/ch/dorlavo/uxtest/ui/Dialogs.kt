/*
 * Builds the JavaFX card panes used as dialog contents. Each builder fills a card from
 * createCardPane with a centred column: a flexible spacer, the content, another spacer, an
 * optional separator, and a right-aligned button footer. It then returns the card, set to grow
 * vertically. Callers shape content and buttons through receiver lambdas that run while the nodes
 * are built. The OK button text comes from a Resource fetched from Koin at build time.
 * showTracerouteData feeds buildDialogUI into an OverlayDialog: it fills a grid with a header row
 * and one row per hop, and returns the value produced by show.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.paddingAll
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Tooltip
import ch.dorlavo.library.desktop.core.ui.adjustScrollSpeed
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.updateText
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import ch.dorlavo.speedtest.library.data.traceroute.TraceRouteResult
import ch.dorlavo.uxtest.model.TracerouteResult
import ch.dorlavo.uxtest.model.convert
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.ui.pages.measurement.getMillisStringFromNanos

import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Group
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * contentHandler runs before padding and wrapping are applied, so those two values always win over
 * anything the handler sets. okHandler runs after the OK text is set, so it may replace the text,
 * and it must attach the button's action because none is set here.
 */
fun buildInfoDialog(
    title: String,
    addSeparator: Boolean = false,
    contentHandler: (Label.() -> Unit),
    okHandler: (Button.() -> Unit)
) = createCardPane(title = title, scrollable = true, fillHeight = true) { _, _ ->

    alignment = Pos.CENTER

    // The two ALWAYS-growing spacers share the spare height equally, which keeps the label
    // vertically centred. Group() is an empty placeholder when no separator is wanted.
    children.addAll(
        Region().also {
            it.vgrow = Priority.ALWAYS
        },

        // add the actual content
        Label().also { labelContent ->
            contentHandler(labelContent)
            labelContent.paddingAll = 10.0
            labelContent.isWrapText = true
        },

        // add ui pendant
        Region().also {
            it.vgrow = Priority.ALWAYS
        },
        if (addSeparator) cardContentSeparator
        else Group(),

        // add ui elements to footer
        HBox(5.0).also { footer ->
            footer.children += Region().also {
                it.hgrow = Priority.ALWAYS
            }
            // The Resource is resolved through an anonymous KoinComponent, so Koin must already be
            // started when a dialog is built.
            footer.children += Button().also { okBtn ->
                okBtn.updateText(object : KoinComponent { val value: Resource by inject() }.value, "dialog.button.ok")

                okHandler(okBtn)
            }
        }
    )

}.card.also {
    // Growing vertically lets the card take the extra height its parent offers.
    it.vgrow = Priority.ALWAYS
}

/**
 * Unlike buildInfoDialog, the yes, no and cancel buttons get no text here, so each handler must
 * set both the text and the action.
 */
fun buildAcceptDialog(
    title: String,
    addSeparator: Boolean = false,
    contentHandler: (Label.() -> Unit),
    yesHandler: (Button.() -> Unit),
    noHandler: (Button.() -> Unit),
    cancelHandler: (Button.() -> Unit)? = null,
) = createCardPane(title = title, scrollable = true, fillHeight = true) { _, _ ->

    alignment = Pos.CENTER

    children.addAll(
        Region().also {
            it.vgrow = Priority.ALWAYS
        },

        // add the actual content
        Label().also { labelContent ->
            contentHandler(labelContent)
            labelContent.paddingAll = 10.0
            labelContent.isWrapText = true
        },

        // add ui pendant
        Region().also {
            it.vgrow = Priority.ALWAYS
        },
        if (addSeparator) cardContentSeparator
        else Group(),

        // add ui elements to footer
        HBox(5.0).also { footer ->

            footer.children += Region().also {
                it.hgrow = Priority.ALWAYS
            }
            footer.children += Button().also { yesBtn ->
                yesHandler(yesBtn)
            }
            footer.children += Button().also { noBtn ->
                noHandler(noBtn)
            }

            // The cancel button is added only when a handler is given. A vertical separator sits
            // before it only if addSeparator is also true. With addSeparator false, the buttons
            // simply follow each other with 5 px spacing.
            if (cancelHandler != null) {
                if (addSeparator) footer.children += cardContentSeparator.also {
                    it.orientation = Orientation.VERTICAL
                }
                footer.children += Button().also { cancelBtn ->
                    cancelHandler(cancelBtn)
                }
            }

        }
    )

}.card.also {
    it.vgrow = Priority.ALWAYS
}

/**
 * The title falls back to the translated "failure" key. okHandler is a plain function wired to the
 * button's action here, so callers never touch the button itself.
 */
fun buildFailureDialog(
    title: String? = null,
    text: String? = null,
    okHandler: (() -> Unit),
) = createCardPane(title = title ?: "failure".translate(), scrollable = true, fillHeight = true) { _, _ ->

    alignment = Pos.CENTER

    // The given text, or "failure.text" when it is null, goes through updateText with the
    // Resource, the same way the button labels do.
    children += Label().also { content ->
        content.updateText(object : KoinComponent { val value: Resource by inject() }.value, text ?: "failure.text")
        content.paddingAll = 25.0
    }

    children += HBox(5.0).also { footer ->
        footer.children += Region().also {
            it.hgrow = Priority.ALWAYS
        }
        footer.children += Button().also { okBtn ->

            okBtn.updateText(object : KoinComponent { val value: Resource by inject() }.value, "dialog.button.ok")

            okBtn.action {
                okHandler()
            }

        }
    }
}.card.also {
    it.vgrow = Priority.ALWAYS
}

/**
 * The content is a GridPane rather than a Label. The grid sits in a scroll pane, so long content
 * scrolls vertically inside the card instead of stretching it.
 */
fun buildDialogUI(
    title: String,
    contentHandler: (GridPane.() -> Unit),
    okHandler: (Button.() -> Unit)
) = createCardPane(title = title, scrollable = true, fillHeight = true) { _, _ ->

    alignment = Pos.CENTER

    children.addAll(
        Region().also {
            it.vgrow = Priority.ALWAYS
        },

        // add the actual content
        PrettyScrollPane().also { scrollPane ->
            scrollPane.applySize(height = FXSize(75, max = 300))

            // Fitting to width stretches the grid across the viewport, and the horizontal bar is
            // switched off, so wide rows are squeezed rather than scrolled sideways.
            scrollPane.isFitToWidth = true
            scrollPane.isFitToHeight = true

            scrollPane.styleClass.add("transparent-scroll-pane")
            scrollPane.hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER

            scrollPane.content = GridPane().also { container ->
                container.adjustScrollSpeed(scrollPane)
                container.vgap = 6.0
                container.hgap = 6.0

                container.vgrow = Priority.ALWAYS

                // The gaps and grow priority are set first, so the handler can still override them
                // while adding its cells.
                contentHandler(container)
            }
        },

        // add ui pendant
        Region().also {
            it.vgrow = Priority.ALWAYS
        },

        // add ui elements to footer
        HBox(5.0).also { footer ->
            footer.children += Region().also {
                it.hgrow = Priority.ALWAYS
            }
            footer.children += Button().also { okBtn ->
                okBtn.updateText(object : KoinComponent { val value: Resource by inject() }.value, "dialog.button.ok")

                okHandler(okBtn)
            }
        }
    )

}.card.also {
    it.vgrow = Priority.ALWAYS
}

/**
 * data takes precedence, and result is converted only when data is null. When both are null, only
 * the header row is shown.
 */
fun OverlayDialog.showTracerouteData(
    resource: Resource,
    result: TraceRouteResult? = null,
    data: TracerouteResult? = null
): Boolean? = show(
    FXSize(625, max = 625),
    FXSize(max = 175)
) {
    return@show buildDialogUI(
        "measurement.traceroute.details.title".translate(resource),
        {
            // index is the grid row. Each row's last cell uses index++, so columns 0–3 share one
            // value and the next row starts one lower. The header takes row 0 and the first hop
            // row 1.
            var index = 0

            add(0, index) {
                Label("measurement.traceroute.details.hop".translate(resource)).also { label ->
                    label.styleClass.add("text-bold")
                    label.styleClass.add("text-small")
                }
            }
            add(1, index) {
                Label("measurement.traceroute.details.hostname".translate(resource)).also { label ->
                    label.styleClass.add("text-bold")
                    label.styleClass.add("text-small")
                }
            }
            add(2, index) {
                Label("measurement.traceroute.details.ip".translate(resource)).also { label ->
                    label.styleClass.add("text-bold")
                    label.styleClass.add("text-small")
                }
            }
            add(3, index++) {
                Label("measurement.traceroute.details.timing".translate(resource)).also { label ->
                    label.styleClass.add("text-bold")
                    label.styleClass.add("text-small")
                }
            }

            val traceResults = data ?: result?.convert()

            // Hops are ordered by hop number, not by list order. Hops 3, 1, 2 are placed in rows
            // 1, 2, 3 as hops 1, 2, 3.
            traceResults?.traceHops?.sortedBy { it.hop }?.forEach { hop ->
                add(0, index) {
                    Label(hop.hop.toString()).also { label ->
                        label.styleClass.add("text-small")
                    }
                }
                add(1, index) {
                    // A missing host name or IP shows "--". The tooltip repeats the text so a
                    // value cut off by a narrow column can still be read in full.
                    Label(hop.hostName ?: "--").also { label ->
                        label.styleClass.add("text-small")
                        label.tooltip = Tooltip(label.text)
                    }
                }
                add(2, index) {
                    Label(hop.ip ?: "--").also { label ->
                        label.styleClass.add("text-small")
                        label.tooltip = Tooltip(label.text)
                    }
                }
                add(3, index++) {
                    // The timing column shows only minIcmp, passed through
                    // getMillisStringFromNanos with 1 as its second argument.
                    Label(getMillisStringFromNanos(hop.minIcmp, 1)).also { label ->
                        label.styleClass.add("text-small")
                    }
                }
            }
        }
    ) {
        // The result is set to true before close, so it is already in place when the dialog closes
        // through the OK button.
        action {
            this@show.setResult(true)
            this@show.close()
        }
    }
}
