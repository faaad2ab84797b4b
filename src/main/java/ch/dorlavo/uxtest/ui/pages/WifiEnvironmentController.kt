/*
 * Shows the Wi-Fi environment page as three WifiChart views stacked in ui.stack: 2.4 GHz, lower 5
 * GHz and upper 5 GHz. A toggle group picks which one is visible. Network information comes from
 * ui.initParam, which also hides reload, or else from NetworkInfoService. The service is read in a
 * JavaFX coroutine on init, on reload and when AppData reports WIFI_ENVIRONMENT. renderWithNetInfo
 * keeps the last accepted data in currentNetInfo, which the toggle handler and the help dialogs
 * read later. init creates the charts, so it must run before toggles change; dispose and reinit
 * detach and reattach the toggle listener.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.installTooltip
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.speedtest.library.utils.network.NetworkInformationTask
import ch.dorlavo.speedtest.library.utils.os.SystemDetection
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.NetworkInformation
import ch.dorlavo.uxtest.model.toNetworkInformation
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.NetworkInfoService
import ch.dorlavo.uxtest.ui.UIType
import ch.dorlavo.uxtest.ui.pages.wifi.ChannelBounds
import ch.dorlavo.uxtest.ui.pages.wifi.HelpDialogs
import ch.dorlavo.uxtest.ui.pages.wifi.WifiChart

import javafx.beans.value.ChangeListener
import javafx.scene.control.Toggle

import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class WifiEnvironmentController(ui: WifiEnvironment) : UIController<WifiEnvironment>(ui), KoinComponent {

    companion object {
        /**
         * Channel numbers that the 5 GHz label formatters accept. A tick gets a label only if its
         * truncated value is in this list, so 36.0 gives "36" and 38.0 gives "".
         */
        private val wlanChannels5GHz = listOf(
            36, 40, 44, 48, 52, 56, 60, 64, 100, 104, 108, 112, 116, 120, 124, 128,
            132, 136, 140, 144, 149, 153, 157, 161, 165
        )

        /**
         * Channel numbers that the 6 GHz label formatters accept. Only membership is tested, so
         * the order of entries does not matter.
         */
        private val wlanChannels6GHz = listOf(
            2, 1, 5, 9, 13, 17, 21, 25, 29, 33, 37, 41, 45, 49, 53, 57, 61, 65,
            69, 73, 77, 81, 85, 89, 93, 97, 101, 105, 109, 113, 117, 121, 125,
            129, 133, 137, 141, 145, 149, 153, 157, 161, 165, 169, 173, 177,
            181, 185, 189, 193, 197, 201, 205, 209, 213, 217, 221, 225, 229, 233,
        )

        /**
         * The label lambda returns the rounded channel for values 1 through 13 and "" otherwise,
         * including null. For example, 6.0 gives "6" and 14.0 gives "". The predicate is true for
         * channels above 13.
         */
        private val CHANNEL_BOUNDS_2GHZ = ChannelBounds(
            -4.0, 18.0,
            2400, 2500,
            { it > 13 },
            { num -> if (num != null && num.toInt() in 1..13) num.toDouble().roundToInt().toString() else "" })

        /**
         * The predicate is true for channels below 36 or above 68.
         */
        private val CHANNEL_BOUNDS_5_1GHZ = ChannelBounds(
            30.0, 72.0,
            5100, 5400,
            { it < 36 || it > 68 },
            { num -> if (wlanChannels5GHz.contains(num!!.toInt())) num.toDouble().roundToInt().toString() else "" })

        /**
         * The predicate is true for channels below 100, the same label rule as the lower range.
         */
        private val CHANNEL_BOUNDS_5_2GHZ = ChannelBounds(
            90.0, 177.0,
            5400, 5900,
            { it < 100 },
            { num -> if (wlanChannels5GHz.contains(num!!.toInt())) num.toDouble().roundToInt().toString() else "" })

        private val CHANNEL_BOUNDS_6_1GHZ = ChannelBounds(
            -4.0, 97.0,
            5900, 6425,
            { it > 93 },
            { num -> if (wlanChannels6GHz.contains(num!!.toInt())) num.toDouble().roundToInt().toString() else "" })

        private val CHANNEL_BOUNDS_6_2GHZ = ChannelBounds(
            93.0, 237.0,
            6425, 7200,
            { it < 97 },
            { num -> if (wlanChannels6GHz.contains(num!!.toInt())) num.toDouble().roundToInt().toString() else "" })
    }

    private val resource: Resource by inject()
    private val appData: AppData by inject()
    private val netInfoService: NetworkInfoService by inject()
    
    /**
     * A single stored instance, so that removeListener in init, reinit and dispose detaches
     * exactly what addListener attached.
     */
    private val toggleGroupHandler = ChangeListener<Toggle> { _, old, new ->
        handleToggleGroupChanges(old, new)
    }
    
    private val languageListener = ChangeListener<Locale> { _, _, _ -> updateLanguage() }

    /**
     * Created once by the first init and kept by later calls, so build(null) and init(bounds) run
     * only once per chart.
     */
    private var chart2GHz: WifiChart? = null
    private var chart51GHz: WifiChart? = null
    private var chart52GHz: WifiChart? = null
    /**
     * Last data that passed the check in renderWithNetInfo. Failed loads leave it unchanged, so
     * toggles keep drawing the previous data.
     */
    private var currentNetInfo: NetworkInformation? = null
    /**
     * Handle from registerUIListener, kept so a later init can unregister it.
     */
    private var uiListenerId: UUID? = null

    internal fun reload() {
        AnalyticsService.APP_WIFI_INFO_REFRESH.send()
        collectOrReuseInformation()
    }

    internal fun showHelp() {
        AnalyticsService.APP_WIFI_INFO_HELP.send()

        // True when there is at most one wifiInformation entry. False when no data has been
        // accepted yet.
        val isWindowsNotSupported =
            currentNetInfo?.interfaceInformation?.wifiInformation?.let { it.size <= 1 } ?: false

        // Any toggle other than the three, or no selection, opens no dialog.
        when (ui.toggleGroup.selectedToggle) {
            ui.toggle2GHz -> HelpDialogs().show2GHzHelp(isWindowsNotSupported)

            ui.toggle51GHz -> HelpDialogs().show5GHzLowHelp(isWindowsNotSupported)

            ui.toggle52GHz -> HelpDialogs().show5GHzUpHelp(isWindowsNotSupported)
        }
    }

    fun init() {

        // Removed first, as below, so a repeated init keeps a single registration.
        resource.localeProperty().removeListener(languageListener)
        resource.localeProperty().addListener(languageListener)
        updateLanguage()

        // Each chart is built empty first and then given its axis bounds, before any data arrives.
        if (chart2GHz == null) {
            chart2GHz = WifiChart().also {
                it.build(null)
                it.init(CHANNEL_BOUNDS_2GHZ)
            }
        }

        if (chart51GHz == null) {
            chart51GHz = WifiChart().also {
                it.build(null)
                it.init(CHANNEL_BOUNDS_5_1GHZ)
            }
        }

        if (chart52GHz == null) {
            chart52GHz = WifiChart().also {
                it.build(null)
                it.init(CHANNEL_BOUNDS_5_2GHZ)
            }
        }

        // build(null) is called again here for the node it returns. All three nodes start hidden,
        // and the toggle handler then reveals one.
        ui.stack.children.clear()
        ui.stack.children.addAll(
            chart2GHz?.build(null)?.also { it.isVisible = false },
            chart51GHz?.build(null)?.also { it.isVisible = false },
            chart52GHz?.build(null)?.also { it.isVisible = false }
        )

        ui.toggleGroup.selectedToggleProperty().removeListener(toggleGroupHandler)
        ui.toggleGroup.selectedToggleProperty().addListener(toggleGroupHandler)
        // Shows the 2.4 GHz chart as if its toggle had just been chosen, without changing the
        // toggle group's selection.
        handleToggleGroupChanges(null, ui.toggle2GHz)

        val initInfo = ui.initParam as? NetworkInformation

        // Data passed in at creation is final for this page: reload is hidden and neither the
        // AppData listener nor a fetch is set up.
        if (initInfo != null) {
            ui.reload.isVisible = false
            renderWithNetInfo(initInfo)
        } else {
            // A repeated init replaces the registration of the previous one instead of adding one.
            uiListenerId?.let { appData.unregisterUIListener(it) }
            uiListenerId = appData.registerUIListener {
                if (it == UIType.WIFI_ENVIRONMENT) {
                    collectOrReuseInformation()
                }
            }
            collectOrReuseInformation()
        }
    }

    fun reinit() {
        // Only the toggle listener is restored. Charts, the language listener and the AppData
        // registration are left as they are.
        ui.toggleGroup.selectedToggleProperty().removeListener(toggleGroupHandler)
        ui.toggleGroup.selectedToggleProperty().addListener(toggleGroupHandler)
    }


    override fun dispose() {
        ui.toggleGroup.selectedToggleProperty().removeListener(toggleGroupHandler)
    }

    private fun collectOrReuseInformation() {
        // Runs on the JavaFX thread, so UI properties can be changed directly. Failures go to the
        // logging exception handler.
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger())) {
            with(ui) {
                // Hides everything except the waiting indicator until rendering decides what to
                // show. Help and content become visible again only through renderWithNetInfo.
                reload.isVisible = false
                help.isVisible = false
                waiting.isVisible = true
                statusLabel.isVisible = false
                content.isVisible = false
            }

            val netInfo = netInfoService.getOrInitializeNetworkInfo(true)
            renderWithNetInfo(netInfo)

            // Reload and waiting are restored after the render step, whichever branch it took.
            ui.reload.isVisible=true
            ui.waiting.isVisible = false
        }
    }

    /**
     * Rereads every text from resource, so it runs on init and on each locale change.
     */
    private fun updateLanguage() {
        with(ui) {
            cardPane.title.text = resource.getSafeString("dialog.measurement.wlan.info.label.title")
            installTooltip(reload, translate("wifiEnvironment.reload.tooltip", resource))
            installTooltip(help , translate("generic.showHelp.tooltip", resource))

            statusLabel.text = resource.getSafeString("wifiEnvironment.status.notDetected")
            toggle2GHz.text = resource.getSafeString("dialog.measurement.wlan.info.label.2gh")
            toggle51GHz.text = resource.getSafeString("dialog.measurement.wlan.info.label.5gh.low")
            toggle52GHz.text = resource.getSafeString("dialog.measurement.wlan.info.label.5gh.up")
        }

    }


    /**
     * Converts the service result and delegates. A null task stays null and is shown as not
     * detected.
     */
    private fun renderWithNetInfo(netInfo: NetworkInformationTask?) {
        renderWithNetInfo(netInfo?.toNetworkInformation())
    }

    private fun renderWithNetInfo(netInfo: NetworkInformation?) {
        with(ui) {
            // Data is rejected only when it is not a WLAN measurement and also has no
            // wifiInformation entries. Either one is enough to draw the charts.
            if(netInfo == null ||
                (netInfo.interfaceInformation?.isWlanMeasurement() != true && netInfo.interfaceInformation?.wifiInformation.isNullOrEmpty())){
                statusLabel.isVisible = true
            } else {
                help.isVisible = true
                content.isVisible = true
                statusLabel.isVisible = false

                currentNetInfo = netInfo

                // All three charts are rebuilt, not just the visible one, so switching toggles
                // shows current data.
                chart2GHz?.build(currentNetInfo)
                chart51GHz?.build(currentNetInfo)
                chart52GHz?.build(currentNetInfo)

                // On Windows, at most one wifiInformation entry adds the lookup-issue text. On
                // other systems, and on Windows with two or more entries, the text is cleared.
                info.text = if (SystemDetection.isWindows()) {
                    if ((netInfo.interfaceInformation?.wifiInformation?.size ?: 0) <= 1) {
                        resource.getSafeString("dialog.measurement.wlan.info.label.lookup.issue")
                    } else {
                        ""
                    }
                } else {
                    ""
                }
            }

        }
    }

    private fun handleToggleGroupChanges(old: Toggle?, toggle: Toggle?) {
        // Deselecting the current toggle gives (old, null). Selecting old again fires the listener
        // with (null, old), which shows that chart once more, so one band always stays visible.
        if (old != null && toggle == null) {
            old.toggleGroup.selectToggle(old) // undo
        } else {
            if (old != null) {
                // The chart of the previous toggle is hidden and sent behind the others in the
                // stack.
                val visibleChart = when(old) {
                    ui.toggle2GHz -> chart2GHz?.build(null)
                    ui.toggle51GHz -> chart51GHz?.build(null)
                    ui.toggle52GHz -> chart52GHz?.build(null)
                    else -> null
                }

                visibleChart?.also {
                    it.isVisible = false
                    it.toBack()
                }
            }

            if (toggle != null) {
                // The new chart is built with currentNetInfo, which may still be null before data
                // arrives. It is then shown and brought to the front. Toggles outside the three
                // change nothing.
                val visibleChart = when(toggle) {
                    ui.toggle2GHz -> chart2GHz?.build(currentNetInfo)
                    ui.toggle51GHz -> chart51GHz?.build(currentNetInfo)
                    ui.toggle52GHz -> chart52GHz?.build(currentNetInfo)
                    else -> null
                }

                visibleChart?.also {
                    it.isVisible = true
                    it.toFront()
                }
            }
        }
    }

}
