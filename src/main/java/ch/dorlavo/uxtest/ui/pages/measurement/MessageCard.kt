/*
 * Shows a card with two message labels and a row of two buttons, for a measurement service
 * supplied at construction. The node tree is built once, on the first read of root through build,
 * and cached in shadowRoot. The lateinit label and button fields are assigned only during that
 * build, so reading them earlier throws UninitializedPropertyAccessException. Button clicks, init
 * and dispose all go to a controller that is created lazily and given this card.
 */
package ch.dorlavo.uxtest.ui.pages.measurement

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.button
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.measurement.MeasurementPhase
import ch.dorlavo.uxtest.measurement.MeasurementService
import ch.dorlavo.uxtest.measurement.MeasurementState
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority

class MessageCard<PHASE : MeasurementPhase, SERVICE : MeasurementService<PHASE>, STATE : MeasurementState<PHASE>>(
    internal val measurement: SERVICE
) : UIComponent<Any, Any>, Disposable {

    /**
     * Lazy, so the controller is created on first use by init, dispose or a click; it receives
     * this card and can reach its internal fields.
     */
    private val controller: MessageCardController<PHASE, SERVICE, STATE> by lazy {
        MessageCardController(this)
    }

    /**
     * Stays null until the card has been built the first time.
     */
    private var shadowRoot: Pane? = null
    internal lateinit var cardPane: CardPane
    internal lateinit var loopMessage: Label
    internal lateinit var statusMessage: Label
    internal lateinit var problems: Button
    internal lateinit var details: Button

    private val root: Pane
        get() {
            // Builds only once; every later read returns the same card node.
            if (shadowRoot == null) {
                this.cardPane = createCardPane(
                    fillWidth = true,
                    showHeader = false) { _, _ ->
                    maxWidth = Double.MAX_VALUE
                    spacing = 12.0
                    alignment = Pos.CENTER

                    label {
                        loopMessage = this
                        // Binding managed to visible means a hidden label takes no layout space;
                        // visibleWhen hides it while its text is empty.
                        managedProperty().bind(visibleProperty())
                        visibleWhen(textProperty().isNotEmpty)
                        text = "Loop Placeholder"
                    }

                    label {
                        statusMessage = this
                        managedProperty().bind(visibleProperty())
                        visibleWhen(textProperty().isNotEmpty)
                        text = "Message Placeholder"
                    }

                    hbox(12) {
                        val box = this
                        // Collapses the whole row when it is hidden, not just its buttons.
                        managedProperty().bind(visibleProperty())

                        button {
                            problems = this
                            styleClass.add("warn")
                            setHgrow(Priority.ALWAYS)
                            // Half the row width minus 6, which is half the 12 spacing. For
                            // example, a 300 wide row gives 300 / 2 - 6 = 144.
                            maxWidthProperty().bind(box.widthProperty().divide(2).subtract(6))
                            minWidthProperty().bind(maxWidthProperty())
                            managedProperty().bind(visibleProperty())
                            text = "Limitations Detected"
                            action {
                                controller.showLimitations()
                            }
                        }
                        button {
                            details = this
                            styleClass.add("secondary")
                            setHgrow(Priority.ALWAYS)
                            maxWidth = Double.MAX_VALUE
                            managedProperty().bind(visibleProperty())
                            text = "Show Last Results"
                            action {
                                controller.showResult()
                            }
                        }

                        // The row is visible only while at least one of the two buttons is
                        // visible.
                        visibleWhen(problems.visibleProperty().or(details.visibleProperty()))
                    }
                }

                // The card itself also stops taking layout space when hidden.
                cardPane.card.managedProperty().bind(cardPane.card.visibleProperty())
                this.shadowRoot = cardPane.card
            }

            return shadowRoot!!
        }

    override var isInitiated: Boolean = false

    override val initParam: Any?
        get() = null

    override val buildParam: Any?
        get() = null

    override fun init(param: Any?) {
        // The flag is set before the controller runs its own init.
        isInitiated = true
        controller.init()
    }

    override fun build(param: Any?): Pane {
        return root
    }

    /**
     * If the controller was never used, the lazy property creates it here just to dispose it.
     */
    override fun dispose() {
        controller.dispose()
    }
}
