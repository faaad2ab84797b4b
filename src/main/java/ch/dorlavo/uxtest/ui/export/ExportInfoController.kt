package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.toCSSColor
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.BufferBloatSettings
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.BufferBloatDBService
import ch.dorlavo.uxtest.services.PerformanceDBService
import java.util.Locale
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ChangeListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Controller for the export info panel showing user, version and result summaries
 * as well as an input field for optional notes to be included in the export.
 */
internal class ExportInfoController(private val ui: ExportInfo) : KoinComponent, Disposable {
    companion object {
        /**
         * Thresholds derive from this value: colouring starts at half (180) and the warning colour
         * at three quarters (270).
         */
        const val MAX_NOTES_CAPACITY = 360
    }

    // Injected dependencies
    private val version: VersionInfoData by inject()
    private val settings: AppSettings by inject()
    private val bufferBloatSettings: BufferBloatSettings by inject()
    private val resource: Resource by inject()
    private val performanceDb: PerformanceDBService by inject()
    private val bufferBloatDb: BufferBloatDBService by inject()

    // Observable values
    val ready = SimpleBooleanProperty(true) // Whether export is ready
    val trigger = SimpleBooleanProperty(false)

    // Model holding the input value
    var model: ExportModel = ExportModel()

    // Language listener
    private val languageListener = ChangeListener<Locale> { _, _, _ -> updateLanguage() }

    /**
     * Initialize the UI.
     */
    fun init() {

        // Register listeners
        ui.notes.textProperty().addListener { _, _, newValue ->

            // Update the model
            model = if (newValue?.isNotEmpty() == true) {
                // Null or empty text clears the note instead of holding an empty one; the rest of
                // the model, such as an import model handed in, stays.
                model.copy(notes = newValue)
            } else {
                model.copy(notes = null)
            }

            // Update the counter label with capacity color based on characters left
            val current = newValue.length
            // Shows characters left, e.g. 100 typed gives "260 / 360".
            ui.notesCapacity.text = "${MAX_NOTES_CAPACITY - current} / $MAX_NOTES_CAPACITY"
            // Fewer than 180 characters clears the style back to the default; 180 to 269 uses the
            // performance colour; 270 or more uses the security colour.
            if (current < MAX_NOTES_CAPACITY / 2) {
                ui.notesCapacity.style = ""
            } else if (current < 3 * MAX_NOTES_CAPACITY / 4) {
                ui.notesCapacity.style = "-fx-text-fill: ${Theming.colorPerformanceDark.toCSSColor()}"
            } else {
                ui.notesCapacity.style = "-fx-text-fill: ${Theming.colorSecurity.toCSSColor()}"
            }
        }
        // The text listener fires only on change, so the label starts at full capacity here.
        ui.notesCapacity.text = "$MAX_NOTES_CAPACITY / $MAX_NOTES_CAPACITY"

        // Register translation updater
        resource.localeProperty().addListener(languageListener)
        // Called once so the labels are filled before any locale change.
        updateLanguage()

    }

    /**
     * Un-register listeners when disposed.
     */
    override fun dispose() {
        // Stops later locale changes from updating this panel and drops the resource's reference
        // to this controller.
        resource.localeProperty().removeListener(languageListener)
    }

    /**
     * Update translations.
     */
    fun updateLanguage() {

        // Setup summary labels
        ui.title.text = translate("wizard.export.info.title", resource)
        ui.subtitle.text = translate("wizard.export.info.subtitle", resource)
        ui.userId.text = String.format(translate("wizard.export.info.userId", resource), settings.userId)
        ui.appVersion.text = String.format(translate("wizard.export.info.appVersion", resource), version.appVersionString(true, true))
        ui.performanceTitle.text = translate("wizard.export.info.performance.title", resource)
        ui.performanceSeriesTestId.text = String.format(translate("wizard.export.info.seriesTestId", resource), settings.performanceSeriesId, settings.performanceTestId)
        ui.bufferBloatTitle.text = translate("wizard.export.info.bufferBloat.title", resource)
        // Reuses the series/test-id format for buffer bloat series and measurement.
        ui.bufferBloatSeriesMeasurement.text = String.format(translate("wizard.export.info.seriesTestId", resource),
            bufferBloatSettings.series, bufferBloatSettings.measurement)
        // Result counts are loaded from the DB off the calling frame
        CoroutineScope(Dispatchers.JavaFx).launch {
            // Runs on the JavaFx dispatcher, so labels are set on the FX thread after this method
            // returns; every locale change recounts both tables.
            ui.performanceResultCount.text = String.format(translate("wizard.export.info.results", resource),
                performanceDb.countResults(all = true))
            ui.bufferBloatResultCount.text = String.format(translate("wizard.export.info.results", resource),
                bufferBloatDb.countResults(all = true))
        }

        // Setup notes label
        ui.notesTitle.text = translate("wizard.export.info.notes", resource)

    }

}
