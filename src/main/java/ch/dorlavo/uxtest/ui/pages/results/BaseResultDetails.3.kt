/*
 * Builds the network card of a result-details dialog and lets callers place a note label in a
 * reserved row of its grid. `createConnectionCard` fills a `GridPane` whose rows are bound to the
 * view model's `wifiDataProperty`: some rows show for non-hotspot data, and a hotspot box shows
 * otherwise. The view model's `scanDataProperty` enables the scan-details button, and the UI
 * preference flags show or hide the IP rows. The grid, the note label and the note row are stored
 * in fields, so `createConnectionCard` must run before `addConnectionNoteRow` or
 * `removeConnectionNoteRow`.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.ui.CardPane
import ch.dorlavo.library.desktop.core.ui.IsDialog
import ch.dorlavo.library.desktop.core.ui.NamedHandler
import ch.dorlavo.library.desktop.core.ui.UIComponent
import ch.dorlavo.library.desktop.core.ui.add
import ch.dorlavo.library.desktop.core.ui.createCardPane
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.ui.CustomProgressBar
import javafx.beans.binding.Bindings
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.Separator
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.FontWeight
import tornadofx.*

abstract class BaseResultDetails<RESULT_TYPE>(
    private val pActionHandler: ActionHandler<UserPreference>
    ) : UIComponent<Any?, Any?>,
    Disposable,
    IsDialog,
    NamedHandler {
    // WIFI
    private lateinit var cWifiBox: VBox
    // Assigned inside `createConnectionCard`, whose receiver pane then receives this card's `card`
    // node.
    internal lateinit var connectionCard: CardPane
    // Lateinit and assigned only in `createConnectionCard`, so the note-row methods throw
    // `UninitializedPropertyAccessException` if they are called before it.
    internal lateinit var cGrid: GridPane
    internal lateinit var cWifiBitrateTransValue: Label
    internal lateinit var cWifiSignalStrengthTitle: Label
    internal lateinit var cWifiSignalStrengthValue: Label
    internal lateinit var cWifiNetworkCountTitle: Label
    internal lateinit var cWifiNetworkCountValue: Label
    internal lateinit var cWifiSameNetworkChannelCountTitle: Label
    internal lateinit var cWifiSameNetworkChannelCountValue: Label
    internal lateinit var cWifiNeighborNetworkChannelCountTitle: Label
    internal lateinit var cWifiNeighborNetworkChannelCountValue: Label
    private lateinit var cWifiQualityTitle: Label
    internal lateinit var cWifiSignalStrengthBar: CustomProgressBar
    internal lateinit var cWifiShowDetails: Button

    // IP
    internal lateinit var cIpSeparator: Separator
    internal lateinit var cDeviceIpTitle: Label
    internal lateinit var cDeviceIpValue: Label
    internal lateinit var cPublicIpTitle: Label
    internal lateinit var cPublicIpValue: Label

    // Row used by `addConnectionNoteRow` when no row is passed. `createConnectionCard` sets it to
    // the next free row (7) only when debug scans are allowed; otherwise this default of 8 stays.
    private var cNoteRow = 8
    // Fallback label and box that `addConnectionNoteRow` uses unless `createConnectionCard`
    // replaces them when debug scans are allowed.
    private var cNoteLabel: Label = Label()
    private var cNoteBox: VBox = VBox()

    // Reference system
    internal lateinit var refSystemCard: CardPane
    internal lateinit var rIconGraphic: Node
    internal lateinit var rInfoLabel: Label
    internal lateinit var rServerNameTitle: Label
    internal lateinit var rServerNameValue: Label
    internal lateinit var rHostnameTitle: Label
    internal lateinit var rHostnameValue: Label
    internal lateinit var rServerIpTitle: Label
    internal lateinit var rServerIpValue: Label
    internal lateinit var rCountryTitle: Label
    internal lateinit var rCountryValue: Label
    internal lateinit var rCityTitle: Label

    // Builds the card and grid in a fixed row order and tracks the next free row in `row`. Every
    // label is bound once at build time, so later view-model or preference changes update the
    // bound texts and visibilities without rebuilding.
    protected fun Pane.createConnectionCard() {
        connectionCard = createCardPane(
            withHeader = true,
            collapsible = false,
            withHeaderIcon = true
        ) { title, icon ->
            title.text = LocalizedText.NETWORK.getValue(uiPreferences.currentLanguage)
            // Build wifi grid
            cGrid = GridPane().apply {
                isFocusTraversable = false
            }
            cWifiQualityTitle = Label(LocalizedText.RESULT_CURRENT_WIFI_QUALITY.getValue(uiPreferences.currentLanguage)).apply {
                style { fontSize = 20.px; fontWeight = FontWeight.EXTRA_BOLD }
            }
            // Column 0, row 0, spanning both columns; the running row counter starts at 1 below
            // this title.
            cGrid.add(0, 0, 2, 1) {
                cWifiQualityTitle
            }
            // `isHotspot == false` holds only for non-null, non-hotspot data, so this title is
            // hidden while no wifi data is present.
            cWifiQualityTitle.visibleProperty().bind(
                Bindings.createBooleanBinding({
                    viewModel().wifiDataProperty.value?.isHotspot == false
                }, viewModel().wifiDataProperty)
            )
            // Traced rows: bitrate 1, hotspot box 2, signal strength 3, separator 4, device IP 5,
            // public IP 6, leaving 7 as the next free row.
            var row = 1

            cWifiBitrateTransValue = Label().apply {
                // With null wifi data the text becomes "0.0 " followed by the link-rate text,
                // because `${0.00}` renders the Double as 0.0.
                textProperty().bind(viewModel().wifiDataProperty.stringBinding {
                    it?.let {
                        "${it.bitRateTransmission} ${LocalizedText.NETWORK_LINK_RATE.getValue(uiPreferences.currentLanguage)}"
                    } ?: "${0.00} ${LocalizedText.NETWORK_LINK_RATE.getValue(uiPreferences.currentLanguage)}"
                })
                style {
                    fontSize = 20.px
                }
            }
            cGrid.add(0, row++, 2, 1) {
                cWifiBitrateTransValue
            }
            cWifiBitrateTransValue.visibleProperty().bind(
                Bindings.createBooleanBinding({
                    viewModel().wifiDataProperty.value?.isHotspot == false
                }, viewModel().wifiDataProperty)
            )
            // Build hot spot grid
            cWifiBox = VBox().apply {
                isFocusTraversable = false
                cssClass("container")
            }
            // Shared style for each hotspot block, giving it 16px of top padding.
            val hLabelStyle: VBox.() -> Unit = {
                style {
                    padding = box(16.px, 0.px, 0.px, 0.px)
                }
            }
            // SSID
            cWifiBox.div {
                hLabelStyle()
                label("SSID") {
                    cssClass("h3")
                }
                div {
                    cssClass("text")
                    label {
                        // Shows "..." until wifi data arrives, then follows every later change of
                        // the SSID.
                        bind(viewModel().wifiDataProperty.stringBinding { it?.ssid ?: "..." }.toProperty())
                    }
                }
            }
            // Num Networks
            cWifiBox.div {
                hLabelStyle()
                label(LocalizedText.NETWORK_NUM.getValue(uiPreferences.currentLanguage)) {
                    cssClass("h3")
                }
                div {
                    cssClass("text")
                    label {
                        bind(viewModel().wifiDataProperty.stringBinding { it?.numNetworks?.toString() ?: "..." }.toProperty())
                    }
                }
            }
            // Channel
            cWifiBox.div {
                hLabelStyle()
                label(LocalizedText.NETWORK_CHANNEL.getValue(uiPreferences.currentLanguage)) {
                    cssClass("h3")
                }
                div {
                    cssClass("text")
                    label {
                        // The listener runs on each change until the first non-null value, then
                        // detaches. The label is bound to a constant property made from that
                        // value's channel string, so it keeps that value and does not follow later
                        // wifi data.
                        viewModel().wifiDataProperty.onChangeUntil { it != null } {
                            bind(it!!.channel.toString().toProperty())
                        }
                    }
                }
            }
            // Freq
            cWifiBox.div {
                hLabelStyle()
                label(LocalizedText.NETWORK_FREQ.getValue(uiPreferences.currentLanguage)) {
                    cssClass("h3")
                }
                div {
                    cssClass("text")
                    label {
                        // Same one-shot binding as the channel row: the first non-null value's
                        // frequency stays shown.
                        viewModel().wifiDataProperty.onChangeUntil { it != null } {
                            bind(it!!.frequency.toString().toProperty())
                        }
                    }
                    label(" Hz")
                }
            }
            // Max bitrate
            cWifiBox.div {
                hLabelStyle()
                label(LocalizedText.NETWORK_MAX_BITRATE.getValue(uiPreferences.currentLanguage)) {
                    cssClass("h3")
                }
                div {
                    cssClass("text")
                    label {
                        // Same one-shot binding: the first non-null value's bitrate stays shown.
                        viewModel().wifiDataProperty.onChangeUntil { it != null } {
                            bind(it!!.bitRate.toString().toProperty())
                        }
                    }
                    label(" bps")
                }
            }
            cGrid.add(0, row++, 2, 1) {
                cWifiBox
            }
            // `!= false` is the complement of the other rows' test. For example, with null data
            // this box is visible (showing "...") while the quality, bitrate and signal rows are
            // hidden; with non-hotspot data it is the reverse.
            cWifiBox.visibleProperty().bind(
                Bindings.createBooleanBinding({
                    viewModel().wifiDataProperty.value?.isHotspot != false
                }, viewModel().wifiDataProperty)
            )
            cWifiSignalStrengthTitle = Label(LocalizedText.RESULT_CURRENT_RSSI.getValue(uiPreferences.currentLanguage)).apply {
                style { fontSize = 20.px; fontWeight = FontWeight.EXTRA_BOLD }
            }
            // Title in column 0 and value in column 1 share row 3; the counter advances only after
            // the value is added.
            cGrid.add(0, row) {
                cWifiSignalStrengthTitle
            }
            cWifiSignalStrengthTitle.visibleProperty().bind(
                Bindings.createBooleanBinding({
                    viewModel().wifiDataProperty.value?.isHotspot == false
                }, viewModel().wifiDataProperty)
            )
            cWifiSignalStrengthValue = Label(LocalizedText.RESULT_CURRENT_RSSI.getValue(uiPreferences.currentLanguage)).apply {
                style { fontSize = 20.px }
            }.also { lbl ->
                cGrid.add(1, row++) {
                    lbl
                }
                // `bindRssi` supplies the text, replacing the title text passed to the
                // constructor.
                viewModel().bindRssi(lbl.textProperty())
                lbl.visibleProperty().bind(
                    Bindings.createBooleanBinding({
                        viewModel().wifiDataProperty.value?.isHotspot == false
                    }, viewModel().wifiDataProperty)
                )
            }
            cWifiShowDetails = Button(LocalizedText.RESULT_SHOW_ANALYSIS_SCANS.getValue(viewModel().uiPreferences.currentLanguage)).apply {
                // Disabled while there is no scan data, so the scan-details action can only be
                // triggered once scans exist.
                disableProperty().bind(viewModel().scanDataProperty.booleanBinding { it == null })
                onAction = object : EventHandler<ActionEvent> {
                    override fun handle(event: ActionEvent) {
                        // Passes a predicate that selects the action whose ID equals
                        // `ScanResultDetailsAction.id`.
                        pActionHandler.execute {
                            it.hasID(ScanResultDetailsAction.id)
                        }
                    }
                }
            }
            // Without scan data the scan based values are not available
            if (viewModel().scanDataProperty.value == null) {
                // The bitrate text was bound a few lines above, so this test is false here and the
                // bound text stays.
                if (!cWifiBitrateTransValue.textProperty().isBound) cWifiBitrateTransValue.text = LocalizedText.NETWORK_NA.getValue(uiPreferences.currentLanguage)
                // This method never assigns these three labels. The `isInitialized` guards keep
                // the check from throwing when they have not been set.
                if (::cWifiSameNetworkChannelCountValue.isInitialized) cWifiSameNetworkChannelCountValue.text = LocalizedText.NETWORK_NA.getValue(uiPreferences.currentLanguage)
                if (::cWifiNeighborNetworkChannelCountValue.isInitialized) cWifiNeighborNetworkChannelCountValue.text = LocalizedText.NETWORK_NA.getValue(uiPreferences.currentLanguage)
                if (::cWifiNetworkCountValue.isInitialized) cWifiNetworkCountValue.text = LocalizedText.NETWORK_NA.getValue(uiPreferences.currentLanguage)
            }
            // IP
            // Create separator
            cIpSeparator = Separator().also { lbl ->
                cGrid.add(0, row++, 2, 1) {
                    lbl
                }
                lbl.visibleProperty().bind(
                    Bindings.createBooleanBinding({
                        // The dependency is `uiPreferences.preference`, so the flags are re-read
                        // whenever that observable changes. The separator shows if either IP row
                        // is enabled.
                        uiPreferences.state.showLocalIp || uiPreferences.state.showPublicIp
                    }, uiPreferences.preference)
                )
                // Lets the separator stretch horizontally across its spanned columns.
                lbl.hgrow = Priority.ALWAYS
            }
            cDeviceIpTitle = Label(LocalizedText.DEVICE_IP.getValue(uiPreferences.currentLanguage)).apply {
                style { fontSize = 20.px; fontWeight = FontWeight.EXTRA_BOLD }
                visibleProperty().bind(
                    Bindings.createBooleanBinding({
                        uiPreferences.state.showLocalIp
                    }, uiPreferences.preference)
                )
            }
            // The row is not advanced here, so the value added next lands beside this title.
            cGrid.add(0, row) {
                cDeviceIpTitle
            }
            cDeviceIpValue = Label().apply {
                style { fontSize = 20.px }
                visibleProperty().bind(
                    Bindings.createBooleanBinding({
                        uiPreferences.state.showLocalIp
                    }, uiPreferences.preference)
                )
            }
            cGrid.add(1, row++) {
                cDeviceIpValue
            }
            cPublicIpTitle = Label(LocalizedText.PUBLIC_IP.getValue(uiPreferences.currentLanguage)).apply {
                style { fontSize = 20.px; fontWeight = FontWeight.EXTRA_BOLD }
                visibleProperty().bind(
                    Bindings.createBooleanBinding({
                        uiPreferences.state.showPublicIp
                    }, uiPreferences.preference)
                )
            }
            cGrid.add(0, row) {
                cPublicIpTitle
            }
            cPublicIpValue = Label().apply {
                style { fontSize = 20.px }
                visibleProperty().bind(
                    Bindings.createBooleanBinding({
                        uiPreferences.state.showPublicIp
                    }, uiPreferences.preference)
                )
            }
            cGrid.add(1, row++) {
                cPublicIpValue
            }
            // Only when debug scans are allowed are a real note label and a dedicated grid row
            // created; otherwise the field defaults stay.
            if (uiPreferences.state.allowDebugScans) {
                cNoteLabel = Label().apply {
                    style { fontSize = 20.px }
                    visibleProperty().bind(
                        Bindings.createBooleanBinding({
                            // The note label's visibility follows the local-IP preference, not a
                            // separate flag.
                            uiPreferences.state.showLocalIp
                        }, uiPreferences.preference)
                    )
                }
                cNoteBox = VBox()
                // With the traced order this reserves row 7 and moves the counter to 8.
                cNoteRow = row++
            }

        }
        // Runs after the card's lambda has assigned all the fields above, then appends the card to
        // this pane.
        children.add(connectionCard.card)
    }

    // Places `cNoteLabel`, configured by `op`, inside `cNoteBox` in column 1 at `row`, or at
    // `cNoteRow` if `row` is null.
    fun addConnectionNoteRow(row: Int? = null, op: Label.() -> Unit) {
        // Removing first keeps the box from being added twice, which JavaFX would reject as a
        // duplicate child, and lets each call move it to a new row.
        removeConnectionNoteRow()
        cGrid.add(1, row ?: cNoteRow) {
            // `setAll` keeps the box holding only the label. The same label instance is reused, so
            // settings from earlier `op` calls persist unless overwritten.
            cNoteBox.children.setAll(cNoteLabel.apply {
                op()
            })
            cNoteBox
        }
    }

    fun removeConnectionNoteRow() {
        // Detaches only the box, so the label and its settings survive for the next
        // `addConnectionNoteRow`. It does nothing if the box is not in the grid.
        cGrid.children.remove(cNoteBox)
    }

}
