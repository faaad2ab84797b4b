/*
 * Controls a dialog that shows the result of a reachability check and, for some statuses, lets the
 * user pick another reference server before starting a measurement. After init() registers the
 * locale listener and refreshes server reachability, each call to update() reads ui.status (a pair
 * of IP check status and overall status) and sets the start button, the server grid and the
 * message text. The first time the grid becomes visible, prepare() builds a sorted, filtered
 * server list and wires the selection and IP-stack toggle listeners, which write the choice into
 * the shared AppSettings. Closing or going back restores the settings captured at construction,
 * and dispose() removes the locale and settings listeners.
 */
package ch.dorlavo.uxtest.ui.pages.measurement

import ch.dorlavo.library.desktop.core.fx.clear
import ch.dorlavo.library.desktop.core.fx.label
import ch.dorlavo.library.desktop.core.fx.setPaddingVertical
import ch.dorlavo.library.desktop.core.res.LocaleChangeListener
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.applyTo
import ch.dorlavo.library.desktop.core.res.translate
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.updateTooltip
import ch.dorlavo.library.desktop.core.ui.wrapping
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.debugLog
import ch.dorlavo.library.desktop.core.util.doAsynchronously
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.performanceapplet.fx.model.json.HSIServer
import ch.dorlavo.performanceapplet.fx.ui.utils.ServerToggle
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.services.Reachability
import ch.dorlavo.uxtest.services.ServerListService
import ch.dorlavo.uxtest.services.SettingsService
import ch.dorlavo.uxtest.ui.DefaultDialog

import java.util.Comparator
import java.util.UUID
import java.util.function.Predicate

import javafx.beans.value.ChangeListener
import javafx.collections.FXCollections
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.scene.control.Toggle
import javafx.scene.control.ToggleButton
import javafx.scene.text.TextAlignment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Bound to a ReachabilityDialogUI, and also the dialog's action handler, so every button press
 * arrives in onAction.
 */
internal class ReachabilityDialogUIController(ui: ReachabilityDialogUI) : UIController<ReachabilityDialogUI>(ui),
    KoinComponent, DefaultDialog.OnActionHandler {

    internal val logger: Logger by lazy { createLogger(this) }
    internal val appSettings: AppSettings by inject()
    private val resource: Resource by inject()
    /**
     * Re-applies all translated texts when the locale changes; it is registered in init and
     * removed in dispose.
     */
    private val resourceChangeListener = LocaleChangeListener { _, _ -> onLocaleChange() }
    private val reachability: Reachability by inject()
    internal val serverList: ServerListService by inject()
    private val settings: SettingsService by inject()
    private var appSettingsListenerId: UUID? = null
    /**
     * Attached to the IP-stack toggle group at the end of prepare, so toggle changes are only
     * handled once the list exists.
     */
    private val toggleIpStackGroupHandler =
        ChangeListener<Toggle> { _, oldValue: Toggle?, newValue: Toggle? ->
            handleToggleIpStackGroupChanges(oldValue, newValue)
        }

    /**
     * Both stay null until prepare runs; filteredList wraps sortedList, so setting a predicate
     * filters a view that is already sorted by name.
     */
    internal var sortedList: SortedList<HSIServer>? = null
    internal var filteredList: FilteredList<HSIServer>? = null

    /**
     * Statuses for which update shows the start measurement button.
     */
    private val allowStartMeasurement = arrayOf(
        ReachabilityCheck.Status.UNKNOWN,
        ReachabilityCheck.Status.SUCCESS,
        ReachabilityCheck.Status.NO_IP_DORLAVO,
    )
    /**
     * Statuses for which update shows the server grid so the user can switch the reference system.
     */
    private val allowChangeReferenceSystem = arrayOf(
        ReachabilityCheck.Status.INVALID_CONFIGURATION,
        ReachabilityCheck.Status.PARTIAL_DNS_DORLAVO,
        ReachabilityCheck.Status.NO_IP_REFSYSTEM,
        ReachabilityCheck.Status.NO_IP_REFSYSTEM_PORTS
    )
    /**
     * Statuses for which the measurement is started with the flag that lets it ignore the
     * reachability result.
     */
    private val allowToIgnoreReachability = arrayOf(
        ReachabilityCheck.Status.UNKNOWN,
        ReachabilityCheck.Status.NO_IP_DORLAVO,
    )

    /**
     * These three values are read when the controller is constructed, and the close and back
     * buttons restore them.
     */
    private val orgAutomaticServerSelection: Boolean? = appSettings.useAutomaticServerSelection
    private val orgServerType: ServerToggle? = appSettings.serverType
    private val orgSelectedServer: HSIServer? = appSettings.selectedServer

    /**
     * Keeps prepare from running more than once, even when update runs again after a reload.
     */
    private var prepared = false

    /**
     * Rebuilds the dialog from ui.status; onAction calls it again after a reload has replaced the
     * status.
     */
    fun update() {
        logger.debugLog("Handling reachability check result '${ui.status}'.")

        // 1. Button
        ui.dialog?.lookupButton("reachabilityDialog.startMeasurement")?.let {
            // The button is hidden for every status outside allowStartMeasurement, for example
            // INVALID_CONFIGURATION.
            it.isVisible = allowStartMeasurement.contains(ui.status.second)
        }

        // 2. ServerList
        ui.apply {
            // 2.1 Show or hide the server list
            serverGrid.isVisible = allowChangeReferenceSystem.contains(ui.status.second)
            // 2.2 if list is available, prepare it
            if (serverGrid.isVisible && !prepared) {
                // The list is only built when the grid is first shown, so statuses that never show
                // it never fetch or filter servers.
                prepare()
                prepared = true
            }
        }

        // 3. Messages
        val size =
            FXSize(ui.dialog?.parameters?.sizeWidth?.min, max = ui.dialog?.parameters?.sizeWidth?.max)
        // The text wraps 25 pixels narrower than the dialog bounds; when the dialog gives no
        // width, 575 is used on both ends, giving 550.
        val contentWidth = FXSize(
            (size.min ?: 575).toDouble() - 25,
            max = (size.max ?: 575).toDouble() - 25
        )
        // The translation key is built from the string form of the overall status, and an optional
        // "<key>.note" entry is looked up from the same key.
        val key = "reachability.check.status.${ui.status.second}"

        // 3.1a Detailed Message with !hasIPv4 or !hasIPv6
        ui.contentBox.clear()
        // Any earlier message is cleared first, so repeated updates replace the label instead of
        // stacking new ones.
        ui.contentBox.label {
            id = "detailed-message"
            text = when (ui.status.second) {
                ReachabilityCheck.Status.INVALID_CONFIGURATION -> {
                    // Picks the IP version the selected server would need: if only IPv4 works and
                    // the server has no IPv4, it is 6; with IPV6_OK and a server without IPv6, it
                    // is 4 and the texts read "IPv4". In any other case, or with no selected
                    // server, all three format arguments become "?".
                    val refSystem: Int? = when {
                        ui.status.first == ReachabilityCheck.IPCheckStatus.IPV4_OK && appSettings.selectedServer?.isIpv4 == false -> 6
                        ui.status.first == ReachabilityCheck.IPCheckStatus.IPV6_OK && appSettings.selectedServer?.isIpv6 == false -> 4
                        else -> null
                    }
                    key.translate(
                        resource,
                        refSystem ?: "?",
                        refSystem?.let { "IPv${refSystem}" } ?: "?",
                        refSystem?.let { "IPv${refSystem}" } ?: "?",
                    )
                }
                else -> {
                    // Every other status uses its key without format arguments.
                    key.translate(resource)
                }
            }

            // 3.1b Append the note, if there is one
            resource.getString("${key}.note")?.let {
                // The note goes after a blank line, and only when the resource returns a string
                // for the note key.
                text += "\n\n$it"
            }
            wrapping(contentWidth, textAlignment = TextAlignment.LEFT)
            setPaddingVertical(12.0)
        }
    }

    /**
     * Call once after construction: onLocaleChange runs right away so the labels have text before
     * any locale change happens.
     */
    fun init() {
        // Refresh the reachability of the server list
        serverList.refreshServerListReachability()
        // Setup listener
        resource.addLocaleChangeListener(resourceChangeListener)
        onLocaleChange()
    }

    /**
     * Returns true for every button id, including ids not handled below.
     */
    override fun onAction(buttonId: String, dialog: OverlayDialog, data: Any?): Boolean {
        when (buttonId) {
            "reachabilityDialog.startMeasurement" -> {
                // Close this dialog and start new measurement
                CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger(this))) {
                    ui.dialog?.close(true)

                    // Stop automatic server selection
                    appSettings.useAutomaticServerSelection = false
                    if (!settings.saveServerSelection()) {
                        logger.warn("Couldn't save the server selection to the database.")
                    }

                    // Execute measurement
                    ui.service.executeMeasurement(
                        ui.isMultiMeasurement,
                        allowToIgnoreReachability.contains(ui.status.second)
                    )
                }
                return true
            }
            "default-dialog.close-button", "default-dialog.back-button", "default-dialog.minimized-close-button" -> {
                // Restore everything as it was when we were called for a specific user interaction...
                appSettings.apply {
                    notify = false
                    if (useAutomaticServerSelection != orgAutomaticServerSelection) {
                        useAutomaticServerSelection = orgAutomaticServerSelection
                    }
                    // The server type is compared by reference, while the other two settings use
                    // equals.
                    if (serverType !== orgServerType) {
                        serverType = orgServerType
                    }
                    if (selectedServer != orgSelectedServer) {
                        selectedServer = orgSelectedServer
                    }
                    notify = true
                    notifyListener(true)
                }
            }
            "reachabilityDialog.reload" -> {
                // The before block locks the toggles, list, reload and close buttons and refreshes
                // server reachability; the trailing block runs the check. The after block unlocks
                // them, stores its receiver as the new status (or an UNKNOWN pair when it is
                // null), and calls update.
                doAsynchronously(
                    before = {
                        ui.toggleGroupIpStack.toggles.forEach {
                            (it as? ToggleButton)?.let { radio -> radio.isDisable = true }

                        }
                        ui.serverListView.isDisable = true

                        ui.dialog?.lookupButton("reachabilityDialog.reload")?.let {
                            it.isDisable = true
                        }

                        ui.dialog?.lookupButton("default-dialog.close-button")?.let {
                            it.isDisable = true
                        }

                        serverList.refreshServerListReachability(true)
                    },
                    after = {
                        ui.toggleGroupIpStack.toggles.forEach {
                            (it as? ToggleButton)?.let { radio -> radio.isDisable = false }
                        }
                        ui.serverListView.isDisable = false

                        ui.dialog?.lookupButton("reachabilityDialog.reload")?.let {
                            it.isDisable = false
                        }

                        ui.dialog?.lookupButton("default-dialog.close-button")?.let {
                            it.isDisable = false
                        }

                        ui.status = this ?: (ReachabilityCheck.IPCheckStatus.UNKNOWN to ReachabilityCheck.Status.UNKNOWN)
                        update()

                    }
                ) {
                    // Run the reachability check
                    reachability.reachabilityCheck()
                }

            }
        }
        return true
    }

    /**
     * Removes the locale listener and, if an id is stored, unregisters the settings listener.
     */
    override fun dispose() {
        // Remove all listeners
        resource.removeLocaleChangeListener(resourceChangeListener)
        appSettingsListenerId?.let { appSettings.unregister(it) }
    }

    // What must happen when locale change notification is received
    private fun onLocaleChange() {
        "dialog.settings.label.currentServer".translateWith(resource)
            .applyTo(ui.labelCurrentServer.textProperty())
        "dialog.serverlist.ipStack".translateWith(resource)
            .applyTo(ui.ipStackText.textProperty())
        // Tooltips are limited to 300 pixels wide so long translations wrap.
        ui.ipStackText.updateTooltip(
            resource,
            "dialog.serverlist.ipStack.tooltip",
            FXSize(max = 300)
        )
        "dialog.serverlist.ipStack.default".translateWith(resource)
            .applyTo(ui.ipStackDefault.textProperty())
        ui.ipStackDefault.updateTooltip(
            resource,
            "dialog.serverlist.refserverlist.tooltip",
            FXSize(max = 300)
        )
        "dialog.serverlist.ipStack.ipv4".translateWith(resource)
            .applyTo(ui.ipStackIPv4.textProperty())
        "dialog.serverlist.ipStack.ipv6".translateWith(resource)
            .applyTo(ui.ipStackIPv6.textProperty())
        "dialog.serverlist.ipStack.dual".translateWith(resource)
            .applyTo(ui.ipStackDual.textProperty())
        "dialog.serverlist.ipStack.firewall".translateWith(resource)
            .applyTo(ui.ipStackFirewall.textProperty())
        "dialog.serverlist.ipStack.special".translateWith(resource)
            .applyTo(ui.ipStackSpecial.textProperty())
        "dialog.serverlist.ipStack.all".translateWith(resource)
            .applyTo(ui.ipStackAll.textProperty())
    }

    /**
     * Runs on every change of the IP-stack toggle, sets the list filter and the stored server
     * type, and then keeps or replaces the selected server.
     */
    private fun handleToggleIpStackGroupChanges(oldValue: Toggle?, newValue: Toggle?) {
        // Avoid empty click
        if (oldValue != null && newValue == null) {
            // Clicking the selected toggle again would leave the group with no selection, so the
            // old toggle is selected again and nothing else changes.
            oldValue.toggleGroup.selectToggle(oldValue)
            return
        }

        // Update settings and list
        if (newValue != null && ui.serverListView.items is FilteredList<*>) {
            // Remember the current selection before updating
            var tmpServer = ui.serverListView.selectionModel.selectedItem

            // Apply predicate
            appSettings.notify = false
            // Each branch must use the same predicate as the matching case in selectServerToggle.
            // IPv4 and IPv6 keep single-stack servers whose name does not contain "firewall", Dual
            // needs both flags, Special matches no server and All matches every server.
            when (newValue) {
                ui.ipStackDefault -> {
                    filteredList?.predicate = Predicate { it.isDefault }
                    appSettings.serverType = ServerToggle.DEFAULT
                }
                ui.ipStackIPv4 -> {
                    filteredList!!.predicate = Predicate {
                        it.isIpv4 && !it.isIpv6 && !it.name.lowercase().contains("firewall")
                    }
                    appSettings.serverType = ServerToggle.IPv4
                }
                ui.ipStackIPv6 -> {
                    filteredList!!.predicate = Predicate {
                        !it.isIpv4 && it.isIpv6 && !it.name.lowercase().contains("firewall")
                    }
                    appSettings.serverType = ServerToggle.IPv6
                }
                ui.ipStackDual -> {
                    filteredList!!.predicate = Predicate {
                        it.isIpv4 && it.isIpv6
                    }
                    appSettings.serverType = ServerToggle.DUAL
                }
                ui.ipStackFirewall -> {
                    filteredList!!.predicate = Predicate {
                        it.name.lowercase().contains("firewall")
                    }
                    appSettings.serverType = ServerToggle.FIREWALL
                }
                ui.ipStackSpecial -> {
                    filteredList!!.predicate = Predicate {
                        false
                    }
                    appSettings.serverType = ServerToggle.SPECIAL
                }
                ui.ipStackAll -> {
                    filteredList?.predicate = Predicate {
                        true
                    }
                    appSettings.serverType = ServerToggle.ALL
                }
            }
            // Notifications are off while the type changes, then one notifyListener(true) call
            // reports it.
            appSettings.notify = true
            appSettings.notifyListener(true)

            // Refresh model
            ui.serverListView.items = filteredList

            // Try restoring the selection, pick the first entry if not found
            if (!filteredList!!.contains(tmpServer)) {
                // If the old selection was filtered out, the first visible server is selected
                // instead; an empty list changes nothing here.
                filteredList!!.stream().findFirst().let {
                    if (it.isPresent) {
                        ui.serverListView.selectionModel.clearSelection()
                        ui.serverListView.selectionModel.select(it.get())
                    }
                }
            } else {
                // Clearing before reselecting makes the selection listener from prepare see the
                // server as newly added again.
                ui.serverListView.selectionModel.clearSelection()
                ui.serverListView.selectionModel.select(tmpServer)
            }
        }
    }

    /**
     * Builds the server list once. With no cached list or no selected server, it fetches a list on
     * the JavaFX thread; otherwise it uses the cached list right away. Both paths apply the stored
     * toggle, select the current server or the first row, and update the label.
     */
    private fun prepare() {
        // Prepare fields
        ui.selectedServerLabel.text = appSettings.selectedServer?.name ?: ""
        // A missing server type is stored as ALL before the toggle is applied.
        if (appSettings.serverType == null) {
            appSettings.serverType = ServerToggle.ALL
        }
        var serverToggle = appSettings.serverType
        if (ServerListService.latestServerList == null || appSettings.selectedServer == null) {
            // Any failure while fetching or filling the list is only logged, and the grid is left
            // as it was.
            CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
                try {
                    serverList.fetchServerList(null, null)?.let { newList ->
                        // Find currently selected server
                        val current: HSIServer? = appSettings.selectedServer?.let {
                            // The saved server is looked up again in the new list by hostname,
                            // port and test ports, so the list selects its own instance.
                            newList.findServer(it.hostname, it.port, it.testPorts)
                        }
                        ui.serverGrid.isDisable = false

                        // Populate
                        sortedList =
                            SortedList(FXCollections.observableArrayList(newList.serverList))
                        // Sorted by name; the filter set by selectServerToggle works on this
                        // sorted view.
                        sortedList?.comparator = Comparator.comparing(HSIServer::getName)
                        filteredList = FilteredList(sortedList)
                        (serverToggle ?: ServerToggle.ALL).selectServerToggle()
                        ui.serverListView.items = filteredList

                        ui.serverListView.selectionModel.apply {
                            if (current != null) {
                                select(current)
                            } else {
                                // Selects the first visible row after filtering, or nothing if the
                                // filter left none.
                                select(0)
                            }
                        }
                        ui.selectedServerLabel.text = current?.name ?: ""
                    }
                } catch (e: Exception) {
                    logger.warn("Couldn't set default server, selecting first in the list: ${e.message}")
                }
            }
        } else {
            // At this point we have both the server list and a selected server
            ServerListService.latestServerList?.let { newList ->
                // Find currently selected server
                val server = appSettings.selectedServer
                val current: HSIServer? =
                    newList.findServer(server?.hostname, server?.port ?: 0, server?.testPorts)

                ui.serverGrid.apply {
                    // The grid is made fully opaque and enabled for the cached-list path.
                    opacity = 1.0
                    isDisable = false
                }

                // Populate
                sortedList =
                    SortedList(FXCollections.observableArrayList(newList.serverList))
                sortedList?.comparator = Comparator.comparing(HSIServer::getName)
                filteredList = FilteredList(sortedList)
                serverToggle.selectServerToggle()
                ui.serverListView.items = filteredList

                ui.serverListView.selectionModel.apply {
                    // The cast chooses the item overload of select instead of the index overload.
                    select(null as HSIServer?)
                    if (current != null) {
                        select(current)
                    } else {
                        select(0)
                    }
                }
                ui.selectedServerLabel.text = current?.name ?: ""
            }
        }

        // Create listener for server list entries click
        ui.serverListView.selectionModel.selectedItems.subscribeCompat { listChange ->
            while (listChange.next()) {
                // Only the first added item counts. If it is not the saved server, it becomes the
                // saved server and the start button is shown; the label is updated either way.
                if (listChange.addedSubList != null) {
                    listChange.addedSubList.firstOrNull()?.let { item ->
                        if (!item.checkAndUseServer(true)) {
                            item.checkAndUseServer()
                            ui.dialog?.lookupButton("reachabilityDialog.startMeasurement")
                                ?.let { button ->
                                    button.isVisible = true
                                }
                        }
                        updateSelectedServer(item)
                    }
                }
            }
        }
        // From here on, every toggle change goes through handleToggleIpStackGroupChanges.
        ui.toggleGroupIpStack.selectedToggleProperty().addListener(toggleIpStackGroupHandler)
    }

    /**
     * Matches against the saved server by name, hostname and port, with a missing port counted as
     * 0. With test set to true it only reports whether they match; otherwise a different server is
     * written to the settings with notify on, and the result is true.
     */
    fun HSIServer.checkAndUseServer(test: Boolean = false): Boolean {
        when {
            (this.name == appSettings.selectedServer?.name &&
                    this.hostname == appSettings.selectedServer?.hostname &&
                    this.port == (appSettings.selectedServer?.port ?: 0)) -> {
                // Equal, leave
                return true
            }
            test -> {
                // Don't change
                return false
            }
            else -> {
                // Change server
                appSettings.notify = true
                // With notify on, this assignment can reach the settings listeners right away.
                appSettings.selectedServer = this

                return true
            }
        }
    }

    /**
     * The label uses the given server first, then the saved server, then an empty string.
     */
    fun updateSelectedServer(override: HSIServer? = null) {
        ui.selectedServerLabel.text = override?.name ?: appSettings.selectedServer?.name ?: ""
    }

    // Helpers

    internal fun ServerToggle?.selectServerToggle() {
        // Selects the toggle for this type and sets the matching predicate; null and unmatched
        // values fall back to All. Once the toggle listener is registered, selecting a toggle here
        // can also trigger the handler.
        when (this) {
            ServerToggle.DEFAULT -> {
                ui.toggleGroupIpStack.selectToggle(ui.ipStackDefault)
                filteredList?.predicate = Predicate { it.isDefault }
            }
            ServerToggle.IPv4 -> {
                ui.toggleGroupIpStack.selectToggle(ui.ipStackIPv4)
                filteredList?.predicate = Predicate {
                    it.isIpv4 && !it.isIpv6 && !it.name.lowercase().contains("firewall")
                }
            }
            ServerToggle.IPv6 -> {
                ui.toggleGroupIpStack.selectToggle(ui.ipStackIPv6)
                filteredList?.predicate = Predicate {
                    !it.isIpv4 && it.isIpv6 && !it.name.lowercase().contains("firewall")
                }
            }
            ServerToggle.DUAL -> {
                ui.toggleGroupIpStack.selectToggle(ui.ipStackDual)
                filteredList?.predicate = Predicate {
                    it.isIpv4 && it.isIpv6
                }
            }
            ServerToggle.FIREWALL -> {
                ui.toggleGroupIpStack.selectToggle(ui.ipStackFirewall)
                filteredList?.predicate = Predicate {
                    it.name.lowercase().contains("firewall")
                }
            }
            ServerToggle.SPECIAL -> {
                ui.toggleGroupIpStack.selectToggle(ui.ipStackSpecial)
                filteredList?.predicate = Predicate {
                    false
                }
            }
            ServerToggle.ALL -> {
                ui.toggleGroupIpStack.selectToggle(ui.ipStackAll)
                filteredList?.predicate = Predicate {
                    true
                }
            }
            else -> {
                ui.toggleGroupIpStack.selectToggle(ui.ipStackAll)
                filteredList?.predicate = Predicate {
                    true
                }
            }
        }
    }
}
