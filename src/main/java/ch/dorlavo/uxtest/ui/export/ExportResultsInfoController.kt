/*
 * Keeps an export info view's four texts translated for the current locale and, on request,
 * refreshes stored series and connection data before opening a filter dialog. init registers a
 * locale listener and applies the translations once, and dispose removes that listener, so the two
 * calls are meant to be paired. showFilter launches a coroutine on the UI dispatcher. It uses the
 * view's measurement type to pick both the database service to refresh and the matching filter in
 * AppData, then shows the dialog.
 */
package ch.dorlavo.uxtest.ui.export

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.applyTo
import ch.dorlavo.library.desktop.core.res.translateWith
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.util.Disposable
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.services.BufferBloatDBService
import ch.dorlavo.uxtest.services.PerformanceDBService
import ch.dorlavo.uxtest.ui.pages.results.FilterDialog
import java.util.Locale
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ChangeListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

internal class ExportResultsInfoController(
    private val ui: ExportResultsInfo,
    private val uiDispatcher: CoroutineDispatcher = Dispatchers.JavaFx
) : KoinComponent, Disposable {
    // this is to read resource bundle
    private val resource: Resource by inject()
    /**
     * Kept in a field so that dispose removes the same listener instance that init added.
     */
    private val languageListener = ChangeListener<Locale> { _, _, _ ->
        updateLanguage()
    }

    private val performanceDBService: PerformanceDBService by inject()
    private val bufferBloatDBService: BufferBloatDBService by inject()
    private val dialogs: OverlayDialog by inject()

    val ready = SimpleBooleanProperty(true)
    val trigger = SimpleBooleanProperty(false)

    var model: ExportResultsModel = ExportResultsModel(ui.measurementType)

    fun showFilter() {
        // a refresh of the data is triggered before showing the filter dialog
        CoroutineScope(uiDispatcher).launch(exceptionHandler(createLogger())) {

            // Awaited before the filter is read, so the dialog opens only after the refresh
            // finishes; if the refresh throws, the dialog is skipped and the exception goes to the
            // handler passed to launch.
            updateSeriesAndConnectionData()

            val appData = get<AppData>()
            // Each measurement type has its own branch here and in updateSeriesAndConnectionData,
            // so a new type needs a branch in both places.
            val currentFilter = when (ui.measurementType) {
                MeasurementType.PERFORMANCE -> appData.filterPerformance
                MeasurementType.BUFFER_BLOAT -> appData.filterBufferBloat
            }
            FilterDialog.showFilterDialog(dialogs, ui.measurementType, currentFilter)
        }
    }

    fun init() {
        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }

    override fun dispose() {
        resource.localeProperty().removeListener(languageListener)
    }

    fun updateLanguage() {
        // Keys are built as prefix plus suffix, for example "wizard.results.export.info.title".
        val prefix = "wizard.results.export.info"
        translateWith("$prefix.title", resource).applyTo(ui.title.textProperty())
        translateWith("$prefix.subtitle", resource).applyTo(ui.subtitle.textProperty())
        translateWith("$prefix.message", resource).applyTo(ui.message.textProperty())
        translateWith("$prefix.filter", resource).applyTo(ui.filter.textProperty())
    }

    private suspend fun updateSeriesAndConnectionData() {
        when (ui.measurementType) {
            // The when expression yields a function reference, and the trailing () after it calls
            // the chosen suspend function with no arguments.
            MeasurementType.PERFORMANCE -> performanceDBService::updateSeriesAndConnectionData
            MeasurementType.BUFFER_BLOAT -> bufferBloatDBService::updateSeriesAndConnectionData
        }()
    }
}
