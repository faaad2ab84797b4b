/*
 * Shows network details as a grid of labels. It fetches them on the JavaFX coroutine dispatcher,
 * showing a spinner meanwhile, then splits the result's text into key/value rows. init registers
 * the page-shown and locale listeners and starts the first load. The last result is kept in
 * currentNetInfo so the copy action puts the same text on the clipboard.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.fx.setContent
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.installTooltip
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.speedtest.library.utils.network.NetworkInformationTask
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.NetworkInfoService
import ch.dorlavo.uxtest.ui.SnackBar
import ch.dorlavo.uxtest.ui.UIType
import javafx.scene.control.Label
import javafx.scene.input.Clipboard
import javafx.scene.layout.GridPane
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.javafx.JavaFx
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class NetworkInformationController(ui: NetworkInformation) : UIController<NetworkInformation>(ui), KoinComponent {
    private val logger: Logger by lazy { createLogger(this) }

    private val appData by inject<AppData>()
    private val resource by inject<Resource>()
    private val netInfoService by inject<NetworkInfoService>()

    /**
     * Set by renderWithNetInfo. It is null before the first fetch finishes or when the service
     * returns null; onCopyAction then does nothing.
     */
    private var currentNetInfo: NetworkInformationTask? = null

    internal fun reload() {
        AnalyticsService.APP_NETWORK_INFO_REFRESH.send()
        collectOrReuseInformation()
    }

    internal fun onCopyAction() {
        AnalyticsService.APP_NETWORK_INFO_CLIPBOARD.send()
        // With no result, neither the clipboard nor a snackbar is touched.
        currentNetInfo?.toString()?.let {
            Clipboard.getSystemClipboard()?.setContent {
                putString(it)
            }
            SnackBar(resource.getSafeString("networkInformation.clipboard.message")).show()
        }
    }

    fun init() {
        // Reloads each time the app switches to the network info page, so every visit shows
        // freshly fetched data.
        appData.registerUIListener {
            if (it == UIType.NETWORK_INFO) {
                collectOrReuseInformation()
            }
        }

        collectOrReuseInformation()

        // Title and tooltips are re-translated on each locale change, and once right away for the
        // current locale.
        resource.localeProperty().addListener { _, _, _ ->
            updateLanguage()
        }
        updateLanguage()
    }

    private fun updateLanguage() {
        with(ui) {
            cardPane.title.text = translate("dialog.measurement.net.info", resource)
            reload.installTooltip(translate("networkInformation.reload.tooltip", resource))
            copy.installTooltip(translate("networkInformation.clipboard.tooltip", resource))
        }
    }

    private fun collectOrReuseInformation() {
        // Each call creates its own scope, so overlapping reloads run side by side rather than
        // cancelling each other.
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
            // Hiding reload and copy during the fetch stops copying a stale result; they reappear
            // only once rendering completes.
            ui.reload.isVisible = false
            ui.copy.isVisible = false

            ui.fieldContentGrid.children.setAll(
                ui.buildWaitingSpinner().also { GridPane.setColumnIndex(it, 1) }
            )

            val netInfo = netInfoService.getOrInitializeNetworkInfo(true)

            // update the ui
            renderWithNetInfo(netInfo)
            ui.reload.isVisible = true
            ui.copy.isVisible = true
        }
    }

    private fun renderWithNetInfo(netInfo: NetworkInformationTask?) {
        currentNetInfo = netInfo

        if (netInfo != null) {
            ui.fieldContentGrid.children.clear()

            netInfo.toString().split("\n").forEachIndexed { idx, line ->
                val fieldSeparatorPos = line.indexOf(":").takeIf { it >= 0 } ?: line.indexOf("?")
                // A separator at index 0 or missing makes the whole line the key with an empty
                // value.
                var key = if (fieldSeparatorPos > 0) line.substring(0, fieldSeparatorPos) else line
                key = key.trimEnd()
                var value = filterNull((if (fieldSeparatorPos > 0) line.substring(fieldSeparatorPos + 1) else "").trim())
                // Empty values stay blank only for these keys; any other key shows "-". For
                // example, "Gateway:" renders as "Gateway" and "-".
                if (key !in listOf("WLAN Information for available Networks", "SSID", "")) {
                    value = filterEmpty(value)
                }
                ui.fieldContentGrid.addRow(idx, Label(key), Label(value))
            }
        } else {
            // Replaces the spinner with a single not-available message.
            ui.fieldContentGrid.children.setAll(Label(resource.getSafeString("networkInformation.notAvailable")))
        }
    }

    private fun filterNull(value: String): String {
        return if (value == "null") "-" else value
    }

    private fun filterEmpty(value: String): String {
        return if (value == "") "-" else value
    }
}
