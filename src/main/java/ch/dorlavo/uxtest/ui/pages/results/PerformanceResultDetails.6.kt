package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.uxtest.utils.SpeedFormatter
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.scene.text.TextAlignment

// Builds the rows of the DNS card; every row, and the grid itself, is shown only
// while the DNS header is visible.
private fun PerformanceResultDetails.addDnsRows(
    parent: GridPane,
    rightGrow: FXSize,
    center: FXSize
) {
    parent.maxWidth = Double.MAX_VALUE
    var rowIndex = 0

    // DNS Title
    parent.add(0, rowIndex++, 2, 1) {
        Label().apply {
            styleClass += "text-bold"
            text = "DNS"
            // Binding managed to visible makes a hidden node give up its layout space, so hidden
            // rows leave no gap.
            managedProperty().bind(visibleProperty())
            // The header starts hidden, so every row below, and the grid itself, stays collapsed
            // until the header is made visible.
            isVisible = false
            // This must be assigned before the rows below are built, because each of them binds
            // its visibility to this header.
            pDnsHeader = this
        }
    }
    // Each title uses rowIndex without incrementing it, and its value label increments it, so each
    // title and value pair shares one row.
    parent.add(0, rowIndex) {
        Label().apply {
            text = "Server Name"
            managedProperty().bind(visibleProperty())
            visibleWhen(pDnsHeader.visibleProperty())
            pDnsServerTitle = this
        }
    }
    parent.add(x = 1, y = rowIndex++) {
        Label().apply {
            textAlignment = TextAlignment.RIGHT
            // The value column takes any spare width, which keeps the title column only as wide as
            // its text.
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
    parent.add(x = 1, y = rowIndex++) {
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
    parent.add(x = 1, y = rowIndex++) {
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
    parent.add(x = 1, y = rowIndex++) {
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
    parent.add(x = 1, y = rowIndex++) {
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
    parent.add(x = 1, y = rowIndex++) {
        Label().apply {
            textAlignment = TextAlignment.RIGHT
            GridPane.setHgrow(this, Priority.ALWAYS)
            text = "--"
            managedProperty().bind(visibleProperty())
            visibleWhen(pDnsHeader.visibleProperty())
            pDnsTiming2Value = this
        }
    }

    // The separator spans both columns of the last row, and rowIndex is not advanced because
    // nothing follows it.
    parent.add(0, rowIndex, 2, 1) {
        cardContentSeparator.apply {
            managedProperty().bind(visibleProperty())
            visibleWhen(pDnsHeader.visibleProperty())
        }
    }

    // The grid itself collapses with the header, so an empty DNS card takes no space in its
    // parent.
    parent.managedProperty().bind(parent.visibleProperty())
    parent.visibleWhen(pDnsHeader.visibleProperty())
}

/**
 * toLong() drops the fraction before formatting, so 12.9 is formatted as 12.
 */
private fun formatSpeedValue(value: Double): String = SpeedFormatter.formatSpeed(value.toLong(), true)
