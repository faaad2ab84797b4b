/*
 * Shows the program's 2.4 GHz help dialog in a window whose Esc key pops the last dialog. It
 * checks that Esc leaves the dialog open and that its Close button ends show with true. start sets
 * a temporary home, shows the window with the key handler registered and starts Koin with a plain
 * BaseResource, the TextFlowService and an OverlayDialog bound to the overlay. show blocks the FX
 * thread until the dialog closes, so the test queues its checks with runLater before calling it,
 * and they run while the dialog is up.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.res.BaseResource
import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.keys.DefaultKeyCombinations
import ch.dorlavo.library.desktop.core.ui.keys.registerKeyCombinationHandler
import ch.dorlavo.library.desktop.core.ui.text.TextFlowService
import ch.dorlavo.uxtest.all
import ch.dorlavo.uxtest.onFx
import ch.dorlavo.uxtest.showWindow
import ch.dorlavo.uxtest.ui.pages.wifi.HelpDialogs
import java.nio.file.Files
import javafx.application.Platform
import javafx.event.Event
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.Text
import javafx.stage.Stage
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * The desktop core stand-in's UI part under the program's own dialogs: a help card built over the
 * window's overlay, kept open on Esc, its Close button ending the dialog with a result.
 */
class DesktopCoreUiTest {
    companion object {
        private lateinit var overlay: StackPane
        private lateinit var stage: Stage

        @JvmStatic
        @BeforeAll
        fun start() {
            System.setProperty("user.home", Files.createTempDirectory("ui-home").toString())
            overlay = StackPane(VBox())
            stage = showWindow(overlay, 800.0, 600.0) {
                registerKeyCombinationHandler(DefaultKeyCombinations.escape___Pop_Last_Dialog)
            }
            startKoin {
                modules(module {
                    single<Resource> { BaseResource() }
                    single { TextFlowService.getInstance() }
                    // A factory, so each request gets a new OverlayDialog over the same overlay.
                    factory { OverlayDialog(overlay) }
                })
            }
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            stopKoin()
            onFx { stage.close() }
        }
    }

    @Test
    fun `help card is shown over the overlay, stays on Esc, and its Close button ends the dialog with true`() {
        var title: String? = null
        var texts: List<String> = emptyList()
        // onFx hands back what show returns, which comes only after the dialog has closed.
        val result = onFx {
            // Runs while show waits for the dialog to close.
            Platform.runLater {
                val nodes = overlay.all()
                // The title is the first label carrying the card-title style class.
                title = nodes.filterIsInstance<Label>().firstOrNull { it.styleClass.contains("card-title") }?.text
                texts = nodes.filterIsInstance<Text>().map { it.text }
                // a help dialog may not be popped: Esc leaves it open
                Event.fireEvent(overlay, KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false))
                // Checked right after Esc, so a pop would show up here as no dialog open.
                assertTrue(OverlayDialog.areDialogOpen)
                // Firing Close lets show return, which completes the outer onFx.
                nodes.filterIsInstance<Button>().single { it.text == "Close" }.fire()
            }
            HelpDialogs().show2GHzHelp(false)
        }
        assertEquals(true, result)
        assertEquals("Help: 2.4 GHz", title)
        assertTrue(texts.any { it.startsWith("The speed of a Wi-Fi network is shared") }, "text flow from the bundle")
        // the dialog layer is gone once it is closed (the fade has finished)
        Thread.sleep(300)
        // Only the base VBox remains in the overlay once the dialog layer has been removed.
        assertEquals(1, onFx { overlay.children.size })
        assertFalse(OverlayDialog.areDialogOpen)
    }
}
