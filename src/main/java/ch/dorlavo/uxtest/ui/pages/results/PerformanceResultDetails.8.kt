package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.cardContentGrid
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment

// Builds the performance card and the grid of round-trip-time rows.
class PerformanceResultDetails : BaseResultDetails<PerformanceDetails>() {

    private fun configurePerformanceCard(
        cardPane: VBox,
        title: Label,
        @Suppress("UNUSED_PARAMETER") label: Label
    ) {
        title.text = "Performance"
        // Unbounded max width lets the card stretch to fill its parent.
        cardPane.maxWidth = Double.MAX_VALUE
        cardPane.cardContentGrid(FXSize(200.0, null, 250.0)) { size, size1 ->
            createPerformanceCardContent(
                this, size, size1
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
        // Header and value share one row, and only the value cell advances it, giving rows 0
        // (title, spanning two columns), 1 avg, 2 min, 3 max, 4 jitter, 5 packet loss.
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
                    // Letting the value column grow pushes the right-aligned values to the card's
                    // right edge.
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    // Placeholder is set after avgValue() runs, so it replaces any text that
                    // lambda set while the grid is built.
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
                    // Tying managed to visible makes a hidden label give up its grid space, so
                    // hidden rows collapse instead of leaving gaps.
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
                    // Binding relies on the header block above having already set maxHeaderRef; if
                    // it is still null, no binding is made and the value keeps its own visibility.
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
            // Last row, so row is not advanced.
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


}
