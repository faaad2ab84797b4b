/*
 * Fills the buffer bloat result details dialog from a BufferBloatResult, using result records
 * loaded through BufferBloatDBService. Data is read from the result's settings, its RTT results
 * and its loosely typed details map, where several entries hold JSON or enum names that are parsed
 * on each use. showResult fills the header, the measurement block, the three RTT cards, the
 * connection block, the reference system block and the notes, in that order. Previous and next
 * move along the ids linked from the shown result, and edited notes are written both into the
 * details map and to the database.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.performanceapplet.fx.util.ConnectionType
import ch.dorlavo.speedtest.library.measurement.utils.SatelliteConnectionDetection
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck
import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatRTTType
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatResult
import ch.dorlavo.uxtest.model.ReferenceSystem
import ch.dorlavo.uxtest.model.parseNetworkInformationJson
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.BufferBloatDBService
import ch.dorlavo.uxtest.ui.pages.bufferbloat.BufferBloatToShow
import ch.dorlavo.uxtest.ui.pages.wifi.WifiEnvironmentDialog
import ch.dorlavo.uxtest.utils.createDefaultObjectMapper

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Date

import javafx.scene.control.Tooltip
import javafx.scene.layout.GridPane

import kotlin.math.roundToLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import tools.jackson.module.kotlin.readValue

/**
 * resultUi is kept as the concrete BufferBloatResultDetails so that buffer bloat specific controls
 * can be reached, while the base class receives the same object as its ui.
 */
class BufferBloatResultDetailsController(
    private val resultUi: BufferBloatResultDetails,
) : BaseResultDetailsController<BufferBloatResult>(resultUi), KoinComponent {
    /**
     * Resolved lazily through Koin on first use, which is when a linked result is loaded or notes
     * are saved.
     */
    private val dbService: BufferBloatDBService by inject()

    /**
     * Calls the handler registered under "close" with a null argument; if no handler is
     * registered, the safe calls do nothing.
     */
    override fun ok() {
        (ui.handler["close"] as ((Any?) -> Unit)?)?.invoke(null)
    }

    override fun previous() {
        // Passes the linked id even when it is null; hasPrevious reports whether one is set.
        ui.result?.let { switchDetails(it.previousResultId) }
    }

    override fun next() {
        ui.result?.let { switchDetails(it.nextResultId) }
    }

    override fun showTracerouteDetails() {

    }

    /**
     * Parsing runs on the Default dispatcher and only the dialog is opened on the JavaFX thread.
     * If the key is absent or parsing yields null, no dialog is shown, and exceptions go to the
     * logging handler.
     */
    override fun showWifiEnvironmentDetails() {
        CoroutineScope(Dispatchers.Default).launch(exceptionHandler(logger)) {
            ui.result?.details?.get("networkInformation")
                ?.toString()?.let { it.parseNetworkInformationJson() }
                ?.let { data -> launch(Dispatchers.JavaFx) { WifiEnvironmentDialog.showWifiEnvironmentData(resource, data) } }
        }
    }

    override fun BufferBloatResult.getId(): Long? = id

    override fun BufferBloatResult.getUserId(): Long = settings.userId

    override suspend fun getOtherResultByID(id: Long): BufferBloatResult? = dbService.getResult(id)

    override fun BufferBloatResult.hasPrevious(): Boolean = previousResultId != null

    override fun BufferBloatResult.hasNext(): Boolean = nextResultId != null

    /**
     * True only when the value parses as a Long equal to 1: "1" gives true, while "true", "01.0"
     * or a missing key give false.
     */
    override fun BufferBloatResult.wasUploaded(): Boolean =
        details["uploadedToServer"]?.toString()?.toLongOrNull()?.let { it == 1L } == true

    /**
     * False only when uploadNotPossible parses to exactly 1. Missing, non-numeric or other values
     * give true.
     */
    override fun BufferBloatResult.wasUploadPossible(): Boolean =
        details["uploadNotPossible"]?.toString()?.toLongOrNull()?.let { it == 1L } != true

    override fun BufferBloatResult.wasSecure(): Boolean = useHttps

    override fun BufferBloatResult.connectionType(): ConnectionType? = ConnectionType.fromName(settings.connectionType)

    override fun updateLanguage() {
        super.updateLanguage()
        // After the base texts are refreshed, the server IP is resolved again so the reference
        // system tooltip is rebuilt in the new language. An unresolvable address leaves the
        // tooltip untouched.
        resultUi.mTypeTitle.text = resource.getString("settings.measurement.bufferBloat.pingType")

        ui.result?.let {
            it.settings.serverIP?.let { ip ->
                try {
                    InetAddress.getByName(ip)
                } catch (e: UnknownHostException) {
                    null
                }
            }?.let { ip ->
                updateRefSystemInfoTooltip(ip)
            }
        }
    }

    override fun BufferBloatResult.showResult(oldResult: BufferBloatResult?) {
        // Both the dialog title and the series value use the same format string, filled with
        // series and then measurement.
        resultUi.dialogTitle.text = String.format(
            translate("results.bufferBloat.details.title", resource),
            series, measurement
        )

        // The lastPhase check below reads the UI's current result, not the receiver.
        val uiResult = resultUi.result

        updateMeasurementData()

        resultUi.unsaturatedCard.build(BufferBloatToShow(this, BufferBloatRTTType.RESULT_RTT_UNSATURATED))
        resultUi.saturatedDownloadCard.build(BufferBloatToShow(this, BufferBloatRTTType.RESULT_RTT_SATURATED_DL))
        resultUi.saturatedUploadCard.build(BufferBloatToShow(this, BufferBloatRTTType.RESULT_RTT_SATURATED_UL))

        updateConnectionData()
        updateReferenceSystemData()
        updateNotesData(oldResult)

        // hide the cards when the last phase reached lies before the unsaturated phase
        if ((uiResult?.details?.get("lastPhase")?.toString()?.let { BufferBloatPhase.valueOf(it) }?.run {phaseOrdinal < BufferBloatPhase.UNSATURATED.phaseOrdinal } == true)){
            // Each card's visible property is unbound before it is set, because JavaFX refuses to
            // set a bound property.
            resultUi.unsaturatedCard.cardPane.card.visibleProperty().unbind()
            resultUi.unsaturatedCard.cardPane.card.isVisible = false
            resultUi.saturatedDownloadCard.cardPane.card.visibleProperty().unbind()
            resultUi.saturatedDownloadCard.cardPane.card.isVisible = false
            resultUi.saturatedUploadCard.cardPane.card.visibleProperty().unbind()
            resultUi.saturatedUploadCard.cardPane.card.isVisible = false
        }else{
            // Rebinding makes the cards show exactly when the empty label is hidden, which undoes
            // an earlier hide from a previously shown result.
            resultUi.unsaturatedCard.cardPane.card.visibleProperty().bind(resultUi.emptyLabel.visibleProperty().not())
            resultUi.saturatedDownloadCard.cardPane.card.visibleProperty().bind(resultUi.emptyLabel.visibleProperty().not())
            resultUi.saturatedUploadCard.cardPane.card.visibleProperty().bind(resultUi.emptyLabel.visibleProperty().not())

        }
    }

    /**
     * The wifi title rows are hidden before the base update runs, so the buffer bloat view never
     * shows them.
     */
    override fun update(oldResult: BufferBloatResult?) {
        // Bufferbloat has no wifi results
        resultUi.cWifiRadioTypeTitle.isVisible = false
        resultUi.cWifiBandTitle.isVisible = false
        resultUi.cWifiChannelTitle.isVisible = false
        resultUi.cWifiNetworkCountTitle.isVisible = false
        resultUi.cWifiSameNetworkChannelCountTitle.isVisible = false
        resultUi.cWifiSignalStrengthTitle.isVisible = false
        resultUi.cWifiSignalStrengthBar.isVisible = false
        resultUi.cWifiNeighborNetworkChannelCountTitle.isVisible = false
        resultUi.cWifiBitrateRecTitle.isVisible = false
        resultUi.cWifiBitrateTransTitle.isVisible = false

        resultUi.cWifiShowDetails.isVisible = false
        
        super.update(oldResult)
    }


    override fun BufferBloatResult.updateMeasurementData() {
        updateMeasurementIcons()

        resultUi.mSeriesValue.text = String.format(
            translate("results.bufferBloat.details.title", resource),
            series, measurement
        )

        resultUi.mUserIdValue.text = settings.userId.toString()

        "$date".toLong().run {
            resultUi.mDateValue.text = if (this > 0) dateFormat?.format(Date(this)) ?: "-" else "-"
            resultUi.mTimeValue.text = if (this > 0) timeFormat?.format(Date(this)) ?: "-" else "-"
        }
        resultUi.mAppVersionValue.text = settings.appVersion

        // The raw version name and code are stored on the node's properties map under these keys,
        // next to the displayed text.
        resultUi.mAppVersionValue.properties["appVersion"] = settings.appVersion
        resultUi.mAppVersionValue.properties["appVersionCode"] = settings.appVersionCode

        // The translation key ends in "true" or "false", taken from wasSecure.
        resultUi.mSecureValue.text = with(wasSecure()) { translate("results.list.card.secure.$this", resource) }

        resultUi.mTypeValue.text = type.name
    }

    override suspend fun BufferBloatResult.buildLimits() {
        // The ping average comes from the unsaturated RTT only, rounded half up, so 12.5 ms
        // becomes 13.
        val networkInfo = details["networkInformation"]?.toString()?.let { it.parseNetworkInformationJson() }
        val pingAvg = rttResults[BufferBloatRTTType.RESULT_RTT_UNSATURATED]?.avg?.roundToLong()
        // Matching by name returns null for an unknown status instead of throwing, unlike valueOf.
        val reachability = details["reachabilityStatus"]?.toString()?.let { reachStr ->
            ReachabilityCheck.Status.entries.find { it.name == reachStr }
        }
        super.buildLimits(networkInfo, pingAvg, reachability)
    }

    override fun BufferBloatResult.updateConnectionData() {
        // runBlocking holds the calling thread until parsing is done. Null data disables the wifi
        // details button.
        val data = runBlocking(exceptionHandler(logger)) {
            details["networkInformation"]?.toString()
                ?.let { it.parseNetworkInformationJson()  }
        }
        updateConnectionIcons(data)
        // disable wifi environment data button if no data is available.
        ui.cWifiShowDetails.isDisable = data == null

        ui.cTypeValue.text = connectionType()?.let { translate("connectionType.${it.name}", resource) } ?: "-"

        // Rows start where the first wifi title sits. For wifi, displayWifiInformation returns the
        // next free row. Otherwise the IP rows move up: with the wifi title at row 5, the
        // separator gets 5, the device IP gets 6 and the public IP gets 7, which leaves 8 for the
        // satellite note.
        var connectionDetailsRow: Int = GridPane.getRowIndex(resultUi.cWifiRadioTypeTitle)
        if (connectionType() == ConnectionType.WIFI) {
            val data2 = runBlocking(exceptionHandler(logger)) {
                details["networkInformation"]?.toString()
                    ?.let { it.parseNetworkInformationJson() }
            }

            connectionDetailsRow = data2?.let {
                it.displayWifiInformation()
            } ?: connectionDetailsRow
        } else {
            resultUi.cIpSeparator.isVisible = false
        }

        GridPane.setRowIndex(resultUi.cIpSeparator, connectionDetailsRow++)
        GridPane.setRowIndex(resultUi.cDeviceIpTitle, connectionDetailsRow)
        GridPane.setRowIndex(resultUi.cDeviceIpValue, connectionDetailsRow++)

        GridPane.setRowIndex(resultUi.cPublicIpTitle, connectionDetailsRow)
        GridPane.setRowIndex(resultUi.cPublicIpValue, connectionDetailsRow++)

        resultUi.cDeviceIpValue.text = settings.localIP ?: "n/a"
        resultUi.cDeviceIpValue.tooltip = Tooltip(resultUi.cDeviceIpValue.text)
        resultUi.cPublicIpValue.text = settings.publicIP ?: "n/a"
        resultUi.cPublicIpValue.tooltip = Tooltip(resultUi.cPublicIpValue.text)

        // When no local IP was recorded and the public IP contains a colon, the public IP is also
        // shown as the device IP.
        if (settings.publicIP?.contains(":") == true && "n/a" == settings.localIP) {
            resultUi.cDeviceIpValue.text = settings.publicIP
            resultUi.cDeviceIpValue.tooltip = Tooltip(resultUi.cDeviceIpValue.text)
        }

        // A value that is not a String gives null, but a String that names no enum constant makes
        // valueOf throw.
        val satConnectionType = details["SatelliteConnectionType"].let {
            (it as? String)?.let { type -> SatelliteConnectionDetection.Result.valueOf(type) }
        }
        // A note row is added only for a detected satellite type; UNKNOWN, NOT_DETECTED or a
        // missing value remove any earlier note row.
        if ((satConnectionType != null)
            && (satConnectionType != SatelliteConnectionDetection.Result.UNKNOWN)
            && (satConnectionType != SatelliteConnectionDetection.Result.NOT_DETECTED)
        ) {
            ui.addConnectionNoteRow(connectionDetailsRow) {
                text = translate("results.details.connection.sat.${satConnectionType.name}", resource)
            }
        } else {
            ui.removeConnectionNoteRow()
        }
    }

    override fun BufferBloatResult.updateReferenceSystemData() {
        // Reads the server description from the hsiServer JSON. An absent, non-string or empty
        // value gives null, and a parse failure is logged and also gives null, so every field
        // below falls back to "n/a" or is unmanaged.
        val referenceSystem = try {
            (details["hsiServer"] as? String)?.takeIf { it.isNotEmpty() }?.let {
                val objectMapper = createDefaultObjectMapper()
                objectMapper.readValue<ReferenceSystem>(it)
            }
        } catch (e: Exception) {
            logger.warn("Failed to parse reference system data", e)
            null
        }

        // Rows are given only to fields that exist, and isManaged false takes a missing field out
        // of the layout. With no name and no country, starting at row r, the hostname gets r, the
        // IP r+1 and the city r+2.
        var refServerRow: Int = GridPane.getRowIndex(resultUi.rServerNameTitle)

        resultUi.rServerNameTitle.isManaged = referenceSystem?.name != null
        resultUi.rServerNameValue.isManaged = referenceSystem?.name != null
        resultUi.rServerNameValue.text = referenceSystem?.name ?: "n/a"
        
        resultUi.rHostnameValue.text = settings.serverHostname
        resultUi.rHostnameValue.tooltip = Tooltip(resultUi.rHostnameValue.text)
        resultUi.rServerIpValue.text = settings.serverIP ?: "n/a"
        resultUi.rServerIpValue.tooltip = Tooltip(resultUi.rServerIpValue.text)

        val refServerAddress = settings.serverIP?.let {
            try {
                InetAddress.getByName(it)
            } catch (e: UnknownHostException) {
                null
            }
        }

        // Passes null when the server IP is missing or cannot be resolved.
        updateRefSystemInfoTooltip(refServerAddress, true)

        resultUi.rCountryTitle.isManaged = referenceSystem?.country != null
        resultUi.rCountryValue.isManaged = referenceSystem?.country != null
        resultUi.rCountryValue.text = referenceSystem?.country ?: "n/a"

        resultUi.rCityTitle.isManaged = referenceSystem?.city != null
        resultUi.rCityValue.isManaged = referenceSystem?.city != null
        // The city value "Anycast" is replaced by its translated label, and any other city is
        // shown as stored.
        if (referenceSystem?.city == "Anycast") {
            resultUi.rCityValue.text = translate("result.details.refServer.city.anycast", resource)
        } else {
            resultUi.rCityValue.text = referenceSystem?.city ?: "n/a"
        }

        // This view never has a traceroute, so the grid is always hidden.
        resultUi.traceRouteGrid.isVisible = false

        if (referenceSystem?.name != null) {
            GridPane.setRowIndex(resultUi.rServerNameTitle, refServerRow)
            GridPane.setRowIndex(resultUi.rServerNameValue, refServerRow++)
        }

        GridPane.setRowIndex(resultUi.rHostnameTitle, refServerRow)
        GridPane.setRowIndex(resultUi.rHostnameValue, refServerRow++)

        GridPane.setRowIndex(resultUi.rServerIpTitle, refServerRow)
        GridPane.setRowIndex(resultUi.rServerIpValue, refServerRow++)

        if (referenceSystem?.country != null) {
            GridPane.setRowIndex(resultUi.rCountryTitle, refServerRow)
            GridPane.setRowIndex(resultUi.rCountryValue, refServerRow++)
        }

        if (referenceSystem?.city != null) {
            GridPane.setRowIndex(resultUi.rCityTitle, refServerRow)
            GridPane.setRowIndex(resultUi.rCityValue, refServerRow++)
        }

    }


    override fun BufferBloatResult.updateNotesData(oldResult: BufferBloatResult?) {
        // A missing entry shows as an empty text.
        ui.notesTextArea.text = "${details["userNotes"] ?: ""}"
    }

    override suspend fun BufferBloatResult.updateNotes(notes: String) {
        // Without a record id nothing is stored, not even in the details map. The map is updated
        // before the database call, so the in-memory notes change even if that call fails.
        id?.let { resultId ->
            details["userNotes"] = notes
            dbService.updateNotes(resultId, notes)
        }
    }

}
