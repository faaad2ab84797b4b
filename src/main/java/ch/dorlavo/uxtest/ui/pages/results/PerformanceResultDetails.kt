/*
 * Builds the detail view for a `PerformanceDetails` result: a collapsible "Performance" card with
 * traffic tables for TCP download, upload server and TCP upload, three RTT blocks, FCT, DNS rows,
 * byte counters, and a line chart that can be swapped with a box plot above a row of series
 * toggles. Each label the controller later fills is created inside a builder lambda and handed
 * back through a small `bind*` extension that stores it in an `internal lateinit` field. Because
 * of that, these fields are usable only after `createDetailsContent` has run. Most labels bind
 * `managed` to `visible`, so a hidden row also gives up its layout space. The lazily created
 * controller supplies the chart axis labels during construction and handles the graph-switch
 * button.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.insets
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.paddingTop
import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.buildCardContentGrid
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.ui.materialButton
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.uxtest.fx.buildRadioBoxToggle
import ch.dorlavo.uxtest.ui.BoxPlotChart
import ch.dorlavo.uxtest.ui.BoxPlotData
import ch.dorlavo.uxtest.utils.ChartUtils
import ch.dorlavo.uxtest.utils.SpeedFormatter
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.chart.LineChart
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ToggleButton
import javafx.scene.input.MouseEvent
import javafx.scene.layout.FlowPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment
import kotlin.time.Duration.Companion.seconds
import org.kordamp.ikonli.materialdesign2.MaterialDesignC

/**
 * Detail page for performance results, specialised on `PerformanceDetails` through
 * `BaseResultDetails`. `isDialog` is forwarded unchanged to the base class. The overrides below
 * supply the next/previous checks, the result type filter and the card layout. The many `internal`
 * label fields let the controller, and the file-level `addDnsRows`, reach the widgets after they
 * are built.
 */
class PerformanceResultDetails(
    override var isDialog: Boolean = false
) : BaseResultDetails<PerformanceDetails>(isDialog) {

    // Created lazily on first access
    private var iController: PerformanceResultDetailsController? = null
    /**
     * The first read creates a `PerformanceResultDetailsController` bound to this view and caches
     * it in `iController`, so every later read returns the same instance. During layout the first
     * read can come from the chart builder, which asks for `xAxisLabel` and `yAxisLabel`.
     */
    override val controller: PerformanceResultDetailsController
        get() = iController ?: PerformanceResultDetailsController(this).also { iController = it }

    /**
     * Assigned once in `createPerformanceCard`. It holds the wrapper whose `card` node is added to
     * the page and whose `emptyLabel` drives the card's visibility.
     */
    internal lateinit var performanceCard: CardPane
    /**
     * TCP download table labels, filled in by the `bindTcpDownload*` extensions when
     * `addTrafficContent` runs each lambda. Like every `lateinit` field here, reading one before
     * the content is built throws `UninitializedPropertyAccessException`.
     */
    internal lateinit var pTcpDownloadHeader: Label
    internal lateinit var pTcpDownloadAvgTitle: Label
    internal lateinit var pTcpDownloadAvgValue: Label
    internal lateinit var pTcpDownloadMaxTitle: Label
    internal lateinit var pTcpDownloadMaxValue: Label
    internal lateinit var pTcpDownloadMinTitle: Label
    internal lateinit var pTcpDownloadMinValue: Label
    internal lateinit var pTcpDownloadStreamsTitle: Label
    internal lateinit var pTcpDownloadStreamsValue: Label
    /**
     * The upload-server header and message are assigned directly in
     * `createPerformanceCardContent`. The remaining upload-server labels come from
     * `buildUploadServerContent`, which has no header row.
     */
    internal lateinit var pTcpUploadServerHeader: Label
    internal lateinit var pTcpUploadServerMessage: Label
    internal lateinit var pTcpUploadServerAvgTitle: Label
    internal lateinit var pTcpUploadServerAvgValue: Label
    internal lateinit var pTcpUploadServerMaxTitle: Label
    internal lateinit var pTcpUploadServerMaxValue: Label
    internal lateinit var pTcpUploadServerMinTitle: Label
    internal lateinit var pTcpUploadServerMinValue: Label
    internal lateinit var pTcpUploadServerStreamsTitle: Label
    internal lateinit var pTcpUploadServerStreamsValue: Label
    /**
     * TCP upload table labels, assigned through the `bindTcpUpload*` extensions in the same way as
     * the download table.
     */
    internal lateinit var pTcpUploadHeader: Label
    internal lateinit var pTcpUploadAvgTitle: Label
    internal lateinit var pTcpUploadAvgValue: Label
    internal lateinit var pTcpUploadMaxTitle: Label
    internal lateinit var pTcpUploadMaxValue: Label
    internal lateinit var pTcpUploadMinTitle: Label
    internal lateinit var pTcpUploadMinValue: Label
    internal lateinit var pTcpUploadStreamsTitle: Label
    internal lateinit var pTcpUploadStreamsValue: Label

    /**
     * Chart area widgets. `speedChart` must be set before `boxPlot` is built, because the box
     * plot's visibility is bound to the chart's visibility.
     */
    internal lateinit var graphSwitcher: Button
    internal lateinit var speedChart: LineChart<Number, Number>
    internal lateinit var boxPlot: BoxPlotChart
    internal lateinit var toggleSeriesDownload: ToggleButton
    internal lateinit var toggleSeriesServerUpload: ToggleButton
    internal lateinit var toggleSeriesUpload: ToggleButton

    /**
     * `pRttHeader` is the fixed "RTT" section title. The three RTT blocks that follow (TCP, ICMP,
     * ICMP gateway) each have their own header and five key/value pairs.
     */
    internal lateinit var pRttHeader: Label
    internal lateinit var pTcpRttHeader: Label
    internal lateinit var pTcpRttAvgTitle: Label
    internal lateinit var pTcpRttAvgValue: Label
    internal lateinit var pTcpRttMinTitle: Label
    internal lateinit var pTcpRttMinValue: Label
    internal lateinit var pTcpRttMaxTitle: Label
    internal lateinit var pTcpRttMaxValue: Label
    internal lateinit var pTcpRttJitterAvgTitle: Label
    internal lateinit var pTcpRttJitterAvgValue: Label
    internal lateinit var pTcpRttPacketLossTitle: Label
    internal lateinit var pTcpRttPacketLossValue: Label
    internal lateinit var pIcmpHeader: Label
    internal lateinit var pIcmpAvgTitle: Label
    internal lateinit var pIcmpAvgValue: Label
    internal lateinit var pIcmpMinTitle: Label
    internal lateinit var pIcmpMinValue: Label
    internal lateinit var pIcmpMaxTitle: Label
    internal lateinit var pIcmpMaxValue: Label
    internal lateinit var pIcmpJitterAvgTitle: Label
    internal lateinit var pIcmpJitterAvgValue: Label
    internal lateinit var pIcmpPacketLossTitle: Label
    internal lateinit var pIcmpPacketLossValue: Label
    internal lateinit var pIcmpGatewayHeader: Label
    internal lateinit var pIcmpGatewayAvgTitle: Label
    internal lateinit var pIcmpGatewayAvgValue: Label
    internal lateinit var pIcmpGatewayMinTitle: Label
    internal lateinit var pIcmpGatewayMinValue: Label
    internal lateinit var pIcmpGatewayMaxTitle: Label
    internal lateinit var pIcmpGatewayMaxValue: Label
    internal lateinit var pIcmpGatewayJitterAvgTitle: Label
    internal lateinit var pIcmpGatewayJitterAvgValue: Label
    internal lateinit var pIcmpGatewayPacketLossTitle: Label
    internal lateinit var pIcmpGatewayPacketLossValue: Label
    /**
     * FCT is shown as two labels, a bold "FCT" and a plain explanation, plus one value label.
     */
    internal lateinit var pTcpFctTitle: Label
    internal lateinit var pTcpFctTitle2: Label
    internal lateinit var pTcpFctValue: Label
    /**
     * DNS labels, assigned by the file-level `addDnsRows`; `internal` visibility is what lets that
     * function set them.
     */
    internal lateinit var pDnsHeader: Label
    internal lateinit var pDnsServerTitle: Label
    internal lateinit var pDnsServerValue: Label
    internal lateinit var pDnsServerIpTitle: Label
    internal lateinit var pDnsServerIpValue: Label
    internal lateinit var pDnsTargetTitle: Label
    internal lateinit var pDnsTargetValue: Label
    internal lateinit var pDnsTargetIpTitle: Label
    internal lateinit var pDnsTargetIpValue: Label
    internal lateinit var pDnsTiming1Title: Label
    internal lateinit var pDnsTiming1Value: Label
    internal lateinit var pDnsTiming2Title: Label
    internal lateinit var pDnsTiming2Value: Label

    /**
     * Byte counter labels. Unlike most rows they have no `managed` binding and are not tied to any
     * header's visibility.
     */
    internal lateinit var pTcpDownloadBytesTitle: Label
    internal lateinit var pTcpDownloadBytesValue: Label
    internal lateinit var pTcpUploadBytesTitle: Label
    internal lateinit var pTcpUploadBytesValue: Label
    internal lateinit var pBytesTotalTitle: Label
    internal lateinit var pBytesTotalValue: Label

    /**
     * `optionalLong` may return null or an empty value. Both yield false, so navigation back is
     * offered only when a previous id is present.
     */
    override fun PerformanceDetails.hasPrevious(): Boolean =
        optionalLong("id.previous")?.isPresent ?: false

    /**
     * Mirrors `hasPrevious` for the "id.next" key: a null or empty lookup means there is no next
     * result.
     */
    override fun PerformanceDetails.hasNext(): Boolean =
        optionalLong("id.next")?.isPresent ?: false

    /**
     * Runs `op` only when the received object is a `PerformanceDetails`. Any other type is ignored
     * silently, with no error and no callback.
     */
    override fun Any.onCorrectResultType(op: (PerformanceDetails) -> Unit) {
        if (this is PerformanceDetails) {
            op(this)
        }
    }

    /**
     * The call order fixes the vertical order of the cards inside the `VBox`. The performance card
     * sits second, after the measurement card.
     */
    override fun VBox.createDetailsContent() {
        createMeasurementCard()
        createPerformanceCard()
        createConnectionCard()
        createReferenceSystemCard()
        createNotesCard()
    }

    /**
     * Creates the collapsible, full-width performance card, wires its visibility to the card's
     * empty hint and appends the card node to this pane.
     */
    private fun Pane.createPerformanceCard() {
        performanceCard = createCardPane(collapsible = true, fillWidth = true) { title, icon ->
            configurePerformanceCard(this, title, icon)
        }.apply {
            // The card is shown only while there is no "empty" hint
            card.managedProperty().bind(card.visibleProperty())
            // Since `visibleProperty` is bound here, setting `card.isVisible` directly later would
            // throw, as JavaFX forbids setting a bound property. Change the empty hint instead.
            card.visibleProperty().bind(emptyLabel.visibleProperty().not())
        }

        // Only the inner `card` node goes into the scene graph. The `CardPane` wrapper is kept in
        // `performanceCard` for access to its parts.
        children.add(performanceCard.card)
    }

    /**
     * Appends a traffic table (optional bold header, then Average, Maximum, Minimum and Streams
     * rows) starting at `row`, and returns the next free row. With a header at row 0 it fills rows
     * 0 to 4 and returns 5. Without a header (`null`) it fills rows 0 to 3 and returns 4. Each
     * label gets its default text first and the caller's lambda last, so a lambda can override the
     * defaults and also capture the label into a field.
     */
    private fun GridPane.addTrafficContent(
        row: Int,
        header: (Label.() -> Unit)? = null,
        avgHeader: Label.() -> Unit,
        avgValue: Label.() -> Unit,
        maxHeader: Label.() -> Unit,
        maxValue: Label.() -> Unit,
        minHeader: Label.() -> Unit,
        minValue: Label.() -> Unit,
        streamsHeader: Label.() -> Unit,
        streamsValue: Label.() -> Unit
    ): Int {
        // Local cursor. Title cells use `gridRow` without incrementing, and the matching value
        // cell advances it, so each key/value pair shares one row.
        var gridRow = row
        // Title if applicable ...
        if (header != null) {
            // The header spans both columns (colspan 2, rowspan 1), above the key and value
            // columns.
            add(0, gridRow++, 2, 1) {
                Label().apply {
                    styleClass.add("text-bold")
                    managedProperty().bind(visibleProperty())

                    // Applied after the styling so the caller's lambda sees the finished label,
                    // and can set its text or store it.
                    run(header)
                }
            }
        }

        // Key-value table of details

        // Average row
        add(0, gridRow) {
            Label().apply {
                text = "Average"
                managedProperty().bind(visibleProperty())

                this.run(avgHeader)
            }
        }

        add(1, gridRow++) {
            Label().apply {
                textAlignment = TextAlignment.RIGHT
                // Letting the value column grow gives it the spare horizontal space, so values sit
                // apart from their titles.
                GridPane.setHgrow(this, Priority.ALWAYS)
                // "--" stays visible until the controller writes a real value into the captured
                // label.
                text = "--"
                managedProperty().bind(visibleProperty())

                this.run(avgValue)
            }
        }

        // Maximum row
        add(0, gridRow) {
            Label().apply {
                text = "Maximum"
                managedProperty().bind(visibleProperty())

                this.run(maxHeader)
            }
        }

        add(1, gridRow++) {
            Label().apply {
                textAlignment = TextAlignment.RIGHT
                GridPane.setHgrow(this, Priority.ALWAYS)
                text = "--"
                managedProperty().bind(visibleProperty())

                this.run(maxValue)
            }
        }

        // Minimum row
        add(0, gridRow) {
            Label().apply {
                text = "Minimum"
                managedProperty().bind(visibleProperty())

                this.run(minHeader)
            }
        }

        add(1, gridRow++) {
            Label().apply {
                textAlignment = TextAlignment.RIGHT
                GridPane.setHgrow(this, Priority.ALWAYS)
                text = "--"
                managedProperty().bind(visibleProperty())

                this.run(minValue)
            }
        }

        // Streams row
        add(0, gridRow) {
            Label().apply {
                text = "Streams"
                managedProperty().bind(visibleProperty())

                this.run(streamsHeader)
            }
        }

        add(1, gridRow++) {
            Label().apply {
                textAlignment = TextAlignment.RIGHT
                GridPane.setHgrow(this, Priority.ALWAYS)
                text = "--"
                managedProperty().bind(visibleProperty())

                this.run(streamsValue)
            }
        }

        // Each of the four key/value rows advanced `gridRow` once, plus one more when a header was
        // added.
        return gridRow
    }

    /**
     * Adds one RTT block as a nested grid that occupies a single two-column cell at `row` of the
     * outer grid. The caller therefore advances its own row by exactly one per block. Inside, the
     * rows are fixed: 0 is the title, 1 Average, 2 Min, 3 Max, 4 Jitter (avg.), 5 Packet Loss.
     * Values are bold rather than right-aligned, unlike the traffic tables.
     */
    private fun GridPane.addRTTContent(
        row: Int,
        header: Label.() -> Unit,
        avgHeader: Label.() -> Unit,
        avgValue: Label.() -> Unit,
        minHeader: Label.() -> Unit,
        minValue: Label.() -> Unit,
        maxHeader: Label.() -> Unit,
        maxValue: Label.() -> Unit,
        jitterAvgHeader: Label.() -> Unit,
        jitterAvgValue: Label.() -> Unit,
        packetLossHeader: Label.() -> Unit,
        packetLossValue: Label.() -> Unit
    ) {
        add(0, row, 2, 1) {
            // The nested grid gets its own size hint. The two sizes passed to the builder lambda
            // are not used here.
            buildCardContentGrid(FXSize(200.0, max = 250.0)) { _, _ ->
                // Title
                add(0, 0, 2, 1) {
                    Label().apply {
                        styleClass.add("text-bold")
                        managedProperty().bind(visibleProperty())

                        run(header)
                    }
                }

                // Average row
                add(0, 1) {
                    Label().apply {
                        text = "Average:"
                        managedProperty().bind(visibleProperty())

                        run(avgHeader)
                    }
                }

                add(1, 1) {
                    Label().apply {
                        styleClass.add("text-bold")
                        GridPane.setHgrow(this, Priority.ALWAYS)
                        text = "--"
                        managedProperty().bind(visibleProperty())

                        run(avgValue)
                    }
                }

                // Min row
                add(0, 2) {
                    Label().apply {
                        text = "Min:"
                        managedProperty().bind(visibleProperty())

                        run(minHeader)
                    }
                }

                add(1, 2) {
                    Label().apply {
                        styleClass.add("text-bold")
                        GridPane.setHgrow(this, Priority.ALWAYS)
                        text = "--"
                        managedProperty().bind(visibleProperty())

                        run(minValue)
                    }
                }

                // Max row
                add(0, 3) {
                    Label().apply {
                        text = "Max:"
                        managedProperty().bind(visibleProperty())

                        run(maxHeader)
                    }
                }

                add(1, 3) {
                    Label().apply {
                        styleClass.add("text-bold")
                        GridPane.setHgrow(this, Priority.ALWAYS)
                        text = "--"
                        managedProperty().bind(visibleProperty())

                        run(maxValue)
                    }
                }

                // Jitter avg row
                add(0, 4) {
                    Label().apply {
                        text = "Jitter (avg.):"
                        managedProperty().bind(visibleProperty())

                        run(jitterAvgHeader)
                    }
                }

                add(1, 4) {
                    Label().apply {
                        styleClass.add("text-bold")
                        GridPane.setHgrow(this, Priority.ALWAYS)
                        text = "--"
                        managedProperty().bind(visibleProperty())

                        run(jitterAvgValue)
                    }
                }

                // Packet Loss row
                add(0, 5) {
                    Label().apply {
                        text = "Packet Loss:"
                        managedProperty().bind(visibleProperty())

                        run(packetLossHeader)
                    }
                }

                add(1, 5) {
                    Label().apply {
                        styleClass.add("text-bold")
                        GridPane.setHgrow(this, Priority.ALWAYS)
                        text = "--"
                        managedProperty().bind(visibleProperty())

                        run(packetLossValue)
                    }
                }
            }
        }
    }

    /**
     * Card configuration callback passed to `createCardPane`. It sets the title, lets the card
     * stretch horizontally and builds the content grid. The icon label parameter is not used.
     */
    private fun configurePerformanceCard(
        cardPane: VBox,
        title: Label,
        @Suppress("UNUSED_PARAMETER") label: Label
    ) {
        title.text = "Performance"
        cardPane.maxWidth = Double.MAX_VALUE
        // `size!!` throws if the grid builder passes a null first size. A null second size falls
        // back to the first.
        cardPane.cardContentGrid(FXSize(200.0, null, 250.0)) { size, size1 ->
            createPerformanceCardContent(
                this, size!!, size1 ?: size
            )

        }
    }


    @Suppress("UNUSED_PARAMETER")
    private fun buildRTTContentGrid(
        grid: GridPane,
        header: Label.() -> Unit,
        avgHeader: Label.() -> Unit,
        avgValue: Label.() -> Unit,
        minHeader: Label.() -> Unit,
        minValue: Label.() -> Unit,
        maxHeader: Label.() -> Unit,
        maxValue: Label.() -> Unit,
        jitterAvgHeader: Label.() -> Unit,
        jitterAvgValue: Label.() -> Unit,
        packetLossHeader: Label.() -> Unit,
        packetLossValue: Label.() -> Unit,
        size: FXSize,
        size1: FXSize
    ) {
        var row = 0
        with(grid) {
            maxWidth = Double.MAX_VALUE
            add(0, row++, 2, 1) {
                Label().apply {
                    header()
                    styleClass.add("text-underline")
                }
            }
            add(0, row) {
                Label().apply {
                    avgHeader()
                }
            }

            add(1, row++) {
                Label().apply {
                    avgValue()
                    textAlignment = TextAlignment.RIGHT
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            add(0, row) {
                Label().apply {
                    minHeader()
                }
            }

            add(1, row++) {
                Label().apply {
                    minValue()
                    textAlignment = TextAlignment.RIGHT
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }

            // Each value below is shown and laid out only while its header is visible.
            var maxHeaderRef: Label? = null
            add(0, row) {
                Label().apply {
                    maxHeader()
                    maxHeaderRef = this
                    managedProperty().bind(visibleProperty())
                }
            }
            add(1, row++) {
                Label().apply {
                    maxValue()
                    textAlignment = TextAlignment.RIGHT
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                    managedProperty().bind(visibleProperty())
                    maxHeaderRef?.let { l -> visibleWhen(l.visibleProperty()) }
                }
            }

            var jitterHeaderRef: Label? = null
            add(0, row) {
                Label().apply {
                    jitterAvgHeader()
                    jitterHeaderRef = this
                    managedProperty().bind(visibleProperty())
                }
            }
            add(1, row++) {
                Label().apply {
                    jitterAvgValue()
                    textAlignment = TextAlignment.RIGHT
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                    managedProperty().bind(visibleProperty())
                    jitterHeaderRef?.let { l -> visibleWhen(l.visibleProperty()) }
                }
            }

            var packetLossHeaderRef: Label? = null
            add(0, row) {
                Label().apply {
                    packetLossHeader()
                    packetLossHeaderRef = this
                    managedProperty().bind(visibleProperty())
                }
            }
            add(1, row) {
                Label().apply {
                    packetLossValue()
                    textAlignment = TextAlignment.RIGHT
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                    managedProperty().bind(visibleProperty())
                    packetLossHeaderRef?.let { l -> visibleWhen(l.visibleProperty()) }
                }
            }

        }

    }

    /**
     * Fills the card's content grid top to bottom and tracks the next free row in `row`. Traced
     * through: download table 0 to 4, separator 5, upload-server header 6, message and
     * upload-server grid both on 7, separator 8, upload table 9 to 13, separator 14, RTT title 15,
     * RTT blocks 16 to 18, separator 19, FCT 20, separator 21, DNS grid 22, byte rows 23 to 25,
     * separator 26, chart stack 27, toggles 28. Inserting a row means keeping every later `row++`
     * consistent.
     */
    private fun createPerformanceCardContent(
        cardContentGrid: GridPane,
        cardSize: FXSize,
        cardContentSize: FXSize
    ) {
        cardContentGrid.maxWidth = Double.MAX_VALUE

        var row = 0

        // `addTrafficContent` returns the next free row, so `row` is reassigned rather than
        // incremented here.
        row = cardContentGrid.addTrafficContent(
            row,
            { bindTcpDownloadHeader() },
            { bindTcpDownloadAvgTitle() },
            { bindTcpDownloadAvgValue() },
            { bindTcpDownloadMaxTitle() },
            { bindTcpDownloadMaxValue() },
            { bindTcpDownloadMinTitle() },
            { bindTcpDownloadMinValue() },
            { bindTcpDownloadStreamsTitle() },
            { bindTcpDownloadStreamsValue() }
        )
        cardContentGrid.add(0, row++, 2, 1) { cardContentSeparator }
        // Bold header for the upload-server section. It collapses from the layout whenever it is
        // hidden.
        cardContentGrid.add(0, row++, 2, 1) {
            Label().apply {
                styleClass.add("text-bold")
                managedProperty().bind(this.visibleProperty())
                this@PerformanceResultDetails.pTcpUploadServerHeader = this
            }
        }
        // `row` is not advanced here, so this message shares its row with the upload server grid
        // added next. Because it is unmanaged while hidden, it only takes space when it is shown.
        cardContentGrid.add(0, row, 2, 1) {
            Label().apply {
                maxWidth = Double.MAX_VALUE
                isWrapText = true
                managedProperty().bind(this.visibleProperty())
                // The message starts visible. Because the upload-server grid is tied to the
                // opposite of this visibility, that grid starts hidden.
                isVisible = true
                this@PerformanceResultDetails.pTcpUploadServerMessage = this
            }
        }
        // This must come after the message label is assigned, because `buildUploadServerContent`
        // reads `pTcpUploadServerMessage` to bind the grid's visibility. Swapping the two blocks
        // would throw on the uninitialised `lateinit`.
        cardContentGrid.add(0, row++, 2, 1) {
            buildCardContentGrid(
                FXSize(200.0, max = 250.0)
            ) { size, otherSize ->
                buildUploadServerContent(size!!, otherSize ?: size)
            }
        }
        cardContentGrid.add(0, row++, 2, 1) { cardContentSeparator }

        row = cardContentGrid.addTrafficContent(
            row,
            { bindTcpUploadHeader() },
            { bindTcpUploadAvgTitle() },
            { bindTcpUploadAvgValue() },
            { bindTcpUploadMaxTitle() },
            { bindTcpUploadMaxValue() },
            { bindTcpUploadMinTitle() },
            { bindTcpUploadMinValue() },
            { bindTcpUploadStreamsTitle() },
            { bindTcpUploadStreamsValue() },
        )

        cardContentGrid.add(0, row++, 2, 1) { cardContentSeparator }

        // Fixed section title for the three RTT blocks. It has no `managed` binding, so if it is
        // ever hidden it keeps its row's space.
        cardContentGrid.add(0, row++, 2, 1) {
            Label().apply {
                pRttHeader = this
                styleClass.add("text-bold")
                text = "RTT"
            }
        }

        // `row++` passes the current row and then advances by one, which matches the single outer
        // row each RTT block occupies.
        cardContentGrid.addRTTContent(
            row++,
            { bindTcpRttHeader() },
            { bindTcpRttAvgTitle() },
            { bindTcpRttAvgValue() },
            { bindTcpRttMinTitle() },
            { bindTcpRttMinValue() },
            { bindTcpRttMaxTitle() },
            { bindTcpRttMaxValue() },
            { bindTcpRttJitterAvgTitle() },
            { bindTcpRttJitterAvgValue() },
            { bindTcpRttPacketLossTitle() },
            { bindTcpRttPacketLossValue() },
        )
        cardContentGrid.addRTTContent(
            row++,
            { bindIcmpHeader() },
            { bindIcmpAvgTitle() },
            { bindIcmpAvgValue() },
            { bindIcmpMinTitle() },
            { bindIcmpMinValue() },
            { bindIcmpMaxTitle() },
            { bindIcmpMaxValue() },
            { bindIcmpJitterAvgTitle() },
            { bindIcmpJitterAvgValue() },
            { bindIcmpPacketLossTitle() },
            { bindIcmpPacketLossValue() },
        )
        cardContentGrid.addRTTContent(
            row++,
            { bindIcmpGatewayHeader() },
            { bindIcmpGatewayAvgTitle() },
            { bindIcmpGatewayAvgValue() },
            { bindIcmpGatewayMinTitle() },
            { bindIcmpGatewayMinValue() },
            { bindIcmpGatewayMaxTitle() },
            { bindIcmpGatewayMaxValue() },
            { bindIcmpGatewayJitterAvgTitle() },
            { bindIcmpGatewayJitterAvgValue() },
            { bindIcmpGatewayPacketLossTitle() },
            { bindIcmpGatewayPacketLossValue() },
        )


        cardContentGrid.add(0, row++, 2, 1) { cardContentSeparator }
        // The FCT title pair sits in column 0 and its value in column 1 of the same row. Only the
        // value cell advances `row`.
        cardContentGrid.add(0, row) {
            HBox(0.0).apply {
                label {
                    // The FCT title and its explanation sit in an HBox with zero spacing, so
                    // the two read as one line of text.
                    bindTcpFctTitle()
                }
                label {
                    bindTcpFctTitle2()
                }
            }
        }
        cardContentGrid.add(1, row++) {
            Label().apply {
                pTcpFctValue = this
                textAlignment = TextAlignment.RIGHT
                GridPane.setHgrow(this, Priority.ALWAYS)
                text = "--"
            }
        }


        cardContentGrid.add(0, row++, 2, 1) { cardContentSeparator }
        cardContentGrid.add(0, row++, 2, 1) {
            // The whole DNS section is one nested grid in a single two-column cell. `addDnsRows`
            // builds it and hides it together with its header.
            buildCardContentGrid(
                FXSize(200.0, max = 250.0)
            ) { size, otherSize ->
                addDnsRows(this, size!!, otherSize ?: size)
            }
        }

        // The three byte rows each pair a fixed title in column 0 with a right-aligned value
        // (starting at "--") in column 1.
        cardContentGrid.add(0, row) {
            Label().apply {
                pTcpDownloadBytesTitle = this
                text = "Bytes TCP Download"
            }
        }
        cardContentGrid.add(1, row++) {
            Label().apply {
                pTcpDownloadBytesValue = this
                textAlignment = TextAlignment.RIGHT
                GridPane.setHgrow(this, Priority.ALWAYS)
                text = "--"
            }
        }

        cardContentGrid.add(0, row) {
            Label().apply {
                pTcpUploadBytesTitle = this
                text = "Bytes TCP Upload"
            }
        }
        cardContentGrid.add(1, row++) {
            Label().apply {
                pTcpUploadBytesValue = this
                textAlignment = TextAlignment.RIGHT
                GridPane.setHgrow(this, Priority.ALWAYS)
                text = "--"
            }
        }

        cardContentGrid.add(0, row) {
            Label().apply {
                pBytesTotalTitle = this
                text = "Bytes Total"
            }
        }
        cardContentGrid.add(1, row++) {
            Label().apply {
                pBytesTotalValue = this
                textAlignment = TextAlignment.RIGHT
                GridPane.setHgrow(this, Priority.ALWAYS)
                text = "--"
            }
        }

        cardContentGrid.add(0, row++, 2, 1) { cardContentSeparator }

        // The `StackPane` layers the line chart, the box plot and the switch button in that order.
        // Being added last, the button is drawn on top, in the top-right corner.
        cardContentGrid.add(0, row++, 2, 1) {
            StackPane().apply {
                val stackPane = this

                // Reading the axis labels here may be the first access to `controller`, which
                // creates it.
                ChartUtils.createTrafficLineChart<Number>(
                    xAxisLabel = controller.xAxisLabel,
                    yAxisLabel = controller.yAxisLabel,
                    height = 250.0,
                ).apply {
                    // Assigned immediately, because the box plot built next binds its visibility
                    // to `speedChart.visibleProperty()`.
                    speedChart = this
                    stackPane.children.add(this)
                    managedProperty().bind(this.visibleProperty())
                }

                // Starts with no data and a minimum value of 0.0, and renders values through
                // `formatSpeedValue`.
                BoxPlotChart(
                    emptyList(),
                    Orientation.HORIZONTAL,
                    10.0,
                    30.0,
                    initialXAxisLabel = "",
                    initialYAxisLabel = "",
                    initialValueFormatter = { value -> formatSpeedValue(value) },
                    plotPadding = insets(10, 30, 25, 30),
                    initialMinValue = 0.0,
                ).apply {
                    boxPlot = this
                    stackPane.children.add(this)
                    minHeight = 225.0
                    maxHeight = 225.0
                    // The maximum width follows the grid's width minus 20, so a 400-wide grid
                    // limits the plot to 380 and the plot shrinks with the card.
                    maxWidthProperty().bind(cardContentGrid.widthProperty().subtract(20.0))
                    managedProperty().bind(this.visibleProperty())
                    // The box plot takes the place of the line chart whenever the chart is hidden
                    visibleProperty().bind(speedChart.visibleProperty().not())
                }

                // The button only delegates to `controller.swapGraphs()`. Since the box plot's
                // visibility is bound, the swap has to act on the line chart's visibility; setting
                // the box plot's directly would throw.
                graphSwitcher = materialButton(MaterialDesignC.CHART_BAR, iconSize = 20) {
                    StackPane.setAlignment(this, Pos.TOP_RIGHT)

                    StackPane.setMargin(this, insets(10, 10, 0, 10))

                    styleClass += arrayOf(
                        "button-transparent",
                        "menu-ltd-effect",
                        "graph-switcher"
                    )

                    // Min and max are both 20, which pins the button at 20×20 inside the stack
                    // instead of letting it stretch.
                    setMinSize(20.0, 20.0)
                    setMaxSize(20.0, 20.0)

                    action {
                        controller.swapGraphs()
                    }
                }
            }
        }
        // Legend toggles for the three series, in order: download, server upload, upload. Each is
        // created with its own theme colour and style key. The FlowPane wraps them with no
        // horizontal gap and 10 of vertical gap.
        cardContentGrid.add(0, row, 2, 1) {
            FlowPane(0.0, 10.0).apply {
                this.paddingTop = 10.0
                alignment = Pos.TOP_CENTER
                toggleSeriesDownload = buildRadioBoxToggle(Theming.colorItr, true, "itr").also {
                    children.add(it)
                }
                toggleSeriesServerUpload = buildRadioBoxToggle(Theming.colorPerformance, true, "performance").also {
                    children.add(it)
                }
                toggleSeriesUpload = buildRadioBoxToggle(Theming.colorSpeed, true, "speed").also {
                    children.add(it)
                }
            }
        }
    }

    /**
     * Each `bind*` extension is run inside `Label.apply`, so its receiver is the freshly built
     * label, and it only stores that label in the matching field.
     */
    private fun Label.bindTcpDownloadHeader() { pTcpDownloadHeader = this }
    private fun Label.bindTcpDownloadAvgTitle() { pTcpDownloadAvgTitle = this }
    private fun Label.bindTcpDownloadAvgValue() { pTcpDownloadAvgValue = this }
    private fun Label.bindTcpDownloadMaxTitle() { pTcpDownloadMaxTitle = this }
    private fun Label.bindTcpDownloadMaxValue() { pTcpDownloadMaxValue = this }
    private fun Label.bindTcpDownloadMinTitle() { pTcpDownloadMinTitle = this }
    private fun Label.bindTcpDownloadMinValue() { pTcpDownloadMinValue = this }
    private fun Label.bindTcpDownloadStreamsTitle() { pTcpDownloadStreamsTitle = this }
    private fun Label.bindTcpDownloadStreamsValue() { pTcpDownloadStreamsValue = this }

    /**
     * No header binder exists for the upload server, because `buildUploadServerContent` passes
     * `null` as the header.
     */
    private fun Label.bindUploadServerAvgTitle() { pTcpUploadServerAvgTitle = this }
    private fun Label.bindUploadServerAvgValue() { pTcpUploadServerAvgValue = this }
    private fun Label.bindUploadServerMaxTitle() { pTcpUploadServerMaxTitle = this }
    private fun Label.bindUploadServerMaxValue() { pTcpUploadServerMaxValue = this }
    private fun Label.bindUploadServerMinTitle() { pTcpUploadServerMinTitle = this }
    private fun Label.bindUploadServerMinValue() { pTcpUploadServerMinValue = this }
    private fun Label.bindUploadServerStreamsTitle() { pTcpUploadServerStreamsTitle = this }
    private fun Label.bindUploadServerStreamsValue() { pTcpUploadServerStreamsValue = this }

    // The upload server grid is shown (and takes layout space) only while the
    // upload server message is hidden.
    private fun GridPane.buildUploadServerContent(
        size: FXSize,
        otherSize: FXSize
    ) {
        // Builds the upload-server table starting at row 0 of its own nested grid, without a
        // header. The returned row count is not needed.
        maxWidth = Double.MAX_VALUE
        addTrafficContent(
            0,
            null,
            { bindUploadServerAvgTitle() },
            { bindUploadServerAvgValue() },
            { bindUploadServerMaxTitle() },
            { bindUploadServerMaxValue() },
            { bindUploadServerMinTitle() },
            { bindUploadServerMinValue() },
            { bindUploadServerStreamsTitle() },
            { bindUploadServerStreamsValue() }
        )
        // Once the grid is hidden it also stops taking space, so the message sharing its outer row
        // can take that space.
        this.managedProperty().bind(this.visibleProperty())
        // This reads `pTcpUploadServerMessage`, so the message label must already have been
        // created, as `createPerformanceCardContent` ensures.
        this.visibleWhen(
            this@PerformanceResultDetails.pTcpUploadServerMessage
                .visibleProperty().not()
        )
    }

    private fun Label.bindTcpUploadHeader() { pTcpUploadHeader = this }
    private fun Label.bindTcpUploadAvgTitle() { pTcpUploadAvgTitle = this }
    private fun Label.bindTcpUploadAvgValue() { pTcpUploadAvgValue = this }
    private fun Label.bindTcpUploadMaxTitle() { pTcpUploadMaxTitle = this }
    private fun Label.bindTcpUploadMaxValue() { pTcpUploadMaxValue = this }
    private fun Label.bindTcpUploadMinTitle() { pTcpUploadMinTitle = this }
    private fun Label.bindTcpUploadMinValue() { pTcpUploadMinValue = this }
    private fun Label.bindTcpUploadStreamsTitle() { pTcpUploadStreamsTitle = this }
    private fun Label.bindTcpUploadStreamsValue() { pTcpUploadStreamsValue = this }

    /**
     * Unlike the plain binders, this one also styles the label and sets its fixed text, so the
     * caller's `label { }` block needs nothing else.
     */
    private fun Label.bindTcpFctTitle() {
        pTcpFctTitle = this
        styleClass.add("text-bold")
        text = "FCT"
    }

    /**
     * The leading space in the text is what separates it from "FCT", because the enclosing `HBox`
     * has zero spacing.
     */
    private fun Label.bindTcpFctTitle2() {
        pTcpFctTitle2 = this
        text = " (First Connection Time)"
    }

    /**
     * TCP RTT binders, one per title or value label of the first RTT block.
     */
    private fun Label.bindTcpRttHeader() { pTcpRttHeader = this }
    private fun Label.bindTcpRttAvgTitle() { pTcpRttAvgTitle = this }
    private fun Label.bindTcpRttAvgValue() { pTcpRttAvgValue = this }
    private fun Label.bindTcpRttMinTitle() { pTcpRttMinTitle = this }
    private fun Label.bindTcpRttMinValue() { pTcpRttMinValue = this }
    private fun Label.bindTcpRttMaxTitle() { pTcpRttMaxTitle = this }
    private fun Label.bindTcpRttMaxValue() { pTcpRttMaxValue = this }
    private fun Label.bindTcpRttJitterAvgTitle() { pTcpRttJitterAvgTitle = this }
    private fun Label.bindTcpRttJitterAvgValue() { pTcpRttJitterAvgValue = this }
    private fun Label.bindTcpRttPacketLossTitle() { pTcpRttPacketLossTitle = this }
    private fun Label.bindTcpRttPacketLossValue() { pTcpRttPacketLossValue = this }

    /**
     * ICMP binders for the second RTT block.
     */
    private fun Label.bindIcmpHeader() { pIcmpHeader = this }
    private fun Label.bindIcmpAvgTitle() { pIcmpAvgTitle = this }
    private fun Label.bindIcmpAvgValue() { pIcmpAvgValue = this }
    private fun Label.bindIcmpMinTitle() { pIcmpMinTitle = this }
    private fun Label.bindIcmpMinValue() { pIcmpMinValue = this }
    private fun Label.bindIcmpMaxTitle() { pIcmpMaxTitle = this }
    private fun Label.bindIcmpMaxValue() { pIcmpMaxValue = this }
    private fun Label.bindIcmpJitterAvgTitle() { pIcmpJitterAvgTitle = this }
    private fun Label.bindIcmpJitterAvgValue() { pIcmpJitterAvgValue = this }
    private fun Label.bindIcmpPacketLossTitle() { pIcmpPacketLossTitle = this }
    private fun Label.bindIcmpPacketLossValue() { pIcmpPacketLossValue = this }

    /**
     * ICMP gateway binders for the third RTT block.
     */
    private fun Label.bindIcmpGatewayHeader() { pIcmpGatewayHeader = this }
    private fun Label.bindIcmpGatewayAvgTitle() { pIcmpGatewayAvgTitle = this }
    private fun Label.bindIcmpGatewayAvgValue() { pIcmpGatewayAvgValue = this }
    private fun Label.bindIcmpGatewayMinTitle() { pIcmpGatewayMinTitle = this }
    private fun Label.bindIcmpGatewayMinValue() { pIcmpGatewayMinValue = this }
    private fun Label.bindIcmpGatewayMaxTitle() { pIcmpGatewayMaxTitle = this }
    private fun Label.bindIcmpGatewayMaxValue() { pIcmpGatewayMaxValue = this }
    private fun Label.bindIcmpGatewayJitterAvgTitle() { pIcmpGatewayJitterAvgTitle = this }
    private fun Label.bindIcmpGatewayJitterAvgValue() { pIcmpGatewayJitterAvgValue = this }
    private fun Label.bindIcmpGatewayPacketLossTitle() { pIcmpGatewayPacketLossTitle = this }
    private fun Label.bindIcmpGatewayPacketLossValue() { pIcmpGatewayPacketLossValue = this }
}

// Builds the rows of the DNS card; every row, and the grid itself, is shown only
// while the DNS header is visible.
private fun PerformanceResultDetails.addDnsRows(
    parent: GridPane,
    rightGrow: FXSize,
    center: FXSize
) {
    // The two size parameters are not used. The grid is only made horizontally stretchable, and
    // rows are placed by `rowIndex`.
    parent.maxWidth = Double.MAX_VALUE
    var rowIndex = 0

    // DNS Title
    parent.add(0, rowIndex++, 2, 1) {
        Label().apply {
            styleClass += "text-bold"
            text = "DNS"
            managedProperty().bind(visibleProperty())
            // The header starts hidden. Every row below, the closing separator and the grid itself
            // take their visibility from it, so the whole DNS section stays hidden and collapsed
            // until the header is made visible.
            isVisible = false
            // Stored before any other row is built, because each later row reads
            // `pDnsHeader.visibleProperty()`.
            pDnsHeader = this
        }
    }
    // Server Name, Server IP, Target URL, Target IP and the two response-time rows each pair a
    // title in column 0 with a right-aligned "--" value in column 1. Only the value cell advances
    // `rowIndex`.
    parent.add(0, rowIndex) {
        Label().apply {
            text = "Server Name"
            managedProperty().bind(visibleProperty())
            visibleWhen(pDnsHeader.visibleProperty())
            pDnsServerTitle = this
        }
    }
    parent.add(1, rowIndex++) {
        Label().apply {
            textAlignment = TextAlignment.RIGHT
            GridPane.setHgrow(this, Priority.ALWAYS)
            text = "--"
            managedProperty().bind(visibleProperty())
            visibleWhen(pDnsHeader.visibleProperty())
            pDnsServerValue = this
        }
    }
    parent.add(0, rowIndex) {
        Label().apply {
            text = "Server IP"
            managedProperty().bind(visibleProperty())
            visibleWhen(pDnsHeader.visibleProperty())
            pDnsServerIpTitle = this
        }
    }
    parent.add(1, rowIndex++) {
        Label().apply {
            textAlignment = TextAlignment.RIGHT
            GridPane.setHgrow(this, Priority.ALWAYS)
            text = "--"
            managedProperty().bind(visibleProperty())
            visibleWhen(pDnsHeader.visibleProperty())
            pDnsServerIpValue = this
        }
    }
    parent.add(0, rowIndex) {
        Label().apply {
            text = "Target URL"
            managedProperty().bind(visibleProperty())
            visibleWhen(pDnsHeader.visibleProperty())
            pDnsTargetTitle = this
        }
    }
    parent.add(1, rowIndex++) {
        Label().apply {
            textAlignment = TextAlignment.RIGHT
            GridPane.setHgrow(this, Priority.ALWAYS)
            text = "--"
            managedProperty().bind(visibleProperty())
            visibleWhen(pDnsHeader.visibleProperty())
            pDnsTargetValue = this
        }
    }
    parent.add(0, rowIndex) {
        Label().apply {
            text = "Target IP"
            managedProperty().bind(visibleProperty())
            visibleWhen(pDnsHeader.visibleProperty())
            pDnsTargetIpTitle = this
        }
    }
    parent.add(1, rowIndex++) {
        Label().apply {
            textAlignment = TextAlignment.RIGHT
            GridPane.setHgrow(this, Priority.ALWAYS)
            text = "--"
            managedProperty().bind(visibleProperty())
            visibleWhen(pDnsHeader.visibleProperty())
            pDnsTargetIpValue = this
        }
    }
    parent.add(0, rowIndex) {
        Label().apply {
            text = "Response Time (w/o Cache)"
            managedProperty().bind(visibleProperty())
            visibleWhen(pDnsHeader.visibleProperty())
            pDnsTiming1Title = this
        }
    }
    parent.add(1, rowIndex++) {
        Label().apply {
            textAlignment = TextAlignment.RIGHT
            GridPane.setHgrow(this, Priority.ALWAYS)
            text = "--"
            managedProperty().bind(visibleProperty())
            visibleWhen(pDnsHeader.visibleProperty())
            pDnsTiming1Value = this
        }
    }
    parent.add(0, rowIndex) {
        Label().apply {
            text = "Response Time (w/ Cache)"
            managedProperty().bind(visibleProperty())
            visibleWhen(pDnsHeader.visibleProperty())
            pDnsTiming2Title = this
        }
    }
    parent.add(1, rowIndex++) {
        Label().apply {
            textAlignment = TextAlignment.RIGHT
            GridPane.setHgrow(this, Priority.ALWAYS)
            text = "--"
            managedProperty().bind(visibleProperty())
            visibleWhen(pDnsHeader.visibleProperty())
            pDnsTiming2Value = this
        }
    }

    // Closing separator on the last row. `rowIndex` is not advanced because nothing follows.
    parent.add(0, rowIndex, 2, 1) {
        cardContentSeparator.apply {
            managedProperty().bind(visibleProperty())
            visibleWhen(pDnsHeader.visibleProperty())
        }
    }

    // Hiding the grid as well as its children keeps the outer row from reserving space while DNS
    // is hidden.
    parent.managedProperty().bind(parent.visibleProperty())
    parent.visibleWhen(pDnsHeader.visibleProperty())
}

/**
 * Value formatter for the box plot. `toLong()` truncates toward zero, so 1234.9 becomes 1234, NaN
 * becomes 0, and values beyond the `Long` range clamp to its limits before formatting.
 */
private fun formatSpeedValue(value: Double): String = SpeedFormatter.formatSpeed(value.toLong(), true)
