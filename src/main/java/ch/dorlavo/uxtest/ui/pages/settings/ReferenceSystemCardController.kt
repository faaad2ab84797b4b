/*
 * Drives a settings card where the user chooses between automatic and manual reference-server
 * selection, filters the server list by IP stack, and picks a server. prepare() wires everything
 * up. It attaches listeners and subscriptions to the toggle groups and the list selection, then
 * fills the list. The list comes either from ServerListService.latestServerList, shown through a
 * name-sorted SortedList wrapped in a FilteredList, or from a coroutine on the JavaFX dispatcher.
 * Each user change writes into the shared AppSettings and is persisted through
 * SettingsService.saveServerSelection(). preventRedundantSettingsSave suppresses per-selection
 * saves while a handler changes the selection itself. onChangePage() commits the chosen server
 * when the page is left.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.FXSize
import ch.dorlavo.library.desktop.core.ui.OnChangePage
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.installTooltip
import ch.dorlavo.library.desktop.core.ui.updateText
import ch.dorlavo.library.desktop.core.util.Reinitializable
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.library.desktop.core.util.traceLog
import ch.dorlavo.performanceapplet.fx.model.json.HSIServer
import ch.dorlavo.performanceapplet.fx.ui.utils.ServerToggle
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.ServerListService
import ch.dorlavo.uxtest.services.ServerSelectionService
import ch.dorlavo.uxtest.services.SettingsService
import java.util.Comparator
import java.util.Locale
import java.util.UUID
import javafx.beans.value.ChangeListener
import javafx.collections.FXCollections
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.scene.control.Toggle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.javafx.JavaFx
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * init() or reinit() attaches a settings registration, a locale listener, an IP-stack toggle
 * listener and two subscriptions; dispose() detaches only the locale listener and the settings
 * registration, while prepare() replaces the toggle listener and subscriptions on each run.
 */
class ReferenceSystemCardController(ui: ReferenceSystemCard) :
    UIController<ReferenceSystemCard>(ui),
    Reinitializable, OnChangePage, KoinComponent {

    private val logger by lazy { createLogger(this) }

    internal val appSettings: AppSettings by inject()
    private val resource: Resource by inject()
    internal val serverSelection: ServerSelectionService by inject()
    internal val serverListService: ServerListService by inject()
    private val settings: SettingsService by inject()
    private val settingsDialogs: SettingsDialogs by inject()

    /**
     * Kept in a field so dispose() can remove exactly the instance that init() or reinit() added.
     */
    private val languageListener: ChangeListener<Locale> = ChangeListener { _, _, _ ->
        updateLanguage()
    }
    /**
     * Holds the id returned by appSettings.register, so init() registers only while it is null and
     * dispose() can unregister it.
     */
    private var appSettingsListenerId: UUID? = null
    /**
     * Stored as a field so prepare() can remove it before adding it again, which keeps repeated
     * prepare() calls from stacking duplicate listeners.
     */
    private val toggleIpStackGroupHandler = ChangeListener<Toggle?> { _, oldValue, newValue ->
        handleToggleIpStackGroupChanges(oldValue, newValue)
    }
    /**
     * Each subscription is unsubscribed in prepare() before it is replaced, so only one of each is
     * live.
     */
    private var autoSelectServerSub: Subscription? = null
    private var selectedServerSub: Subscription? = null

    /**
     * A name-sorted view over a copy of the cached server list; it and filteredList stay null
     * until the list is filled.
     */
    internal var sortedList: SortedList<HSIServer>? = null
    /**
     * Wraps sortedList and is what serverListView shows; the IP-stack toggles only change its
     * predicate, never the underlying list.
     */
    internal var filteredList: FilteredList<HSIServer>? = null

    /**
     * The selection subscription still writes appSettings.selectedServer while this is true but
     * skips the save, and the handler that set it saves once at its end.
     */
    internal var preventRedundantSettingsSave = false  // Suppresses saving the selection while it is changed programmatically


    fun showHelpServer() {
        AnalyticsService.APP_SETTINGS_HELP_REFERENCE_SYSTEM.send()
        settingsDialogs.createHelpServerDialog()
    }

    /**
     * Registers the settings listener only if none is registered, runs prepare(), then sets the
     * texts immediately, since the locale listener fires only on later changes.
     */
    fun init() {
        appSettingsListenerId = appSettingsListenerId ?: appSettings.register {
            updateSelectedServer()  // If selected server changed somewhere else
        }
        prepare()

        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }

    /**
     * The subscriptions and the IP-stack listener are not touched here; the next prepare()
     * unsubscribes and replaces them.
     */
    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
        appSettingsListenerId?.also(appSettings::unregister)
    }

    /**
     * Same steps as init() but registers unconditionally and overwrites the stored id, so it
     * relies on dispose() having unregistered the previous one.
     */
    override fun reinit() {
        appSettingsListenerId = appSettings.register {
            updateSelectedServer()  // If selected server changed somewhere else
        }
        prepare()

        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }
    
    /**
     * Reads and writes the selection state of the "on" toggle directly; a write changes the
     * autoselect group and so runs that group's subscription from prepare().
     */
    var autoServerSelection: Boolean
        get() = ui.toggleAutoselectOn.isSelected
        set(value) {
            ui.toggleAutoselectOn.isSelected = value
        }
    
    /**
     * Rereads every label from the resource under the current locale; the variants with two keys
     * also install a tooltip, limited to a width of 300.
     */
    private fun updateLanguage() = with(ui) {
        cardTitle.updateText(resource, "dialog.serverlist.title")
        cardPane.icon.graphic.installTooltip(translate("generic.showHelp.tooltip", resource))

        labelServer.updateText(
            resource,
            "dialog.serverlist.title.selection",
            "dialog.serverlist.tooltip",
            FXSize(max = 300)
        )

        toggleAutoselectOn.updateText(resource, "dialog.serverlist.autoSelect.on")
        toggleAutoselectOff.updateText(resource, "dialog.serverlist.autoSelect.off")

        labelCurrentServer.updateText(resource, "dialog.settings.label.currentServer")

        ipStackText.updateText(
            resource,
            "dialog.serverlist.ipStack",
            "dialog.serverlist.ipStack.tooltip",
            FXSize(max = 300)
        )
        ipStackDefault.updateText(
            resource,
            "dialog.serverlist.ipStack.default",
            "dialog.serverlist.refserverlist.tooltip",
            FXSize(max = 300)
        )
        ipStackIPv4.updateText(resource, "dialog.serverlist.ipStack.ipv4")
        ipStackIPv6.updateText(resource, "dialog.serverlist.ipStack.ipv6")
        ipStackDual.updateText(resource, "dialog.serverlist.ipStack.dual")
        ipStackFirewall.updateText(resource, "dialog.serverlist.ipStack.firewall")
        ipStackSpecial.updateText(resource, "dialog.serverlist.ipStack.special")
        ipStackAll.updateText(resource, "dialog.serverlist.ipStack.all")
    }

    /**
     * In automatic mode the server comes from the selection service, blocking the JavaFX thread
     * until it answers. In manual mode it is the list's selected item. A failure or no server
     * returns false. Otherwise the result is true, and settings are written only when name,
     * hostname or port differ. A null stored port counts as 0, so a selected server on port 0
     * matches a stored one with no port, and nothing is written.
     */
    override fun onChangePage(): Boolean {
        val selectedServer = try {
            if (ui.toggleAutoselectOn.isSelected) runBlocking(exceptionHandler(logger)) { serverSelection.getSelectedServer() } else ui.serverListView.selectionModel.selectedItem as HSIServer?
        } catch (e: Exception) {
            logger.warn("Couldn't get selected server from service.", e)
            null
        }

        selectedServer ?: return false

        val currentServer = appSettings.selectedServer

        // If the selected server hasn't changed
        if (selectedServer.name == currentServer?.name && selectedServer.hostname == currentServer.hostname && selectedServer.port == (currentServer.port ?: 0))
            return true

        appSettings.setNotify(true)
        appSettings.selectedServer = selectedServer

        return true
    }

    /**
     * Deselecting the active filter makes newValue null, and the old toggle is selected again, so
     * one filter is always active. Any other toggle updates the predicate and serverType with
     * notification off. It then notifies once, shows the filtered list and restores a selection
     * under preventRedundantSettingsSave. Finally it saves a single time.
     */
    private fun handleToggleIpStackGroupChanges(oldValue: Toggle?, newValue: Toggle?) {
        if (oldValue != null && newValue == null) {
            oldValue.toggleGroup.selectToggle(oldValue)
        } else if (newValue != null)
            if (ui.serverListView.items is FilteredList<*>) { // just an additional check
                val tmpServer = ui.serverListView.selectionModel.selectedItem as HSIServer?
                appSettings.setNotify(false)
                when (newValue) {
                    ui.ipStackDefault -> {
                        filteredList?.setPredicate { server ->
                            server.isDefault()
                        }
                        appSettings.serverType = ServerToggle.DEFAULT
                    }
                    ui.ipStackIPv4 -> {
                        // IPv4-only servers, excluding any whose name contains "firewall" in any
                        // case; a server named "Zurich FIREWALL" with only IPv4 is hidden here and
                        // appears under the firewall filter.
                        filteredList!!.setPredicate { server ->
                            val ipFilter = server.isIpv4() && !server.isIpv6()
                            (ipFilter && !server.name.lowercase().contains("firewall"))
                        }
                        appSettings.serverType = ServerToggle.IPv4
                    }
                    ui.ipStackIPv6 -> {
                        filteredList!!.setPredicate { server ->
                            val ipFilter = (!server.isIpv4()) && server.isIpv6()
                            (ipFilter && !server.name.lowercase().contains("firewall"))
                        }
                        appSettings.serverType = ServerToggle.IPv6
                    }
                    ui.ipStackDual -> {
                        // Servers with both stacks; unlike the single-stack filters, firewall
                        // names are kept.
                        filteredList!!.setPredicate { server ->
                            val ipFilter = server.isIpv4() && server.isIpv6()
                            ipFilter
                        }
                        appSettings.serverType = ServerToggle.DUAL
                    }
                    ui.ipStackFirewall -> {
                        filteredList!!.setPredicate { server ->
                            val firewall = server.name.lowercase().contains("firewall")
                            firewall
                        }
                        appSettings.serverType = ServerToggle.FIREWALL
                    }
                    ui.ipStackSpecial -> {
                        // Matches no server, so the list becomes empty and nothing gets selected
                        // below.
                        filteredList!!.setPredicate {
                            false
                        }
                        appSettings.serverType = ServerToggle.SPECIAL
                    }
                    ui.ipStackAll -> {
                        filteredList?.setPredicate {
                            true
                        }
                        appSettings.serverType = ServerToggle.ALL
                    }
                }

                appSettings.setNotify(true)
                appSettings.notifyListener(true)
                preventRedundantSettingsSave = true
                ui.serverListView.items = filteredList
                // When the previous selection is filtered out, or was null, the first visible
                // server is selected; an empty filtered list leaves the selection unchanged.
                if (!filteredList!!.contains(tmpServer)) {
                    filteredList!!.stream().findFirst().ifPresent { entry ->
                        ui.serverListView.selectionModel.select(entry)
                    }
                } else {
                    // Clearing first makes the reselect appear as an added item, so the selection
                    // subscription updates the label and appSettings.selectedServer even for the
                    // same server.
                    ui.serverListView.selectionModel.select(null)
                    ui.serverListView.selectionModel.select(tmpServer)
                }
                preventRedundantSettingsSave = false
                settings.saveServerSelection()
                logger.traceLog {"Server selection settings updated: automatic=${appSettings.useAutomaticServerSelection}, filter=${appSettings.serverType}, selected=${appSettings.selectedServer?.name}"}
            }
    }

    /**
     * In automatic mode the label shows the first selected list item and stays unchanged if
     * nothing is selected. Otherwise it shows override, then the stored server, then blank. The
     * settings listener calls it without an argument, and the selection subscription passes the
     * newly selected server.
     */
    fun updateSelectedServer(override: HSIServer? = null) {

        if (appSettings.useAutomaticServerSelection == true) {
            ui.serverListView.selectionModel.selectedItems?.let { server ->
                (server.firstOrNull() as HSIServer?)?.let { httpServer ->
                    ui.selectedServerLabel.text = httpServer.name ?: ""
                }
            }
        } else {
            ui.selectedServerLabel.text = override?.name ?: appSettings.selectedServer?.name ?: ""
        }
    }

    private fun prepare() {
        // Detached for the whole of prepare(), so the toggle selection done by
        // selectServerToggle() does not run the handler and save settings; it is re-attached at
        // the end.
        ui.toggleGroupIpStack.selectedToggleProperty().removeListener(toggleIpStackGroupHandler)

        // Refresh the reachability of the server list
        serverListService.refreshServerListReachability()

        // Filter box only visible if automatic selection is disabled
        ui.paneFilter.parent.visibleProperty().unbind()
        // Unbinding first lets prepare() run again on reinit without binding an already bound
        // property.
        ui.paneFilter.parent.visibleProperty().bind(ui.toggleAutoselectOn.selectedProperty().not())

        // Select previously selected options
        val prefAuto = appSettings.useAutomaticServerSelection
        if (prefAuto != null) {
            ui.toggleAutoselectOn.isSelected = prefAuto
            ui.toggleAutoselectOff.isSelected = !prefAuto
            ui.serverListView.isDisable = prefAuto
        } else {
            ui.toggleAutoselectOn.isSelected = true
            ui.serverListView.isDisable = true
            appSettings.useAutomaticServerSelection = true
        }

        //Preset the selected server label
        ui.selectedServerLabel.text = appSettings.selectedServer?.name ?: ""

        // Unsubscribe and subscribe changing automatic selection
        autoSelectServerSub?.unsubscribe()
        // Clicking the active toggle deselects it, and the old one is selected again. Switching to
        // automatic disables the list. Switching to manual enables it and tries to select a
        // default server, blocking the JavaFX thread. If that throws, it falls back to index 0.
        // Either path ends with one save.
        autoSelectServerSub = ui.toggleGroupAutoselect.selectedToggleProperty().subscribeCompat { oldValue, newValue ->

            if (newValue == null) { // If the toggle button is deselected, reset to the old value
                ui.toggleGroupAutoselect.selectToggle(oldValue)
                return@subscribeCompat
            } else {
                preventRedundantSettingsSave = true
                // If the Automatic Selection Toggle is active, disable the server selection list,
                // or enable it if that is not the case.
                if (newValue == ui.toggleAutoselectOn) {
                    ui.serverListView.isDisable = true

                    appSettings.useAutomaticServerSelection = true
                } else {

                    ui.serverListView.isDisable = false

                    try {
                        runBlocking(exceptionHandler(logger)) {
                            this@ReferenceSystemCardController.selectDefaultServer()
                        }
                    } catch (e: Exception) {
                        logger.warn("Couldn't set default server, selecting first in the list: ${e.message}")
                        ui.serverListView.selectionModel.select(0)
                    }


                    appSettings.useAutomaticServerSelection = false
                }
            }
            preventRedundantSettingsSave = false
            settings.saveServerSelection()
            logger.traceLog {"Server selection settings updated: automatic=${appSettings.useAutomaticServerSelection}, filter=${appSettings.serverType}, selected=${appSettings.selectedServer?.name}"}
        }

        // Server Selection in List
        selectedServerSub?.unsubscribe()
        // For each change the first added item becomes the stored server and the label text;
        // returning from the lambda when the flag is set also skips any later changes in the same
        // event.
        selectedServerSub = ui.serverListView.selectionModel.selectedItems.subscribeCompat {
            while (it.next()) {
                it.addedSubList?.let { server ->
                    (server.firstOrNull() as HSIServer?)?.also { httpServer ->
                        updateSelectedServer(httpServer)
                        appSettings.selectedServer = httpServer
                        if (preventRedundantSettingsSave) {
                            return@subscribeCompat
                        }
                        settings.saveServerSelection()
                        logger.traceLog {"Server selection settings updated: automatic=${appSettings.useAutomaticServerSelection}, filter=${appSettings.serverType}, selected=${appSettings.selectedServer?.name}"}
                    }
                }
            }
        }

        // Change the server filter ...
        if (appSettings.serverType == null) {
            appSettings.serverType = ServerToggle.ALL
        }
        val serverToggle = appSettings.serverType

        // Fill the list initially ...
        if (ServerListService.latestServerList != null && appSettings.selectedServer != null) {
            val selectedServer = appSettings.selectedServer
            val prevServer = ServerListService.latestServerList?.findServer(selectedServer?.hostname, selectedServer?.port ?: 0, selectedServer?.testPorts)

            ui.serverStack.children.remove(ui.waitingBox)
            ui.serverGrid.opacity = 1.0
            ui.serverGrid.isDisable = false

            sortedList = SortedList(FXCollections.observableArrayList((ServerListService.latestServerList)?.serverList))
            sortedList?.comparator = Comparator.comparing { server: HSIServer -> server.name }
            filteredList = FilteredList(sortedList)

            serverToggle.selectServerToggle()
            
            ui.serverListView.items = filteredList

            with(ui.serverListView.selectionModel) {
                select(null)
                prevServer?.let { select(it) } ?: select(0)
            }
            ui.selectedServerLabel.text = prevServer?.name ?: ""
        } else {
            // Without a cached list or stored server, loading runs asynchronously on the JavaFX
            // thread, and failures go to the logged exception handler.
            CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
                this@ReferenceSystemCardController.loadServerList(serverToggle)
            }
        }

        // Attached only after all selection done by prepare(), so only later user changes to the
        // filter are handled and saved.
        ui.toggleGroupIpStack.selectedToggleProperty().addListener(toggleIpStackGroupHandler)
    }

    /**
     * Maps a stored filter to its toggle and predicate without touching settings; null falls
     * through to the same result as ALL. The predicates repeat those in
     * handleToggleIpStackGroupChanges, so both places must change together. With no filteredList
     * yet, only the toggle is selected.
     */
    internal fun ServerToggle?.selectServerToggle() {
        when (this) {
            ServerToggle.DEFAULT -> {
                ui.toggleGroupIpStack.selectToggle(ui.ipStackDefault)
                filteredList?.setPredicate { server -> server.isDefault() }
            }

            ServerToggle.IPv4 -> {
                ui.toggleGroupIpStack.selectToggle(ui.ipStackIPv4)
                filteredList?.setPredicate { server ->
                    val ipFilter = server.isIpv4() && !server.isIpv6()
                    (ipFilter && !server.name.lowercase().contains("firewall"))
                }
            }

            ServerToggle.IPv6 -> {
                ui.toggleGroupIpStack.selectToggle(ui.ipStackIPv6)
                filteredList?.setPredicate { server ->
                    val ipFilter = !server.isIpv4() && server.isIpv6()
                    (ipFilter && !server.name.lowercase().contains("firewall"))
                }
            }

            ServerToggle.DUAL -> {
                ui.toggleGroupIpStack.selectToggle(ui.ipStackDual)
                filteredList?.setPredicate { server ->
                    val ipFilter = server.isIpv4() && server.isIpv6()
                    ipFilter
                }
            }

            ServerToggle.FIREWALL -> {
                ui.toggleGroupIpStack.selectToggle(ui.ipStackFirewall)
                filteredList?.setPredicate { server ->
                    val firewall = server.name.lowercase().contains("firewall")
                    firewall
                }
            }

            ServerToggle.SPECIAL -> {
                ui.toggleGroupIpStack.selectToggle(ui.ipStackSpecial)
                filteredList?.setPredicate {
                    false
                }
            }

            ServerToggle.ALL -> {
                ui.toggleGroupIpStack.selectToggle(ui.ipStackAll)
                filteredList?.setPredicate {
                    true
                }
            }

            else -> {
                ui.toggleGroupIpStack.selectToggle(ui.ipStackAll)
                filteredList?.setPredicate {
                    true
                }
            }
        }

    }
}
