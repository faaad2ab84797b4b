/*
 * Builds a collapsible card for one BufferBloatPhase and hands its inner nodes to internal fields.
 * The card has a graph strip of four stacked layers and, below a separator, a result row with a
 * six-row statistics grid and a five-row grid beside it. The node tree is built on the first build
 * call and cached, so later calls return the same Pane and the same labels. The controller is
 * created with this card and its phase; init marks the component and starts the controller, and
 * dispose passes straight through to it.
 */
package ch.dorlavo.uxtest.ui.pages.bufferbloat

import ch.dorlavo.library.desktop.core.fx.addClass
import ch.dorlavo.library.desktop.core.fx.gridpane
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.margin
import ch.dorlavo.library.desktop.core.fx.paddingLeft
import ch.dorlavo.library.desktop.core.fx.paddingRight
import ch.dorlavo.library.desktop.core.fx.pane
import ch.dorlavo.library.desktop.core.fx.separator
import ch.dorlavo.library.desktop.core.fx.stackpane
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.ProgressIndicator
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane

class MeasurementPhaseCard(val phase: BufferBloatPhase) : UIComponent<Any?, Any?>, Disposable {

    /**
     * Created on first access. Because it is lazy, calling dispose on a card whose init never ran
     * still constructs the controller before disposing it.
     */
    private val controller by lazy { MeasurementPhaseCardController(this, phase) }
    /**
     * Holds the card node built by getRoot. It stays null until the first getRoot call and is
     * returned unchanged after that.
     */
    private var shadowRoot: Pane? = null

    private fun getRoot(): Pane {
        // Builds only while shadowRoot is null. The trailing let stores both the CardPane and its
        // card node, so repeated calls share one node tree and one set of label fields.
        return shadowRoot ?: createCardPane(
            collapsible = true,
            showHeader = true,
        ) { title, _ ->
            title.text = phase.phaseName
            maxWidth = Double.MAX_VALUE
            hbox {
                addClass("bufferbloat-graph")
                alignment = Pos.CENTER_LEFT
                // Four layers are stacked top to bottom: dots, bar, a 1 px line with a 3 px top
                // margin, and labels shifted up 2 px towards the line.
                vbox(spacing = 0) {
                    addClass("container")
                    paddingLeft = 10
                    paddingRight = 10
                    maxWidth = Double.MAX_VALUE
                    hgrow = Priority.ALWAYS
                    stackDots = stackpane {
                        addClass("dots")
                        alignment = Pos.CENTER_LEFT
                        minHeight = 14.0
                    }
                    paneBar = pane {
                        addClass("bar")
                        // A Pane has no alignment of its own, so this sets the alignment of the
                        // enclosing vbox through its label.
                        this@vbox.alignment = Pos.CENTER_LEFT
                        minHeight = 20.0
                    }
                    paneLine = pane {
                        addClass("line")
                        this@vbox.alignment = Pos.CENTER_LEFT
                        minHeight = 1.0
                        margin = Insets(3.0, 0.0, 0.0, 0.0)
                    }
                    stackLabels = stackpane {
                        addClass("labels")
                        alignment = Pos.CENTER_LEFT
                        minHeight = 20.0
                        translateY = -2.0
                    }
                }
            }

            separator(orientation = Orientation.HORIZONTAL) {
                this.styleClass.add("header-color")
                // Binding managed to visible removes the separator from layout when it is hidden,
                // so it leaves no gap.
                managedProperty().bind(visibleProperty())
            }.also { separator ->
                hbox(spacing = 10.0) {
                    resultBox = this
                    // The result row also leaves layout when hidden. The horizontal separator
                    // above it follows its visibility, so both appear and disappear together.
                    managedProperty().bind(visibleProperty())
                    separator.visibleWhen(visibleProperty())
                    // Row cursor shared by both grids and by addTitleAndValue. Each grid resets it
                    // to 0 before adding its header.
                    var row = 0

                    // Places a title/value label pair at (col, row); with increase the next pair goes to the next row
                    fun GridPane.addTitleAndValue(
                        col: Int,
                        increase: Boolean = false,
                        valueSetter: (Label, Label) -> Unit,
                    ) {
                        // Every title starts as "Min" and every value as "-". Other texts appear
                        // only if code holding the labels passed to valueSetter changes them.
                        val t = Label().also {
                            it.styleClass.add("text-small-10")
                            it.text = "Min"
                        }
                        val v = Label().also {
                            it.styleClass.add("text-small-10")
                            it.text = "-"
                        }
                        add(col, row) { t }
                        // row++ yields the old row, so a title and its value always share a row;
                        // only the increment moves the next pair down. Example: with row at 1, the
                        // pair at column 0 and the pair at column 2 both land in row 1, and only
                        // the second advances row to 2.
                        val r = if (increase) row++ else row
                        add(col + 1, r) { v }

                        // Passes the new labels to the caller, which stores them in the card's
                        // fields.
                        valueSetter(t, v)
                    }

                    gridpane {
                        hgrow = Priority.ALWAYS

                        // Columns alternate title and value. Title columns keep widths of 85 and
                        // 100, and value columns grow to share spare space.
                        columnConstraints.addAll(
                            ColumnConstraints().also { it.hgrow = Priority.NEVER; it.prefWidth = 85.0 },
                            ColumnConstraints().also { it.hgrow = Priority.ALWAYS; it.prefWidth = 60.0 },
                            ColumnConstraints().also { it.hgrow = Priority.NEVER; it.prefWidth = 100.0 },
                            ColumnConstraints().also { it.hgrow = Priority.ALWAYS; it.prefWidth = 60.0 },
                        )

                        row = 0
                        // The header spans all four columns in row 0. The post-increment leaves
                        // row at 1 for the first pair.
                        add(0, row++, 4, 1) {
                            Label().apply {
                                detailsTitle = this
                                styleClass.add("text-bold")
                            }
                        }

                        // Pairs alternate between column 0 without increase and column 2 with
                        // increase. This gives rows 1 to 5: Min/10p, Avg/25p, Max/75p, Median/90p
                        // and Jitter/99p.
                        addTitleAndValue(0) { t, v ->
                            detailsMinTitle = t
                            detailsMinValue = v
                        }
                        addTitleAndValue(2, increase = true) { t, v ->
                            details10pTitle = t
                            details10pValue = v
                        }
                        addTitleAndValue(0) { t, v ->
                            detailsAvgTitle = t
                            detailsAvgValue = v
                        }
                        addTitleAndValue(2, increase = true) { t, v ->
                            details25pTitle = t
                            details25pValue = v
                        }
                        addTitleAndValue(0) { t, v ->
                            detailsMaxTitle = t
                            detailsMaxValue = v
                        }
                        addTitleAndValue(2, increase = true) { t, v ->
                            details75pTitle = t
                            details75pValue = v
                        }
                        addTitleAndValue(0) { t, v ->
                            detailsMedianTitle = t
                            detailsMedianValue = v
                        }
                        addTitleAndValue(2, increase = true) { t, v ->
                            details90pTitle = t
                            details90pValue = v
                        }
                        addTitleAndValue(0) { t, v ->
                            detailsJitterTitle = t
                            detailsJitterValue = v
                        }
                        addTitleAndValue(2, increase = true) { t, v ->
                            details99pTitle = t
                            details99pValue = v
                        }
                    }
                    // This vertical separator follows the visibility of the grid to its right, but
                    // managed is not bound here.
                    separator(orientation = Orientation.VERTICAL) {
                        styleClass.add("header-color")
                    }.also { separator ->
                        gridpane {
                            // Stored so the performance grid can be shown or hidden from outside;
                            // the vertical separator then follows it.
                            this@MeasurementPhaseCard.resultPerformanceBox = this
                            separator.visibleWhen(visibleProperty())
                            columnConstraints.addAll(
                                ColumnConstraints().also { it.hgrow = Priority.NEVER; it.prefWidth = 85.0 },
                                ColumnConstraints().also { it.hgrow = Priority.ALWAYS; it.prefWidth = 100.0 },
                            )

                            // The details grid leaves the shared cursor at 6, so it is reset here.
                            // The header takes row 0, and each increasing pair takes the next row:
                            // Current 1, Min 2, Avg 3, Max 4.
                            row = 0
                            add(0, row++, 2, 1) {
                                Label().apply {
                                    performanceTitle = this
                                    styleClass.add("text-bold")
                                }
                            }

                            addTitleAndValue(0, increase = true) { t, v ->
                                performanceCurrentTitle = t
                                performanceCurrentValue = v
                            }
                            addTitleAndValue(0, increase = true) { t, v ->
                                performanceMinTitle = t
                                performanceMinValue = v

                            }
                            addTitleAndValue(0, increase = true) { t, v ->
                                performanceAvgTitle = t
                                performanceAvgValue = v

                            }
                            addTitleAndValue(0, increase = true) { t, v ->
                                performanceMaxTitle = t
                                performanceMaxValue = v

                            }
                        }
                    }
                }
            }
        }.let {
            // cardPane keeps the whole CardPane, while shadowRoot and the return value are only
            // its card node.
            cardPane = it
            shadowRoot = it.card
            it.card
        }
    }

    /**
     * The lateinit fields below are assigned while getRoot runs. Reading any of them before build
     * has been called throws UninitializedPropertyAccessException.
     */
    internal lateinit var cardPane: CardPane
    internal lateinit var progress: ProgressIndicator
    internal lateinit var stackDots: StackPane
    internal lateinit var paneBar: Pane
    internal lateinit var paneLine: Pane
    internal lateinit var stackLabels: StackPane
    private lateinit var resultBox: HBox
    internal lateinit var detailsTitle: Label
    internal lateinit var detailsMinTitle: Label
    internal lateinit var detailsMinValue: Label
    internal lateinit var detailsAvgTitle: Label
    internal lateinit var detailsAvgValue: Label
    internal lateinit var detailsMaxTitle: Label
    internal lateinit var detailsMaxValue: Label
    internal lateinit var detailsMedianTitle: Label
    internal lateinit var detailsMedianValue: Label
    internal lateinit var details10pTitle: Label
    internal lateinit var details10pValue: Label
    internal lateinit var details25pTitle: Label
    internal lateinit var details25pValue: Label
    internal lateinit var details75pTitle: Label
    internal lateinit var details75pValue: Label
    internal lateinit var details90pTitle: Label
    internal lateinit var details90pValue: Label
    internal lateinit var details99pTitle: Label
    internal lateinit var details99pValue: Label
    internal lateinit var detailsJitterTitle: Label
    internal lateinit var detailsJitterValue: Label
    internal lateinit var resultPerformanceBox: GridPane
    internal lateinit var performanceTitle: Label
    internal lateinit var performanceCurrentTitle: Label
    internal lateinit var performanceCurrentValue: Label
    internal lateinit var performanceMinTitle: Label
    internal lateinit var performanceMinValue: Label
    internal lateinit var performanceAvgTitle: Label
    internal lateinit var performanceAvgValue: Label
    internal lateinit var performanceMaxTitle: Label
    internal lateinit var performanceMaxValue: Label

    /**
     * Set before controller.init, so it reads true even if that call throws.
     */
    override var isInitiated: Boolean = false

    /**
     * The parameter is ignored; the only work is flagging the component and starting the
     * controller.
     */
    override fun init(param: Any?) {
        isInitiated = true

        controller.init()
    }

    /**
     * Neither init nor build reads its parameter, so both suggested parameters are null.
     */
    override val initParam: Any? get() {
        return null
    }

    /**
     * Repeated calls return the cached card node rather than building a new one.
     */
    override fun build(param: Any?): Pane {
        return getRoot()
    }

    override val buildParam: Any? get() {
        return null
    }

    override fun dispose() {
        // Touching the lazy controller here creates it if it does not exist yet, then disposes it.
        controller.dispose()
    }
}
