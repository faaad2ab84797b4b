/*
 * Runs the last step of a results export. It first checks the model, then shows a waiting box and
 * writes each chosen format on an IO coroutine. When the writes finish, it switches to the JavaFX
 * thread to show either a list of the written files or a failure box. Translated static texts are
 * re-applied on every locale change through a listener that init adds and dispose removes.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.applyTo
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.ExportResultsService
import ch.dorlavo.uxtest.services.ExportResultsType
import java.nio.file.Files
import java.time.LocalDateTime
import java.util.Locale
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ChangeListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class ExportResultsResultController(internal val ui: ExportResultsResult) : KoinComponent, Disposable {

    internal val resource: Resource by inject()

    /**
     * The old and new locale values are ignored; any change simply re-runs updateLanguage.
     */
    private val languageListener = ChangeListener<Locale> { _, _, _ -> updateLanguage() }

    private val export: ExportResultsService by inject()

    /**
     * Set back to true only when the background export has finished and the UI has been updated.
     */
    val ready = SimpleBooleanProperty(true)
    val trigger = SimpleBooleanProperty(false)

    /**
     * Read again inside the coroutine, so its directory, type and format flags decide the file
     * names and which exports run.
     */
    var model = ExportResultsModel()

    fun triggerExport() {
        val directory = model.targetDirectory
        // The export stops before any coroutine starts when the directory is missing or not a
        // directory, or when no measurement type is chosen; only the failure box is shown.
        if (directory == null || !Files.isDirectory(directory) || model.measurementType == null) {
            ui.waitingBox.isVisible = false
            ui.resultBox.isVisible = false
            ui.resultFailedBox.isVisible = true
            return
        }

        ui.waitingBox.isVisible = true
        ui.resultBox.isVisible = false
        ui.resultFailedBox.isVisible = false

        CoroutineScope(Dispatchers.IO).launch {
            val now = LocalDateTime.now()
            // The parts are not zero-padded, so single-digit months and days appear as one digit.
            val date = listOf(now.year, now.monthValue, now.dayOfMonth).joinToString("-")
            // All three files share this base and differ only by the .csv, .json or .flat.json
            // suffix.
            val nameBase = "dorlavo-UX-result-export-${model.measurementType!!.name.lowercase(Locale.getDefault())}-$date"

            // The analytics event is sent before any file is written, so it is recorded even when
            // the export fails.
            AnalyticsService.APP_RESULTS_EXPORTED.addData {
                this["source"] = model.measurementType!!.name
                this["csv"] = model.csv
                this["json"] = model.json
                this["flatJson"] = model.flatJson
            }.send()

            val csvFile = model.targetDirectory!!.resolve("$nameBase.csv")
            val jsonFile = model.targetDirectory!!.resolve("$nameBase.json")
            val flatJsonFile = model.targetDirectory!!.resolve("$nameBase.flat.json")

            // A name is added for each selected format before its export runs; the success message
            // lists these names.
            val exportedFiles = ArrayList<String>()
            var success = true

            if (model.csv) {
                exportedFiles.add(csvFile.fileName.toString())
                // CSV is assigned directly because it runs first. Later formats use &&, so once
                // success is false their export call is skipped by short-circuiting.
                success = export.export(csvFile, ExportResultsType.CSV, model.measurementType!!)
            }
            if (model.json) {
                exportedFiles.add(jsonFile.fileName.toString())
                success = success && export.export(jsonFile, ExportResultsType.JSON, model.measurementType!!)
            }
            if (model.flatJson) {
                exportedFiles.add(flatJsonFile.fileName.toString())
                success = success && export.export(flatJsonFile, ExportResultsType.JSON_FLAT, model.measurementType!!)
            }

            // A child coroutine on the JavaFX dispatcher, because UI properties must be changed on
            // the FX thread.
            launch(Dispatchers.JavaFx) {
                ready.value = true
                ui.waitingBox.isVisible = false
                if (success) {
                    // Replaces the failure subtitle that updateLanguage applies by default.
                    ui.subtitle.text = "wizard.results.export.result.subtitle.success".translate(resource)
                    val files = exportedFiles.joinToString("\n") { "- $it" }
                    // The translated template takes the bulleted file list first and the directory
                    // second as format arguments.
                    ui.result.text = "wizard.results.export.result.message".translate(resource).format(files, model.targetDirectory.toString())
                    ui.resultBox.isVisible = true
                } else {
                    // remove partially written export files
                    if (model.csv) Files.deleteIfExists(csvFile)
                    if (model.json) Files.deleteIfExists(jsonFile)
                    if (model.flatJson) Files.deleteIfExists(flatJsonFile)
                    ui.resultFailedBox.isVisible = true
                }
            }
        }
    }

    fun init() {
        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }

    /**
     * Only the texts that do not depend on the outcome are applied here; the success subtitle and
     * message are set when an export completes.
     */
    fun updateLanguage() {
        val prefix = "wizard.results.export.result"
        "$prefix.title".translateWith(resource).applyTo(ui.title.textProperty())
        "$prefix.subtitle.fail".translateWith(resource).applyTo(ui.subtitle.textProperty())
        "$prefix.message.fail".translateWith(resource).applyTo(ui.resultFailed.textProperty())
        "$prefix.message.running".translateWith(resource).applyTo(ui.waitingMessage.textProperty())
    }

}
