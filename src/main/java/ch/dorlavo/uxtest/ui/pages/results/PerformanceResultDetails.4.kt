package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.buildCardContentGrid
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.text.TextAlignment

class PerformanceResultDetails(embedded: Boolean = false) : BaseResultDetails<PerformanceDetails>() {

    // Labels
    internal lateinit var pDnsServerIpValue: Label
    internal lateinit var pDnsTargetTitle: Label
    internal lateinit var pDnsTargetValue: Label
    internal lateinit var pDnsTargetIpTitle: Label
    internal lateinit var pDnsTargetIpValue: Label
    internal lateinit var pDnsTiming1Title: Label
    internal lateinit var pDnsTiming1Value: Label
    internal lateinit var pDnsTiming2Title: Label
    internal lateinit var pDnsTiming2Value: Label

    internal lateinit var pTcpDownloadBytesTitle: Label
    internal lateinit var pTcpDownloadBytesValue: Label

    internal lateinit var pTcpUploadBytesTitle: Label
    internal lateinit var pTcpUploadBytesValue: Label

    internal lateinit var pBytesTotalTitle: Label
    internal lateinit var pBytesTotalValue: Label

    private fun Pane.createPerformanceCard() {
        performanceCard = createCardPane(collapsible = true, collapsed = false, fillWidth = true) { _, _ ->
            pDnsServerIpValue = dataRow(this, title = "DNS Server IP:", value = "n/a")
            pDnsTargetTitle = dataRow(this, title = "DNS Target:") { value = "n/a" }
            pDnsTargetIpTitle = dataRow(this, title = "DNS Target IP:") { value = "n/a" }
            pDnsTiming1Title = dataRow(this, title = "DNS Timing mode 1:") { value = "n/a" }
            pDnsTiming2Title = dataRow(this, title = "DNS Timing mode 2:") { value = "n/a" }
        }.apply {
            // The card is shown only while there is no "empty" hint
            card.managedProperty().bind(card.visibleProperty())
            card.visibleProperty().bind(emptyLabel.visibleProperty().not())
        }

        // The card is added only after its visibility bindings are set, so it starts hidden
        // whenever the empty hint is shown.
        children.add(performanceCard.card)
    }

    /**
     * Adds a bold header spanning both columns (only when header is non-null), then Average,
     * Maximum, Minimum and Streams rows. It returns the next free grid row, so callers can stack
     * sections: from row 3 with a header, rows 3 to 7 are used and 8 is returned; without a
     * header, 7 is returned.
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
        // gridRow advances only after the value in column 1 is placed, so each title and its value
        // share one row.
        var gridRow = row
        // Title if applicable ...
        if (header != null) {
            // Spans two columns so the header sits above both the title and value columns.
            add(0, gridRow++, 2, 1) {
                Label().apply {
                    styleClass.add("text-bold")
                    // Binding managed to visible means a customizer that hides this label also
                    // frees its layout space, so the rows below close the gap.
                    managedProperty().bind(visibleProperty())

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

                // The customizer runs after the defaults, so it can replace the default text or
                // hide the label. Moving it earlier would let the defaults overwrite its changes.
                this.run(avgHeader)
            }
        }

        add(1, gridRow++) {
            Label().apply {
                textAlignment = TextAlignment.RIGHT
                // The value column takes any extra width, which keeps the titles at their natural
                // width.
                GridPane.setHgrow(this, Priority.ALWAYS)
                // The placeholder stays until the customizer or a later update sets a value.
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

        // This is one past the Streams row, where the next section can start.
        return gridRow
    }

    /**
     * Places a nested grid at `row`, spanning both columns. Its rows are fixed at 0 to 5: header,
     * Average, Min, Max, Jitter and Packet Loss. This differs from the traffic order, which puts
     * Maximum before Minimum. Nothing is returned, so the caller must advance its own row count by
     * one.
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
            // The nested grid keeps these rows apart from the outer grid's columns, so its widths
            // don't affect the traffic rows.
            buildCardContentGrid(FXSize(200.0, max = 250.0)) { _, _ ->
                // Title
                add(0, 0, 2, 1) {
                    Label().apply {
                        styleClass.add("text-bold")
                        managedProperty().bind(visibleProperty())

                        // The header has no default text, so the customizer supplies the title.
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
                        // Values are bold here, while traffic values are right-aligned plain text.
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

}
