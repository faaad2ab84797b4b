/*
 * Supplies the performance-specific parts of a results page: sorting, list cells, database counts
 * and queries, and a details view shown inline or in an overlay dialog. Measurement states are
 * collected from the service flow. A finished, persisted but not completed run has its details
 * appended to the shared results list, which is then re-sorted.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceService
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.services.AnalyticsService
import ch.dorlavo.uxtest.services.PerformanceDBService
import ch.dorlavo.uxtest.ui.pages.results.FilterParameters
import ch.dorlavo.uxtest.ui.pages.results.PerformanceResultDetails
import ch.dorlavo.uxtest.ui.pages.results.PerformanceResultListCell
import ch.dorlavo.uxtest.ui.pages.results.ResultComparators
import javafx.collections.FXCollections
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import kotlinx.coroutines.flow.collectLatest
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Comparator

internal class PerformanceResultsController(ui: MeasurementResults) :
    BaseResultsController<PerformanceDetails>(ui), KoinComponent {

    private val measurement: PerformanceService by inject()
    private val dbService: PerformanceDBService by inject()
    private var ignoreFilter = false
    /**
     * Built and initialized on first access, which may be an isDialog query rather than a render.
     */
    private val detailsUI: PerformanceResultDetails by lazy {
        PerformanceResultDetails().also { it.initAndBuild() }
    }
    override fun getResultComparator(): Comparator<PerformanceDetails> = ResultComparators.performanceDetailsComparator

    override fun isDialog(): Boolean = detailsUI.isDialog

    override fun setIsDialog(isDialog: Boolean) {
        detailsUI.isDialog = isDialog
    }

    override fun buildDetails(): Pane {
        // Renders the item currently selected in the result list, which is null when nothing is
        // selected.
        return detailsUI.build(ui.resultList.selectionModel.selectedItem)
    }

    override fun createListCell(): PerformanceResultListCell =
        PerformanceResultListCell()

    override suspend fun attachToStateFlow() {
        // collectLatest cancels handling of a previous state when a newer one arrives, and states
        // that are not PerformanceState become null and are ignored.
        measurement.stateFlow.collectLatest { state ->
            onStateChange(state as? PerformanceState)
        }
    }

    override suspend fun updateSeriesAndConnectionData() {
        ignoreFilter = true
        dbService.updateSeriesAndConnectionData()
        ignoreFilter = false
    }

    override suspend fun countResults(filter: FilterParameters?, all: Boolean) =
        dbService.countResults(filter, all)

    override suspend fun getResults(): List<PerformanceDetails>? = dbService.getResults()

    override fun OverlayDialog.createResultDialogContent(): Pane {
        // Reports the opening of the details dialog with the selected item's series and test ids;
        // both are null when the selection is not a PerformanceDetails.
        AnalyticsService.PAGE_RESULTS_PERFORMANCE_DETAILS.addData {
            (ui.resultList.selectionModel.selectedItem as? PerformanceDetails).let { buffer ->
                this["series"] = buffer?.getLong("testSeriesId")
                this["measurement"] = buffer?.getLong("testTestId")
            }
        }.send()
        // The handler marks the dialog result true and closes the dialog. It then unregisters
        // itself so a later dialog can register afresh, and re-triggers sizing of the content
        // grid.
        detailsUI.addHandler("close") {
            result = true
            close()
            detailsUI.removeHandler("close")
            ui.triggerSizing(ui.contentGrid)
        }

        return BorderPane().also {
            it.center = buildDetails()
        }
    }

    override fun onDialogClosed() {
        // Disposed only after dialog display; inline use keeps the details UI.
        if (detailsUI.isDialog) {
            detailsUI.dispose()
        }
    }

    private fun onStateChange(state: PerformanceState?) {
        if (state == null) {
            return
        }
        // Only a run that is done and persisted but not flagged completed adds a row. The current
        // first result stores the new id under id.next, then the new details are appended and the
        // list is re-sorted.
        if (state.currentPhase == PerformancePhase.DONE && state.persisted && !state.completed) {
            state.details?.let { newDetails ->
                results.firstOrNull()?.putLong("id.next", newDetails.getLong("id"))
                results.add(newDetails)
                FXCollections.sort(results, getResultComparator())
            }
        }
    }
}
