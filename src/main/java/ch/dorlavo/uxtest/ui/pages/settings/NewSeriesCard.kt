/*
 * Builds a non-collapsible card that shows the current series and measurement next to a "Start New
 * Series" button, and passes init, reinit and dispose on to a NewSeriesCardController, which is
 * given the card itself. The card is built on the first read of root, which build returns. The
 * lateinit label and button fields are set only during that first build, so code that reads them
 * must run after build.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.Reinitializable
import ch.dorlavo.uxtest.measurement.MeasurementType
import javafx.scene.layout.Pane
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.text.TextAlignment

class NewSeriesCard(val measurementType: MeasurementType) : UIComponent<Any?, Any?>, Disposable, Reinitializable {

    /**
     * Created lazily, so the controller only comes into being on the first init, reinit, dispose,
     * help click or button click.
     */
    private val controller by lazy {
        NewSeriesCardController(this)
    }

    /**
     * Caches the built card, so later build calls return the same Pane instead of making a new
     * card.
     */
    private var shadowRoot: Pane? = null

    private val root: Pane
        get() {
            // The card is built only while the cache is empty; the last expression of the run
            // block, card.card, becomes the root.
            return shadowRoot ?: run {
                val card = createCardPane(
                    icon = createHelpButton { controller.showHelpSeries() },
                    collapsible = false,
                    fillWidth = true
                ) { title, _ ->
                    // Fix the height of the title row
                    (title.parent as Pane).applySize(height = FXSize(28, max = 28))
                    cardTitle = title
                    // Row 0 holds the caption and its value label, each wrapped to its column's
                    // width; the value text starts empty.
                    cardContentGrid(FXSize(200.0, max = 200.0)) { widthCol0, widthCol1 ->
                        labelSeriesCurrent = Label("Current Series & Measurement").wrapping(widthCol0, textAlignment = TextAlignment.LEFT)
                        labelSeriesCurrentValue = Label("").wrapping(widthCol1, textAlignment = TextAlignment.LEFT)

                        addRow(0, labelSeriesCurrent, labelSeriesCurrentValue)
                        add(1, 1) {
                            Button("Start New Series").apply {
                                buttonIncrease = this
                                styleClass.add("secondary")
                                action { controller.increaseSeries() }
                            }
                        }
                    }
                }
                // Assigned before shadowRoot, so cardPane is always set once root has been read.
                cardPane = card
                shadowRoot = card.card
                card.card
            }
        }

    internal lateinit var cardPane: CardPane
    internal lateinit var cardTitle: Label
    internal lateinit var labelSeriesCurrent: Label
    internal lateinit var labelSeriesCurrentValue: Label

    internal lateinit var buttonIncrease: Button

    /**
     * Set to true by init; neither dispose nor reinit sets it back.
     */
    override var isInitiated: Boolean = false

    override fun init(initParam: Any?) {
        isInitiated = true
        this.controller.init()
    }

    override val initParam: Any?
        get() = null

    override fun build(buildParam: Any?): Pane {
        return root
    }

    override val buildParam: Any?
        get() = null

    override fun dispose() {
        controller.dispose()
    }

    override fun reinit() {
        controller.reinit()
    }

}
