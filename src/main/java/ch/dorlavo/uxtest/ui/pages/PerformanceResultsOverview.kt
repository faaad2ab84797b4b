/*
 * Builds the JavaFX page that shows performance measurement results and keeps its node tree. The
 * page has a data-selection card, up/download and response-time cards that each switch among a
 * line chart, a box plot and a range bar chart, a map card and an information card with two grids.
 * The tree is built lazily, the first time root is read, and cached in shadowRoot; build returns
 * that cached tree and asks the controller to load results. Controls are kept in internal lateinit
 * fields, and the controller is handed this instance. Visibility bindings keep hidden alternatives
 * out of layout, so swapping views only flips visible flags. init uses filterFAB, which exists
 * only after root has been built.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.fx.*
import ch.dorlavo.library.desktop.core.ui.*
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.fx.buildRadioBoxToggle
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.ui.BoxPlotChart
import ch.dorlavo.uxtest.ui.ResponsiveContainer
import ch.dorlavo.uxtest.ui.pages.results.ExportResultsMenuItem
import ch.dorlavo.uxtest.ui.pages.results.FilterFAB
import ch.dorlavo.uxtest.utils.ChartUtils
import ch.dorlavo.uxtest.utils.SpeedFormatter
import javafx.beans.binding.Bindings
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.geometry.VPos
import javafx.scene.Scene
import javafx.scene.chart.BarChart
import javafx.scene.chart.LineChart
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.FlowPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import javafx.scene.text.TextFlow
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.kordamp.ikonli.materialdesign2.MaterialDesignC

/**
 * The page component also supplies its own menu items and releases its controller on dispose.
 * Unused-symbol warnings are suppressed for the class.
 */
@Suppress("UNUSED")
class PerformanceResultsOverview: UIComponent<Any, Any>, Disposable, MenuProvider
{
    // Created on first use. The first use normally happens while the charts are being built,
    // because their axis labels are read from the controller.
    private val controller by lazy {
        PerformanceResultsOverviewController(this)
    }

    // Cache for the built tree. It is null until root is first read, then set and never cleared,
    // so the tree is built at most once per instance.
    private var shadowRoot: Pane? = null

    // Returns the cached tree or builds a new one. Postfix calls bind tighter than the elvis
    // operator, so the also below runs only for a fresh StackPane. That means the cache is written
    // exactly once.
    private val root: Pane
        get() = shadowRoot ?: StackPane().apply {
            paddingTop = 6.0
            paddingRight = 2.0
            paddingBottom = 6.0
            paddingLeft = 2.0

            createContent()

            // StackPane draws children in order. This group is added after the scrolling content,
            // so the filter button floats above it, bottom-right, with a 12 px right margin and a
            // 6 px bottom margin (Insets is top, right, bottom, left).
            group {
                StackPane.setAlignment(this, Pos.BOTTOM_RIGHT)
                StackPane.setMargin(this, Insets(0.0, 12.0, 6.0, 0.0))

                // This is the only place filterFAB is assigned. The lateinit field is therefore
                // usable only after root has been read once.
                filterFAB = FilterFAB(MeasurementType.PERFORMANCE).apply {
                    this@group.children += build().also {
                        // Re-layout the button once it is attached to a scene
                        val listener = object : ChangeListener<Scene?> {
                            // One-shot listener. On the first non-null scene it unregisters itself
                            // before asking for layout, so later scene changes, including being
                            // detached, trigger nothing.
                            override fun changed(observable: ObservableValue<out Scene?>?, oldValue: Scene?, newValue: Scene?) {
                                if (newValue != null) {
                                    it.sceneProperty().removeListener(this)
                                    it.requestLayout()
                                }
                            }
                        }
                        // The listener is registered inside also, which runs before the node is
                        // added to the group's children. So it is already in place when the node
                        // later reaches a scene.
                        it.sceneProperty().addListener(listener)
                    }
                }
            }
        }.also {
            shadowRoot = it
        }

    // Read by init, so init must come after the first build.
    private lateinit var filterFAB: FilterFAB

    // region ----- Selection Card -----
    internal lateinit var selectionCard: CardPane
        // Heading label above the grouping toggles.
        internal lateinit var selectionTitle: Label

        // The three grouping buttons share this group, so at most one is selected at a time.
        // Measurements starts selected.
        internal lateinit var toggleGroup: ToggleGroup
        internal lateinit var toggleByMeasurements: ToggleButton
        internal lateinit var toggleByTimeOfDay: ToggleButton
        internal lateinit var toggleByDayOfWeek: ToggleButton

        // The two notes under the toggles are created without text. Nothing in this class sets
        // their text.
        internal lateinit var selectionNote1: Label
        internal lateinit var selectionNote2: Label
    // endregion

    // region ----- Traffic Card -----
    internal lateinit var hBox: HBox
    // hBox and vBox are both containers for the traffic and RTT cards. Each hides itself and
    // leaves layout while it has no children.
    internal lateinit var vBox: VBox
    internal lateinit var trafficCard: CardPane

        // The stack holds the line chart, the box plot and the switcher button. The bar chart
        // beside it shows only while the stack is hidden.
        internal lateinit var trafficStack: StackPane
        internal lateinit var trafficGraphSwitcher: Button
        internal lateinit var trafficChart: LineChart<String, Number>
        internal lateinit var trafficBoxPlot: BoxPlotChart
        internal lateinit var trafficBarChart: BarChart<String, Number>

        // Series toggles for the traffic views. The theme colour and key passed when each one is
        // built do not match the field name it is stored in.
        internal lateinit var toggleSeriesDownload: ToggleButton
        internal lateinit var toggleSeriesServerUpload: ToggleButton
        internal lateinit var toggleSeriesUpload: ToggleButton
    // endregion

    // region ----- RTT Card -----
    internal lateinit var rttCard: CardPane
        // Same three-view arrangement as the traffic card, applied to response times.
        internal lateinit var rttStack: StackPane
        internal lateinit var rttGraphSwitcher: Button
        internal lateinit var rttChart: LineChart<String, Number>
        internal lateinit var rttBoxPlot: BoxPlotChart
        internal lateinit var rttBarChart: BarChart<String, Number>

        // Series toggles for the response-time views, built the same way as the traffic toggles.
        internal lateinit var toggleSeriesTcp: ToggleButton
        internal lateinit var toggleSeriesIcmp: ToggleButton
    // endregion

    // region ----- Map Card -----
    internal lateinit var mapCard: CardPane
    // endregion

    // region ----- Information Card -----
    internal lateinit var infoCard: CardPane
    // infoGeneral is a 3 by 2 grid. infoMeasurement is a 5 by 4 grid with an empty top-left
    // corner.
    internal lateinit var infoGeneral: GridPane
    internal lateinit var infoMeasurement: GridPane
    // endregion

    private fun Pane.createContent()
    {
        // Scroll Pane
        children += PrettyScrollPane().apply {
            // Named so the nested apply blocks, where this points elsewhere, can still reach the
            // scroll pane.
            val scroll = this
            isFitToWidth = true
            isFitToHeight = true
            styleClass += "transparent-scroll-pane"
            vgrow = Priority.ALWAYS
            maxWidth = Double.MAX_VALUE

            // Responsive Container
            content = ResponsiveContainer().apply {
                adjustScrollSpeed(scroll)

                // The right padding follows the vertical scrollbar: 0 px when the bar shows and
                // the container is collapsed, otherwise 10 px. Top, bottom and left stay at 4, 4
                // and 10. Only changes fire this listener, so nothing here sets the padding before
                // the bar first toggles.
                scroll.vBar.visibleProperty().addListener {
                    _, _, isVisible -> padding = Insets(4.0, if(isVisible && isCollapsed) 0.0 else 10.0, 4.0, 10.0)
                }

                // Main Container
                content = VBox(10.0).apply {
                    // Kept for the TextFlow width binding, where this becomes the flow.
                    val box = this

                    // Data Selection
                    children += createCardPane( fillWidth = true) { title, _ ->
                        maxWidth = Double.MAX_VALUE
                        spacing = 12.0
                        alignment = Pos.CENTER

                        title.text = "Data Selection"

                        selectionTitle = label("What data do you want to see?") {
                            addClass("text-bold")
                        }

                        // The growing regions on both sides centre the segmented toggles. The left
                        // and right style classes mark the two outer buttons.
                        hbox {
                            region { hgrow = Priority.ALWAYS }

                            toggleGroup = togglegroup {
                                toggleByMeasurements = togglebutton("Measurements") {
                                    styleClass += "left"
                                    // the first grouping is the one shown when the page opens
                                    isSelected = true
                                }
                                toggleByTimeOfDay = togglebutton("Time of Day")
                                toggleByDayOfWeek = togglebutton("Day of Week") {
                                    styleClass += "right"
                                }
                            }

                            region { hgrow = Priority.ALWAYS }
                        }

                        children += TextFlow().apply {
                            val flow = this
                            // The flow is capped at the main box width minus 12. For example, a
                            // 1000 px box gives 988 px, so the notes wrap instead of widening the
                            // card.
                            maxWidthProperty().bind(box.widthProperty().subtract(12))
                            selectionNote1 = label {
                                addClass("text-small")
                                textAlignment = TextAlignment.CENTER
                                alignment = Pos.CENTER
                                isWrapText = true
                                prefWidthProperty().bind(flow.widthProperty())
                            }

                            // Each note's preferred width equals the flow width, so each note
                            // fills a line. This line break puts the second note on a new line.
                            text("\n")

                            selectionNote2 = label {
                                addClass("text-small")
                                textAlignment = TextAlignment.CENTER
                                alignment = Pos.CENTER
                                isWrapText = true
                                prefWidthProperty().bind(flow.widthProperty())
                            }
                        }
                    }.also {
                        selectionCard = it
                    }.card

                    // Container for Traffic and RTT
                    hBox = hbox(12.0) {
                        managedProperty().bind(visibleProperty())
                        visibleWhen(Bindings.isNotEmpty(children))
                        maxWidth = Double.MAX_VALUE
                    }

                    // Container for Traffic and RTT
                    vBox = vbox(10.0) {
                        managedProperty().bind(visibleProperty())
                        visibleWhen(Bindings.isNotEmpty(children))
                    }

                    // This card is not added to the main box here. Its card node goes into vBox at
                    // the end, once rttCard also exists.
                    createCardPane( fillWidth = true) { title, _ ->
                        alignment = Pos.TOP_CENTER
                        hgrow = Priority.ALWAYS

                        title.text = "Up- and Download"

                        // Container for Traffic Charts
                        trafficStack = stackpane {
                            managedProperty().bind(visibleProperty())

                            trafficChart = ChartUtils.createTrafficLineChart<String>(
                                controller.trafficXAxisLabel,
                                controller.trafficYAxisLabel,
                                height = 275.0
                            ).also {
                                children += it
                                it.managedProperty().bind(it.visibleProperty())
                            }

                            // BoxPlot
                            val valueLabelFormatter = { value: Double -> SpeedFormatter.formatSpeed(value.toLong(), true) }
                            // Starts with no data, a minimum of 0 and no fixed maximum, and
                            // animates over 5 seconds. Its visibility is the negation of the line
                            // chart's, so the two never show together.
                            trafficBoxPlot = BoxPlotChart(
                                initialData = emptyList(),
                                orientation = Orientation.HORIZONTAL,
                                spacing = 10.0,
                                boxWidth = 30.0,
                                initialXAxisLabel = "",
                                initialYAxisLabel = "",
                                initialValueFormatter = valueLabelFormatter,
                                plotPadding = insets(10, 30, 25, 30),
                                initialMinValue = 0.0,
                                animationDuration = 5.toDuration(DurationUnit.SECONDS),
                                initialMaxValue = null
                            ).also {
                                children += it
                                it.minHeight = 225.0
                                it.maxHeight = 225.0
                                // The receiver here is the card's content pane, so the box plot
                                // stays 20 px narrower than it. For example, a 600 px pane gives a
                                // 580 px maximum.
                                it.maxWidthProperty().bind(this@createCardPane.widthProperty().subtract(20.0))
                                it.managedProperty().bind(it.visibleProperty())

                                it.visibleWhen(trafficChart.visibleProperty().not())
                            }

                            // Graph Switcher
                            trafficGraphSwitcher = materialButton(MaterialDesignC.CHART_BAR, iconSize = 20) {
                                StackPane.setAlignment(this, Pos.TOP_RIGHT)
                                StackPane.setMargin(this, insets(10, 10, 0, 10))

                                styleClass.addAll(arrayOf("button-transparent", "menu-ltd-effect", "graph-switcher"))
                                setMinSize(20.0, 20.0)
                                setMaxSize(20.0, 20.0)

                                action { controller.swapTrafficGraphs() }
                            }
                        }

                        // Bar Chart
                        trafficBarChart = ChartUtils.createRangeBarChart(
                            controller.trafficXAxisLabel,
                            controller.trafficYAxisLabel,
                            false,
                            height = 275.0,
                            legendVisible = false
                        ).also {
                            children += it
                            it.managedProperty().bind(it.visibleProperty())

                            it.visibleWhen(trafficStack.visibleProperty().not())
                        }

                        // Toggle Container
                        children += FlowPane(10.0, 10.0).apply {
                            alignment = Pos.TOP_CENTER

                            // Each toggle gets its own theme colour and style key. The add order
                            // here is the order they are displayed in.
                            buildRadioBoxToggle(Theming.colorItr, true, "itr").also {
                                children += it
                                toggleSeriesDownload = it
                            }
                            buildRadioBoxToggle(Theming.colorPerformance, true, "performance").also {
                                children += it
                                toggleSeriesServerUpload = it
                            }
                            buildRadioBoxToggle(Theming.colorSpeed, true, "speed").also {
                                children += it
                                toggleSeriesUpload = it
                            }
                        }
                    }.also {
                        trafficCard = it
                        it.card.hgrow = Priority.ALWAYS
                    }

                    // Same structure as the traffic card. The differences are a timing tick
                    // formatter, millisecond box plot labels and a 175 px box plot height.
                    createCardPane( fillWidth = true) { title, _ ->
                        alignment = Pos.TOP_CENTER
                        hgrow = Priority.ALWAYS

                        title.text = "Response Times"

                        // Container for RTT Charts
                        rttStack = stackpane {
                            managedProperty().bind(visibleProperty())

                            rttChart = ChartUtils.createTrafficLineChart<String>(
                                controller.rttXAxisLabel,
                                controller.rttYAxisLabel,
                                yTickLabelFormatter = ChartUtils.createTimingTickLabelFormatter(),
                                height = 275.0
                            ).also {
                                children += it
                                it.managedProperty().bind(it.visibleProperty())
                            }

                            rttBoxPlot = BoxPlotChart(
                                initialData = emptyList(),
                                orientation = Orientation.HORIZONTAL,
                                spacing = 10.0,
                                boxWidth = 30.0,
                                initialXAxisLabel = "",
                                initialYAxisLabel = "",
                                initialValueFormatter = { value: Double -> "%.1f ms".format(value) },
                                plotPadding = insets(10, 30, 25, 30),
                                initialMinValue = 0.0,
                                animationDuration = 5.toDuration(DurationUnit.SECONDS),
                                initialMaxValue = null
                            ).also {
                                children += it
                                it.minHeight = 175.0
                                it.maxHeight = 175.0
                                it.maxWidthProperty().bind(this@createCardPane.widthProperty().subtract(20.0))
                                it.managedProperty().bind(it.visibleProperty())

                                // Shown only while the RTT line chart is hidden.
                                it.visibleWhen(rttChart.visibleProperty().not())
                            }

                            // Graph Switcher
                            rttGraphSwitcher = materialButton(MaterialDesignC.CHART_BAR, iconSize = 20) {
                                StackPane.setAlignment(this, Pos.TOP_RIGHT)
                                StackPane.setMargin(this, insets(10, 10, 0, 10))

                                styleClass.addAll(arrayOf("button-transparent", "menu-ltd-effect", "graph-switcher"))
                                setMinSize(20.0, 20.0)
                                setMaxSize(20.0, 20.0)

                                action { controller.swapRttGraphs() }
                            }
                        }

                        // Bar Chart
                        rttBarChart = ChartUtils.createRangeBarChart(
                            controller.rttXAxisLabel,
                            controller.rttYAxisLabel,
                            false,
                            yTickLabelFormatter = ChartUtils.createTimingTickLabelFormatter(),
                            height = 275.0,
                            legendVisible = false
                        ).also {
                            children += it
                            it.managedProperty().bind(it.visibleProperty())

                            // Shown only while rttStack is hidden, the same pairing as in the
                            // traffic card.
                            it.visibleWhen(rttStack.visibleProperty().not())
                        }

                        // toggle container
                        children += FlowPane(10.0, 10.0).apply {
                            alignment = Pos.TOP_CENTER

                            // Two series toggles, each with its own theme colour and key.
                            buildRadioBoxToggle(Theming.colorSoftware, true, "software").also {
                                children += it
                                toggleSeriesTcp = it
                            }
                            buildRadioBoxToggle(Theming.colorSecurity, true, "security").also {
                                children += it
                                toggleSeriesIcmp = it
                            }
                        }
                    }.also {
                        rttCard = it
                        it.card.hgrow = Priority.ALWAYS
                    }

                    // Holds nothing but its title. Managed is bound to visible, so hiding the card
                    // also frees its space.
                    children += createCardPane( fillWidth = true) { title, _ ->
                        alignment = Pos.TOP_CENTER

                        title.text = "Map"
                    }.also {
                        mapCard = it
                        it.card.managedProperty().bind(it.card.visibleProperty())
                    }.card

                    children += createCardPane( fillWidth = true) { title, _ ->
                        alignment = Pos.TOP_CENTER

                        title.text = "Information"

                        // Each cell is a VBox with one wrapping label that grows vertically. The
                        // label starts without text.
                        fun buildCell(): VBox = VBox().apply {
                            addClass("table-grid-cell")
                            alignment = Pos.CENTER_LEFT
                            padding = Insets(2.0, 3.0, 2.0, 3.0)
                            maxWidth = Double.MAX_VALUE

                            label {
                                isWrapText = true
                                vgrow = Priority.ALWAYS
                            }
                        }

                        // All six cells are filled. constraintsForRow and constraintsForColumn may
                        // return null, and ?.apply then skips that step. Column constraints are
                        // set again on every row pass with the same values, so the result is the
                        // same as setting them once.
                        infoGeneral = gridpane {
                            addClass("table-grid")

                            for (row in 0 until 3) {
                                constraintsForRow(row)?.apply {
                                    minHeight = 40.0
                                    valignment = VPos.CENTER
                                }

                                for (column in 0 until 2) {
                                    constraintsForColumn(column)?.apply {
                                        minWidth = 40.0
                                        halignment = HPos.LEFT

                                        if (column == 0) {
                                            // Column 0 overrides the general 40 px minimum with
                                            // 150 px.
                                            minWidth = 150.0
                                        }

                                        if (column > 0) {
                                            // This sets vertical growth on the whole grid, not on
                                            // the column. Only maxWidth here belongs to the
                                            // column.
                                            this@gridpane.vgrow = Priority.ALWAYS
                                            maxWidth = Double.MAX_VALUE
                                        }
                                    }

                                    val cell = buildCell()

                                    // Column 0 gets first-column. The top-left cell also gets
                                    // first-row, and the other cells in row 0 get first-row-light.
                                    if (column == 0) {
                                        cell.addClass("first-column")
                                    }

                                    if (column == 0 && row == 0) {
                                        cell.addClass("first-row")
                                    }

                                    if (column > 0 && row == 0) {
                                        cell.addClass("first-row-light")
                                    }

                                    // The arguments are column first, then row.
                                    add(column, row) { cell }
                                }
                            }
                        }

                        // Twenty positions minus the empty corner leaves 19 cells. Row 0 serves as
                        // the header row and column 0 as the header column.
                        infoMeasurement = gridpane {
                            addClass("table-grid")

                            for (row in 0 until 5) {
                                constraintsForRow(row)?.apply {
                                    minHeight = 40.0
                                    valignment = VPos.CENTER
                                }

                                for (column in 0 until 4) {
                                    constraintsForColumn(column)?.apply {
                                        minWidth = 40.0
                                        halignment = HPos.LEFT

                                        if (column == 0) {
                                            minWidth = 150.0
                                        }
                                    }

                                    if (row == 0 && column == 0) {
                                        // Skips before a cell is built, so grid position (0,0)
                                        // stays empty.
                                        continue
                                    }

                                    val cell = buildCell()

                                    if (row == 0) {
                                        cell.addClass("first-row")
                                    }

                                    if (column == 0) {
                                        cell.addClass("first-column")
                                    }

                                    // The cells next to the empty corner get both classes: row 0
                                    // column 1 gets first-row and first-column, and row 1 column 0
                                    // gets first-column and first-row.
                                    if (row == 0 && column == 1) {
                                        cell.addClass("first-column")
                                    }

                                    if (row == 1 && column == 0) {
                                        cell.addClass("first-row")
                                    }

                                    add(column, row) { cell }
                                }
                            }
                        }
                    }.also {
                        infoCard = it
                    }.card

                    // Only a GridPane parent reads this constraint. Under any other parent it has
                    // no effect.
                    GridPane.setHalignment(this, HPos.CENTER)
                    alignment = Pos.TOP_CENTER
                    // Caps the main box at 1000 px wide, with content aligned to the top centre.
                    maxWidth = 1000.0
                    paddingAll = 3.0

                    // Add Traffic and RTT to their containers
                    vBox.children.addAll(trafficCard.card, rttCard.card)
                }
            }
        }
    }

    // Set by init and never reset, not even by dispose.
    override var isInitiated: Boolean = false

    // root must have been read before this runs, because filterFAB is assigned only during that
    // build.
    override fun init(param: Any?)
    {
        isInitiated = true
        controller.init()
        filterFAB.init(null)
    }

    override val initParam: Any?
        get() = null

    // The first call builds and caches the tree. Every call, later ones included, returns the same
    // Pane and asks the controller to load results again.
    override fun build(param: Any?): Pane
    {
        return root.also {
            controller.initResults()
        }
    }

    override val buildParam: Any?
        get() = null

    // Each call returns a new list holding a new export item for performance results.
    override fun getMenuItems(): List<MenuItem>
    {
        return listOf(ExportResultsMenuItem(MeasurementType.PERFORMANCE))
    }

    // Only releases the controller. The built tree stays cached in shadowRoot.
    override fun dispose()
    {
        controller.dispose()
    }
}
