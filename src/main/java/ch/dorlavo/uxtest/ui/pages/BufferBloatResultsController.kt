/*
 * Supplies the buffer bloat specifics to the shared results page controller: how results are
 * sorted, which list cell and detail panel show them, and which database queries count and load
 * them. It also collects the measurement service's state flow and, once a run is done and saved,
 * adds its result to the visible list and re-sorts it. One lazily built detail panel serves both
 * the inline view and the dialog, so the dialog flag is read from and written to that panel.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.bufferbloat.BufferBloatService
import ch.dorlavo.uxtest.bufferbloat.BufferBloatState
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatResult
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.BufferBloatDBService
import ch.dorlavo.uxtest.ui.pages.results.BufferBloatResultDetails
import ch.dorlavo.uxtest.ui.pages.results.BufferBloatResultListCell
import ch.dorlavo.uxtest.ui.pages.results.FilterParameters
import ch.dorlavo.uxtest.ui.pages.results.ResultComparators

import java.util.Comparator

import javafx.collections.FXCollections
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane

import kotlinx.coroutines.flow.collectLatest

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BufferBloatResultsController(ui: MeasurementResults) :
    BaseResultsController<BufferBloatResult>(ui), KoinComponent {

    private val measurement: BufferBloatService by inject()
    private val dbService: BufferBloatDBService by inject()

    /**
     * Built and initialised once on first use, then reused for every selection in both inline and
     * dialog mode.
     */
    private val detailsUI by lazy { BufferBloatResultDetails().also { it.initAndBuild() } }

    override fun isDialog() = detailsUI.isDialog

    override fun setIsDialog(isDialog: Boolean) {
        detailsUI.isDialog = isDialog
    }

    override fun getResultComparator(): Comparator<BufferBloatResult> =
        ResultComparators.bufferBloatResultComparator

    /**
     * Passes the list's current selection, which JavaFX reports as null when nothing is selected.
     */
    override fun buildDetails() =
        detailsUI.build(ui.resultList.selectionModel.selectedItem)

    override fun createListCell() = BufferBloatResultListCell()

    /**
     * collectLatest drops the handling of an older state when a newer one arrives; a state of
     * another type casts to null and is ignored.
     */
    override suspend fun attachToStateFlow() =
        measurement.stateFlow.collectLatest {
            onStateChange(it as? BufferBloatState)
        }

    private var ignoreFilter = false

    override suspend fun updateSeriesAndConnectionData() {
        // Flag is set while the series and connection data is being updated
        ignoreFilter = true
        dbService.updateSeriesAndConnectionData()
        ignoreFilter = false
    }

    override suspend fun countResults(filter: FilterParameters?, all: Boolean) =
        dbService.countResults(filter, all)

    override suspend fun getResults() =
        dbService.getResults()

    /**
     * Records analytics with the selected result's series and measurement, sending nulls when the
     * selection is empty or of another type. The close handler removes itself after closing, so a
     * later dialog registers a fresh one instead of stacking handlers.
     */
    override fun OverlayDialog.createResultDialogContent(): Pane {
        AnalyticsService.PAGE_RESULTS_BUFFERBLOAT_DETAILS.addData {
            val result = ui.resultList.selectionModel.selectedItem as? BufferBloatResult
            this["series"] = result?.series
            this["measurement"] = result?.measurement
        }.send()
        detailsUI.addHandler("close") {
            this.result = true
            close()
            detailsUI.removeHandler("close")
            // Trigger resize of the content grid
            with(ui) { triggerSizing(contentGrid) }
        }
        return BorderPane().also {
            it.center = buildDetails()
        }
    }

    /**
     * The panel is disposed only after dialog use, so the inline panel stays usable.
     */
    override fun onDialogClosed() {
        if (detailsUI.isDialog)
            detailsUI.dispose()
    }

    private fun onStateChange(state: BufferBloatState?) {
        if (state == null)
            return

        // Acts only on a run in the DONE phase that is persisted and not yet marked completed;
        // every other combination returns early.
        if ((state.currentPhase != BufferBloatPhase.DONE) || !state.persisted || state.completed)
            return

        state.dbBufferBloatResult.let {
            if (it == null)
                return
            // The entry at index 0 before the insert gets the new result's id as its nextResultId,
            // e.g. if it has id 7 and the new result has id 8, its nextResultId becomes 8. Sorting
            // afterwards moves the appended result to its ordered place.
            results.firstOrNull()?.let { first ->
                first.nextResultId = it.id
            }
            results.add(it)
            // sort list
            FXCollections.sort(results, getResultComparator())
        }
    }
}
