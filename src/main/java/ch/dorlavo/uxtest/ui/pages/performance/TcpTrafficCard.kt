/*
 * Builds a "Download" card that shows current, fastest and average speed as title/value label
 * pairs, with a chart area below them where a line chart and a box plot share one slot and only
 * one is visible at a time. The layout is created the first time `root` is read, normally through
 * `build`, and that step fills the lateinit label, chart and button fields that other code in the
 * package updates. `init` marks the card as initiated and starts the controller, and `dispose`
 * passes the call on to it. The controller is created lazily, so whichever comes first creates it:
 * `init`, `dispose`, or the axis-label lookup while the layout is built. `createClientDataTooltip`
 * separately builds a tooltip with a message and optional max/average rows.
 */
package ch.dorlavo.uxtest.ui.pages.performance

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.insets
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.Tooltip
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.materialButton
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.ui.BoxPlotChart
import ch.dorlavo.uxtest.utils.ChartUtils
import ch.dorlavo.uxtest.utils.SpeedFormatter
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.chart.LineChart
import javafx.scene.control.Button
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import kotlin.time.Duration.Companion.seconds
import org.kordamp.ikonli.materialdesign2.MaterialDesignC

class TcpTrafficCard(val phase: PerformancePhase): UIComponent<Any?, Any?>, Disposable  {
    /**
     * Holds the finished card once built; stays null until `root` is first read, so the builder
     * below runs at most once while it is set.
     */
    private var shadowRoot: Pane? = null

    // Built once on first access, then cached
    private val root: Pane
        get() = shadowRoot ?: createCardPane(
            fillWidth = true,
        ) { title, _ ->
            title.text = "Download"
            // Unbounded max width lets the card stretch across its parent, together with
            // `fillWidth = true`.
            maxWidth = Double.MAX_VALUE
            // Two-column grid with titles in column 0 and values in column 1; stored in `cardGrid`
            // so other package code can reach it.
            cardGrid = cardContentGrid(FXSize(200.0, max = 225.0)) { _, _ ->
                setStyle("-fx-background-color: transparent")
                maxWidth = Double.MAX_VALUE

                // ROW 0
                add (0, 0) {
                    Label().apply {
                        // Each label is kept in an internal lateinit field; reading these fields
                        // before `build` runs throws UninitializedPropertyAccessException.
                        currentTitle = this
                        text = "Current (per second)"
                        isWrapText = true
                    }
                }
                add (1, 0) {
                    Label().apply {
                        currentValue = this
                        // Value labels are right-aligned and grow horizontally, so numbers sit at
                        // the grid's right edge; "--" is shown until a real value is written.
                        textAlignment = TextAlignment.RIGHT
                        alignment = Pos.CENTER_RIGHT
                        maxWidth = Double.MAX_VALUE
                        GridPane.setHgrow(this, Priority.ALWAYS)
                        text = "--"
                    }
                }

                // ROW 1
                add (0, 1) {
                    Label().apply {
                        fastestTitle = this
                        text = "Fastest (per second)"
                        isWrapText = true
                    }
                }
                add (1, 1) {
                    Label().apply {
                        fastestValue = this
                        textAlignment = TextAlignment.RIGHT
                        alignment = Pos.CENTER_RIGHT
                        maxWidth = Double.MAX_VALUE
                        GridPane.setHgrow(this, Priority.ALWAYS)
                        text = "--"
                    }
                }
                // ROW 2
                add(0, 2) {
                    Label().apply {
                        averageTitle = this
                        text = "Average"
                        isWrapText = true
                    }
                }
                add (1, 2) {
                    Label().apply {
                        averageValue = this
                        textAlignment = TextAlignment.RIGHT
                        alignment = Pos.CENTER_RIGHT
                        maxWidth = Double.MAX_VALUE
                        GridPane.setHgrow(this, Priority.ALWAYS)
                        text = "--"
                    }
                }

                // ROW 3
                add(0, 3, 2, 1) {
                    // Spans both columns (column 0, row 3, width 2) and stacks the line chart, the
                    // box plot and the switcher button on top of each other.
                    StackPane().apply {
                        val stack = this
                        // Axis labels come from the controller; if `init` has not run yet, this is
                        // where the lazy controller gets created.
                        val lineChart: LineChart<Number, Number> = ChartUtils.createTrafficLineChart(
                            xAxisLabel = controller.getXAxisLabel(),
                            yAxisLabel = controller.getYAxisLabel(),
                            xAutoRanging = false,
                            legendVisible = false,
                            chartAnimated = true,
                            xAnimated = false,
                            yAnimated = false,
                            yAutoRanging = true,
                            yTickLabelFormatter = null,
                            height = 225.0
                        )
                        lineChart.apply {
                            speedChart = this
                            stack.children.add(this)
                            // Binding managed to visible removes a hidden chart from layout, so
                            // the stack sizes itself only to the chart that is showing.
                            managedProperty().bind(visibleProperty())
                        }
                        with (BoxPlotChart(
                            emptyList(),
                            Orientation.HORIZONTAL,
                            10.0,
                            30.0,
                            initialXAxisLabel = "",
                            initialYAxisLabel = "",
                            initialValueFormatter = { SpeedFormatter.formatSpeed(it.toLong(), true) },
                            plotPadding = insets(10, 30, 25, 30),
                            initialMinValue = 0.0,
                            centered = true,
                            onBoxPlotTapped = { _, _ -> },
                            showTooltipOnTap = false,
                            showTooltipOnHover = true,
                            tooltipWidth = 250.0,
                            autohideTooltipDuration = 5.seconds,
                            tooltipBuilder = null,
                        )) {
                            boxPlot = this
                            stack.children.add(this)

                            minHeight = 225.0
                            maxHeight = 225.0
                            // Keeps the box plot 20 px narrower than the grid so it does not
                            // overflow the card.
                            maxWidthProperty().bind(this@cardContentGrid.widthProperty().subtract(20.0))
                            managedProperty().bind(visibleProperty())
                            // The box plot is visible exactly when the line chart is hidden, so
                            // changing `speedChart.isVisible` alone switches between the two
                            // views.
                            visibleProperty().bind(speedChart.visibleProperty().not())
                        }
                        // The switcher starts hidden and sits in the stack's top-right corner;
                        // clicking it hands control to `controller.swapGraphs()`.
                        graphSwitcher = materialButton(MaterialDesignC.CHART_BAR, iconSize = 20) {
                            StackPane.setAlignment(this, Pos.TOP_RIGHT)
                            StackPane.setMargin(this, insets(10, 10, 0, 10))
                            styleClass.addAll("button-transparent", "menu-ltd-effect", "graph-switcher")
                            setMinSize(20.0, 20.0)
                            setMaxSize(20.0, 20.0)
                            managedProperty().bind(visibleProperty())
                            isVisible = false
                            action {
                                controller.swapGraphs()
                            }
                        }
                    }
                }
            }
        }.let {
            // Keeps the CardPane wrapper, caches its card node so later `root` reads skip the
            // builder, and returns that node as the root.
            cardPane = it
            shadowRoot = it.card
            it.card
        }

    /**
     * Builds a graphic-only tooltip with a wrapped message and, unless `noGrid`, rows for the
     * formatted max and average speeds. When the grid is built, `width.min` and `width.max` must
     * be non-null or `!!` throws. The grid is 75 px narrower on both bounds; for example, the
     * default 225/250 gives 150/175.
     */
    fun createClientDataTooltip(
        message: String,
        maxTitle: String,
        avgTitle: String,
        max: Long,
        avg: Long,
        width: FXSize = FXSize(225.0, max = 250.0),
        noGrid: Boolean = false,
    ) = Tooltip(
        "",
        VBox(6.0).apply {
            styleClass += "tooltip-content"
            alignment = Pos.CENTER
            label(message) {
                wrapping(width)
            }
            // With `noGrid` set, only the message is shown, and the titles and numbers are
            // ignored.
            if (!noGrid) {
                cardContentGrid(
                    FXSize(width.min!!.toDouble() - 75, max = width.max!!.toDouble() - 75)
                ) { _, _ ->
                    maxWidth = Double.MAX_VALUE

                    // ROW 1
                    add(0, 1) {
                        Label().apply {
                            text = maxTitle
                            isWrapText = true
                        }
                    }
                    add(1, 1) {
                        Label().apply {
                            textAlignment = TextAlignment.RIGHT
                            alignment = Pos.CENTER_RIGHT
                            maxWidth = Double.MAX_VALUE
                            GridPane.setHgrow(this, Priority.ALWAYS)
                            // Uses the single-argument `formatSpeed`, unlike the box plot
                            // formatter, which passes `true`.
                            text = SpeedFormatter.formatSpeed(max)
                        }
                    }

                    // ROW 2
                    add(0, 2) {
                        Label().apply {
                            text = avgTitle
                            isWrapText = true
                        }
                    }
                    add(1, 2) {
                        Label().apply {
                            textAlignment = TextAlignment.RIGHT
                            alignment = Pos.CENTER_RIGHT
                            maxWidth = Double.MAX_VALUE
                            GridPane.setHgrow(this, Priority.ALWAYS)
                            text = SpeedFormatter.formatSpeed(avg)
                        }
                    }
                }
            }
        },
        ContentDisplay.GRAPHIC_ONLY,
    ).apply {
        // Force white label color if a dark theme is active
        setOnShown {
            // The theme is read each time the tooltip is shown, so a theme change after the
            // tooltip was created still takes effect.
            val isDarkTheme = Theming.theme.isDark()
            // `lookupAll` reaches every label in the graphic, so both the message and the grid
            // rows are recolored.
            graphic.lookupAll(".label").forEach {
                it.style = "-fx-text-fill: ${if (isDarkTheme) "white" else "-new-color-text"}"
            }
        }
    }

    /**
     * Becomes true only in `init`; nothing here sets it back to false.
     */
    override var isInitiated = false

    internal lateinit var cardPane: CardPane
    internal lateinit var cardGrid: GridPane

    /**
     * Lazy creation means the same controller serves layout building, `init` and `dispose`,
     * whichever runs first.
     */
    private val controller by lazy {
        TcpTrafficCardController(this, phase)
    }

    internal lateinit var currentTitle: Label
    internal lateinit var currentValue: Label
    internal lateinit var fastestTitle: Label
    internal lateinit var fastestValue: Label
    internal lateinit var averageTitle: Label
    internal lateinit var averageValue: Label
    internal lateinit var graphSwitcher: Button
    internal lateinit var speedChart: LineChart<Number, Number>
    internal lateinit var boxPlot: BoxPlotChart

    /**
     * Sets the flag before starting the controller; `param` is ignored.
     */
    override fun init(param: Any?) {
        isInitiated = true
        controller.init()
    }

    override val initParam: Any?
        get() = null

    /**
     * Returns the cached card after the first call, so repeated builds give back the same Pane
     * instead of a new one.
     */
    override fun build(param: Any?): Pane = root

    override val buildParam: Any?
        get() = null

    /**
     * Only the controller is disposed; the cached card and the field references stay in place.
     */
    override fun dispose() {
        controller.dispose()
    }
}
