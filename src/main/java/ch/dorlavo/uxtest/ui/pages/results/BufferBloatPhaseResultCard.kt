/*
 * Builds a collapsible result card for one bufferbloat phase and leaves all data handling to
 * BufferBloatPhaseResultCardController. getRoot assembles the node tree once. It stores every
 * label, pane and chart it creates in internal lateinit fields that the controller fills, then
 * caches the card so later calls reuse it. build stores the new BufferBloatToShow first, asks the
 * controller to update with the previous one, then returns the root. The header holds four stacked
 * summary panes that start empty. The hidden content holds a statistics grid and a TCP performance
 * grid, where a line chart and a box plot take turns in one StackPane.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.hbox
import ch.dorlavo.library.desktop.core.fx.hgrow
import ch.dorlavo.library.desktop.core.fx.insets
import ch.dorlavo.library.desktop.core.fx.margin
import ch.dorlavo.library.desktop.core.fx.paddingLeft
import ch.dorlavo.library.desktop.core.fx.paddingRight
import ch.dorlavo.library.desktop.core.fx.pane
import ch.dorlavo.library.desktop.core.fx.stackpane
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.applySize
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.materialButton
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.ui.BoxPlotChart
import ch.dorlavo.uxtest.ui.pages.bufferbloat.BufferBloatToShow
import ch.dorlavo.uxtest.utils.ChartUtils
import ch.dorlavo.uxtest.utils.SpeedFormatter
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.chart.LineChart
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.Separator
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import kotlin.time.Duration.Companion.seconds
import org.kordamp.ikonli.materialdesign2.MaterialDesignC

/**
 * A UIComponent with no init parameter whose build parameter is the phase data to show; disposing
 * the card disposes its controller.
 */
class BufferBloatPhaseResultCard: UIComponent<Any, BufferBloatToShow>, Disposable {
    /**
     * Created on first use with a reference to this card, so the controller can reach the internal
     * fields; init, build, dispose, the header click and the graph button all go through it.
     */
    private val controller by lazy { BufferBloatPhaseResultCardController(this) }
    /**
     * Always null, so init receives null as its param.
     */
    override val initParam: Any?
        get() = null

    /**
     * Set in the same step as shadowRoot at the end of getRoot: this keeps the card wrapper,
     * shadowRoot keeps its card node.
     */
    internal lateinit var cardPane: CardPane
    /**
     * Header summary panes, stacked top to bottom in declaration order and created empty here.
     */
    internal lateinit var stackDots: StackPane
    internal lateinit var paneBar: Pane
    internal lateinit var paneLine: Pane
    internal lateinit var stackLabels: StackPane
    /**
     * Statistics labels: each Title/Value pair shares one grid row, titles start with no text and
     * values show "--" until set.
     */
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
    internal lateinit var detailsJitterMinTitle: Label
    internal lateinit var detailsJitterMinValue: Label
    internal lateinit var detailsJitterAvgTitle: Label
    internal lateinit var detailsJitterAvgValue: Label
    internal lateinit var detailsJitterMaxTitle: Label
    internal lateinit var detailsJitterMaxValue: Label
    internal lateinit var detailsPaketlossTitle: Label
    internal lateinit var detailsPaketlossValue: Label
    /**
     * Showing this separator also shows performanceGrid, and both leave the layout while hidden.
     */
    internal lateinit var performanceSeparator: Separator
    internal lateinit var performanceGrid: GridPane
    internal lateinit var tcpPerformanceTitle: Label
    internal lateinit var tcpPerformanceAvgTitle: Label
    internal lateinit var tcpPerformanceAvgValue: Label
    internal lateinit var tcpPerformanceMaxTitle: Label
    internal lateinit var tcpPerformanceMaxValue: Label
    internal lateinit var tcpPerformanceMinTitle: Label
    internal lateinit var tcpPerformanceMinValue: Label
    internal lateinit var tcpPerformanceStreamsTitle: Label
    internal lateinit var tcpPerformanceStreamsValue: Label
    /**
     * Sits over the chart stack and calls controller.swapGraphs when pressed.
     */
    internal lateinit var graphSwitcher: Button
    internal lateinit var performanceChart: LineChart<Number, Number>
    internal lateinit var boxPlot: BoxPlotChart

    /**
     * Returns the cached card after the first call; otherwise builds the tree, which assigns every
     * lateinit field above, so reading one of them before the first getRoot throws
     * UninitializedPropertyAccessException.
     */
    private fun getRoot(): Pane {
        return shadowRoot ?: createCardPane(
            spacing = 10.0,
            collapsible = true,
            onHeaderClick = { e, header, content ->
                val contentBox = content.children[1]?.let { it as? VBox }
                controller.toggleCard(e, header, contentBox)
            }
        ) { title, icon ->
            (title.parent as Pane).applySize(height = FXSize(28, max = 28))
            title.apply {
                isWrapText = false
            }
            icon.apply {
                styleClass.add("material-button")
                styleClass.add("no-focus")
                minHeight = 16.0
                maxHeight = 16.0
                // The inline style repeats the 16 px limits, which stop CSS sizing from overriding
                // the min and max heights set above.
                style = "-fx-min-height: 16.0; -fx-max-height: 16.0;"
                graphic = createMaterialIcon(MaterialDesignC.CHEVRON_LEFT, 16, Theming.colorIcon)
            }.apply {
                // Moves the chevron down 5 px visually; translateY does not change its layout
                // bounds.
                translateY = 5.0
            }
            hbox {
                alignment = Pos.CENTER_LEFT
                // Grows to fill the header width beside the title, with 16 px padding on each
                // side.
                vbox(spacing = 0) {
                    paddingLeft = 16
                    paddingRight = 16
                    maxWidth = Double.MAX_VALUE
                    hgrow = Priority.ALWAYS
                    stackDots = stackpane {
                        alignment = Pos.CENTER_LEFT
                        minHeight = 24.0
                    }
                    paneBar = pane {
                        // Pane has no alignment of its own, so this aligns the enclosing vbox
                        alignment = Pos.CENTER_LEFT
                        // Fixed at 20 px tall whatever the controller puts inside.
                        minHeight = 20.0
                        maxHeight = 20.0
                    }
                    paneLine = pane {
                        alignment = Pos.CENTER_LEFT
                        // A 1 px minimum row with 3 px space above it, placed between the bar and
                        // the labels.
                        minHeight = 1.0
                        margin = Insets(3.0, 0.0, 0.0, 0.0)
                    }
                    stackLabels = stackpane {
                        alignment = Pos.CENTER_LEFT
                        minHeight = 20.0
                        // Shifts the labels 2 px up toward the line without affecting layout.
                        translateY = -2.0
                    }
                }
            }
            vbox (spacing = 10.0) {
                id = "content"
                // Starts collapsed: invisible and unmanaged, so it takes no space until the header
                // toggle shows it.
                isVisible = false
                isManaged = false
                children.add(cardContentSeparator)
                // Row cursor captured by addTitleAndValue's closure and shared by both grids,
                // which is why it is reset to 0 before the second grid.
                var j = 0
                // Puts a title label in column col and a value label in col + 1 on row j, then
                // hands both to createReference for storing. With increase the value uses j and
                // then advances it: j = 1 places Min on row 1 and leaves j = 2 for Avg. Without
                // increase, the next call lands on the same row.
                fun GridPane.addTitleAndValue(col: Int, increase: Boolean = false, createReference: (Label, Label) -> Unit) {
                    val t = Label()
                    val v = Label().apply {
                        maxWidth = Double.MAX_VALUE
                        // Only the value column stretches, so titles keep their natural width.
                        GridPane.setHgrow(this, Priority.ALWAYS)
                        text = "--"
                    }
                    add(col, j) { t }
                    add(col + 1, if (increase) j++ else j) { v }
                    createReference(t, v)
                }

                // Title spans both columns on row 0, then thirteen pairs fill rows 1 to 13 in the
                // order written.
                cardContentGrid(FXSize(200.0, max = 250.0)) { _, _ ->
                    maxWidth = Double.MAX_VALUE
                    add (0, j++, 2, 1) {
                        Label().apply {
                            detailsTitle = this
                            styleClass.add("text-bold")
                        }
                    }
                    addTitleAndValue(0, true) { title, value ->
                        detailsMinTitle = title
                        detailsMinValue = value
                    }
                    addTitleAndValue(0, true) { title, value ->
                        detailsAvgTitle = title
                        detailsAvgValue = value
                    }
                    addTitleAndValue(0, true) { title, value ->
                        detailsMaxTitle = title
                        detailsMaxValue = value
                    }
                    addTitleAndValue(0, true) { title, value ->
                        detailsMedianTitle = title
                        detailsMedianValue = value
                    }
                    addTitleAndValue(0, true) { title, value ->
                        details10pTitle = title
                        details10pValue = value
                    }
                    addTitleAndValue(0, true) { title, value ->
                        details25pTitle = title
                        details25pValue = value
                    }
                    addTitleAndValue(0, true) { title, value ->
                        details75pTitle = title
                        details75pValue = value
                    }
                    addTitleAndValue(0, true) { title, value ->
                        details90pTitle = title
                        details90pValue = value
                    }
                    addTitleAndValue(0, true) { title, value ->
                        details99pTitle = title
                        details99pValue = value
                    }
                    addTitleAndValue(0, true) { title, value ->
                        detailsJitterMinTitle = title
                        detailsJitterMinValue = value
                    }
                    addTitleAndValue(0, true) { title, value ->
                        detailsJitterAvgTitle = title
                        detailsJitterAvgValue = value
                    }
                    addTitleAndValue(0, true) { title, value ->
                        detailsJitterMaxTitle = title
                        detailsJitterMaxValue = value
                    }
                    addTitleAndValue(0, true) { title, value ->
                        detailsPaketlossTitle = title
                        detailsPaketlossValue = value
                    }
                }

                // Hidden at first; binding managed to visible keeps it out of layout while hidden.
                children.add(cardContentSeparator.apply {
                    performanceSeparator = this
                    managedProperty().bind(visibleProperty())
                    isVisible = false
                })

                // Without this reset the TCP rows would start at row 14, after the statistics
                // rows.
                j = 0
                performanceGrid = cardContentGrid(FXSize(200.0, max = 250.0)) { _, _ ->
                    maxWidth = Double.MAX_VALUE
                    managedProperty().bind(visibleProperty())
                    // The grid follows the separator, so making performanceSeparator visible
                    // reveals the whole TCP section.
                    visibleWhen(performanceSeparator.visibleProperty())
                    // TCP title on row 0, the four pairs on rows 1 to 4, a separator on row 5 and
                    // the chart stack on row 6.
                    add (0, j++, 2, 1) {
                        Label().apply {
                            tcpPerformanceTitle = this
                            styleClass.add("text-bold")
                        }
                    }
                    addTitleAndValue(0, true) { title, value ->
                        tcpPerformanceAvgTitle = title
                        tcpPerformanceAvgValue = value
                    }
                    addTitleAndValue(0, true) { title, value ->
                        tcpPerformanceMaxTitle = title
                        tcpPerformanceMaxValue = value
                    }
                    addTitleAndValue(0, true) { title, value ->
                        tcpPerformanceMinTitle = title
                        tcpPerformanceMinValue = value
                    }
                    addTitleAndValue(0, true) { title, value ->
                        tcpPerformanceStreamsTitle = title
                        tcpPerformanceStreamsValue = value
                    }
                    add (0, j++, 2, 1) {
                        cardContentSeparator
                    }
                    add (0, j++, 2, 1) {
                        // Both charts and the switch button overlap in this StackPane; the
                        // visibility bindings below keep only one chart visible and laid out.
                        StackPane().apply {
                            val stack = this
                            // Axis labels come from the controller, so building the grid creates
                            // the controller if it does not exist yet.
                            ChartUtils.createTrafficLineChart<Number>(
                                xAxisLabel = controller.xAxisLabel,
                                yAxisLabel = controller.yAxisLabel,
                                height = 250.0,
                            ).apply {
                                performanceChart = this
                                stack.children.add(this)
                                managedProperty().bind(visibleProperty())
                            }
                            BoxPlotChart(
                                initialData = listOf(),
                                orientation = Orientation.HORIZONTAL,
                                spacing = 10.0,
                                boxWidth = 30.0,
                                initialXAxisLabel = "",
                                initialYAxisLabel = "",
                                initialValueFormatter = { SpeedFormatter.formatSpeed(it.toLong(), true) },
                                plotPadding = insets(10, 30, 25, 30),
                                initialMinValue = 0.0,
                                animationDuration = 5.seconds,
                            ).apply {
                                boxPlot = this
                                stack.children.add(this)
                                minHeight = 125.0
                                maxHeight = 125.0
                                // Stays 20 px narrower than the grid so the plot does not push it
                                // wider.
                                maxWidthProperty().bind(
                                    this@cardContentGrid.widthProperty().subtract(20.0)
                                )
                                managedProperty().bind(visibleProperty())
                                // Visible exactly when the line chart is hidden, so switching
                                // views has to go through performanceChart's visibility; setting
                                // boxPlot.isVisible directly throws because the property is bound.
                                visibleProperty().bind(
                                    performanceChart.visibleProperty().not()
                                )
                            }
                            graphSwitcher = materialButton(
                                icon = MaterialDesignC.CHART_BAR,
                                iconSize = 20,

                            ) {
                                // Anchored top right over whichever chart is showing, with a 10 px
                                // margin on top and sides.
                                StackPane.setAlignment(this, Pos.TOP_RIGHT)
                                StackPane.setMargin(this, insets(10, 10, 0, 10))
                                styleClass.addAll("button-transparent", "menu-ltd-effect", "graph-switcher")
                                // Fixed at 16 px square, so the 20 px icon is not allowed to
                                // enlarge the button.
                                setMinSize(16.0, 16.0)
                                setMaxSize(16.0, 16.0)
                                action {
                                    controller.swapGraphs()
                                }
                            }
                        }
                    }
                }
            }
        }.let {
            // Limits the card to 1000 px wide, then caches wrapper and node so later getRoot calls
            // return this same card.
            it.card.maxWidth = 1000.0
            cardPane = it
            shadowRoot = it.card
            it.card
        }
    }

    /**
     * Marks the card initiated before the controller's init runs, so the flag is already true
     * during that call.
     */
    override fun init(param: Any?) {
        isInitiated = true
        controller.init()
    }

    override val buildParam: BufferBloatToShow?
        get() = shadowBuildParam

    /**
     * Stores param before the null check, so buildParam already returns the new value while update
     * gets the previous one (null on the first build). A null param is stored without an update,
     * and update runs before getRoot in every call.
     */
    override fun build(param: BufferBloatToShow?): Pane {
        val oldParam = buildParam
        shadowBuildParam = param
        if (buildParam != null) {
            controller.update(oldParam)
        }
        return getRoot()
    }

    /**
     * Delegates cleanup to the controller, creating it first if it was never used.
     */
    override fun dispose() {
        controller.dispose()
    }

    /**
     * Null until the first getRoot, after which it holds the card node.
     */
    private var shadowRoot: Pane? = null
    private var shadowBuildParam: BufferBloatToShow? = null
    /**
     * Set only by init; build does not check it.
     */
    override var isInitiated: Boolean = false
}
