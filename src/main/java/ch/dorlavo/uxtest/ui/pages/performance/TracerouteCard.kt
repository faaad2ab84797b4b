/*
 * Builds a JavaFX card titled Traceroute that shows a hop-count label and a Show Details button,
 * and passes lifecycle calls and the button action to a TracerouteCardController created lazily
 * with this card. The card's node tree is built on the first read of root and then cached.
 * Building also stores the title label, value label, button and CardPane in internal lateinit
 * fields, so those fields can be used only after build has run. init and dispose forward to the
 * controller.
 */
package ch.dorlavo.uxtest.ui.pages.performance

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.util.Disposable
import javafx.geometry.HPos
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.text.TextAlignment

class TracerouteCard : UIComponent<Any?, Any?>, Disposable {

    private val controller: TracerouteCardController by lazy { TracerouteCardController(this) }

    private var shadowRoot: Pane? = null
    /**
     * Built once: the first read creates the card and stores it in shadowRoot, and later reads
     * return that same Pane.
     */
    private val root: Pane
        get() {
            return shadowRoot ?: createCardPane( fillWidth = true) { title, _ ->
                title.text = "Traceroute"

                maxWidth = Double.MAX_VALUE

                cardContentGrid(FXSize(200.0, max = 225.0)) { _, _ ->
                    maxWidth = Double.MAX_VALUE

                    add(0, 0) {
                        Label().apply {
                            hopsTitle = this
                            text = "Hops to Reference System"
                            isWrapText = true
                        }
                    }

                    add(1, 0) {
                        Label().apply {
                            hopsValue = this
                            textAlignment = TextAlignment.RIGHT
                            alignment = Pos.CENTER_RIGHT
                            maxWidth = Double.MAX_VALUE
                            // Setting this column to grow ALWAYS gives it the spare width, so the
                            // right alignment pushes the value to the card's edge.
                            GridPane.setHgrow(this, Priority.ALWAYS)
                            // Placeholder shown until something sets the hop count.
                            text = "--"
                        }
                    }

                    add(0, 1, 2, 1) {
                        cardContentSeparator
                    }

                    add(0, 3, 2, 1) {
                        Button().apply {
                            showDetails = this
                            styleClass.add("secondary")
                            alignment = Pos.CENTER_RIGHT
                            GridPane.setHalignment(this, HPos.RIGHT)
                            // Starts disabled, and nothing in this class enables it.
                            isDisable = true
                            text = "Show Details..."
                            action {
                                controller.showDetails()
                            }
                        }
                    }
                }

            }.also{
                // Keeps the CardPane wrapper, while shadowRoot caches only its card node.
                cardPane = it
            }.card.also {
                shadowRoot = it
            }
        }

    internal lateinit var cardPane: CardPane

    override fun initAndBuild(init: Any?, build: Any?): Pane {
        return super.initAndBuild(init, build)
    }

    override var isInitiated: Boolean = false

    override fun init(initParam: Any?) {
        isInitiated = true
        controller.init()
    }

    override val initParam: Any?
        get() = null

    override fun build(buildParam: Any?): Pane {
        return root
    }

    override val buildParam: Any?
        get() = null

    /**
     * Reading controller here constructs it if it was never used before.
     */
    override fun dispose() {
        controller.dispose()
    }

    /**
     * These three fields are set by the root builder; reading them before build throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var hopsTitle: Label

    internal lateinit var hopsValue: Label

    internal lateinit var showDetails: Button
}
