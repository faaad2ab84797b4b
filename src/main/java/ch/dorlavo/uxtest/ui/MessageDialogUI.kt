/*
 * Builds the body of a message dialog shown in an OverlayDialog: a card with a bold title, an
 * optional icon, a wrapping message and a row of result buttons. The root pane is created on the
 * first read of root, which build triggers, and is cached afterwards; the lateinit node fields are
 * assigned only during that creation, so configure must run after build. configure turns each
 * requested MessageDialog.Result into a translated button whose action passes that result to the
 * controller's closeWith, then gives the card parts and the button list to the caller's hooks.
 * init and dispose forward to a lazily created controller, and init forwards at most once.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.vgrow
import ch.dorlavo.library.desktop.core.fx.insets
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.applyTo
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.util.Disposable

import javafx.beans.binding.Bindings
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.text.TextAlignment
import org.kordamp.ikonli.javafx.FontIcon

class MessageDialogUI(
    val dialog: OverlayDialog,
    val title: String,
    val message: String
) : UIComponent<Any?, Any?>, Disposable {

    /**
     * Created on first use and handed this component, so init, configure and dispose all reach the
     * same controller instance.
     */
    private val controller by lazy { MessageDialogUIController(this) }

    /**
     * Holds the card's inner pane once root has been built, so later reads of root return the same
     * pane instead of building a new card.
     */
    private var shadowRoot: Pane? = null

    /**
     * These node references are assigned inside the root getter; reading any of them before build
     * has run throws UninitializedPropertyAccessException.
     */
    lateinit var card: CardPane
    lateinit var contentBox: HBox
    lateinit var iconLabel: Label
    lateinit var icon: FontIcon
    lateinit var messageLabel: Label
    lateinit var buttonBox: HBox

    override var isInitiated: Boolean = false

    private val root: Pane
        get() {
            // The builder lambda receives the card's title label, and its second argument is
            // ignored.
            return shadowRoot ?: createCardPane( fillWidth = true) { title, _ ->
                title.text = this@MessageDialogUI.title
                title.styleClass.addAll("content-text-bold")

                contentBox = hbox(10) {
                    padding = insets(10.0, 5.0)
                    maxHeight = Double.MAX_VALUE
                    vgrow = Priority.ALWAYS
                    alignment = Pos.CENTER_LEFT

                    iconLabel = label {
                        contentDisplay = ContentDisplay.GRAPHIC_ONLY
                        graphic = FontIcon().also {
                            icon = it
                            it.iconSize = 42
                            it.fill = Theming.colorItr
                        }
                        // Binding managed to visible means the hidden icon takes no layout space;
                        // it starts hidden, so a configureCard hook has to make it visible.
                        managedProperty().bind(visibleProperty())
                        isVisible = false
                    }
                    messageLabel = label {
                        wrapping(textAlignment = TextAlignment.LEFT)
                        text = message
                    }
                }

                // Starts with only a growing spacer region, so the buttons that addButton appends
                // later land after it and sit at the right edge.
                buttonBox = hbox(5) {
                    padding = insets(right = 5, left = 5)

                    // pushes the buttons to the right
                    region { hgrow = Priority.ALWAYS }
                }
            }.also { cardP ->
                this.shadowRoot = cardP.card
                this.card = cardP
                // Tying the content row's max width to the card width, and its min width to that
                // max, fixes the row at exactly the card's width.
                contentBox.maxWidthProperty().bind(card.card.widthProperty())
                contentBox.minWidthProperty().bind(contentBox.maxWidthProperty())
                messageLabel.maxWidthProperty().bind(
                    Bindings.createDoubleBinding(
                        {
                            // Width left for the message after fixed margins and, when shown, the
                            // icon plus a 12 px gap: with the row at 400 and a visible 42 px icon,
                            // 400 - (10 + 42 + 12 + 10) = 336; with the icon hidden it is 400 - 20
                            // = 380. It is recomputed whenever the row width, the icon width or
                            // the icon visibility changes.
                            contentBox.width - (
                                    10.0
                                            + (if (iconLabel.isVisible) iconLabel.width + 12.0 else 0.0)
                                            + 10.0
                                    )
                        },
                        contentBox.widthProperty(),
                        iconLabel.widthProperty(),
                        iconLabel.visibleProperty()
                    )
                )
                // Pinning min width to max width keeps the label at exactly the computed width, so
                // long text wraps instead of widening the row.
                messageLabel.minWidthProperty().bind(messageLabel.maxWidthProperty())
            }.card
        }

    /**
     * The isInitiated flag makes repeated calls no-ops, so controller.init runs only once.
     */
    override fun init(param: Any?) {
        if (!isInitiated) {
            isInitiated = true
            controller.init()
        }
    }

    /**
     * Always null; this component needs no init parameter.
     */
    override val initParam: Any? get() {
        return null
    }

    override fun build(param: Any?): Pane {
        return root
    }

    /**
     * Always null; build ignores its parameter and always returns the cached root.
     */
    override val buildParam: Any? get() {
        return null
    }

    override fun dispose() {
        controller.dispose()
    }

    /**
     * Needs build to have run first, because it reads buttonBox, card, iconLabel, icon and
     * messageLabel.
     */
    fun configure(
        buttonTypes: List<MessageDialog.Result>,
        configureCard: (MessageDialog.DialogConfig) -> Unit = { },
        configureButtons: (MessageDialog.ButtonConfig) -> Unit = { }
    ) {
        val res = controller.resource
        val buttons = mutableListOf<Button>()
        // Buttons are added in list order, and a result listed twice gets two buttons; results not
        // matched here add no button.
        buttonTypes.forEach {
            when (it) {
                MessageDialog.Result.OK -> buttons += buttonBox.addButton(
                    MessageDialog.Result.OK,
                    res,
                    "dialog.button.ok",
                    controller::closeWith
                )

                MessageDialog.Result.CANCEL -> buttons += buttonBox.addButton(
                    MessageDialog.Result.CANCEL,
                    res,
                    "dialog.button.cancel",
                    controller::closeWith
                )

                MessageDialog.Result.YES -> buttons += buttonBox.addButton(
                    MessageDialog.Result.YES,
                    res,
                    "dialog.button.yes",
                    controller::closeWith
                )

                MessageDialog.Result.NO -> buttons += buttonBox.addButton(
                    MessageDialog.Result.NO,
                    res,
                    "dialog.button.no",
                    controller::closeWith
                )

                MessageDialog.Result.SAVE -> buttons += buttonBox.addButton(
                    MessageDialog.Result.SAVE,
                    res,
                    "dialog.button.save",
                    controller::closeWith
                )

                // ABORT reuses the cancel label but still reports ABORT to closeWith.
                MessageDialog.Result.ABORT -> buttons += buttonBox.addButton(
                    MessageDialog.Result.ABORT,
                    res,
                    "dialog.button.cancel",
                    controller::closeWith
                )

                MessageDialog.Result.APPLY -> buttons += buttonBox.addButton(
                    MessageDialog.Result.APPLY,
                    res,
                    "dialog.button.apply",
                    controller::closeWith
                )

                MessageDialog.Result.ALLOW -> buttons += buttonBox.addButton(
                    MessageDialog.Result.ALLOW,
                    res,
                    "dialog.button.allow",
                    controller::closeWith
                )

                MessageDialog.Result.NEXT -> buttons += buttonBox.addButton(
                    MessageDialog.Result.NEXT,
                    res,
                    "dialog.button.next",
                    controller::closeWith
                )

                MessageDialog.Result.BACK -> buttons += buttonBox.addButton(
                    MessageDialog.Result.BACK,
                    res,
                    "dialog.button.back",
                    controller::closeWith
                )

                MessageDialog.Result.CLOSE -> buttons += buttonBox.addButton(
                    MessageDialog.Result.CLOSE,
                    res,
                    "dialog.button.close",
                    controller::closeWith
                )

                MessageDialog.Result.DECLINE -> buttons += buttonBox.addButton(
                    MessageDialog.Result.DECLINE,
                    res,
                    "dialog.button.decline",
                    controller::closeWith
                )

                MessageDialog.Result.DELETE -> buttons += buttonBox.addButton(
                    MessageDialog.Result.DELETE,
                    res,
                    "dialog.button.delete",
                    controller::closeWith
                )

                else -> {
                }
            }
        }

        // The hooks run after all buttons exist, so they see the finished card and the full button
        // list in creation order.
        configureCard(
            MessageDialog.DialogConfig(
                dialog = dialog,
                card = card,
                iconLabel = iconLabel,
                icon = icon,
                message = messageLabel,
                buttonBox = buttonBox
            )
        )
        configureButtons(
            MessageDialog.ButtonConfig(
                dialog = dialog,
                buttons = buttons
            )
        )
    }

    /**
     * Appends one button to this HBox and returns it; the button's text follows the translation of
     * key from res.
     */
    private fun HBox.addButton(
        type: MessageDialog.Result,
        res: Resource,
        key: String,
        actionHandler: (MessageDialog.Result) -> Unit
    ): Button {
        return button {
            // This text is set first and then overwritten once the translated key is applied to
            // the text property.
            text = "#close"
            styleClass += "primary"
            // Storing the result as userData lets a configureButtons hook tell which Result each
            // button stands for.
            userData = type
            // Keeps the translation key on the node under "language.key" as well as applying it.
            properties["language.key"] = key
            key.translateWith(res).applyTo(textProperty())
            // Clicking passes this button's result to the handler, which configure always sets to
            // controller::closeWith.
            action { actionHandler(type) }
            // Bound like the icon, so a hook that hides a button also removes its space in the
            // row.
            managedProperty().bind(visibleProperty())
            isVisible = true
        }
    }
}
