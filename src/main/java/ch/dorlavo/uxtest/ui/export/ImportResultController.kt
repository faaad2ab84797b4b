/*
 * Drives the last page of an import wizard. It keeps the page's texts in the current locale and
 * runs the import off the UI thread, switching three status boxes between waiting, success and
 * failure. The caller calls init to attach the locale listener and fill the texts, then calls
 * triggerImport once the model is filled, and calls dispose to detach the listener. Progress
 * updates and the final box switch go back to the JavaFX thread, and ready becomes true once an
 * import that started has ended, whatever its outcome.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.ImportExportService
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.value.ChangeListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Locale

internal class ImportResultController(private val ui: ImportResult): Disposable, KoinComponent {

    private val logger: Logger by lazy { createLogger() }
    private val resource: Resource by inject()
    private val service: ImportExportService by inject()

    val ready = SimpleBooleanProperty(false)
    val trigger = SimpleBooleanProperty(false)
    val closeText = SimpleStringProperty("")
    var model = ImportModel()

    /**
     * Kept in a field so that dispose removes the same listener instance that init added.
     */
    private val languageListener = ChangeListener<Locale> { _, _, _ -> updateLanguage() }

    fun init() {
        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }

    fun updateLanguage() {
        ui.title.text = translate("wizard.import.result.title", resource)
        ui.subtitle.text = translate("wizard.import.result.subtitle", resource)
        ui.waitingMessage.text = translate("wizard.import.result.running", resource)
        // The success text is formatted with a literal "..." as its argument.
        ui.result.text = translate("wizard.import.result.success", resource).format("...")
        ui.resultFailed.text = translate("wizard.import.result.failure", resource)
        // Chooses the restart or stop label from service.canRestart(), which is checked again on
        // each locale change.
        closeText.value = translate("wizard.import.result.${if(service.canRestart()) "restart" else "stop"}", resource)
    }

    fun triggerImport() {
        model.let {
            // If the source, metadata or strategy is missing, the failure box shows at once,
            // nothing is launched, and ready stays false.
            if(it.importSource == null ||
                it.metadata == null ||
                it.importStrategy == null) {
                ui.waitingBox.isVisible = false
                ui.resultBox.isVisible = false
                ui.resultFailedBox.isVisible = true
                return
            }

            logger.info("File import is about to start. Source: ${it.importSource}")
            ui.waitingBox.isVisible = true
            ui.resultBox.isVisible = false
            ui.resultFailedBox.isVisible = false

            CoroutineScope(Dispatchers.IO).launch {
                // The coroutine reads model again rather than the captured it, so it sees whatever
                // model holds when the coroutine runs.
                val result = service.import(model.importSource!!, model.metadata!!,
                        model.importStrategy!!, validate = false,
                        dryRun = model.dryRun
                ) { step, maxSteps -> onProgress(step, maxSteps) }

                logger.info("File import has ended ${if(!result) "un" else ""}successfully. Source: ${model.importSource}")
                AnalyticsService.APP_DB_IMPORTED.send()

                // Node visibility and bound properties are changed on the JavaFX thread, so the
                // outcome is posted there.
                launch(Dispatchers.JavaFx) {
                    ready.value = true
                    ui.waitingBox.isVisible = false
                    if(result)
                        ui.resultBox.isVisible = true
                    else
                        ui.resultFailedBox.isVisible = true
                }
            }
        }
    }

    suspend fun onProgress(step: Long, maxSteps: Long) {
        withContext(Dispatchers.JavaFx) {
            // For example, step 3 of 12 gives 0.25. Because this is double division, a maxSteps of
            // 0 yields NaN or Infinity instead of throwing.
            ui.waitingProgress.progress = step.toDouble()/maxSteps.toDouble()
        }
    }

    suspend fun onClose(): Boolean {
        return withContext(Dispatchers.JavaFx) {
            // Calls restartApp without checking canRestart, and always reports true.
            service.restartApp()
            return@withContext true
        }
    }

}
