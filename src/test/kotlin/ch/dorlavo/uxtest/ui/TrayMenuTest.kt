/*
 * Opens the tray menu the way the tray icon does, on a fresh home with the program's full Koin
 * modules, and drives its pages by button text. withTrayMenu starts FX and Koin, sets the theme
 * from SettingsService and shows an owner stage. It then shows a transparent stage holding the
 * menu with the default stylesheets and hands the menu's pane to the test. In finally it stops
 * Koin and closes every stage it opened. The tests check that the results page's entries lie
 * inside the page area and that Result list switches the main window to the performance results.
 * They also check that the bufferbloat single measurement starts one run rather than a series.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.util.Constants
import ch.dorlavo.uxtest.all
import ch.dorlavo.uxtest.await
import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.bufferbloat.BufferBloatService
import ch.dorlavo.uxtest.koin.appModules
import ch.dorlavo.uxtest.koin.getKoinInstance
import ch.dorlavo.uxtest.koin.initKoinDI
import ch.dorlavo.uxtest.koin.stopKoin
import ch.dorlavo.uxtest.localHome
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.onFx
import ch.dorlavo.uxtest.services.SettingsService
import ch.dorlavo.uxtest.startFx
import ch.dorlavo.uxtest.utils.CSS
import ch.dorlavo.uxtest.waitFor
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.layout.StackPane
import javafx.stage.Stage
import javafx.stage.StageStyle
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The tray menu as the tray icon opens it: its pages, an entry that opens a page of the main window, and a start entry. */
class TrayMenuTest {
    /**
     * Takes the first button with that text anywhere under the node, and throws if there is none.
     */
    private fun Node.button(text: String) = all().filterIsInstance<Button>().first { it.text == text }

    /** Opens the tray menu on a fresh home as TrayMenuHelper does from the tray icon, and hands its pane to [use]. */
    private fun withTrayMenu(use: (StackPane) -> Unit) {
        localHome("tray-home")
        startFx()
        initKoinDI(*appModules)
        // Every stage opened is collected so finally can close it even when the test fails.
        val stages = mutableListOf<Stage>()
        try {
            Theming.setTheme(getKoinInstance<SettingsService>().selectedTheme)
            val primary = onFx { Stage().apply { scene = Scene(StackPane(), 400.0, 300.0); show() }.also { stages += it } }
            // as TrayMenuHelper opens it from the tray icon
            val stack = onFx {
                StackPane().also { stack ->
                    stack.children += TrayMenu(primary).initAndBuild(stack)
                    // Adds the core and program stylesheets, so the menu is laid out with its real
                    // styles.
                    val scene = Scene(stack).apply { stylesheets += (Constants.CSS_RESOURCES + CSS.DEFAULT_RESOURCES).map { it.toExternalForm() } }
                    Stage(StageStyle.TRANSPARENT).apply { initOwner(primary); this.scene = scene; show() }.also { stages += it }
                }
            }
            use(stack)
        } finally {
            stopKoin()
            onFx { stages.forEach { it.close() } }
        }
    }

    @Test
    fun `results page of the tray menu shows all its entries and opens the result list in the main window`() = withTrayMenu { stack ->
        onFx { stack.button("Results").fire() }
        // Gives the page change time to finish before any bounds are read.
        Thread.sleep(500)
        // the page is taller than the first one; its first and last entries are inside the menu's clipped page area
        val (inside, firstY, lastY) = onFx {
            val back = stack.button("Back")
            // Two levels up from Back is the menu's page area, whose scene bounds are the visible
            // region.
            val pages = back.parent.parent
            Triple(pages.localToScene(pages.layoutBounds), back.localToScene(back.layoutBounds).minY,
                stack.button("Public statistics").let { it.localToScene(it.layoutBounds).maxY })
        }
        // The top of Back and the bottom of Public statistics must both lie inside that region.
        assertTrue(firstY >= inside.minY && lastY <= inside.maxY, "entries from $firstY to $lastY in $inside")
        onFx { stack.button("Result list").fire() }
        // Result list switches the main window's UI, which shows up in AppData.currentUI.
        assertEquals(UIType.PERFORMANCE_RESULTS, getKoinInstance<AppData>().currentUI)
    }

    @Test
    fun `bufferbloat single measurement entry starts one run, not a series`() = withTrayMenu { stack ->
        val bufferBloat = getKoinInstance<BufferBloatService>()
        onFx { stack.button("Measurements").fire() }
        Thread.sleep(500)
        // the second "Single measurement" entry is the bufferbloat one, under the performance entries
        onFx { stack.all().filterIsInstance<Button>().last { it.text == "Single measurement" }.fire() }
        // a series publishes its first loop's state at SETUP already flagged as a series
        val state = await("a started bufferbloat run") { bufferBloat.state?.takeIf { it.currentPhase != BufferBloatPhase.NOT_STARTED } }
        assertFalse(state.isMultiMeasurement)
        bufferBloat.abort(false)
        // Waits for the state to return to null, so no run is left going when Koin stops.
        waitFor("the aborted run to end") { bufferBloat.state == null }
    }
}
