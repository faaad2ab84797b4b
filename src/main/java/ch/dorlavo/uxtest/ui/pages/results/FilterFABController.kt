/*
 * Shows the active measurement filter as chips and opens the filter dialog for performance or
 * buffer bloat results. The filter comes from the view's external holder when that holder has a
 * value, and otherwise from the app data property for the view's measurement type. init picks one
 * of these sources, listens to it and renders its chips. Each later change rebuilds the chip box
 * on the JavaFX thread, and a chip callback writes the edited filter back to the same source.
 * dispose detaches the listener from every possible source.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.fx.clear
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.execOnFx
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.services.BufferBloatDBService
import ch.dorlavo.uxtest.services.PerformanceDBService
import javafx.beans.value.ChangeListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class FilterFABController(ui: FilterFAB, private val uiDispatcher: CoroutineDispatcher = Dispatchers.JavaFx) :
    UIController<FilterFAB>(ui), KoinComponent {

    private val appData: AppData by inject()
    private val performanceDBService: PerformanceDBService by inject()
    private val bufferBloatDBService: BufferBloatDBService by inject()
    private val dialog: OverlayDialog by inject()

    /**
     * Set while the series and connection data refresh runs, so filter changes seen during it do
     * not rebuild chips.
     */
    private var ignoreFilter = false
    /**
     * True while chips are being rebuilt, so a filter write made inside that rebuild does not
     * start another one.
     */
    private var updateRunning = false

    // One listener for whichever filter init follows, so dispose removes it again.
    private val filterListener = ChangeListener<FilterParameters> { _, _, n ->
        if (!ignoreFilter && !updateRunning) execOnFx {
            updateChips(n!!)
        }
    }

    fun showFilter() {
        // The refresh is suspended on before the dialog opens, so the dialog only appears after
        // the data update finishes.
        CoroutineScope(uiDispatcher).launch(exceptionHandler(createLogger())) {
            updateSeriesAndConnectionData()
            // An external holder with a value wins; otherwise the stored filter for the
            // measurement type is used.
            val currentFilter =
                ui.externalFilterHolder?.value
                    ?: when (ui.filterFor) {
                        MeasurementType.PERFORMANCE -> appData.filterPerformance
                        MeasurementType.BUFFER_BLOAT -> appData.filterBufferBloat
                    }
            FilterDialog.showFilterDialog(dialog, ui.filterFor, currentFilter, ui.isDeleteDialog) { resultFilter ->
                if (ui.externalFilterHolder != null && resultFilter != null) ui.externalFilterHolder?.value =
                    resultFilter
            }
        }
    }


    private suspend fun updateSeriesAndConnectionData() {
        ignoreFilter = true
        when (ui.filterFor) {
            MeasurementType.PERFORMANCE -> {
                performanceDBService.updateSeriesAndConnectionData()
                ignoreFilter = false
            }
            MeasurementType.BUFFER_BLOAT -> {
                bufferBloatDBService.updateSeriesAndConnectionData()
                ignoreFilter = false
            }
        }
    }


    private fun updateChips(filterParameters: FilterParameters) {
        CoroutineScope(uiDispatcher).launch(exceptionHandler(createLogger())) {
            updateRunning = true
            // Chips are replaced rather than appended, so each change shows exactly the current
            // filter.
            ui.chipBox.clear()
            ChipBuilder.getChips(filterParameters) { // Callback with the updated filter parameters
                // Writes go to the same source init listens to, so the listener rebuilds the chips
                // unless updateRunning or ignoreFilter is set.
                if (ui.externalFilterHolder?.value != null) ui.externalFilterHolder?.value = it
                else {
                    when (ui.filterFor) {
                        MeasurementType.PERFORMANCE -> appData.filterPerformance = it
                        MeasurementType.BUFFER_BLOAT -> appData.filterBufferBloat = it
                    }
                }
            }.forEach { ui.chipBox.children.add(it) }
            updateRunning = false
        }
    }

    fun init() {
        // A holder whose value is null counts as absent. For example, an empty external holder
        // makes a performance view follow appData.filterPerformance.
        if (ui.externalFilterHolder?.value != null) {
            ui.externalFilterHolder?.addListener(filterListener)
            updateChips(ui.externalFilterHolder?.value!!)
        } else {
            when (ui.filterFor) {
                MeasurementType.PERFORMANCE -> {
                    appData.filterPerformanceProperty.addListener(filterListener)
                    updateChips(appData.filterPerformance)
                }
                MeasurementType.BUFFER_BLOAT -> {
                    appData.filterBufferBloatProperty.addListener(filterListener)
                    updateChips(appData.filterBufferBloat)
                }
            }
        }

    }

    override fun dispose() {
        // Removes the listener from all three sources because init registered it on only one of
        // them.
        ui.externalFilterHolder?.removeListener(filterListener)
        appData.filterPerformanceProperty.removeListener(filterListener)
        appData.filterBufferBloatProperty.removeListener(filterListener)
    }
}
