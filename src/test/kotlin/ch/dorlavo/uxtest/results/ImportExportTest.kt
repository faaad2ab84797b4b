/*
 * Exports the program's databases through ImportExportService, imports them again and drives the
 * import wizard, on an environment that ResultsEnvironment starts once for the class. The main
 * test stores three performance and three buffer bloat results and a user id, then exports them.
 * It changes the databases and imports the same file with each ImportStrategy, checking after each
 * import the counts, single results, the UserId preference and the next series id. The wizard test
 * steps through the wizard by firing its navigation buttons, and uses pick to stand in for the
 * file and folder dialogs. The last test checks the errors validate gives for files that are not
 * exports.
 */
package ch.dorlavo.uxtest.results

import ch.dorlavo.library.desktop.core.ui.wizard.Wizard
import ch.dorlavo.library.desktop.core.ui.wizard.WizardPages
import ch.dorlavo.performanceapplet.fx.db.PerformanceDAO
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.results.StoredResults.bufferBloat
import ch.dorlavo.uxtest.results.StoredResults.performance
import ch.dorlavo.uxtest.results.StoredResults.store
import ch.dorlavo.uxtest.services.BufferBloatDBService
import ch.dorlavo.uxtest.services.ImportExportService
import ch.dorlavo.uxtest.services.ImportStrategy
import ch.dorlavo.uxtest.services.InvalidFile
import ch.dorlavo.uxtest.services.MissingMetadata
import ch.dorlavo.uxtest.onFx
import ch.dorlavo.uxtest.pick
import ch.dorlavo.uxtest.services.PerformanceDBService
import ch.dorlavo.uxtest.showWindow
import ch.dorlavo.uxtest.ui.export.ExportInfo
import ch.dorlavo.uxtest.ui.export.ExportResult
import ch.dorlavo.uxtest.ui.export.ExportWizardPages
import ch.dorlavo.uxtest.ui.export.ImportFile
import ch.dorlavo.uxtest.ui.export.ImportWizardPages
import ch.dorlavo.uxtest.waitFor
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import javafx.scene.control.Button
import javafx.scene.layout.StackPane
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.mp.KoinPlatform

/**
 * The database export and import of the settings page's wizards: the three databases are packed into a .uxe file
 * and imported with each strategy into a database that already holds some of the same results.
 */
class ImportExportTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() = ResultsEnvironment.start()

        @JvmStatic
        @AfterAll
        fun stop() = ResultsEnvironment.stop()
    }

    /**
     * Each of these getters looks up Koin at every access, so it resolves against whatever context
     * ResultsEnvironment has started when the test body runs.
     */
    private val koin get() = KoinPlatform.getKoin()
    private val performanceDb get() = koin.get<PerformanceDBService>()
    private val bufferBloatDb get() = koin.get<BufferBloatDBService>()
    private val dao get() = koin.get<PerformanceDAO>()
    private val service = ImportExportService()

    /**
     * Both counts as a pair, so one assertEquals compares both databases. The !! turns a null
     * count into a failure.
     */
    private fun counts() = runBlocking { performanceDb.countResults(all = true)!! to bufferBloatDb.countResults(all = true)!! }

    /**
     * The stored performance result for this series and test number, or null when there is none.
     */
    private fun findPerformance(series: Long, test: Long) = runBlocking { performanceDb.getResult(series, test) }

    /** Removes one exported result of each kind, so the database holds only some of the exported ones. */
    private fun dropOneOfEach() = runBlocking {
        // Each delete must report exactly one removed row. The database ids are found through
        // series 9301 and 9302, test 3, which are the last results the main test stored.
        assertEquals(1, performanceDb.deleteResults(listOf(findPerformance(9301, 3)!!.getLong("id"))))
        assertEquals(1, bufferBloatDb.deleteResults(listOf(bufferBloatDb.getResult(9302, 3)!!.id!!)))
        // A user id other than the exported 555, so each import shows whether it keeps the current
        // id or takes the imported one.
        dao.setPreference("UserId", 777L)
    }

    private fun import(file: Path, strategy: ImportStrategy) = runBlocking {
        // Each progress callback is recorded as step and total. The last report must have its step
        // equal to its total, so an import that stops reporting before the end fails even when it
        // returns true.
        val progress = mutableListOf<Pair<Long, Long>>()
        assertTrue(service.import(file, service.getMetadata(file)!!, strategy, validate = true, dryRun = false) { step, of -> progress += step to of })
        assertTrue(progress.isNotEmpty() && progress.last().first == progress.last().second, "$strategy: $progress")
    }

    @Test
    fun `the databases export to a file that imports with each strategy`(@TempDir dir: Path) = runBlocking {
        // The environment may already hold other results, so the test compares against the counts
        // taken after these stores, not against six.
        store(performance(9301, 1), performance(9301, 2), performance(9301, 3))
        store(bufferBloat(9302, 1), bufferBloat(9302, 2), bufferBloat(9302, 3))
        dao.setPreference("UserId", 555L)
        val exported = counts()
        // assertNotNull fails when export gives null and otherwise returns the written path.
        val file = assertNotNull(service.export(dir, "before the move"))
        assertTrue(file.name.startsWith("dorlavo_ux_export_") && file.name.endsWith(".uxe"))
        // validate throws on a file it refuses, so reaching the next line means the file passed.
        service.validate(file, true)
        val metadata = service.getMetadata(file)!!
        assertEquals("before the move", metadata.note)
        assertEquals(exported.first, metadata.performance!!.numberOfResults)
        assertEquals(exported.second, metadata.bufferBloat!!.numberOfResults)

        // overwrite: the database is the exported one again, a result made since is gone, the user id is the exported one
        dropOneOfEach()
        // A result made after the export, which the overwrite must remove.
        store(performance(9303, 1))
        import(file, ImportStrategy.OVERWRITE_COMPLETELY)
        // One result of each kind was dropped and one extra was added, and the counts are back to
        // the exported ones, so the overwrite replaced the contents rather than adding to them.
        assertEquals(exported, counts())
        assertNotNull(findPerformance(9301, 3))
        assertNull(findPerformance(9303, 1))
        assertEquals(555L, dao.getPreference<Long>("UserId"))

        // merge: only the missing results come in, once
        dropOneOfEach()
        import(file, ImportStrategy.MERGE_SAME_USER_ID)
        // The counts equal the exported ones and not the export plus duplicates. The user id stays
        // at 777, the value dropOneOfEach set.
        assertEquals(exported, counts())
        assertNotNull(findPerformance(9301, 3))
        assertNotNull(bufferBloatDb.getResult(9302, 3))
        assertEquals(777L, dao.getPreference<Long>("UserId"))

        // both "whole timeline" strategies keep what is there and add every exported result as series of their own
        for ((strategy, userId) in listOf(ImportStrategy.USE_CURRENT_USER_ID to 777L, ImportStrategy.USE_IMPORTED_USER_ID to 555L)) {
            import(file, ImportStrategy.OVERWRITE_COMPLETELY)
            // Each round starts from an overwrite, so the databases equal the export, and then
            // drops one of each.
            dropOneOfEach()
            import(file, strategy)
            // For example, with 3 exported performance results: 3 - 1 kept, plus all 3 imported
            // again as new series, gives 5.
            assertEquals(exported.first - 1 + exported.first to exported.second - 1 + exported.second, counts(), "$strategy")
            assertEquals(userId, dao.getPreference<Long>("UserId"), "$strategy")
            // The highest series id now stored, imported ones included. The SeriesId preference
            // must lie above it, and AppSettings must hold the same value.
            val newest = performanceDb.getResults(all = true)!!.maxOf { it.getLong("testSeriesId") }
            assertTrue(dao.getPreference<Long>("SeriesId")!! > newest, "$strategy: the next series follows the imported ones")
            assertEquals(dao.getPreference<Long>("SeriesId"), koin.get<AppSettings>().performanceSeriesId, "$strategy: the next run takes it")
        }
    }

    @Test
    fun `the import wizard's export first keeps the chosen file through a note, and the folder through a step back`(@TempDir dir: Path) {
        // Any export will do here; it only has to be a file that the file page can take.
        val file = assertNotNull(runBlocking { service.export(dir, null) })
        val pages = ImportWizardPages.pageToUIMapping()
        // The wizard runs on the import pages' mapping. Its trailing lambda is left empty.
        val wizard = Wizard(resource = koin.get(), pageToUIMapping = pages) {}
        val window = showWindow(StackPane(onFx { wizard.initAndBuild() }), 700.0, 520.0)
        // Fires the navigation button found by its style class, .wizard-next or .wizard-back, then
        // polls until the wizard's current page is the expected one.
        fun press(button: String, then: WizardPages) {
            onFx { (window.scene.root.lookup(".wizard-$button") as Button).fire() }
            waitFor("the page $then") { wizard.currentPageProperty.get() == then }
        }
        press("next", ImportWizardPages.FILE)
        val filePage = pages.getValue(ImportWizardPages.FILE) as ImportFile
        // The file page's export button switches the same wizard to the export pages, whose first
        // page is INFO.
        fun exportFirst() {
            onFx { filePage.export.fire() }
            waitFor("the export's first page") { wizard.currentPageProperty.get() == ExportWizardPages.INFO }
        }
        // pick sets the path that the file page's controller would get from its file dialog.
        onFx { pick(filePage, file) }
        exportFirst()
        onFx { (pages.getValue(ExportWizardPages.INFO) as ExportInfo).notes.text = "before the import" }
        // back on the file page, the file chosen before is still the one to import
        press("back", ImportWizardPages.FILE)
        assertEquals(file, onFx { filePage.getOutput() }.importSource)

        exportFirst()
        press("next", ExportWizardPages.DIRECTORY)
        // Second detour: a folder is picked on the directory page, then the test goes back and
        // forward again before the export runs.
        val folder = dir.resolve("folder").createDirectories()
        onFx { pick(pages.getValue(ExportWizardPages.DIRECTORY), folder) }
        press("back", ExportWizardPages.INFO)
        press("next", ExportWizardPages.DIRECTORY)
        press("next", ExportWizardPages.RESULT)
        val result = pages.getValue(ExportWizardPages.RESULT) as ExportResult
        // The export runs on its own; when it ends, one of the two boxes shows. The next line
        // requires that it is the success box.
        waitFor("the export", 30) { result.resultBox.isVisible || result.resultFailedBox.isVisible }
        assertTrue(onFx { result.resultBox.isVisible })
        // single() fails unless the picked folder holds exactly one .uxe file. Its note must be
        // the one typed during the first detour, so the folder survived the step back and the note
        // survived the earlier back to the file page.
        assertEquals("before the import", runBlocking { service.getMetadata(folder.listDirectoryEntries("*.uxe").single()) }!!.note)
        onFx { window.close() }
    }

    @Test
    fun `a file that is no export is refused`(@TempDir dir: Path) = runBlocking {
        // A wrong extension is refused with InvalidFile, and the exact message is compared.
        val text = dir.resolve("notes.txt").also { Files.writeString(it, "hello") }
        assertEquals("Can't import '$text': expected a file ending with '.uxe'.", assertFailsWith<InvalidFile> { service.validate(text) }.message)
        // The right extension with content that is no zip gives MissingMetadata, not InvalidFile.
        val garbage = dir.resolve("garbage.uxe").also { Files.writeString(it, "no zip at all") }
        assertFailsWith<MissingMetadata> { service.validate(garbage) }
        val foreign = dir.resolve("foreign.uxe")
        // A real zip whose only entry is ten zero bytes. Since the zip lacks the metadata,
        // validate refuses it with the metadata message.
        ZipOutputStream(foreign.outputStream()).use { it.putNextEntry(ZipEntry("runs.sqlite.gz")); it.write(ByteArray(10)) }
        assertEquals("'$foreign' is missing it's metadata!", assertFailsWith<MissingMetadata> { service.validate(foreign) }.message)
    }
}
