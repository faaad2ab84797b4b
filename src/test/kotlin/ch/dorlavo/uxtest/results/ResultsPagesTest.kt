/*
 * Drives the performance results page in a real JavaFX window. Results are stored, the page is
 * built on the FX thread, and controls are found by walking the scene graph from the overlay and
 * then fired. Each step waits with await until the page or the database shows the expected state.
 * The app-wide filter in AppData narrows the page and the delete dialog to each test's series and
 * is reset afterwards. The second test installs a SQLite trigger that aborts every delete, and
 * checks that the dialog reports the failure and that both results stay.
 */
package ch.dorlavo.uxtest.results

import ch.dorlavo.performanceapplet.fx.db.jdbc.ConnectionManager
import ch.dorlavo.uxtest.await
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.onFx
import ch.dorlavo.uxtest.results.StoredResults.performance
import ch.dorlavo.uxtest.results.StoredResults.store
import ch.dorlavo.uxtest.services.PerformanceDBService
import ch.dorlavo.uxtest.showWindow
import ch.dorlavo.uxtest.ui.pages.MeasurementResults
import ch.dorlavo.uxtest.ui.pages.results.FilterParameters
import ch.dorlavo.uxtest.ui.pages.results.delete.DeleteResultDialog
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Labeled
import javafx.scene.control.ListView
import javafx.scene.control.TextArea
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Stage
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.koin.mp.KoinPlatform

/**
 * The performance results page in a small window: a selected result opens as a dialog that steps to its
 * neighbours and saves a note; the delete dialog deletes the results it selects.
 */
class ResultsPagesTest {
    companion object {
        /**
         * The overlay wraps one VBox, which holds the page; AppData is given the overlay and the
         * stage before any page is built.
         */
        private lateinit var overlay: StackPane
        private lateinit var stage: Stage

        @JvmStatic
        @BeforeAll
        fun start() {
            ResultsEnvironment.start()
            overlay = StackPane(VBox())
            // At 700 by 900 pixels the window is narrow, which the test below relies on for a
            // selection to open as a dialog.
            stage = showWindow(overlay, 700.0, 900.0)
            KoinPlatform.getKoin().get<AppData>().apply { overlay = this@Companion.overlay; primaryStage = stage }
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            onFx { stage.close() }
            ResultsEnvironment.stop()
        }

        /**
         * Lists a node and all its descendants depth first, so controls in dialogs laid on the
         * overlay are found too.
         */
        private fun nodes(n: Node = overlay): List<Node> = listOf(n) + ((n as? Parent)?.childrenUnmodifiable?.flatMap { nodes(it) } ?: emptyList())
        /**
         * A node counts as shown only if it and each of its ancestors are visible, which keeps
         * hidden controls from matching.
         */
        private fun shown(n: Node) = generateSequence(n) { it.parent }.all { it.isVisible }
        private fun buttons() = nodes().filterIsInstance<Button>().filter(::shown)
        /**
         * Gives the shown title label's text, or null when no dialog with a title is open.
         */
        private fun title() = nodes().filterIsInstance<Labeled>().firstOrNull { it.id == "label-title" && shown(it) }?.text
    }

    private val koin get() = KoinPlatform.getKoin()

    @Test
    fun `a result opens in a dialog that steps to its neighbours and keeps a note, and the delete dialog deletes`() {
        store(performance(9601, 1), performance(9601, 2), performance(9601, 3))
        val appData = koin.get<AppData>()
        onFx { appData.filterPerformance = FilterParameters(series = mapOf(9601 to true)) }
        // The page is built on the FX thread and replaces whatever the VBox held.
        val page = onFx { MeasurementResults(MeasurementType.PERFORMANCE).also { (overlay.children[0] as VBox).children.setAll(it.initAndBuild()) } }
        await { page.resultList.items.size.takeIf { it == 3 } }

        // the window is narrow, so the selection opens as a dialog, whose arrows step through the list
        Platform.runLater { page.resultList.selectionModel.select(0) }
        assertEquals("Measurement 9601.3", await { title() })
        // The step arrow is the one shown floating action button that is not the filter button.
        fun arrow() = buttons().single { it.styleClass.contains("fab") && it.id != "filterFab" }
        onFx { arrow().fire() }
        assertEquals("Measurement 9601.2", await { title()?.takeIf { it.endsWith(".2") } })
        onFx { nodes().filterIsInstance<TextArea>().single(::shown).text = "cable swapped" }
        // The save button is told apart by its own style class and by its grandparent's card-icon
        // class.
        onFx { buttons().single { it.parent?.parent?.styleClass?.contains("card-icon") == true && it.styleClass.contains("menu-ltd-effect") }.fire() }
        // Waits until the note is stored, since the value is null before that.
        await { runBlocking { koin.get<PerformanceDBService>().getResult(9601, 2)!!.getString("userNotes") } }
        onFx { buttons().first { it.styleClass.contains("header") }.fire() }
        // Waits until no title is shown, meaning the dialog has closed.
        await { if (title() == null) true else null }

        // the delete dialog lists the results within the filter; all of them are selected and deleted
        Platform.runLater { DeleteResultDialog.show(MeasurementType.PERFORMANCE) }
        await { nodes().filterIsInstance<ListView<*>>().firstOrNull { it.id == "deleteResultList" }?.items?.size?.takeIf { it == 3 } }
        // Selects all listed results before asking to delete them.
        val selectAll = onFx { buttons().first { it.id == "checkbox-button" } }
        onFx { selectAll.fire() }
        onFx { buttons().first { it.id == "delete-button" }.fire() }
        // The confirmation's Delete button is the last shown button with that text.
        val delete = await { buttons().lastOrNull { it.text == "Delete" } }
        onFx { delete.fire() }
        // Waits until the database holds none of the series, then for the dialog's message with
        // the count.
        await { runBlocking { koin.get<PerformanceDBService>().countResults(FilterParameters(series = mapOf(9601 to true))) }?.takeIf { it == 0L } }
        await { nodes().filterIsInstance<Labeled>().firstOrNull { it.text == "3 results were deleted." } }
        onFx { buttons().first { it.id == "default-dialog.back-button" }.fire() }
        // Clears the filter, so the next test starts from the default.
        onFx { appData.filterPerformance = FilterParameters() }
    }

    @Test
    fun `a deletion the database refuses leaves the results and says none was deleted`() {
        store(performance(9602, 1), performance(9602, 2))
        // The trigger aborts every delete on the results table, so the dialog's transaction fails.
        val refuse = "CREATE TRIGGER refuse_delete BEFORE DELETE ON results BEGIN SELECT RAISE(ABORT, 'refused'); END"
        ConnectionManager.getResultsDataSource().connection.use { it.createStatement().execute(refuse) }
        try {
            onFx { koin.get<AppData>().filterPerformance = FilterParameters(series = mapOf(9602 to true)) }
            Platform.runLater { DeleteResultDialog.show(MeasurementType.PERFORMANCE) }
            await { nodes().filterIsInstance<ListView<*>>().firstOrNull { it.id == "deleteResultList" }?.items?.size?.takeIf { it == 2 } }
            onFx { buttons().first { it.id == "checkbox-button" }.fire() }
            onFx { buttons().first { it.id == "delete-button" }.fire() }
            val delete = await { buttons().lastOrNull { it.text == "Delete" } }
            onFx { delete.fire() }
            // the transaction is rolled back: the error dialog tells it, and both results stay
            await { nodes().filterIsInstance<Labeled>().firstOrNull { it.text == "No result was deleted" } }
            // Both results are still counted after the refused delete.
            assertEquals(2L, runBlocking { koin.get<PerformanceDBService>().countResults(FilterParameters(series = mapOf(9602 to true))) })
            onFx { buttons().last { it.text == "OK" }.fire() }
            onFx { buttons().first { it.id == "default-dialog.back-button" }.fire() }
        } finally {
            // The trigger is dropped in any case; otherwise the shared database would refuse every
            // later delete.
            ConnectionManager.getResultsDataSource().connection.use { it.createStatement().execute("DROP TRIGGER refuse_delete") }
            onFx { koin.get<AppData>().filterPerformance = FilterParameters() }
        }
    }
}
