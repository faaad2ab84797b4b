/*
 * Builds the Settings page in a shown window on a Koin context of the program's services and
 * SQLite databases, all in one temporary user home, so settings written in one start are read by
 * the next. startWithPage starts Koin, loads the settings and shows the page; stop disposes the
 * page and stops Koin. A test repeats that pair to act as a restart. answerDialog answers dialogs
 * by queuing the button press before it opens them. The tests cover stored card settings and
 * restoring defaults, help dialogs and database wizards, the refusal of inconsistent measurement
 * settings, and a listed server's port check.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.text.TextFlowService
import ch.dorlavo.library.desktop.core.util.VersionInfo
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.performanceapplet.fx.db.BufferBloatDAO
import ch.dorlavo.performanceapplet.fx.db.PerformanceDAO
import ch.dorlavo.performanceapplet.fx.db.definition.Tables
import ch.dorlavo.performanceapplet.fx.model.json.HSIServer
import ch.dorlavo.uxtest.all
import ch.dorlavo.uxtest.await
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.BufferBloatSettings
import ch.dorlavo.uxtest.onFx
import ch.dorlavo.uxtest.res.createResource
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.BufferBloatDBService
import ch.dorlavo.uxtest.services.ClientAddressInfoService
import ch.dorlavo.uxtest.services.InternalSettings
import ch.dorlavo.uxtest.services.PerformanceDBService
import ch.dorlavo.uxtest.services.Reachability
import ch.dorlavo.uxtest.services.ServerListService
import ch.dorlavo.uxtest.services.ServerSelectionService
import ch.dorlavo.uxtest.services.SettingsService
import ch.dorlavo.uxtest.showWindow
import ch.dorlavo.uxtest.sqliteDataSource
import ch.dorlavo.uxtest.ui.pages.settings.SettingsDialogs
import ch.dorlavo.uxtest.ui.pages.settings.SettingsHelper
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Stage
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import ly.count.sdk.java.Countly
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.mp.KoinPlatform.getKoin

/** The Settings page in a window on the program's services: its controls, page menu and dialogs. */
class SettingsPageTest {
    companion object {
        /**
         * One home for the whole class, so the database files in it keep what earlier starts
         * stored.
         */
        private val home = Files.createTempDirectory("settings-page-home")
        private lateinit var overlay: StackPane
        private lateinit var stage: Stage

        @JvmStatic
        @BeforeAll
        fun window() {
            // user.home is set before the first Koin start, which reads and writes below it.
            System.setProperty("user.home", home.toString())
            overlay = StackPane(VBox())
            stage = showWindow(overlay, 1200.0, 900.0)
        }

        @JvmStatic
        @AfterAll
        fun close() = onFx { stage.close() }

        /**
         * A data source on a file in home; the given DDL runs at each call.
         */
        private fun dataSource(file: String, vararg ddl: String) = sqliteDataSource(home, file, *ddl)

        /** Starts the program's objects on the databases in [home], loads the settings as the start does and shows the page. */
        private fun startWithPage(): Settings {
            startKoin {
                modules(module {
                    single { AppData().also { it.overlay = overlay } }
                    single { AppSettings() }
                    single { BufferBloatSettings.getInstance() }
                    single<Resource> { createResource(false, false) }
                    single<VersionInfoData> { VersionInfo(SettingsService::class, "/res/version.properties").data }
                    // Preferences go to settings.db, and results and their details to
                    // performance.db. Each data source first runs its create statements.
                    single { PerformanceDAO.createFromDataSource(
                        dataSource("settings.db", Tables.Preferences.SQL_CREATE),
                        dataSource("performance.db", Tables.Results.SQL_CREATE, Tables.ResultDetails.SQL_CREATE)) }
                    single { BufferBloatDAO.createFromDataSource(dataSource("bufferbloat.db", Tables.BufferBloatPreferences.SQL_CREATE)) }
                    single { SettingsService() }
                    single { PerformanceDBService() }
                    single { BufferBloatDBService() }
                    single { ServerListService() }
                    single { ServerSelectionService() }
                    single { ClientAddressInfoService() }
                    single { Reachability() }
                    single { SettingsDialogs() }
                    // factory: InternalSettings.getInstance() is asked again at each lookup.
                    factory { InternalSettings.getInstance() }
                    single { TextFlowService.getInstance() }
                    // A new dialog on the overlay for each lookup; answerDialog takes the
                    // overlay's last child as the dialog.
                    factory { OverlayDialog(overlay) }
                }, AnalyticsService.module)
            }
            // Measurement settings load before app settings. Then the page is built and put into
            // the overlay's VBox on the FX thread.
            getKoin().get<SettingsService>().run { loadMeasurementSettings(); loadAppSettings() }
            return Settings().also { page -> onFx { (overlay.children[0] as VBox).children.setAll(page.initAndBuild()) } }
        }

        /** Waits until the reference system card has its server list (the program loads it at the start). */
        private fun waitForServerList(page: Settings) =
            repeat(200) { if (onFx { page.referenceSystemCard!!.serverListView.items.isEmpty() }) Thread.sleep(100) }

        private fun stop(page: Settings) {
            // The page is disposed while its Koin objects still exist. Koin is then stopped, so
            // the next startKoin in startWithPage can start it again.
            onFx { page.dispose() }
            stopKoin()
        }

        /** Runs [open] on the FX thread and, once the dialog it opens is shown, fires its button [answer]; returns the dialog's texts. */
        private fun answerDialog(answer: String, open: () -> Unit): List<String> {
            val texts = CompletableFuture<List<String>>()
            onFx {
                // The press is queued with runLater inside the same FX task that then calls open,
                // so it runs after open has returned. The last overlay child counts as the dialog
                // only if it has the overlay-dialog style class.
                Platform.runLater {
                    val dialog = overlay.children.last().takeIf { "overlay-dialog" in it.styleClass }
                    // The texts are taken before the button fires. When no dialog is found, the
                    // list is empty and nothing is pressed.
                    texts.complete(dialog?.all()?.filterIsInstance<Label>()?.map { it.text } ?: emptyList())
                    dialog?.all()?.filterIsInstance<Button>()?.last { it.text == answer }?.fire()
                }
                open()
            }
            // Fails with a timeout after 10 seconds if the queued task never completed the texts.
            return texts.get(10, TimeUnit.SECONDS)
        }
    }

    @Test
    fun `card settings are stored, shown again after a restart and reset by restore defaults after asking`() {
        var page = startWithPage()
        // the first start makes the user id and reports the new user with it
        val userId = getKoin().get<AppSettings>().userId
        // Countly's recorded events must include a new-user start whose device id is the user id.
        assertTrue(Countly.instance().events.any { it.key == "app_start_new_user" && it.deviceId == userId.toString() })
        waitForServerList(page)
        val server = onFx {
            page.referenceSystemCard!!.toggleAutoselectOff.fire()
            // Index 1 needs at least two servers in the list. Automatic selection is turned off
            // first.
            page.referenceSystemCard!!.serverListView.selectionModel.select(1)
            page.referenceSystemCard!!.serverListView.selectionModel.selectedItem.name
        }
        // The series increase asks for confirmation, answered Yes; after the restart the card
        // shows series 2, measurement 0.
        answerDialog("Yes") { page.performanceNewSeriesCard!!.buttonIncrease.fire() }
        onFx {
            page.uiSettingsCard!!.changeThemeDark.fire()
            page.otherSettingsCard!!.locationSwitch.isSelected = false
            page.performanceMeasurementCard!!.comboBoxStreamsDown.value = 8
            page.bufferBloatMeasurementCard!!.comboBoxPingInterval.value = 500
            // a change of language redraws the cards' choices and keeps what was chosen
            getKoin().get<Resource>().apply { val shown = locale!!; setLocale(Locale.GERMAN); setLocale(shown) }
        }
        // The first stop and start act as a restart; every value set above must come back from the
        // databases.
        stop(page)

        page = startWithPage()
        waitForServerList(page)
        onFx {
            assertEquals(userId, getKoin().get<AppSettings>().userId)
            assertTrue(page.referenceSystemCard!!.toggleAutoselectOff.isSelected)
            // Both the list's selection and the label show the server chosen before the restart.
            assertEquals(server, page.referenceSystemCard!!.serverListView.selectionModel.selectedItem.name)
            assertEquals(server, page.referenceSystemCard!!.selectedServerLabel.text)
            assertEquals("2 (measurement 0)", page.performanceNewSeriesCard!!.labelSeriesCurrentValue.text)
            assertTrue(page.uiSettingsCard!!.changeThemeDark.isSelected)
            assertFalse(page.otherSettingsCard!!.locationSwitch.isSelected)
            assertEquals(8, page.performanceMeasurementCard!!.comboBoxStreamsDown.value)
            assertEquals(500, page.bufferBloatMeasurementCard!!.comboBoxPingInterval.value)
        }
        // The same menu item is fired twice, and each time it opens a new confirmation.
        val defaults = page.getMenuItems().first { it.text == "Default settings" }
        // declining keeps everything
        answerDialog("Cancel") { defaults.fire() }
        // Cancel leaves the dark theme in place.
        assertEquals(Theming.Theme.DARK, getKoin().get<SettingsService>().selectedTheme)
        val asked = answerDialog("Apply") { defaults.fire() }
        // The confirmation's labels include its title.
        assertTrue(asked.contains("Restore default settings"), "$asked")
        stop(page)

        // Third start: the defaults must have been written, since they are read back here from the
        // databases.
        page = startWithPage()
        val settings = getKoin().get<SettingsService>()
        assertEquals(Theming.Theme.SYSTEM, settings.selectedTheme)
        assertTrue(settings.useLocation)
        assertEquals(true, getKoin().get<AppSettings>().useAutomaticServerSelection)
        // AppSettings holds streamsDown as a Long, while the combo box holds an Int.
        assertEquals(4L, getKoin().get<AppSettings>().streamsDown)
        assertEquals(200L, getKoin().get<BufferBloatSettings>().pingInterval)
        onFx { assertEquals(4, page.performanceMeasurementCard!!.comboBoxStreamsDown.value) }
        stop(page)
    }

    @Test
    fun `help dialogs and the database wizards open, and incomplete measurement settings keep the user on the page`() {
        val page = startWithPage()
        waitForServerList(page)
        for (entry in listOf("Export data", "Import data")) {
            // Each wizard opens in an overlay dialog whose labels include its menu entry's text,
            // and Close dismisses it.
            val wizard = answerDialog("Close") { page.getMenuItems().first { it.text == entry }.fire() }
            assertTrue(entry in wizard, "$wizard")
        }
        // A card's help button is the graphic of its card pane's icon.
        val help = answerDialog("Close") { (page.referenceSystemCard!!.cardPane.icon.graphic as Button).fire() }
        assertTrue("Reference system" in help, "$help")
        assertTrue(answerDialog("Close") { (page.performanceMeasurementCard!!.cardPane.icon.graphic as Button).fire() }.isNotEmpty())
        onFx {
            page.performanceMeasurementCard!!.apply {
                toggleMultiCustom.fire()
                // an interval longer than the duration is refused
                tfMultiDuration.text = "2"
                tfMultiInterval.text = "5"
            }
            // onChangePage returns false to keep the user on the page. It runs in the same FX task
            // right after the fields change.
            assertFalse(page.onChangePage())
        }
        stop(page)
    }

    @Test
    fun `a listed server's test ports are checked apart from its web port`() {
        val page = startWithPage()
        // A socket listening on a free loopback port, with a backlog of 50, closed by use after
        // the check.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { testPort ->
            // one of the test ports answers, whatever the web port 80 of this machine does
            val server = HSIServer().apply { name = "local"; hostname = "127.0.0.1"; testPorts = "${testPort.localPort}"; testPortsTls = testPorts }
            // The list uses the settings page's server cell factory, whose cells show the port
            // check's answer as a label's tooltip.
            val list = onFx { ListView(FXCollections.observableArrayList(server)).apply { cellFactory = SettingsHelper.HSIServerCellFactory() } }
            onFx { (overlay.children[0] as VBox).children.setAll(list) }
            val resource = getKoin().get<Resource>()
            // The ok and nok texts with the server name filled in. The awaited tooltip must be one
            // of them, and then must be the ok one.
            val ports = listOf("ok", "nok").map { resource.getSafeString("settings.serverList.reachability.refSystemPorts.$it").format("local") }
            val checked = await("the ports check") { list.all().filterIsInstance<Label>().mapNotNull { it.tooltip?.text }.firstOrNull { it in ports } }
            assertEquals(ports[0], checked)
        }
        stop(page)
    }
}
