/*
 * Drives two pages in a real JavaFX window, on a Koin container built once for the whole class.
 * The first test loads this machine's interface data into the network information page and checks
 * the grid and the copy button. The second checks the Wi-Fi page's empty state, then passes a
 * hand-built set of networks to the Wi-Fi environment dialog and reads the chart's points back.
 * start must run before any test, because the pages take their services from the container and put
 * dialogs on the shared overlay. Each test replaces the content of the overlay's first VBox, so
 * the tests share a window but not a page.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.text.TextFlowService
import ch.dorlavo.library.desktop.core.util.VersionInfo
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.uxtest.all
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.BssidInfo
import ch.dorlavo.uxtest.model.IfaceInformation
import ch.dorlavo.uxtest.model.NetworkInformation
import ch.dorlavo.uxtest.model.WifiInfo
import ch.dorlavo.uxtest.onFx
import ch.dorlavo.uxtest.res.createResource
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.ClientAddressInfoService
import ch.dorlavo.uxtest.services.NetworkInfoService
import ch.dorlavo.uxtest.showWindow
import ch.dorlavo.uxtest.ui.pages.wifi.WifiEnvironmentDialog
import ch.dorlavo.uxtest.waitFor
import java.net.NetworkInterface
import java.nio.file.Files
import javafx.scene.chart.LineChart
import javafx.scene.control.Label
import javafx.scene.input.Clipboard
import javafx.scene.layout.GridPane
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Stage
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.mp.KoinPlatform.getKoin

/** The network information and Wi-Fi environment pages on this machine, and the Wi-Fi chart on given networks. */
class NetworkPagesTest {
    companion object {
        private lateinit var overlay: StackPane
        private lateinit var stage: Stage

        @JvmStatic
        @BeforeAll
        fun start() {
            // Set before any of the program's objects exist, so code that reads user.home
            // afterwards gets a fresh temp folder and not the real profile.
            System.setProperty("user.home", Files.createTempDirectory("network-home").toString())
            // The VBox holds the page under test, and dialogs are stacked above it on the overlay,
            // which is why the tests look for dialogs at overlay.children.last().
            overlay = StackPane(VBox())
            stage = showWindow(overlay, 1200.0, 900.0)
            startKoin {
                modules(module {
                    // AppData gets the same overlay, so dialogs the program opens appear in this
                    // window.
                    single { AppData().also { it.overlay = overlay } }
                    single { AppSettings() }
                    single<Resource> { createResource(false, false) }
                    single<VersionInfoData> { VersionInfo(NetworkInfoService::class, "/res/version.properties").data }
                    single { NetworkInfoService() }
                    single { ClientAddressInfoService() }
                    single { TextFlowService.getInstance() }
                    // Every request makes a new dialog. With no parameters the second argument is
                    // true; otherwise it is the first parameter passed.
                    factory { p -> OverlayDialog(overlay, if (p.isEmpty()) true else p.get()) }
                }, AnalyticsService.module)
            }
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            // The container stops first. Closing the stage must happen on the FX thread, hence
            // onFx.
            stopKoin()
            onFx { stage.close() }
        }
    }

    @Test
    fun `network information page shows this machine's interface as the service gathers it, and copies it`() {
        val page = NetworkInformation()
        // The page's built node replaces whatever an earlier test left in the VBox.
        onFx { (overlay.children[0] as VBox).children.setAll(page.initAndBuild()) }
        // The copy button is waited for before the grid is read, so the grid is not read before
        // the page has filled it.
        waitFor("the network information", 60) { page.copy.isVisible }
        val rows = onFx {
            // Labels are grouped by grid row, and only rows with exactly two labels are kept, read
            // as name then value. For example, a row holding "Interface" and "eth0" becomes the
            // entry Interface to eth0. Rows with one or three labels are dropped.
            page.fieldContentGrid.children.filterIsInstance<Label>().groupBy { GridPane.getRowIndex(it) }
                .values.filter { it.size == 2 }.associate { it[0].text to it[1].text }
        }
        // The shown name only has to be one the JVM also lists, so the check holds on any machine
        // without knowing its interface names.
        val interfaces = NetworkInterface.networkInterfaces().map { it.name }.toList()
        assertTrue(rows["Interface"] in interfaces, "$rows")
        // Only the key is checked, because its value differs from machine to machine.
        assertTrue("connectionType" in rows.keys)
        onFx { page.copy.fire() }
        // The clipboard text must contain the same interface line the grid showed, in the form
        // "Interface: name".
        assertTrue(onFx { Clipboard.getSystemClipboard().string }.contains("Interface: ${rows["Interface"]}"))
    }

    @Test
    fun `Wi-Fi page shows its empty state here, and the chart draws the networks it is given`() {
        val page = WifiEnvironment()
        onFx { (overlay.children[0] as VBox).children.setAll(page.initAndBuild()) }
        // this machine has no Wi-Fi hardware
        waitFor("the Wi-Fi state", 60) { page.statusLabel.isVisible }
        // The empty-state text is compared as it stands.
        assertEquals("No Wi-Fi networks were found.", onFx { page.statusLabel.text })

        // Every entry gets the same standard and two nulls; only signal, channel, width and
        // frequency differ.
        fun bssid(mac: String, signal: String, channel: String, width: String, mhz: String, connected: Boolean) =
            BssidInfo(mac, signal, "802.11ac", channel, width, mhz, null, null, connected)
        // Shaped like a stored result: one wlan interface and two SSIDs. home has one BSSID at 2.4
        // GHz (channel 6) and one at 5 GHz (channel 36); neighbour has one at 2.4 GHz.
        val networks = NetworkInformation(null, null, "WLAN", refSystemAddress = null, refSystemMaxSpeedBps = null, ready = true,
            externalHostName = null, osAccess = true, ispDomains = null,
            interfaceInformation = IfaceInformation(wlanInterfaceName = "wlan0", pciId = null, manufacturer = null, vpn = null,
                keyValues = null, networkLimitations = null, networkInformation = null, wifiInformation = listOf(
                    WifiInfo("home", listOf(bssid("aa:bb:cc:00:00:01", "80", "6", "40 MHz", "2437 MHz", true),
                        bssid("aa:bb:cc:00:00:02", "60", "36", "80", "5180", false))),
                    WifiInfo("neighbour", listOf(bssid("aa:bb:cc:00:00:03", "30", "11", "20", "2462", false))))))
        // as a result's details show a stored Wi-Fi environment
        onFx { WifiEnvironmentDialog.showWifiEnvironmentData(getKoin().get(), networks) }
        // The dialog is the overlay's last child, and all() walks every node inside it. There may
        // be more than one chart, so the next step keeps the one that is shown.
        val charts = onFx { overlay.children.last().all().filterIsInstance<LineChart<Number, Number>>() }
        // single fails unless exactly one chart has a visible parent. Each series becomes its
        // name's first line plus x,y pairs. Worked example: channel 6 at 40 MHz spans 20 MHz each
        // side, which is 4 channels of 5 MHz, so the top runs from 2 to 10 and drops to 0 at 0.2
        // outside. The 5 GHz BSSID of home does not appear on this chart.
        val shown = onFx { charts.single { it.parent.isVisible }.data.map { s -> s.name.lines().first() to s.data.map { it.xValue.toDouble() to it.yValue?.toDouble() } } }
        // the 2.4 GHz chart: channel 6 over 40 MHz and channel 11 over 20 MHz, each a trapezoid at its signal
        assertEquals(listOf(
            "home" to listOf(1.8 to 0.0, 2.0 to 80.0, 6.0 to 80.0, 10.0 to 80.0, 10.2 to 0.0),
            "neighbour" to listOf(8.8 to 0.0, 9.0 to 30.0, 11.0 to 30.0, 13.0 to 30.0, 13.2 to 0.0)), shown)
        // Closes the dialog, so only the page is left on the overlay.
        onFx { overlay.children.last().all().filterIsInstance<javafx.scene.control.Button>().first { it.text == "Close" }.fire() }
    }
}
