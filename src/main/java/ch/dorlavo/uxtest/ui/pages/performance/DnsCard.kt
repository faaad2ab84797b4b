/*
 * Builds a JavaFX card titled DNS that shows a target URL and two response times, and pairs it
 * with a DnsCardController that receives this card. The layout is created once, the first time
 * root is read through build, and each label is saved in an internal field as it is created, so
 * code in the same module, such as the controller, can reach it. init marks the component as
 * initiated and starts the controller, and dispose forwards to the controller. Neither init nor
 * build reads its parameter, and both parameters are reported as null.
 */
package ch.dorlavo.uxtest.ui.pages.performance

import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.util.Disposable

import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.text.TextAlignment

class DnsCard : UIComponent<Any?, Any?>, Disposable {

    override var isInitiated = false
    /**
     * Created on first use. Because dispose also reads it, calling dispose before init constructs
     * the controller only to dispose it.
     */
    private val controller by lazy { DnsCardController(this) }

    override fun initAndBuild(init: Any?, build: Any?): Pane = super.initAndBuild(init, build)

    override fun init(param: Any?) {
        // The flag is set before the controller's init runs.
        isInitiated = true
        controller.init()
    }

    override val initParam: Any?
        get() = null

    override fun build(param: Any?): Pane = root

    override val buildParam: Any?
        get() = null

    /**
     * Set only when root is first built. Reading it or any label below before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var cardPane: CardPane

    internal lateinit var resolutionTargetTitle: Label
    internal lateinit var resolutionTargetValue: Label
    internal lateinit var timingTitle: Label
    internal lateinit var timingValue: Label
    internal lateinit var timingCacheTitle: Label
    internal lateinit var timingCacheValue: Label

    private var shadowRoot: Pane? = null

    // Built lazily on first access and cached afterwards
    private val root: Pane
        get() {
            // A null shadowRoot means the card has not been built yet. After the first build,
            // every read returns the same Pane.
            if (shadowRoot == null) {
                createCardPane(
                    fillWidth = true,
                    fillHeight = false,
                ) { title, _ ->
                    title.text = "DNS"

                    maxWidth = Double.MAX_VALUE
                    // Column 0 holds wrapping titles kept between 175 and 200 pixels wide. Column
                    // 1 holds right-aligned values that grow to take the remaining width.
                    cardContentGrid(
                        widthCol0 = FXSize(
                            min = 175.0,
                            max = 200.0,
                        )
                    ) { _, _ ->
                        this.maxWidth = Double.MAX_VALUE
                        add(0, 0) {
                            Label().apply {
                                resolutionTargetTitle = this
                                text = "Target URL"
                                isWrapText = true
                            }
                        }
                        add(1, 0) {
                            Label().apply {
                                resolutionTargetValue = this
                                textAlignment = TextAlignment.RIGHT
                                alignment = Pos.CENTER_RIGHT
                                maxWidth = Double.MAX_VALUE
                                GridPane.setHgrow(this, Priority.ALWAYS)
                                // Shown as a placeholder until other text is written into this
                                // label.
                                text = "--"
                            }
                        }
                        // Only rows 0, 2 and 3 are filled, so no cell in row 1 is placed here.
                        add(0, 2) {
                            Label().apply {
                                timingTitle = this
                                text = "Response Time (w/o Cache)"
                                isWrapText = true
                            }
                        }
                        add(1, 2) {
                            Label().apply {
                                timingValue = this
                                textAlignment = TextAlignment.RIGHT
                                alignment = Pos.CENTER_RIGHT
                                maxWidth = Double.MAX_VALUE
                                GridPane.setHgrow(this, Priority.ALWAYS)
                                text = "--"
                            }
                        }
                        add(0, 3) {
                            Label().apply {
                                timingCacheTitle = this
                                text = "Response Time (w/ Cache)"
                                isWrapText = true
                            }
                        }
                        add(1, 3) {
                            Label().apply {
                                timingCacheValue = this
                                textAlignment = TextAlignment.RIGHT
                                alignment = Pos.CENTER_RIGHT
                                maxWidth = Double.MAX_VALUE
                                GridPane.setHgrow(this, Priority.ALWAYS)
                                text = "--"
                            }
                        }
                    }

                }.also {
                    // Both the CardPane and its card node are kept. build returns the card node,
                    // and the CardPane stays reachable through this internal field.
                    cardPane = it
                    shadowRoot = it.card
                }
            }
            return shadowRoot!!
        }

    override fun dispose() {
        // Only the controller is disposed. The built nodes and label fields are left as they are.
        controller.dispose()
    }

}
