/*
 * Drives the program's first start end to end: a fresh home from localHome, the Koin modules from
 * appModules, then the preloader window with its agreement, then the root UI. The test thread
 * blocks on onFx and waitFor while the FX thread renders. stopKoin in the finally clears the
 * container so later test classes can start their own.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.performanceapplet.fx.db.jdbc.ConnectionManager
import ch.dorlavo.uxtest.db.DBQueries
import ch.dorlavo.uxtest.koin.appModules
import ch.dorlavo.uxtest.koin.getKoinInstance
import ch.dorlavo.uxtest.koin.initKoinDI
import ch.dorlavo.uxtest.koin.stopKoin
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppReady
import ch.dorlavo.uxtest.services.SettingsService
import ch.dorlavo.uxtest.ui.UIType
import ch.dorlavo.uxtest.ui.root.Root
import javafx.concurrent.Worker
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.Labeled
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.web.WebView
import javafx.stage.Stage
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * The start as the program joins it: its own Koin modules, the preloader's user agreement on a fresh user folder,
 * then the root UI as App builds it, with a key handler of the root controller.
 */
class StartTest {
    @Test
    fun `fresh user folder - agreement first, accepting it leads to the main window's root UI`() {
        // localHome runs first so every file the services open lies in the fresh folder.
        localHome("start-home")
        startFx()
        initKoinDI(*appModules)
        try {
            agreementThenRoot()
        } finally {
            stopKoin()
        }
    }

    private fun agreementThenRoot() {
        val settings = getKoinInstance<SettingsService>()
        // As Main does before the launch: the first read of the settings opens and migrates the databases.
        Theming.setTheme(settings.selectedTheme)
        val appReady = getKoinInstance<AppReady>()

        // The preloader is started on the FX thread as a launcher would start it; accept and
        // reject are then found by their style classes, and each class must match exactly one
        // button.
        val stage = onFx { Stage().also { AppPreloader().start(it); it.show() } }
        val accept = onFx { stage.scene.root.lookupAll(".primary").filterIsInstance<Button>().single() }
        val reject = onFx { stage.scene.root.lookupAll(".secondary").filterIsInstance<Button>().single() }
        // Nothing behind the agreement has started, and accepting needs the text read to its end.
        assertFalse(settings.isAgreementAccepted)
        // Each read of isDisabled is its own hop to the FX thread, where control state is read.
        assertTrue(onFx { accept.isDisabled } && onFx { !reject.isDisabled })
        // The one-second pause shows that the settings stay unread while the agreement is open,
        // and not only that they are unread yet.
        Thread.sleep(1000)
        assertFalse(appReady.hasReadSettings)
        val webView = onFx { stage.scene.root.lookupAll(".web-view").filterIsInstance<WebView>().single() }
        waitFor("the agreement text", 20) { webView.engine.loadWorker.state == Worker.State.SUCCEEDED }
        // Scrolling the loaded page to its bottom by script is what enables accept; the wait for
        // SUCCEEDED above makes sure the body exists first.
        onFx { webView.engine.executeScript("window.scrollTo(0, document.body.scrollHeight)") }
        waitFor("accept to be enabled", 10) { !accept.isDisabled }
        onFx { accept.fire() }
        // Firing accept stores the acceptance at once, while the preloader's remaining work is
        // waited on below for up to 60 s.
        assertTrue(settings.isAgreementAccepted)
        waitFor("the preloader", 60) { appReady.isPreloaderReady }
        assertTrue(appReady.hasReadSettings)
        // The database migrations failed on more than 5 starts, and the prompt was never silenced.
        DBQueries.increaseFailureCounter(ConnectionManager.getPreferencesDataSource(), reset = true)
        // Resetting to zero and then increasing six times makes the count 6, one above the limit
        // of 5 named above.
        repeat(6) { DBQueries.increaseFailureCounter(ConnectionManager.getPreferencesDataSource()) }

        // The main window's content as App.internalStart builds it; Ctrl+Alt+E shows the empty page.
        val appData = getKoinInstance<AppData>()
        val main = onFx { Stage().also { it.scene = Scene(Root(it).initAndBuild(), 1050.0, 650.0); it.show() } }
        assertEquals(UIType.PERFORMANCE, appData.currentUI)
        onFx {
            // The KeyEvent flags are shift false, control true, alt true and meta false, so this
            // is Ctrl+Alt+E fired at the root, where the controller's handler listens.
            main.scene.root.fireEvent(KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.E, false, true, true, false))
        }
        waitFor("the empty page", 5) { appData.currentUI == UIType.EMPTY }
        // 5 s after the start the recurring-issue prompt offers to send the logs; answering it resets the count.
        waitFor("the recurring-issue prompt", 10) { main.scene.root.lookupAll(".label").any { (it as Labeled).text == "Recurring problem" } }
        // Pressing No answers the prompt, and the count of 6 goes back to 0, as the next line
        // checks.
        onFx { main.scene.root.lookupAll(".button").filterIsInstance<Button>().first { it.text == "No" }.fire() }
        assertEquals(0L, settings.getDBMigrationIssueCount())
        // Both windows are closed so that the toolkit, which outlives this test, keeps no stage of
        // it.
        onFx { main.close(); stage.close() }
    }
}
