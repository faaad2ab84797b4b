package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.fx.insets
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.paddingTop
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.buildCardContentGrid
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.materialButton
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.uxtest.fx.buildRadioBoxToggle
import ch.dorlavo.uxtest.ui.BoxPlotChart
import ch.dorlavo.uxtest.ui.BoxPlotData
import ch.dorlavo.uxtest.utils.ChartUtils
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.layout.FlowPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.text.TextAlignment
import kotlin.time.Duration.Companion.seconds
import org.kordamp.ikonli.materialdesign2.MaterialDesignC

/**
 * Detail view for a performance result; the controls it builds are kept in fields so their text
 * and visibility can be set later.
 */
class PerformanceResultDetails : BaseResultDetails<PerformanceDetails>() {

    /**
     * Builds the card top to bottom in a two-column grid. `row` always holds the next free row, so
     * every step that uses a row must advance it, or the next step will land on the same cells.
     */
    private fun createPerformanceCardContent(
        cardContentGrid: GridPane,
        cardSize: FXSize,
        cardContentSize: FXSize
    ) {
        // Lets the grid stretch to the full width its parent offers instead of stopping at its
        // preferred width.
        cardContentGrid.maxWidth = Double.MAX_VALUE

        var row = 0

        // The helper places its own rows and returns the next free row, so its result must be
        // assigned back to `row`.
        row = addTrafficContent(
            cardContentGrid,
            row,
            {
                this.pTrafficAccess = it
            },
            {
                this.pTrafficMetro = it
            },
            {
                this.pTrafficMobilNet = it
            },
            { this.pTrafficPython = it },
            {
                this.pTrafficHome = it
            },
            { this.pCarrier = it },
            {
                this.pConnectionType = it
            },
            {
                this.pTestServerVersion = it
            },
            {
                this.pClientVersion = it
            }
        )
        cardContentGrid.add(0, row++, 2, 1) { cardContentSeparator }
        cardContentGrid.add(0, row++, 2, 1) {
            Label().apply {
                styleClass.add("text-bold")
                // A hidden header also drops out of layout, so it leaves no empty gap in the grid.
                managedProperty().bind(this.visibleProperty())
                this@PerformanceResultDetails.pTcpUploadServerHeader = this
            }
        }
        // `row` is not advanced here, so this message shares its row with the CPU graphs added
        // next. Because it is unmanaged while hidden, it only takes space when it is shown.
        cardContentGrid.add(0, row, 2, 1) {
            Label().apply {
                maxWidth = Double.MAX_VALUE
                isWrapText = true
                managedProperty().bind(this.visibleProperty())
                isVisible = true
                this@PerformanceResultDetails.pTcpUploadServerMessage = this
            }
        }
        cardContentGrid.add(0, row++, 2, 1) {
            buildCardContentGrid(
                FXSize(200.0, max = 250.0)
            ) { _, _ ->
                buildCpuGraphs()
            }
        }
        cardContentGrid.add(0, row++, 2, 1) { cardContentSeparator }

        row = addTrafficContent(
            cardContentGrid,
            row,
            {
                this.pTrafficTCPAccess = it
            },
            {
                this.pTrafficTCPMetro = it
            },
            {
                this.pTrafficTCPMobilNet = it
            },
            { this.pTrafficTCPPython = it },
            {
                this.pTrafficTCPHome = it
            },

            { this.pTcpCarrier = it },
            {
                this.pTcpConnectionType = it
            },
            {
                this.pTcpTestServerVersion = it
            },
            {
                this.pTcpClientVersion = it
            },
        )

        cardContentGrid.add(0, row++, 2, 1) { cardContentSeparator }

        cardContentGrid.add(0, row++, 2, 1) {
            Label().apply {
                pRttHeader = this
                styleClass.add("text-bold")
                text = "RTT"
            }
        }

        // The return value is not used and `row++` hands over the current row before advancing.
        // Each of these three calls therefore gets exactly one row.
        addRTTContent(
            cardContentGrid,
            row++,
            {
                this.pRttMetroIchn = it
            },
            {
                this.pRttMobilNetIchn = it
            },
            {
                this.pRttHomeIchn = it
            },
            {
                this.pRttTcpMetroIchn = it
            },
            {
                this.pRttTcpMobilNetIchn = it
            },
            {
                this.pRttTcpHomeIchn = it
            },
            {
                this.pRttMetroZuhause = it
            },
            {
                this.pRttMobilNetZuhause = it
            },
            {
                this.pRttTcpMetroZuhause = it
            },
            {
                this.pRttTcpMobilNetZuhause = it
            },
            {
                this.pRttTcpHomeTelekom = it
            },
        )
        addRTTContent(
            cardContentGrid,
            row++,
            {
                this.pRttUdpHomeTelekom = it
            },
            {
                this.pRttMetroIchn_rw = it
            },
            {
                this.pRttTcpMobilNetIchn_rw = it
            },
            {
                this.pRttTcpHomeIchn_rw = it
            },
            {
                this.pRttMetroZuhause_rw = it
            },
            {
                this.pRttTcpMobilNetZuhause_rw = it
            },
            {
                this.pRttTcpHomeTelekom_rw = it
            },
            {
                this.pRttUdpHomeTelekom_rw = it
            },
            {
                this.pRttMetroIchnProzent = it
            },
            {
                this.pRttTcpMobilNetIchnProzent = it
            },
            {
                this.pRttTcpHomeIchnProzent = it
            },
        )
        addRTTContent(
            cardContentGrid,
            row++,
            {
                this.pRttMetroZuhauseProzent = it
            },
            {
                this.pRttTcpMobilNetZuhauseProzent = it
            },
            {
                this.pRttTcpHomeTelekomProzent = it
            },
            {
                this.pRttUdpHomeTelekomProzent = it
            },
            {
                this.pRttMetroSmartphone = it
            },
            {
                this.pRttMobilNetSmartphone = it
            },
            {
                this.pRttHomeSmartphone = it
            },
            {
                this.pRttMetroSmartphone_rw = it
            },
            {
                this.pRttTcpMobilNetSmartphone_rw = it
            },
            {
                this.pRttTcpHomeSmartphone_rw = it
            },
            {
                this.pRttUdpHomeSmartphone_rw = it
            },
        )


        cardContentGrid.add(0, row++, 2, 1) { cardContentSeparator }
        // `row` is advanced only after column 1 is filled, so this title and the value below sit
        // on the same row.
        cardContentGrid.add(0, row) {
            HBox(0.0).apply {
                label {
                    pTcpFctTitle = this
                    // The title and the standard RTT label sit in an HBox with zero spacing, so
                    // the two read as one line of text.
                    text = "TCP FCT  (Std. RTT "
                }
                label {
                    pTcpStdRtt = this
                }
            }
        }
        cardContentGrid.add(1, row++) {
            Label().apply {
                pTcpFctValue = this
                textAlignment = TextAlignment.RIGHT
                // The value column takes up the spare width, which keeps the values aligned on the
                // right side of the card.
                GridPane.setHgrow(this, Priority.ALWAYS)
                // Shows "--" until a result value is written into this label.
                text = "--"
            }
        }


        cardContentGrid.add(0, row++, 2, 1) { cardContentSeparator }
        cardContentGrid.add(0, row++, 2, 1) {
            buildCardContentGrid(
                FXSize(200.0, max = 250.0)
            ) { _, _ ->
                buildMemGraphs()
            }
        }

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

        cardContentGrid.add(0, row++, 2, 1) {
            StackPane().apply {
                val stackPane = this

                ChartUtils.createTrafficLineChart<Number>(
                    xAxisLabel = controller.xAxisLabel,
                    yAxisLabel = controller.yAxisLabel,
                    height = 250.0,
                ).apply {
                    speedChart = this
                    stackPane.children.add(this)
                    // While hidden, the line chart is left out of the StackPane's layout and
                    // sizing.
                    managedProperty().bind(this.visibleProperty())
                }

                BoxPlotChart(
                    emptyList(),
                    Orientation.HORIZONTAL,
                    10.0,
                    30.0,
                    title = "",
                    unit = "",
                    labelFormatter = { value ->
                        value?.let {
                            // A missing value is shown as "--" instead of a formatted number.
                            Message.displayTcpFct(it)
                        } ?: "--"
                    },
                    padding = insets(10, 30, 25, 30),
                    minValue = 0.0,
                    initVisible = true,
                    onBoxClicked = { _: MouseEvent, _: BoxPlotData -> },
                    animated = false,
                    autoRange = true,
                    prefHeight = 250.0,
                    trailLength = 5.seconds,
                    markerValue = null,
                ).apply {
                    // `speedChart` must already be assigned at this point, because the visibility
                    // binding below reads it. Only one of the two charts is visible at a time.
                    boxPlot = this
                    stackPane.children.add(this)
                    minHeight = 225.0
                    maxHeight = 225.0
                    // Keeps the box plot 20 px narrower than the grid so it cannot push the card
                    // wider.
                    maxWidthProperty().bind(cardContentGrid.widthProperty().subtract(20.0))
                    managedProperty().bind(this.visibleProperty())
                    // The box plot takes the place of the line chart whenever the chart is hidden
                    visibleProperty().bind(speedChart.visibleProperty().not())
                }

                graphSwitcher = materialButton(MaterialDesignC.CHART_BAR, iconSize = 20) {
                    // Pins the switcher to the top-right corner over whichever chart is showing.
                    StackPane.setAlignment(this, Pos.TOP_RIGHT)

                    StackPane.setMargin(this, insets(10, 10, 0, 10))

                    styleClass += arrayOf(
                        "button-transparent",
                        "menu-ltd-effect",
                        "graph-switcher"
                    )

                    // Fixing both the min and max size stops the StackPane from stretching the
                    // button to fill the pane.
                    setMinSize(20.0, 20.0)
                    setMaxSize(20.0, 20.0)

                    action {
                        // Only the line chart's visibility needs to change to swap views, because
                        // the box plot's visibility follows the inverse of it.
                        controller.swapGraphs()
                    }
                }
            }
        }
        // This is the last row, so `row` is not advanced.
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

}
