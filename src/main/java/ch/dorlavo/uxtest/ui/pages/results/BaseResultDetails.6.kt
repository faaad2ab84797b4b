package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.action
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.IsDialog
import ch.dorlavo.library.desktop.core.ui.NamedHandler
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.visibleWhen
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.ui.CustomProgressBar
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority

abstract class BaseResultDetails<RESULT_TYPE> : UIComponent<Any, Any>, Disposable, IsDialog, NamedHandler {

    /**
     * First free grid row after the connection card, set at the end of fillConnectionCard and 0
     * before it runs. With every row shown it is 15: type 0, separator 1, Wi-Fi rows 2 to 11 with
     * the bar at 8, button and separator 12, Device IP 13, Public IP 14.
     */
    private var cNoteRow = 0

    // Each row holds a title in column 0 and its value in column 1; the Wi-Fi values
    // are only shown while their title is visible.
    private fun fillConnectionCard(cardContentGrid: GridPane, dialogWidth: FXSize, dialogHeight: FXSize) {
        cardContentGrid.apply {
            // Lets the grid stretch to the full card width instead of stopping at its preferred
            // size.
            maxWidth = Double.MAX_VALUE

            var row = 0
            add(0, row) {
                Label().apply {
                    cTypeTitle = this
                    text = "Connection Type"
                }
            }
            add(1, row) {
                Label().apply {
                    cTypeValue = this
                    maxWidth = Double.MAX_VALUE
                    // Only the value column grows, so extra width goes to the values while the
                    // titles keep their preferred width.
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(0, row++, 2, 1) { cardContentSeparator }

            add(0, row) {
                Label().apply {
                    cWifiRadioTypeTitle = this
                    // Binding managed to visible takes a hidden label out of layout, so the Wi-Fi
                    // rows collapse instead of leaving empty gaps when they are hidden.
                    this.managedProperty().bind(this.visibleProperty())
                    text = "Radio Type"
                }
            }
            add(1, row) {
                Label().apply {
                    cWifiRadioTypeValue = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    // The value follows its title's visibility, so toggling the title alone shows
                    // or hides the whole row. The title must be created first, because this line
                    // reads cWifiRadioTypeTitle.
                    this.visibleWhen(cWifiRadioTypeTitle.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(0, row) {
                Label().apply {
                    cWifiBandTitle = this
                    this.managedProperty().bind(this.visibleProperty())
                    text = "Band"
                }
            }
            add(1, row) {
                Label().apply {
                    cWifiBandValue = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    this.visibleWhen(cWifiBandTitle.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(0, row) {
                Label().apply {
                    cWifiChannelTitle = this
                    this.managedProperty().bind(this.visibleProperty())
                    text = "Channel"
                }
            }
            add(1, row) {
                Label().apply {
                    cWifiChannelValue = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    this.visibleWhen(cWifiChannelTitle.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(0, row) {
                Label().apply {
                    cWifiBitrateRecTitle = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    text = "Wlan receive rate"
                }
            }
            add(1, row) {
                Label().apply {
                    cWifiBitrateRecValue = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    this.visibleWhen(cWifiBitrateRecTitle.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(0, row) {
                Label().apply {
                    cWifiBitrateTransTitle = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    text = "Wlan transmit rate"
                }
            }
            add(1, row) {
                Label().apply {
                    cWifiBitrateTransValue = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    this.visibleWhen(cWifiBitrateTransTitle.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(0, row) {
                Label().apply {
                    cWifiSignalStrengthTitle = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    text = "Signal Strength"
                }
            }
            add(1, row) {
                Label().apply {
                    cWifiSignalStrengthValue = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    this.visibleWhen(cWifiSignalStrengthTitle.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(1, row++) {
                CustomProgressBar().apply {
                    cWifiSignalStrengthBar = this
                    cornerRadius = 6.0
                    barHeight = 5.0
                    // Starts empty until a result sets the signal level.
                    cWifiSignalStrengthBar.progress = 0.0
                    cWifiSignalStrengthBar.progressColor = Theming.colorSecurityDark
                    // The bar is not tied to cWifiSignalStrengthTitle, so it must be hidden
                    // separately from the signal strength row.
                    managedProperty().bind(visibleProperty())
                    maxWidth = Double.MAX_VALUE
                    GridPane.setHgrow(this, Priority.ALWAYS)
                }
            }

            add(0, row) {
                Label().apply {
                    cWifiNetworkCountTitle = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    text = "Number of wlan networks"
                }
            }
            add(1, row) {
                Label().apply {
                    cWifiNetworkCountValue = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    this.visibleWhen(cWifiNetworkCountTitle.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(0, row) {
                Label().apply {
                    cWifiSameNetworkChannelCountTitle = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "Number of same wlan channel"
                }
            }
            add(1, row) {
                Label().apply {
                    cWifiSameNetworkChannelCountValue = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    this.visibleWhen(cWifiSameNetworkChannelCountTitle.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(0, row) {
                Label().apply {
                    cWifiNeighborNetworkChannelCountTitle = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    text = "Number of neighbor wlan channel"
                }
            }
            add(1, row) {
                Label().apply {
                    cWifiNeighborNetworkChannelCountValue = this
                    maxWidth = Double.MAX_VALUE
                    this.managedProperty().bind(this.visibleProperty())
                    this.visibleWhen(cWifiNeighborNetworkChannelCountTitle.visibleProperty())
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            // The button shares its row with the separator below it
            add(1, row) {
                Button().apply {
                    cWifiShowDetails = this
                    styleClass.add("secondary")
                    text = "Show Details..."
                    // Hidden together with the Wi-Fi rows, the button also drops out of layout,
                    // leaving only the separator on this row.
                    this.managedProperty().bind(this.visibleProperty())
                    action {
                        controller.showWifiEnvironmentDetails()
                    }
                }
            }

            // Spans both columns. The post-increment places it on the button's row and moves the
            // IP rows below.
            add(0, row++, 2, 1) {
                cIpSeparator = cardContentSeparator.apply {
                    // Lets the separator vanish from layout when it is hidden, for example when no
                    // Wi-Fi section is shown.
                    this.managedProperty().bind(this.visibleProperty())
                }
                cIpSeparator
            }

            // The IP rows never bind managed to visible here, so they always take up space.
            add(0, row) {
                Label().apply {
                    cDeviceIpTitle = this
                    text = "Device IP"
                }
            }
            add(1, row) {
                Label().apply {
                    cDeviceIpValue = this
                    maxWidth = Double.MAX_VALUE
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++

            add(0, row) {
                Label().apply {
                    cPublicIpTitle = this
                    text = "Public IP"
                }
            }
            add(1, row) {
                Label().apply {
                    cPublicIpValue = this
                    maxWidth = Double.MAX_VALUE
                    GridPane.setHgrow(this, Priority.ALWAYS)
                    text = "--"
                }
            }
            row++
            cNoteRow = row
        }
    }

}
