/*
 * Builds and caches a card-style feedback dialog and hands its behavior to a
 * FeedbackDialogController created lazily with this dialog. The first read of root builds the card
 * with a title, an intro label, a hidden waiting box, a hidden result label and two buttons. It
 * also stores those nodes in the internal lateinit fields, so the controller and other code can
 * reach them. Ok is routed to the controller, while No calls onClose with false directly. init
 * marks the dialog as initiated and starts the controller, and dispose releases the controller.
 */
package ch.dorlavo.uxtest.ui.other

import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.DorlavoIcon
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.util.Disposable

import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment

/**
 * onClose is an extension lambda that runs with the dialog as receiver; the flag tells whether
 * feedback was submitted.
 */
internal class FeedbackDialog(
    internal val altTitle: String? = null,
    internal val prependText: String? = null,
    internal val attachDBs: Boolean = false,
    internal val onClose: FeedbackDialog.(submitted: Boolean) -> Unit
) : UIComponent<Any, Any>, Disposable {
    /**
     * Created on first access, whether from init, an Ok click or dispose, and given this dialog.
     */
    private val controller by lazy { FeedbackDialogController(this)}
    /**
     * Null until root is read for the first time; after that it holds the built CardPane.
     */
    private var shadowRoot: CardPane? = null

    // The card is built once and then reused from shadowRoot
    private val root: Pane
        get() {
        return shadowRoot?.card ?: createCardPane( fillHeight = true) { title, _ ->
            maxHeight = Double.MAX_VALUE
            vgrow = Priority.ALWAYS
            alignment = Pos.CENTER

            // The title label is supplied by createCardPane rather than built here.
            this@FeedbackDialog.title = title
            // This spacer and the one below both grow vertically, sharing the spare height around
            // the content.
            region {
                vgrow = Priority.ALWAYS
            }
            before = label {
                alignment = Pos.CENTER
                val alignment = TextAlignment.CENTER
                val size = FXSize(375, max = 375)
                wrapping(size, textAlignment = alignment)

                vgrow = Priority.ALWAYS

                // Binding managed to visible means a hidden node also gives up its layout space,
                // so showing or hiding it reflows the card.
                managedProperty().bind(visibleProperty())
            }
            waitingBox = vbox(spacing = 20.0) {
                alignment = Pos.CENTER

                val icon = DorlavoIcon(4)
                icon.iconScaleX = 0.075
                icon.iconScaleY = 0.075
                children.add(icon)

                waitingMessage = label().apply {
                    alignment = Pos.CENTER
                    val alignment = TextAlignment.CENTER
                    val size = FXSize(375, max = 375)
                    wrapping(size, textAlignment = alignment)
                }
                managedProperty().bind(visibleProperty())

                // Starts hidden, so only the intro label shows until something makes this box
                // visible.
                isVisible = false
            }
            result = label {
                alignment = Pos.CENTER
                val alignment = TextAlignment.CENTER
                val size = FXSize(375, max = 375)
                wrapping(size, textAlignment = alignment)
                vgrow = Priority.ALWAYS

                managedProperty().bind(visibleProperty())
                isVisible = false
            }
            region {
                vgrow = Priority.ALWAYS
            }
            hbox(spacing = 10.0) {
                // This filler takes all spare width, pushing the two buttons to the right edge.
                region {
                    maxWidth = Double.MAX_VALUE
                    hgrow = Priority.ALWAYS
                }

                button {
                    buttonOk = this
                    setOnAction {
                        controller.onOk()
                        // Consuming the event stops it from travelling further up the scene.
                        it.consume()
                    }
                    managedProperty().bind(visibleProperty())
                }
                button {
                    buttonNo = this
                    setOnAction {
                        // No skips the controller and reports false straight to the caller.
                        onClose(this@FeedbackDialog, false)
                        it.consume()
                    }
                    managedProperty().bind(visibleProperty())
                }
            }
        }.also { shadowRoot = it }.card
    }

    override var isInitiated = false

    /**
     * These fields are assigned only while root is being built, and reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var title: Label
    internal lateinit var before: Label
    internal lateinit var waitingBox: VBox
    internal lateinit var waitingMessage: Label
    internal lateinit var result: Label
    internal lateinit var buttonOk: Button
    internal lateinit var buttonNo: Button

    override fun init(param: Any?) {
        // The flag is set before the controller starts.
        isInitiated = true
        controller.init()
    }

    override val initParam: Any?
        get() = null

    /**
     * The param is ignored, and after the first call the same cached pane is returned.
     */
    override fun build(param: Any?): Pane = root

    override val buildParam: Any?
        get() = null

    override fun dispose() {
        controller.dispose()
    }
}
