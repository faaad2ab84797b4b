/*
 * Builds and shows a modal yes/no dialog with a message label and a checkbox inside an injected
 * OverlayDialog, and returns the dialog's result as a nullable Boolean. The UI builds its view
 * tree once and caches it. Setup, teardown and both button clicks go to a
 * RememberDecisionDialogController that receives this component. After the dialog returns its
 * value, show disposes the component, which disposes the controller.
 */
package ch.dorlavo.uxtest.ui.root.info

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.checkbox
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.region
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.fx.setVgrow
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.utils.Disposable
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RememberDecisionDialog(
    internal val wrongArch: Boolean,
    internal val dialog: OverlayDialog
) : UIComponent<Any?, Any?>, Disposable {
    companion object : KoinComponent {

        /**
         * Opens the dialog at this component's fixed width and height limits and casts the value
         * the dialog returns to Boolean?.
         */
        fun show(wrongArch: Boolean): Boolean? {
            val dialog by inject<OverlayDialog>()
            val ui = RememberDecisionDialog(wrongArch = wrongArch, dialog)
            return (dialog.show<Boolean>(
                ui.sizeWidth,
                ui.sizeHeight
            ) {
                // The analytics event is sent each time the content lambda runs, before the UI is
                // built.
                AnalyticsService.APP_UPDATE_SHOW.send()
                ui.initAndBuild()
            }.also {
                // Runs once show has returned its value, so the controller is disposed after the
                // dialog result is known.
                ui.dispose()
            }) as Boolean?
        }

    }

    /**
     * Lazy, so the controller is created on first use (init, dispose or a button action) with this
     * component as its argument.
     */
    private val controller by lazy {
        RememberDecisionDialogController(this)
    }

    // width and height limits (min, pref, max)
    private val size = FXSize(400, 400, 400) to FXSize(155 - 30, 155 - 30, 205 - 30)

    /**
     * Caches the built tree so that repeated build calls return the same Pane instead of
     * recreating nodes and reassigning the lateinit views.
     */
    private var shadowRoot: Pane? = null

    internal lateinit var cardPane: CardPane
    internal lateinit var content: VBox

    internal lateinit var messageLabel: Label
    internal lateinit var rememberCheckBox: CheckBox

    internal lateinit var yesButton: Button
    internal lateinit var noButton: Button

    override var isInitiated: Boolean = false

    override val initParam: Any? = null
    override val buildParam: Any? = null

    /**
     * Width is 400 for min, pref and max, so the inner width used for label wrapping works out to
     * 390 each; a null limit stays null.
     */
    private val sizeWidth
        get() = size.first
    // width available for the wrapped message text
    private val sizeWidthInner
        get() = sizeWidth.copy(min = size.first.min?.toDouble()?.minus(10), pref = size.first.pref?.toDouble()?.minus(10), max = size.first.max?.toDouble()?.minus(10))
    /**
     * Height min and pref are 155 - 30 = 125, and max is 205 - 30 = 175.
     */
    private val sizeHeight
        get() = size.second

    /**
     * Marks the component initiated before delegating setup to the controller.
     */
    override fun init(param: Any?) {
        isInitiated = true
        controller.init()
    }

    override fun build(param: Any?): Pane {
        return getRoot()
    }

    override fun dispose() {
        controller.dispose()
    }

    private fun getRoot(): Pane {
        return shadowRoot ?: kotlin.run {
            StackPane().apply {
                applySize(sizeWidth, sizeHeight)

                cardPane = createCardPane(showHeader = false, fillHeight = true) { _, _ ->
                    content = content(this).apply {
                        // Binding managed to visible makes hidden content also give up its layout
                        // space.
                        managedProperty().bind(visibleProperty())
                    }

                    children += cardContentSeparator

                    buttonBar(this)
                }
                children += cardPane.card

                shadowRoot = this
            }
        }
    }

    private fun content(
        parent: VBox
    ): VBox {
        return parent.vbox(5) {
            alignment = Pos.TOP_LEFT

            // The content box grows to fill the card, and the two ALWAYS-growing regions around
            // the label split the spare height, which centres the message vertically above the
            // checkbox.
            setVgrow(this, Priority.ALWAYS)
            region {
                setVgrow(this, Priority.ALWAYS)
            }

            messageLabel = label {
                textAlignment = TextAlignment.CENTER
                wrapping(sizeWidthInner)
            }

            region {
                setVgrow(this, Priority.ALWAYS)
            }

            rememberCheckBox = checkbox()
        }
    }

    private fun buttonBar(parent: VBox) {
        // The leading region takes all free width, which pushes the buttons to the right edge.
        parent.hbox(10.0) {
            region {
                maxWidth = Double.MAX_VALUE

                setHgrow(this, Priority.ALWAYS)
            }
            yesButton = button {
                // A hidden button stops taking space, so the remaining button stays right-aligned.
                managedProperty().bind(visibleProperty())

                action {
                    // The yes button routes to closeAndHide, while the no button routes to
                    // closeAndKeep.
                    controller.closeAndHide()
                }
                text = "#{yes}"
            }
            noButton = button {
                managedProperty().bind(visibleProperty())

                action {
                    controller.closeAndKeep()
                }
                text = "#{no}"
            }
        }

    }
}
