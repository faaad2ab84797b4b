/*
 * Fills a details pane for one measurement result of a generic type, with cards for measurement,
 * connection, reference system, notes and a list of network limitations. Subclasses supply the
 * result-specific data through abstract extension functions, and this class handles the shared
 * layout, icons, translations and notes handling. `init` must run first: it binds card visibility
 * to the empty label, watches the notes text and listens for locale changes. `update` and
 * `switchDetails` swap `ui.result`, then call `showResult` and launch `buildLimits` on the JavaFX
 * thread. Database work (result lookup, notes save) runs on the IO dispatcher and returns to the
 * JavaFX thread before touching nodes.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.plusAssign
import ch.dorlavo.library.desktop.core.fx.vbox
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.ToggleCardHelper
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.cardContentSeparator
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.installTooltip
import ch.dorlavo.library.desktop.core.ui.toCSSColor
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.performanceapplet.fx.db.DAOException
import ch.dorlavo.performanceapplet.fx.util.ConnectionType
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck
import ch.dorlavo.uxtest.measurement.toNetLimitation
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.NetworkInformation
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.ui.SnackBar
import ch.dorlavo.uxtest.ui.pages.performance.limits.LimitationEntry
import ch.dorlavo.uxtest.utils.getBandForWifiChannel
import ch.dorlavo.uxtest.utils.gotoUrl

import java.net.Inet4Address
import java.net.InetAddress
import java.text.DateFormat
import java.text.SimpleDateFormat

import javafx.css.PseudoClass
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.control.Tooltip
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.paint.Color
import javafx.scene.text.TextAlignment

import kotlin.properties.Delegates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.javafx.FontIcon
import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignE
import org.kordamp.ikonli.materialdesign2.MaterialDesignL
import org.kordamp.ikonli.materialdesign2.MaterialDesignS
import org.kordamp.ikonli.materialdesign2.MaterialDesignW

abstract class BaseResultDetailsController<RESULT_TYPE>(ui: BaseResultDetails<RESULT_TYPE>) :
    UIController<BaseResultDetails<RESULT_TYPE>>(ui), KoinComponent {

    /**
     * Created on first use, per controller instance.
     */
    protected val logger: Logger by lazy { createLogger(this) }
    /**
     * Injected by Koin on first access, like the other `by inject()` properties.
     */
    internal val resource: Resource by inject()
    protected val appData: AppData by inject()
    protected val appSettings: AppSettings by inject()
    protected val dialog: OverlayDialog by inject()
    /**
     * Backing field for `toggleCardHelper`, which creates the helper on first access.
     */
    private var tch: ToggleCardHelper? = null
    /**
     * Every assignment, even one that repeats the current value, re-applies the DIRTY pseudo-class
     * to the save button, so styling follows this flag.
     */
    private var dirtyNotes: Boolean by Delegates.observable(false) { _, _, dirty ->
        ui.notesSaveButton.pseudoClassStateChanged(DIRTY, dirty)
    }
    /**
     * Set while `showResult` writes note text, so those writes do not mark the notes as dirty.
     */
    private var ignoreNotesChanges = false

    /**
     * Held so `dispose` can drop the notes text listener.
     */
    private var notesSub: Subscription? = null

    /**
     * One 12 px FontIcon per glyph, reused on every refresh; the boxes are cleared before
     * re-adding, so no icon instance is added to its box twice.
     */
    private val icons = mapOf(
        MaterialDesignE.ETHERNET to FontIcon.of(MaterialDesignE.ETHERNET, 12, Theming.colorIcon),
        MaterialDesignW.WIFI to FontIcon.of(MaterialDesignW.WIFI, 12, Theming.colorIcon),
        MaterialDesignS.SATELLITE_UPLINK to FontIcon.of(MaterialDesignS.SATELLITE_UPLINK, 12, Theming.colorIcon),
        MaterialDesignS.SIGNAL to FontIcon.of(MaterialDesignS.SIGNAL, 12, Theming.colorIcon),
        MaterialDesignC.CONNECTION to FontIcon.of(MaterialDesignC.CONNECTION, 12, Theming.colorIcon),
        MaterialDesignL.LOCK to FontIcon.of(MaterialDesignL.LOCK, 12, Theming.colorIcon),
        MaterialDesignC.CLOUD_ALERT to FontIcon.of(MaterialDesignC.CLOUD_ALERT, 12, Theming.colorIcon),
        MaterialDesignC.CLOUD_CHECK to FontIcon.of(MaterialDesignC.CLOUD_CHECK, 12, Theming.colorSpeed),
        MaterialDesignC.CLOUD_UPLOAD to FontIcon.of(MaterialDesignC.CLOUD_UPLOAD, 12, Theming.colorSecurity),
    )

    private val toggleCardHelper: ToggleCardHelper
        get() {
            if (tch == null) tch = ToggleCardHelper()
            return tch!!
        }

    /**
     * Navigation and detail actions that subclasses implement for their result type.
     */
    abstract fun ok()
    abstract fun previous()
    abstract fun next()
    abstract fun showTracerouteDetails()
    abstract fun showWifiEnvironmentDetails()
    /**
     * Called from the IO dispatcher in `switchDetails`; returning null leaves the current result
     * shown.
     */
    abstract suspend fun getOtherResultByID(id: Long): RESULT_TYPE?
    abstract fun RESULT_TYPE.getUserId(): Long?
    protected abstract fun RESULT_TYPE.getId(): Long?
    protected abstract fun RESULT_TYPE.hasPrevious(): Boolean
    /**
     * With `hasPrevious`, this decides whether the navigation buttons are shown in
     * `managePreviousAndNext`.
     */
    protected abstract fun RESULT_TYPE.hasNext(): Boolean
    /**
     * This and the next two feed `updateMeasurementIcons` and the secure label.
     */
    protected abstract fun RESULT_TYPE.wasUploaded(): Boolean
    protected abstract fun RESULT_TYPE.wasUploadPossible(): Boolean
    protected abstract fun RESULT_TYPE.wasSecure(): Boolean
    /**
     * Null maps to the generic connection icon with the "UNKNOWN" tooltip key.
     */
    protected abstract fun RESULT_TYPE.connectionType(): ConnectionType?
    abstract fun RESULT_TYPE.showResult(oldResult: RESULT_TYPE? = null)
    /**
     * Per-card fill steps for the subclass.
     */
    protected abstract fun RESULT_TYPE.updateMeasurementData()
    protected abstract fun RESULT_TYPE.updateConnectionData()
    protected abstract fun RESULT_TYPE.updateReferenceSystemData()
    protected abstract fun RESULT_TYPE.updateNotesData(oldResult: RESULT_TYPE? = null)
    /**
     * Runs on the IO dispatcher from `onSaveNotes`; a thrown DAOException is logged there and the
     * notes stay dirty.
     */
    protected abstract suspend fun RESULT_TYPE.updateNotes(notes: String)
    /**
     * Launched on the JavaFX dispatcher after each update and language change, so it may touch
     * nodes directly.
     */
    protected abstract suspend fun RESULT_TYPE.buildLimits()

    /**
     * Opens the user report page in the browser. It does nothing when there is no result or the
     * result has no user id. The template is filled in order with the home setting, the UI
     * language ("en" when no locale is set) and the user id.
     */
    fun onUserId() {
        ui.result?.let {
            it.getUserId()?.let { userId ->
                val uri = String.format(
                    resource.getSafeString("url.userReport.template"),
                    appSettings.home,
                    resource.locale?.language ?: "en",
                    userId
                )
                // With no host services available, no page is opened.
                appData.hostServices?.showDocument(uri)
            }
        }
    }

    /**
     * Saves the note text of the current result; it returns early when there is no result or no
     * text.
     */
    fun onSaveNotes() {
        val r = ui.result ?: return
        val notes = ui.notesTextArea.text ?: return
        // The database write runs off the JavaFX thread; exceptions other than those caught below
        // go to the logging handler.
        CoroutineScope(Dispatchers.IO).launch(exceptionHandler(logger)) {
            try {
                r.updateNotes(notes)
            } catch (e: DAOException) {
                logger.error("Failed to update user notes in database", e)
                // Returning here skips the reset, so the save button keeps its dirty look and no
                // confirmation is shown.
                return@launch
            }
            try {
                // Back on the JavaFX thread, because the flag restyles a node and the snack bar is
                // a UI element.
                withContext(Dispatchers.JavaFx) {
                    dirtyNotes = false
                    SnackBar(translate("results.details.notes.saved", resource)).show()
                }
            } catch (e: DAOException) {
                logger.error("Failed to update user notes in database", e)
            }
        }
    }

    /**
     * Records the click with the link as the event value before opening it.
     */
    protected fun openLink(link: String) {
        AnalyticsService.APP_LINK_CLICKED.addData("value", link).send()
        link.gotoUrl()
    }

    /**
     * Call once after construction; it ends by applying translations and navigation visibility for
     * whatever result is already set.
     */
    open fun init() {
        // Cards are both managed and visible only while the empty label is hidden, so the "select
        // an item" state takes no layout space for them.
        ui.measurementCard.card.managedProperty().bind(ui.emptyLabel.visibleProperty().not())
        ui.connectionCard.card.managedProperty().bind(ui.emptyLabel.visibleProperty().not())
        ui.refSystemCard.card.managedProperty().bind(ui.emptyLabel.visibleProperty().not())
        ui.notesCard.card.managedProperty().bind(ui.emptyLabel.visibleProperty().not())
        ui.measurementCard.card.visibleProperty().bind(ui.emptyLabel.visibleProperty().not())
        ui.connectionCard.card.visibleProperty().bind(ui.emptyLabel.visibleProperty().not())
        ui.refSystemCard.card.visibleProperty().bind(ui.emptyLabel.visibleProperty().not())
        ui.notesCard.card.visibleProperty().bind(ui.emptyLabel.visibleProperty().not())
        ui.notesSaveButton.scaleX = 1.5
        ui.notesSaveButton.scaleY = 1.5
        // Any user edit marks the notes dirty unless a programmatic fill is in progress.
        notesSub = ui.notesTextArea.textProperty().subscribeCompat { _, _ ->
            if (!ignoreNotesChanges) {
                dirtyNotes = true
            }
        }

        // Copies the app version to the clipboard
        ui.mAppVersionValue.setOnMouseClicked {
            Clipboard.getSystemClipboard().setContent(ClipboardContent().apply {
                putString(ui.mAppVersionValue.text)
            })
        }
        // A locale change re-translates every label and rebuilds the date formats and limitation
        // cards.
        resource.localeProperty().addListener { _, _, _ -> updateLanguage() }
        updateLanguage()
        // Hides or shows the previous/next buttons for the initial result.
        managePreviousAndNext()
    }

    /**
     * Only the notes subscription is released here.
     */
    override fun dispose() {
        notesSub?.unsubscribe()
    }

    /**
     * Loads the result with the given id and shows it in place of the current one. Nothing happens
     * when no result is shown, the id is null or the lookup returns null.
     */
    protected fun switchDetails(id: Long?) {
        if (ui.result == null) return
        CoroutineScope(Dispatchers.IO).launch(exceptionHandler(logger)) {
            // The lookup runs on IO; nodes are only changed after switching to the JavaFX thread.
            val other = id?.let { getOtherResultByID(it) } ?: return@launch
            withContext(Dispatchers.JavaFx) {
                // The previous result is passed on so `showResult` and `updateNotesData` can refer
                // to it.
                val oldResult = ui.result
                ui.result = other
                update(oldResult)
                // Must follow the swap, since the button state depends on the new result.
                managePreviousAndNext()
            }
        }
    }

    /**
     * Elvis binds tighter than `&&`, so each button shows only in dialog mode and when a result
     * exists whose `hasPrevious`/`hasNext` is true.
     */
    private fun managePreviousAndNext() {
        ui.previousMeasurement.isVisible = ui.isDialog && ui.result?.hasPrevious() ?: false
        ui.nextMeasurement.isVisible = ui.isDialog && ui.result?.hasNext() ?: false
    }

    /**
     * Rebuilds the date formats first, because their patterns come from the translated resources.
     */
    protected open fun updateLanguage() {
        init(resource)

        // The empty title is only set when no result is shown; with a result the title is left as
        // it is.
        if (ui.result == null) {
            ui.dialogTitle.text = resource.getSafeString("results.details.title.empty")
        }
        ui.emptyCard.title.text = resource.getSafeString("results.details.measurement.header")
        ui.emptyLabel.text = resource.getSafeString("results.details.selectItem")
        // Result-dependent parts are re-rendered so icon tooltips, the secure text and limitation
        // cards use the new language.
        ui.result?.let { r: RESULT_TYPE ->
            updateMeasurementIcons()
            // The key ends with the boolean, e.g. "results.list.card.secure.true".
            ui.mSecureValue.text = translate("results.list.card.secure.${r.wasSecure()}", resource)
            CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
                r.buildLimits()
            }
        }

        ui.measurementCard.title.text = resource.getSafeString("results.details.measurement.header")
        ui.mSeriesTitle.text = resource.getSafeString("results.details.measurement.series")
        ui.mUserIdTitle.text = resource.getSafeString("results.details.measurement.userId")
        ui.mDateTitle.text = resource.getSafeString("results.details.measurement.date")
        ui.mTimeTitle.text = resource.getSafeString("results.details.measurement.time")
        ui.mAppVersionTitle.text = resource.getSafeString("results.details.measurement.appVersion")
        ui.mSecureTitle.text = resource.getSafeString("dialog.settings.label.https")

        ui.connectionCard.title.text = resource.getSafeString("results.details.connection.header")
        ui.cTypeTitle.text = resource.getSafeString("results.details.connection.type")
        ui.cWifiRadioTypeTitle.text = resource.getSafeString("results.details.connection.wifi.radiotype")
        ui.cWifiBandTitle.text = resource.getSafeString("results.details.connection.wifi.band")
        ui.cWifiChannelTitle.text = resource.getSafeString("results.details.connection.wifi.channel")
        ui.cWifiNetworkCountTitle.text = resource.getSafeString("results.details.connection.wifi.networkCount")
        ui.cWifiSameNetworkChannelCountTitle.text =
            resource.getSafeString("results.details.connection.wifi.sameNetworkChannelCount")
        ui.cWifiNeighborNetworkChannelCountTitle.text =
            resource.getSafeString("results.details.connection.wifi.neighborNetworkChannelCount")
        ui.cWifiBitrateRecTitle.text = resource.getSafeString("results.details.connection.wifi.bitrateRec")
        ui.cWifiBitrateTransTitle.text = resource.getSafeString("results.details.connection.wifi.bitrateTrans")
        ui.cWifiSignalStrengthTitle.text = resource.getSafeString("results.details.connection.wifi.signalPegel")
        ui.cWifiSignalStrengthBar.tooltip =
            Tooltip(resource.getSafeString("results.details.connection.wifi.signalPegel.tooltip"))
        ui.cWifiShowDetails.text = translate("results.details.connection.wifi.showDetails", resource)

        ui.cDeviceIpTitle.text = resource.getSafeString("results.details.connection.deviceIp")
        ui.cPublicIpTitle.text = resource.getSafeString("results.details.connection.externalIp")

        ui.refSystemCard.title.text = resource.getSafeString("results.details.refServer.header")
        ui.rServerNameTitle.text = resource.getSafeString("results.details.refServer.name")
        ui.rHostnameTitle.text = resource.getSafeString("results.details.refServer.host")
        ui.rServerIpTitle.text = resource.getSafeString("results.details.refServer.ip")
        ui.rCityTitle.text = resource.getSafeString("results.details.refServer.city")
        ui.rCountryTitle.text = resource.getSafeString("results.details.refServer.country")

        ui.trHeader.text = translate("results.details.connection.traceroute.header", resource)
        ui.trHopsTitle.text = translate("results.details.connection.traceroute.hops", resource)
        ui.trShowDetails.text = translate("results.details.connection.traceroute.showDetails", resource)

        ui.notesCard.title.text = resource.getSafeString("results.details.notes.header")
        ui.notesSaveButton.installTooltip(translate("results.details.notes.save", resource))
    }

    /**
     * With `toggleVisibility`, the label is shown only for a non-null address and reads "v4" for
     * an Inet4Address, otherwise "v6". Without it, visibility stays as it was and only the tooltip
     * is refreshed. A null address yields the IPv6 wording (6).
     */
    protected fun updateRefSystemInfoTooltip(address: InetAddress? = null, toggleVisibility: Boolean = false) {
        if (toggleVisibility) {
            ui.rInfoLabel.isVisible = address != null
            ui.rInfoLabel.text = if (address is Inet4Address) "v4" else "v6"
        }
        // The tooltip follows the label: installed while it is visible, removed otherwise.
        if (ui.rInfoLabel.isVisible) {
            ui.rIconGraphic.installTooltip(
                translate("results.details.refServer.info.tooltip", resource, if (address is Inet4Address) 4 else 6)
            )
        } else {
            Tooltip.uninstall(ui.rIconGraphic, null)
        }
    }

    /**
     * Shows `ui.result` from scratch: formats rebuilt, dirty flag cleared, empty label hidden.
     * With no result, the empty label comes back, which hides all four cards through the bindings
     * from `init`.
     */
    open fun update(oldResult: RESULT_TYPE?) {
        init(resource)
        dirtyNotes = false
        ui.emptyLabel.isVisible = false
        ui.result?.let { res ->
            ignoreNotesChanges = true
            // Wrapped in `ignoreNotesChanges` so note text set while filling the cards is not
            // taken as a user edit.
            res.showResult(oldResult)
            CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
                // Dispatched, not run inline, so the limitation cards are built after this method
                // returns.
                res.buildLimits()
            }
            ignoreNotesChanges = false
        } ?: run {
            ui.emptyLabel.isVisible = true
        }
    }

    /**
     * Clears the box and rebuilds it: a lock icon only for secure results, then exactly one cloud
     * icon.
     */
    protected fun updateMeasurementIcons() {
        ui.mIconBox.children.clear()
        if (ui.result?.wasSecure() == true) {
            ui.mIconBox.children.add(icons[MaterialDesignL.LOCK]?.also {
                it.installTooltip(translate("results.list.card.secure.true", resource))
            })
        }
        val uploaded = ui.result?.wasUploaded() ?: false
        // Only an explicit false counts; a missing result gives false here and false for
        // `uploaded`.
        val uploadNotPossible = ui.result?.wasUploadPossible() == false
        // "Not possible" outranks "uploaded". A null result therefore gets CLOUD_UPLOAD.
        val icon = icons[
            if (uploadNotPossible) MaterialDesignC.CLOUD_ALERT
            else if (uploaded) MaterialDesignC.CLOUD_CHECK
            else MaterialDesignC.CLOUD_UPLOAD
        ]
        // Yields "notPossible", "true" or "false" as the tooltip key suffix.
        val keyPart = if (uploadNotPossible) "notPossible" else "${uploaded}"
        icon?.installTooltip(translate("results.list.card.uploaded.$keyPart", resource))
        ui.mIconBox.children.add(icon)
    }

    /**
     * Rebuilds the connection icons: the VPN stack, when `netInfo` yields one, goes before the
     * connection-type icon.
     */
    protected fun updateConnectionIcons(netInfo: NetworkInformation? = null) {
        ui.cIconBox.children.clear()
        netInfo?.let {
            it.buildVPNIconStack()?.let { vpn ->
                ui.cIconBox.children.add(vpn)
            }
        }
        // WIFI and SAT_WIFI share the WiFi glyph and differ only in their tooltip key. A missing
        // result also falls to the null branch.
        val (type, key) = when (ui.result?.connectionType()) {
            ConnectionType.DEFAULT -> MaterialDesignE.ETHERNET to "DEFAULT"
            ConnectionType.WIFI -> MaterialDesignW.WIFI to "WIFI"
            ConnectionType.SAT_WIFI -> MaterialDesignW.WIFI to "SAT_WIFI"
            ConnectionType.SAT -> MaterialDesignS.SATELLITE_UPLINK to "SAT"
            ConnectionType.MOBILE -> MaterialDesignS.SIGNAL to "MOBILE"
            null -> MaterialDesignC.CONNECTION to "UNKNOWN"
        }
        val tIcon = icons[type]
        tIcon?.installTooltip(translate("results.list.card.connection.$key", resource))
        ui.cIconBox.children.add(tIcon)
    }


    /**
     * Rebuilds the limitations row from scratch; the old row and registered cards are dropped
     * first, so repeated calls on language change or result switch do not stack cards.
     */
    protected fun buildLimits(
        netInfo: NetworkInformation?,
        rtt: Long?,
        reachabilityStatus: ReachabilityCheck.Status?
    ) {
        ui.removeLimitationsRow()
        toggleCardHelper.cards.clear()
        // The row is added only when there is network information or a reachability status to
        // report.
        if (netInfo != null || reachabilityStatus != null) {
            ui.addLimitationsRow {
                this += cardContentSeparator
                label {
                    styleClass += "text-bold"
                    textAlignment = TextAlignment.LEFT
                    managedProperty().bind(visibleProperty())
                    text = translate("results.details.measurement.limits", resource)
                    // Follows theme changes: white text on dark themes, the theme text colour
                    // otherwise.
                    Theming.themeProperty.subscribeCompat {
                        val c = (if (it.isDark()) Color.WHITE else Theming.colorText)!!
                        style = "-fx-text-fill: ${c.toCSSColor()};"
                    }
                }
                vbox(6) {
                    // Starts as the given info and is replaced below by a copy that carries the
                    // extra reachability limitation.
                    var ni = netInfo
                    logger.debug("NetInfo: {}", ni?.interfaceInformation?.networkLimitations?.map { it.codeName })
                    // true when none of the DNS limitations is present
                    val networkLimitation = netInfo?.interfaceInformation?.networkLimitations?.let {
                        it.isEmpty() ||
                                it.none { dnsLimitation ->
                                    dnsLimitation.codeName == "NLE00001" ||
                                            dnsLimitation.codeName == "NLE00002" ||
                                            dnsLimitation.codeName == "NLE00003"
                                }
                    } ?: false
                    // The reachability limitation is appended only when a limitation list exists
                    // and contains none of the three codes. A null `netInfo` or list gives false,
                    // which is also what makes the `!!` below hold. E.g. an empty list appends, a
                    // list holding "NLE00002" does not.
                    if (networkLimitation && reachabilityStatus != null) {
                        val r = reachabilityStatus.toNetLimitation()
                        logger.debug("Added reachability limitation: {}", r)
                        // Built with copies and a new list, so the `netInfo` passed in is left as
                        // it was.
                        ni = netInfo!!.copy(
                            interfaceInformation = netInfo.interfaceInformation!!.copy(
                                networkLimitations = netInfo.interfaceInformation.networkLimitations!! + r
                            )
                        )
                    }
                    // Each sorted entry becomes a card. The overlay parent is the dialog title's
                    // grandparent when it is a Pane (else null), links go through `openLink` for
                    // analytics, and expanding is delegated to the helper.
                    ni?.let {
                        (LimitationEntry.getEntries(it, rtt).sortedWith(LimitationEntry.COMPARATOR))
                            .forEach { limit ->
                                val card = LimitationEntry.buildLimitationCard(
                                    limit,
                                    ui.dialogTitle.parent.parent as? Pane,
                                    linkHandler = { link -> openLink(link) }
                                ) { e, header, content ->
                                    toggleCardHelper.toggleCard(e, header, content, null, true)
                                }
                                this += card.card
                                // Registered with the helper; its card list is cleared at the
                                // start of every rebuild.
                                toggleCardHelper.cards += card
                            }
                    }
                }
            }
        }

    }


    /**
     * Parses the level, clamps it to 0–100 and scales it to 0–1: "73" gives 0.73, "120" gives 1.0,
     * "-5" gives 0.0, and null or non-numeric text gives 0.0.
     */
    protected fun signalStrengthToProgress(signalStrength: String?): Double =
        signalStrength?.toDoubleOrNull()?.coerceIn(0.0, 100.0)?.div(100) ?: 0.0

    /**
     * Bands: 0 or below is the dark security colour, under 0.25 security, under 0.5 dark
     * performance, under 0.75 performance, else speed. E.g. 0.73 is performance and 0.8 is speed.
     */
    protected fun progressColorForSignal(progress: Double): Color {
        return if (progress <= 0) Theming.colorSecurityDark
        else if (progress < 0.25) Theming.colorSecurity
        else if (progress < 0.5) Theming.colorPerformanceDark
        else if (progress < 0.75) Theming.colorPerformance
        else Theming.colorSpeed
    }

    /**
     * Lays the WiFi rows out in the connection grid, starting at the radio-type title's row. Each
     * field that is shown takes the next row, so absent fields leave no gaps. Returns the first
     * free row for the caller. Example: start 3 with radio type gives band 4, channel 5 and next
     * free row 6.
     */
    protected fun NetworkInformation.displayWifiInformation(): Int {
        var row = GridPane.getRowIndex(ui.cWifiRadioTypeTitle)
        interfaceInformation?.wlanRadioType?.let {
            ui.cWifiRadioTypeValue.text = it
            ui.cWifiRadioTypeTitle.isVisible = true
            ++row
        }

        // Falls back to the channel of the connected BSSID
        val channel = (interfaceInformation?.wlanChannel
            ?: interfaceInformation?.wifiInformation?.asSequence()
                ?.mapNotNull { it.bssids?.filter { b -> b.connected == true } }
                ?.flatten()
                ?.firstOrNull()?.channel)
            .let { it?.toLongOrNull() ?: -1L }
        // An unparsable or missing channel becomes -1, leaving the band and channel values
        // untouched, though their titles are still shown.
        if (channel > 0) {
            ui.cWifiBandValue.text = getBandForWifiChannel(channel)
            ui.cWifiChannelValue.text = "$channel"
        }
        ui.cWifiBandTitle.isVisible = true
        ui.cWifiChannelTitle.isVisible = true
        GridPane.setRowIndex(ui.cWifiBandTitle, row)
        GridPane.setRowIndex(ui.cWifiBandValue, row)
        ++row
        GridPane.setRowIndex(ui.cWifiChannelTitle, row)
        GridPane.setRowIndex(ui.cWifiChannelValue, row)
        ++row

        // Every optional element is first parked on the current row, so hidden ones do not keep
        // row indexes from an earlier result.
        val wifiElems = arrayOf(
            ui.cWifiBitrateRecTitle, ui.cWifiBitrateRecValue,
            ui.cWifiBitrateTransTitle, ui.cWifiBitrateTransValue,
            ui.cWifiSignalStrengthTitle, ui.cWifiSignalStrengthValue, ui.cWifiSignalStrengthBar,
            ui.cWifiNetworkCountTitle, ui.cWifiNetworkCountValue,
            ui.cWifiSameNetworkChannelCountTitle, ui.cWifiSameNetworkChannelCountValue,
            ui.cWifiNeighborNetworkChannelCountTitle, ui.cWifiNeighborNetworkChannelCountValue,
            ui.cWifiShowDetails
        )
        wifiElems.onEach {
            GridPane.setRowIndex(it, row)
        }
        // Each of the following blocks shows its field only when the text is non-empty, and moves
        // it to its own row.
        interfaceInformation?.wlanResvWithUnit?.takeIf { it.isNotEmpty() }?.let {
            ui.cWifiBitrateRecValue.text = it
            ui.cWifiBitrateRecTitle.isVisible = true
            GridPane.setRowIndex(ui.cWifiBitrateRecTitle, row)
            GridPane.setRowIndex(ui.cWifiBitrateRecValue, row)
            ++row
        }
        interfaceInformation?.wlanTranWithUnit?.takeIf { it.isNotEmpty() }?.let {
            ui.cWifiBitrateTransValue.text = it
            ui.cWifiBitrateTransTitle.isVisible = true
            GridPane.setRowIndex(ui.cWifiBitrateTransTitle, row)
            GridPane.setRowIndex(ui.cWifiBitrateTransValue, row)
            ++row
        }
        interfaceInformation?.wlanSignalWithUnit?.takeIf { it.isNotEmpty() }?.let {
            ui.cWifiSignalStrengthValue.text = it
            ui.cWifiSignalStrengthTitle.isVisible = true
            GridPane.setRowIndex(ui.cWifiSignalStrengthTitle, row)
            GridPane.setRowIndex(ui.cWifiSignalStrengthValue, row)
            ++row
        }
        // The signal bar gets its own row below the signal text, coloured by the same progress
        // value.
        interfaceInformation?.wlanSignalPegel?.takeIf { it.isNotEmpty() }?.let {
            val signalProgress = signalStrengthToProgress(it)
            ui.cWifiSignalStrengthBar.setProgress(signalProgress)
            ui.cWifiSignalStrengthBar.setProgressColor(progressColorForSignal(signalProgress))
            ui.cWifiSignalStrengthBar.isVisible = true
            GridPane.setRowIndex(ui.cWifiSignalStrengthBar, row)
            ++row
        }
        // Counts show only when they parse and are positive, so "0" or non-numeric text hides the
        // row.
        interfaceInformation?.wlanNumberOfNetworks?.toLongOrNull()?.takeIf { it > 0 }?.let {
            ui.cWifiNetworkCountValue.text = it.toString()
            ui.cWifiNetworkCountTitle.isVisible = true
            GridPane.setRowIndex(ui.cWifiNetworkCountTitle, row)
            GridPane.setRowIndex(ui.cWifiNetworkCountValue, row)
            ++row
        }
        interfaceInformation?.wlanNumberOfSameChannel?.toLongOrNull()?.takeIf { it > 0 }?.let {
            ui.cWifiSameNetworkChannelCountValue.text = it.toString()
            ui.cWifiSameNetworkChannelCountTitle.isVisible = true
            GridPane.setRowIndex(ui.cWifiSameNetworkChannelCountTitle, row)
            GridPane.setRowIndex(ui.cWifiSameNetworkChannelCountValue, row)
            ++row
        }
        interfaceInformation?.wlanNumberOfNeighborChannel?.toLongOrNull()?.takeIf { it > 0 }?.let {
            ui.cWifiNeighborNetworkChannelCountValue.text = it.toString()
            ui.cWifiNeighborNetworkChannelCountTitle.isVisible = true
            GridPane.setRowIndex(ui.cWifiNeighborNetworkChannelCountTitle, row)
            GridPane.setRowIndex(ui.cWifiNeighborNetworkChannelCountValue, row)
            ++row
        }
        // The details link appears when at least one network-count row is visible.
        if (ui.cWifiNetworkCountTitle.isVisible ||
            ui.cWifiSameNetworkChannelCountTitle.isVisible ||
            ui.cWifiNeighborNetworkChannelCountTitle.isVisible
        ) {
            ui.cWifiShowDetails.isVisible = true
            GridPane.setRowIndex(ui.cWifiShowDetails, row)
            ++row
        }
        ui.cIpSeparator.isVisible = true
        // The caller continues laying out its rows from this index.
        return row
    }

    companion object {

        /**
         * CSS pseudo-class toggled on the notes save button while unsaved edits exist.
         */
        val DIRTY = PseudoClass.getPseudoClass("dirty")

        /**
         * Shared by every controller instance and replaced on each `init(resource)` call.
         */
        var dateFormat: DateFormat? = null
        var timeFormat: DateFormat? = null

        /**
         * The translated pattern is split on spaces: the first token is the date pattern and the
         * second the time pattern. E.g. "dd.MM.yyyy HH:mm" gives "dd.MM.yyyy" and "HH:mm". A
         * pattern without a space makes `formats[1]` throw.
         */
        private fun init(resource: Resource) {
            val formats = translate("root.table.column.date.format", resource).split(" ")
            dateFormat = SimpleDateFormat(formats[0])
            timeFormat = SimpleDateFormat(formats[1])
        }

    }
}
