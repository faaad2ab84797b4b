/*
 * Builds the buffer bloat measurement page: a stack pane holding a scrollable responsive grid of
 * cards, with a start/stop button floating in the bottom-right corner. The page is assembled once,
 * on the first read of root, and then reused. createContent creates the cards and the grid. The
 * grid's small, medium and large callbacks each clear the grid and refill it with the same cards,
 * one card per row. The start/stop button gets two callbacks that produce detail text from the
 * current settings: one for a single run and one for repeated runs. init and dispose pass
 * lifecycle work to a lazily created MeasurementController.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.fx.group
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.adjustScrollSpeed
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.ui.utils.PrettyScrollPane
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.bufferbloat.BufferBloatService
import ch.dorlavo.uxtest.bufferbloat.BufferBloatState
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.BufferBloatSettings
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.ui.ResponsiveContainer
import ch.dorlavo.uxtest.ui.ResponsiveGrid
import ch.dorlavo.uxtest.ui.pages.bufferbloat.DescriptionCard
import ch.dorlavo.uxtest.ui.pages.bufferbloat.MeasurementPhaseCard
import ch.dorlavo.uxtest.ui.pages.measurement.MessageCard
import ch.dorlavo.uxtest.ui.pages.measurement.OverviewCard
import ch.dorlavo.uxtest.ui.pages.measurement.StartStopMultiFAB
import ch.dorlavo.uxtest.utils.Constants
import ch.dorlavo.uxtest.utils.SpeedFormatter
import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.ScrollPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class BufferBloat : UIComponent<Any, Any>, Disposable, KoinComponent {
    private var shadowRoot: Pane? = null
    /**
     * The page is built only on the first access and cached in shadowRoot, so later build calls
     * return the same pane and its cards. The start/stop button is assigned only inside this
     * getter, so init, which uses it, needs build to have run first.
     */
    private val root: Pane
        get() {
            if (shadowRoot != null) return shadowRoot!!
            val pane = StackPane().also {
                it.padding = Insets(6.0, 2.0, 6.0, 2.0)
            }
            pane.createContent()
            // The button sits in its own group on top of the scroll pane, pinned bottom-right with
            // a right and bottom margin, so it floats over the cards.
            pane.group {
                StackPane.setAlignment(this, Pos.BOTTOM_RIGHT)
                StackPane.setMargin(this, Insets(0.0, 12.0, 6.0, 0.0))
                startStopFAB = StartStopMultiFAB(
                    get<BufferBloatSettings>(),
                    get<BufferBloatService>(),
                    {
                        val settings = get<BufferBloatSettings>()
                        val resource = get<Resource>()

                        // Each value falls back from the user setting to the default settings,
                        // then to a literal.
                        val pingCount = settings.pingCount ?: BufferBloatSettings.DEFAULT.pingCount ?: 50L
                        val pingInterval = settings.pingInterval ?: BufferBloatSettings.DEFAULT.pingInterval ?: 200L

                        // Estimated duration in ms: the ping series of all three phases plus a fixed pause
                        val duration = (pingCount * 50 + pingCount * pingInterval) * 3 + 2500

                        val detail = "measurement.startStop.single.detail".translate(resource).format(
                            SpeedFormatter.formatDuration(resource, duration)
                        )
                        "\n$detail"
                    },
                    {
                        val settings = get<BufferBloatSettings>()
                        val resource = get<Resource>()

                        // Format is "<interval in minutes>:<duration in minutes>"
                        val point = settings.multiValue?.takeIf { it.isNotEmpty() }
                            ?: BufferBloatSettings.DEFAULT.multiValue ?: "2:6"

                        val split = point.split(":")
                        // Text with no colon gives an empty detail line instead of failing.
                        if (split.size < 2) return@StartStopMultiFAB ""

                        // Both values are converted from minutes to milliseconds. A part that is
                        // not a number gives null and empties the detail.
                        val interval = split[0].toLongOrNull()?.times(60 * 1000)
                        val duration = split[1].toLongOrNull()?.times(60 * 1000)

                        // A zero interval is rejected before the division. For "2:6" the interval
                        // is 120000 ms and the duration 360000 ms, so the text reports 3 runs.
                        if (interval == null || duration == null || interval == 0L) ""
                        else "\n" + "measurement.startStop.multi.detail".translate(resource)
                            .format(
                                duration / interval,
                                SpeedFormatter.formatDuration(resource, interval),
                                SpeedFormatter.formatDuration(resource, duration),
                            )
                    }
                ).apply {
                    this@group.children += build()
                }
            }
            shadowRoot = pane
            return shadowRoot!!
        }

    private fun Pane.createContent() {
        // The scroll pane stretches its content to its own size and never shows a horizontal bar,
        // so the grid only scrolls vertically.
        val pane = PrettyScrollPane().apply {
            isFitToWidth = true
            isFitToHeight = true
            styleClass.add("transparent-scroll-pane")
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
        }

        // The cards must exist before the grid lays out, because every layout callback places
        // them.
        createCards()

        val grid = ResponsiveGrid(
            { small(it) },
            { if (responsiveContainer.isCollapsed) small(it) else medium(it) },
            { large(it) }
        ).also {
            it.percentagesLarge = Constants.GRID_PERCENTAGES_MEDIUM
            it.smallMediumThreshold = Pair(750.0, 1000.0)
            GridPane.setHalignment(it, HPos.CENTER)
            it.alignment = Pos.TOP_CENTER
            it.hgap = 12.0
        }

        responsiveContainer = ResponsiveContainer().apply {
            adjustScrollSpeed(pane)
            // The right padding drops to 0 only while the vertical scroll bar is visible and the
            // container is collapsed. Otherwise both sides keep 10 px.
            pane.vBar.visibleProperty().addListener { _, _, visible ->
                padding = Insets(0.0, if (visible && isCollapsed) 0.0 else 10.0, 0.0, 10.0)
            }
            grid.isOverrideMediumToSmallProperty.bind(isCollapsedProperty)
            // The medium column percentages follow the collapsed state, matching the
            // medium-to-small override bound just above.
            isCollapsedProperty.addListener { _, _, collapsed ->
                grid.percentagesMedium =
                    if (collapsed) Constants.GRID_PERCENTAGES_SMALL else Constants.GRID_PERCENTAGES_MEDIUM
            }
            content = grid
        }
        pane.content = responsiveContainer

        children += pane
    }

    private lateinit var responsiveContainer: ResponsiveContainer

    /**
     * messages and overview are internal, not private, so other code in the module can reach them.
     */
    internal lateinit var messages: MessageCard<BufferBloatPhase, BufferBloatService, BufferBloatState>

    private lateinit var description: DescriptionCard

    private lateinit var unsaturated: MeasurementPhaseCard
    private lateinit var saturatedDownload: MeasurementPhaseCard
    private lateinit var saturatedUplaod: MeasurementPhaseCard

    internal lateinit var overview: OverviewCard<BufferBloatPhase, BufferBloatService, BufferBloatState>

    private lateinit var startStopFAB: StartStopMultiFAB<*>

    /**
     * Holds the card panes of all six cards, so their grid constraints can be reset together
     * before each re-layout.
     */
    private lateinit var cards: List<CardPane>

    private fun createCards() {
        messages = MessageCard<BufferBloatPhase, BufferBloatService, BufferBloatState>(get<BufferBloatService>())
            .apply { initAndBuild() }

        description = DescriptionCard().apply { initAndBuild() }

        unsaturated = MeasurementPhaseCard(BufferBloatPhase.UNSATURATED).apply { initAndBuild() }
        saturatedDownload = MeasurementPhaseCard(BufferBloatPhase.SATURATED_DL).apply { initAndBuild() }
        saturatedUplaod = MeasurementPhaseCard(BufferBloatPhase.SATURATED_UL).apply { initAndBuild() }
        overview = OverviewCard<BufferBloatPhase, BufferBloatService, BufferBloatState>(get<BufferBloatService>())
            .apply { initAndBuild() }

        cards = listOf(
            messages.cardPane,
            description.cardPane,
            unsaturated.cardPane,
            saturatedDownload.cardPane,
            saturatedUplaod.cardPane,
            overview.cardPane
        )
    }

    /**
     * Each layout callback calls this so that spans and positions left over from the previous
     * layout do not carry into the next one.
     */
    private fun clearCardConstraints() {
        cards.forEach { it.clearConstraints() }
    }

    /**
     * Resets the card to column 0, row 0 and a span of one cell, before grid.add assigns new
     * values.
     */
    private fun CardPane.clearConstraints() {
        GridPane.setColumnIndex(card, 0)
        GridPane.setRowIndex(card, 0)
        GridPane.setColumnSpan(card, 1)
        GridPane.setRowSpan(card, 1)
    }

    /**
     * A fixed 12 px gap. Its minimum and maximum heights are equal, so the grid cannot stretch or
     * shrink it.
     */
    private fun buildRegionSpacer(): Region = Region().also {
        it.minHeight = 12.0
        it.maxHeight = 12.0
    }

    /**
     * Places every card in column 1, with i giving the next free row, so rows 0 to 10 alternate
     * between cards and spacers.
     */
    private fun small(grid: GridPane) {
        grid.children.clear()
        clearCardConstraints()

        var i = 0
        messages.build().let {
            // The message card is wrapped with its own spacer. Its visibility follows the message
            // card, and its managed state follows its visibility, so a hidden message card leaves
            // no gap at the top.
            grid.add(VBox().apply {
                children.addAll(it, buildRegionSpacer())
                managedProperty().bind(visibleProperty())
                visibleWhen(it.visibleProperty())
            }, 1, i++)
        }

        grid.add(description.build(), 1, i++)
        grid.add(buildRegionSpacer(), 1, i++)

        grid.add(unsaturated.build(), 1, i++)
        grid.add(buildRegionSpacer(), 1, i++)
        grid.add(saturatedDownload.build(), 1, i++)
        grid.add(buildRegionSpacer(), 1, i++)
        grid.add(saturatedUplaod.build(), 1, i++)

        grid.add(buildRegionSpacer(), 1, i++)
        grid.add(overview.build(), 1, i++)
    }

    /**
     * Places every card in column 0 spanning two columns, so the column percentages set on the
     * grid decide the card width.
     */
    private fun medium(grid: GridPane) {
        grid.children.clear()
        clearCardConstraints()

        var i = 0
        messages.build().let {
            grid.add(VBox().apply {
                children.addAll(it, buildRegionSpacer())
                managedProperty().bind(visibleProperty())
                visibleWhen(it.visibleProperty())
            }, 0, i++, 2, 1)
        }

        grid.add(description.build(), 0, i++, 2, 1)
        grid.add(buildRegionSpacer(), 0, i++, 2, 1)

        grid.add(unsaturated.build(), 0, i++, 2, 1)
        grid.add(buildRegionSpacer(), 0, i++, 2, 1)
        grid.add(saturatedDownload.build(), 0, i++, 2, 1)
        grid.add(buildRegionSpacer(), 0, i++, 2, 1)
        grid.add(saturatedUplaod.build(), 0, i++, 2, 1)

        grid.add(buildRegionSpacer(), 0, i++, 2, 1)
        grid.add(overview.build(), 0, i++, 2, 1)
    }

    /**
     * Uses the same placement as medium. Any difference in appearance comes from the grid's column
     * percentages.
     */
    private fun large(grid: GridPane) {
        grid.children.clear()
        clearCardConstraints()

        var i = 0
        messages.build().let {
            grid.add(VBox().apply {
                children.addAll(it, buildRegionSpacer())
                managedProperty().bind(visibleProperty())
                visibleWhen(it.visibleProperty())
            }, 0, i++, 2, 1)
        }

        grid.add(description.build(), 0, i++, 2, 1)
        grid.add(buildRegionSpacer(), 0, i++, 2, 1)

        grid.add(unsaturated.build(), 0, i++, 2, 1)
        grid.add(buildRegionSpacer(), 0, i++, 2, 1)
        grid.add(saturatedDownload.build(), 0, i++, 2, 1)
        grid.add(buildRegionSpacer(), 0, i++, 2, 1)
        grid.add(saturatedUplaod.build(), 0, i++, 2, 1)

        grid.add(buildRegionSpacer(), 0, i++, 2, 1)
        grid.add(overview.build(), 0, i++, 2, 1)
    }

    override var isInitiated: Boolean = false


    /**
     * The controller is created with this page on first use, so init and dispose both reach the
     * same instance.
     */
    private val controller by lazy {
        MeasurementController(MeasurementType.BUFFER_BLOAT, this)
    }

    override fun init(param: Any?) {
        // The flag is set before the controller starts, so the page already reports itself as
        // initiated during controller.init.
        isInitiated = true

        controller.init()
        startStopFAB.init(null)
    }

    override val initParam: Any?
        get() = null
    override val buildParam: Any?
        get() = null

    /**
     * The parameter is ignored. Every call returns the cached root.
     */
    override fun build(param: Any?): Pane = root

    /**
     * Only the controller is disposed. The cached pane and the cards remain referenced by this
     * page.
     */
    override fun dispose() {
        controller.dispose()
    }

}
