/*
 * Drives the export result step of a wizard: it localizes the step's labels, runs an export on a
 * background coroutine and shows a waiting, success or failure box. init adds a locale listener
 * that relabels the view, and dispose removes it, so the two belong together. triggerExport reads
 * model.exportPath and model.notes and exports on the IO dispatcher. It then switches to the
 * JavaFX thread to validate the written file, set ready and mark the import model as exported.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.ImportExportService
import ch.dorlavo.uxtest.services.InvalidDatabase
import ch.dorlavo.uxtest.services.InvalidMetadata
import ch.dorlavo.uxtest.services.MissingDatabase
import ch.dorlavo.uxtest.services.MissingMetadata
import java.nio.file.Files
import java.util.Locale
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ChangeListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class ExportResultController(val ui: ExportResult) : KoinComponent, Disposable {
    private val logger: Logger by lazy { createLogger() }

    private val resource by inject<Resource>()
    private val service by inject<ImportExportService>()

    val ready = SimpleBooleanProperty(false)
    val trigger = SimpleBooleanProperty(false)

    var model = ExportModel()

    /**
     * Kept in a field so that dispose removes the same listener instance that init added.
     */
    private val languageListener: ChangeListener<Locale?> = ChangeListener { _, _, _ -> updateLanguage() }

    fun init() {
        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }

    fun updateLanguage() {
        ui.title.text = translate("wizard.export.result.title", resource)
        ui.subtitle.text = translate("wizard.export.result.subtitle", resource)
        ui.waitingMessage.text = translate("wizard.export.result.running", resource)
        // Until an export finishes, the success text is formatted with "..." in place of the path,
        // and triggerExport later replaces it with the real target.
        ui.result.text = translate("wizard.export.result.success", resource).format("...")
        ui.resultFailed.text = translate("wizard.export.result.failure", resource)
    }

    fun triggerExport() {

        // With no target path the step ends at once: ready becomes true and only the failure box
        // shows, with no export and no analytics event.
        if (model.exportPath == null) {
            ready.value = true
            ui.waitingBox.isVisible = false
            ui.resultBox.isVisible = false
            ui.resultFailedBox.isVisible = true
            return
        }

        logger.info("File export is about to start.")

        ui.waitingBox.isVisible = true
        ui.resultBox.isVisible = false
        ui.resultFailedBox.isVisible = false

        CoroutineScope(Dispatchers.IO).launch {

            // A null result means the export produced no file.
            val success = service.export(model.exportPath!!, model.notes)

            // Sent whether or not the export returned a path.
            AnalyticsService.APP_DB_EXPORTED.send()

            // The view and the ready property are only changed on the JavaFX thread, so this work
            // goes through a nested launch there.
            launch(Dispatchers.JavaFx) {
                ready.value = true
                ui.waitingBox.isVisible = false

                if (success == null) {
                    ui.resultFailedBox.isVisible = true
                    logger.info("File export has ended unsuccessfully.")
                    return@launch
                }

                // The four known metadata and database failures are logged as warnings and any
                // other exception as an error; either way the file counts as not validated.
                val validated = try {
                    service.validate(success, true)
                    true
                } catch (e: Exception) {
                    when (e) {
                        is MissingMetadata,
                        is InvalidMetadata,
                        is MissingDatabase,
                        is InvalidDatabase -> logger.warn("Validation failed: ${e.message}")
                        else -> logger.error("Couldn't validate exported file $success. Reason: ${e.message}", e)
                    }
                    false
                }

                if (validated) {
                    ui.result.text = translate("wizard.export.result.success", resource).format(success.toString())
                    ui.resultBox.isVisible = true
                } else {
                    // A file that fails validation is removed so that no invalid export remains at
                    // the target.
                    Files.deleteIfExists(success)
                    ui.resultFailedBox.isVisible = true
                }

                logger.info("File export has ended ${if (validated) "" else "un"}successfully. Target: $success")

                // Runs after both validation outcomes but not after a null export result; a null
                // importModel stays null.
                model.importModel = model.importModel?.copy(dataExported = true)
            }
        }
    }
}
