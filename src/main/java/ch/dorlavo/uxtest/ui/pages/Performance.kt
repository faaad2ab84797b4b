/*
 * Builds the performance measurement page: a scrollable responsive grid of result cards, with a
 * floating start/stop button stacked over it at the bottom right. root builds the pane once and
 * caches it. Building creates every card, then ResponsiveGrid calls small, medium or large, and
 * each of these clears the grid and re-adds the same card views in new positions. The start/stop
 * button gets two lambdas that build detail text for single and multi runs from AppSettings. init
 * reads startStopFAB, which only root assigns, so build must run before init.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.fx.group
import ch.dorlavo.library.desktop.core.fx.setHgrow
import ch.dorlavo.library.desktop.core.model.ChangeProvider
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.adjustScrollSpeed
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceService
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.ui.ResponsiveContainer
import ch.dorlavo.uxtest.ui.ResponsiveGrid
import ch.dorlavo.uxtest.ui.pages.measurement.MessageCard
import ch.dorlavo.uxtest.ui.pages.measurement.OverviewCard
import ch.dorlavo.uxtest.ui.pages.measurement.StartStopMultiFAB
import ch.dorlavo.uxtest.ui.pages.performance.DnsCard
import ch.dorlavo.uxtest.ui.pages.performance.PingCard
import ch.dorlavo.uxtest.ui.pages.performance.TcpTrafficCard
import ch.dorlavo.uxtest.ui.pages.performance.TracerouteCard
import ch.dorlavo.uxtest.utils.Constants
import ch.dorlavo.uxtest.utils.SpeedFormatter
import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.ScrollPane
import javafx.scene.layout.BorderPane
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class Performance :
    UIComponent<Any, Any>,
    Disposable,
    KoinComponent {

    /**
     * Created on first access, which happens in init or dispose.
     */
    private val controller: MeasurementController by lazy { MeasurementController(MeasurementType.PERFORMANCE, this) }
    /**
     * Null until root first runs; after that, every build returns this same pane.
     */
    private var shadowRoot: Pane? = null
    override var isInitiated: Boolean = false

    /**
     * Assigned inside root; init calls it, so reading it before build throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var startStopFAB: StartStopMultiFAB<*>
    private lateinit var responsiveContainer: ResponsiveContainer
    /**
     * This and the card fields below are assigned by createCards during the first build.
     */
    internal lateinit var messages: MessageCard<PerformancePhase, PerformanceService, PerformanceState>
    internal lateinit var tcpDownload: TcpTrafficCard
    internal lateinit var tcpUpload: TcpTrafficCard
    internal lateinit var tcpRtt: PingCard
    internal lateinit var icmp: PingCard
    internal lateinit var dns: DnsCard
    internal lateinit var traceroute: TracerouteCard
    internal lateinit var overview: OverviewCard<PerformancePhase, PerformanceService, PerformanceState>

    /**
     * Holds the pane of each card, so clearCardConstraints can reset their grid positions before
     * every relayout.
     */
    private lateinit var cards: List<CardPane>

    /**
     * The content is added before the button group, so the button comes later in the StackPane's
     * children and is drawn on top of the scroll pane.
     */
    private fun root(): Pane = shadowRoot ?: StackPane().apply {
        padding = Insets(6.0, 2.0, 6.0, 2.0)
        createContent(this)
        group {
            StackPane.setAlignment(this, Pos.BOTTOM_RIGHT)
            StackPane.setMargin(this, Insets(0.0, 12.0, 6.0, 0.0))

            // The cast throws ClassCastException if the AppSettings instance is not a
            // ChangeProvider.
            val provider = get<AppSettings>() as ChangeProvider
            startStopFAB = StartStopMultiFAB(provider, get<PerformanceService>(), {
                val settings = get<AppSettings>()
                val resource = get<Resource>()
                settings.duration?.let {
                    // Doubles the duration, adds 20 and scales by 1000, the same millisecond scale
                    // the multi lambda passes to formatDuration; a duration of 10 gives (20 + 20)
                    // * 1000 = 40000. A null duration yields an empty detail string.
                    val duration = (it * 2 + 20) * 1000
                    "\n${translate("measurement.startStop.single.detail", resource).format(
                        SpeedFormatter.formatDuration(
                            resource,
                            duration
                        )
                    )}"
                } ?: ""
            }, {
                // Parses multiValue as "interval:total" in minutes. For example, "15:60" gives
                // 900000 and 3600000 ms, so the run count is 3600000 / 900000 = 4.
                val settings = get<AppSettings>()
                val resource = get<Resource>()
                settings.multiValue?.let { multi ->
                    val split = multi.split(":")
                    // Fewer than two parts gives no detail text; parts after the second are
                    // ignored.
                    if (split.size < 2) return@let ""
                    val minutes = split[0].toLongOrNull()?.let { it * 60 * 1000 }
                    val sum = split[1].toLongOrNull()?.let { it * 60 * 1000 }

                    // Non-numeric parts give an empty string, and so does a zero interval, which
                    // also keeps the division below from dividing by zero.
                    if(minutes == null || sum == null || minutes == 0L)
                        ""
                    else
                        "\n${translate("measurement.startStop.multi.detail", resource).format(
                            (sum / minutes),
                            SpeedFormatter.formatDuration(
                                resource,
                                minutes
                            ),
                            SpeedFormatter.formatDuration(resource, sum)
                        )}"

                } ?: ""
            })
            children.add(startStopFAB.build())
        }

        shadowRoot = this
    }

    private fun createContent(content: Pane) {
        val scroll = PrettyScrollPane().apply {
            isFitToWidth = true
            isFitToHeight = true
            this.styleClass.add("transparent-scroll-pane")
            this.hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER

            // Cards are created before the grid is built, so the layout lambdas find every card
            // field assigned.
            createCards()

            // Each lambda rebuilds the layout for one width class. While the container is
            // collapsed, the medium lambda falls back to the small layout.
            val grid = ResponsiveGrid(
                { small(it) },
                { if (responsiveContainer.isCollapsed) small(it) else medium(it) },
                { large(it) }
            ).apply {
                percentagesLarge = Constants.GRID_PERCENTAGES_MEDIUM
                smallMediumThreshold = Pair(750.0, 1000.0)
                GridPane.setHalignment(this, HPos.CENTER)
                alignment = Pos.TOP_CENTER
                hgap = 12.0
            }

            responsiveContainer = ResponsiveContainer().also {
                it.adjustScrollSpeed(this)

                // The right padding drops to 0 only when the vertical scrollbar is shown and the
                // container is collapsed; in every other case both sides get 10.
                vBar.visibleProperty().addListener { _, _, newValue ->
                    it.padding = Insets(0.0, if (newValue && it.isCollapsed) 0.0 else 10.0, 0.0, 10.0)
                }

                // Collapsing forces the grid from medium to small and swaps the medium column
                // percentages to the small set.
                grid.isOverrideMediumToSmallProperty.bind(it.isCollapsedProperty)
                it.isCollapsedProperty.addListener { _, _, observedValue ->
                    grid.percentagesMedium = if (observedValue) Constants.GRID_PERCENTAGES_SMALL else Constants.GRID_PERCENTAGES_MEDIUM
                }

                it.content = grid
            }
            this.content = responsiveContainer
        }

        content.children.add(scroll)
    }

    private fun createCards() {
        messages = MessageCard<PerformancePhase, PerformanceService, PerformanceState>(get<PerformanceService>()).also { it.initAndBuild() }
        tcpDownload = TcpTrafficCard(PerformancePhase.TCP_DOWNLOAD).also { it.initAndBuild() }
        tcpUpload = TcpTrafficCard(PerformancePhase.TCP_UPLOAD).also { it.initAndBuild() }
        tcpRtt = PingCard(PerformancePhase.TCP_RTT).also { it.initAndBuild() }
        icmp = PingCard(PerformancePhase.ICMP).also { it.initAndBuild() }
        dns = DnsCard().also { it.initAndBuild() }
        traceroute = TracerouteCard().also { it.initAndBuild() }
        overview = OverviewCard<PerformancePhase, PerformanceService, PerformanceState>(get<PerformanceService>()).also { it.initAndBuild() }

        cards = listOf(
            messages.cardPane,
            tcpDownload.cardPane,
            tcpUpload.cardPane,
            tcpRtt.cardPane,
            icmp.cardPane,
            dns.cardPane,
            traceroute.cardPane,
            overview.cardPane
        )
    }

    /**
     * Resets each card's column, row and spans to 0, 0, 1 and 1, so spans set by one layout do not
     * carry into the next.
     */
    private fun clearCardConstraints() = cards.forEach {
        it.clearConstraints()
    }

    private fun CardPane.clearConstraints() {
        GridPane.setColumnIndex(this.card, 0)
        GridPane.setRowIndex(this.card, 0)
        GridPane.setColumnSpan(this.card, 1)
        GridPane.setRowSpan(this.card, 1)
    }

    /**
     * Fixed 12-pixel gap, the same as the grids' horizontal gap.
     */
    private fun buildRegionSpacer() = Region().apply {
        this.minHeight = 12.0
        this.maxHeight = 12.0
    }

    override val initParam: Any?
        get() = null

    /**
     * controller is created here on first access; startStopFAB must already exist from build.
     */
    override fun init(param: Any?) {
        isInitiated = true

        controller.init()
        startStopFAB.init(null)
    }

    override val buildParam: Any?
        get() = null

    override fun build(param: Any?): Pane = root()

    override fun dispose() {
        controller.dispose()
    }

    /**
     * Places all cards in one column at index 1, the middle of the three column constraints. The
     * grid must already have at least three constraints, or the indexing below throws.
     */
    private fun small(grid: GridPane) {
        grid.children.clear()
        clearCardConstraints()
        var row = 0

        grid.add(
            VBox().apply {
                val messagesView = messages.build()
                children.addAll(messagesView, buildRegionSpacer())
                // Unmanaged while hidden, so an invisible message box and its spacer take up no
                // space.
                managedProperty().bind(visibleProperty())
                this.visibleWhen(messagesView.visibleProperty())
            },
            1,
            row++
        )

        // Column widths, reduced by the grid padding on the outer sides
        var col0 = grid.widthProperty().multiply(grid.columnConstraints[0].percentWidthProperty().divide(100))
        // Each column width is grid width times its percent / 100. For example, width 800 with
        // 10/80/10 gives col1 = 640.
        var col1 = grid.widthProperty().multiply(grid.columnConstraints[1].percentWidthProperty().divide(100))
        var col2 = grid.widthProperty().multiply(grid.columnConstraints[2].percentWidthProperty().divide(100))
        // These checks run once, on the current values, and the chosen subtractions then stay
        // fixed in the bindings. When a side column is 0 wide, the middle column is the outer one
        // and takes that side's padding; with 0/100/0, col1 = 800 minus both paddings.
        if (col0.value > 0.0) col0 = col0.subtract(grid.padding.left)
        if (col0.value == 0.0) col1 = col1.subtract(grid.padding.left)
        if (col2.value == 0.0) col1 = col1.subtract(grid.padding.right)
        if (col2.value > 0.0) col2 = col2.subtract(grid.padding.right)

        grid.add(
            BorderPane().apply {
                center = tcpDownload.build()
                // Caps the traffic card at the middle column's width.
                maxWidthProperty().bind(col1)
            },
            1,
            row++
        )
        grid.add(buildRegionSpacer(), 1, row++)

        grid.add(
            BorderPane().apply {
                center = tcpUpload.build()
                maxWidthProperty().bind(col1)
            },
            1,
            row++
        )
        grid.add(buildRegionSpacer(), 1, row++)

        grid.add(tcpRtt.build(), 1, row++)
        grid.add(buildRegionSpacer(), 1, row++)

        grid.add(icmp.build(), 1, row++)
        grid.add(buildRegionSpacer(), 1, row++)

        grid.add(dns.build(), 1, row++)
        grid.add(buildRegionSpacer(), 1, row++)

        grid.add(traceroute.build(), 1, row++)
        grid.add(buildRegionSpacer(), 1, row++)

        grid.add(overview.build(), 1, row++)
    }

    /**
     * Two-column layout, in which paired cards share a row and full-width items span both columns.
     */
    private fun medium(grid: GridPane) {
        grid.children.clear()
        clearCardConstraints()
        var row = 0
        grid.add(
            VBox().apply {
                val messagesView = messages.build()
                children.addAll(messagesView, buildRegionSpacer())
                managedProperty().bind(visibleProperty())
                this.visibleWhen(messagesView.visibleProperty())
            },
            0,
            row++,
            2,
            1
        )

        // Download and upload sit side by side in a nested grid. This nested grid spans three
        // columns, while the other wide items span two.
        grid.add(
            GridPane().apply {
                val trafficGrid = this
                hgap = 12.0
                maxWidth = Double.MAX_VALUE
                GridPane.setHgrow(this, Priority.ALWAYS)
                columnConstraints.add(
                    ColumnConstraints().apply {
                        hgrow = Priority.ALWAYS
                        isFillWidth = true
                        // With the nested grid 1000 wide, the columns get 488 and 486 (half minus
                        // 12 and 14), and both prefer their maximum.
                        maxWidthProperty().bind(trafficGrid.widthProperty().divide(2.0).subtract(12))
                        prefWidthProperty().bind(this.maxWidthProperty())
                    }
                )
                columnConstraints.add(
                    ColumnConstraints().apply {
                        hgrow = Priority.ALWAYS
                        isFillWidth = true
                        maxWidthProperty().bind(trafficGrid.widthProperty().divide(2.0).subtract(14))
                        prefWidthProperty().bind(this.maxWidthProperty())
                    }
                )

                val downloadPane = tcpDownload.build()
                downloadPane.setHgrow(Priority.ALWAYS)
                add(downloadPane, 0, 0)

                val uploadPane = tcpUpload.build()
                uploadPane.setHgrow(Priority.ALWAYS)
                add(uploadPane, 1, 0)
            },
            0,
            row++,
            3,
            1
        )
        grid.add(buildRegionSpacer(), 0, row++, 2, 1)

        // The row index advances only after the second card of the pair, so both share one row.
        grid.add(tcpRtt.build(), 0, row)
        grid.add(icmp.build(), 1, row++)
        grid.add(buildRegionSpacer(), 0, row++, 2, 1)

        grid.add(dns.build(), 0, row)
        grid.add(traceroute.build(), 1, row++)
        grid.add(buildRegionSpacer(), 0, row++, 2, 1)

        grid.add(overview.build(), 0, row++, 2, 1)
    }

    /**
     * Same arrangement as medium, but the traffic grid spans two columns and its columns are split
     * evenly.
     */
    private fun large(grid: GridPane) {
        grid.children.clear()
        clearCardConstraints()

        var row = 0
        grid.add(
            VBox().apply {
                val messagesView = messages.build()
                children.addAll(messagesView, buildRegionSpacer())
                managedProperty().bind(visibleProperty())
                this.visibleWhen(messagesView.visibleProperty())
            },
            0,
            row++,
            2,
            1
        )

        grid.add(
            GridPane().apply {
                val trafficGrid = this
                hgap = 12.0
                maxWidth = Double.MAX_VALUE
                GridPane.setHgrow(this, Priority.ALWAYS)
                columnConstraints.add(
                    ColumnConstraints().apply {
                        hgrow = Priority.ALWAYS
                        isFillWidth = true
                        // Half the width minus 6, which is half of the 12 gap. A 1000-wide grid
                        // gives 494 + 12 + 494 = 1000.
                        maxWidthProperty().bind(trafficGrid.widthProperty().divide(2.0).subtract(6))
                        prefWidthProperty().bind(this.maxWidthProperty())
                    }
                )
                columnConstraints.add(
                    ColumnConstraints().apply {
                        hgrow = Priority.ALWAYS
                        isFillWidth = true
                        maxWidthProperty().bind(trafficGrid.widthProperty().divide(2.0).subtract(6))
                        prefWidthProperty().bind(this.maxWidthProperty())
                    }
                )

                val downloadPane = tcpDownload.build()
                downloadPane.setHgrow(Priority.ALWAYS)
                add(downloadPane, 0, 0)

                val uploadPane = tcpUpload.build()
                uploadPane.setHgrow(Priority.ALWAYS)
                add(uploadPane, 1, 0)
            },
            0,
            row++,
            2,
            1
        )
        grid.add(buildRegionSpacer(), 0, row++, 2, 1)

        grid.add(tcpRtt.build(), 0, row)
        grid.add(icmp.build(), 1, row++)
        grid.add(buildRegionSpacer(), 0, row++, 2, 1)

        grid.add(dns.build(), 0, row)
        grid.add(traceroute.build(), 1, row++)
        grid.add(buildRegionSpacer(), 0, row++, 2, 1)

        // The overview spans both columns as the last row.
        grid.add(overview.build(), 0, row++, 2, 1)
    }
}
