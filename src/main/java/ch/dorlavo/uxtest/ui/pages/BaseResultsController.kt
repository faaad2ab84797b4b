/*
 * Loads measurement results off the UI thread, filters them by the active test-series and
 * connection filter, and shows them in a list with a count line. init wires the cell factory,
 * selection handling, filter listeners and locale listener, starts the first load and attaches the
 * subclass's state flow. initResults drops overlapping loads through the fetching flag. It counts
 * and fetches through the abstract hooks, then sorts, filters by measurement type, and writes the
 * list and count text on the UI dispatcher. Subclasses supply data access, cells, ordering and
 * dialog content.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.dialog.OverlayDialog
import ch.dorlavo.library.desktop.core.ui.utils.PrettyListView
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatResult
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.ui.pages.results.FilterParameters
import javafx.collections.FXCollections
import javafx.scene.control.ListCell
import javafx.scene.layout.Pane
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.javafx.JavaFx
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Both dispatchers are constructor parameters, with the JavaFX and default pools as defaults; UI
 * properties are touched only from code launched on uiDispatcher.
 */
abstract class BaseResultsController<RESULT_TYPE>(
    ui: MeasurementResults,
    private val uiDispatcher: CoroutineContext = Dispatchers.JavaFx,
    private val defaultDispatcher: CoroutineContext = Dispatchers.Default
) : MeasurementResultsController<RESULT_TYPE>(ui), KoinComponent {
    private val logger by lazy { createLogger(this) }
    private val resource by inject<Resource>()
    private val appData by inject<AppData>()
    private val dialog by inject<OverlayDialog>()

    /**
     * While true, changes to either filter property leave the list as it is instead of forcing a
     * reload.
     */
    private var ignoreFilter = false

    protected abstract fun isDialog(): Boolean
    protected abstract fun createListCell(): ListCell<RESULT_TYPE>
    protected abstract suspend fun attachToStateFlow()
    protected abstract suspend fun updateSeriesAndConnectionData()
    /**
     * Called once with the active filter for the filtered count and once with null and all = true
     * for the overall total; null means the count is unknown.
     */
    protected abstract suspend fun countResults(filter: FilterParameters? = null, all: Boolean = false): Long?
    protected abstract suspend fun getResults(): List<RESULT_TYPE>?
    protected abstract fun getResultComparator(): Comparator<RESULT_TYPE>
    protected abstract fun OverlayDialog.createResultDialogContent(): Pane
    protected abstract fun onDialogClosed()

    protected val results = FXCollections.observableArrayList<RESULT_TYPE>()
    /**
     * Stays set for the whole load, so any initResults call made meanwhile is dropped, forced or
     * not; the finally block clears it.
     */
    private var fetching = false

    override fun createListView(): PrettyListView<RESULT_TYPE> {
        return PrettyListView()
    }

    fun init() {
        castListView().setCellFactory { createListCell() }
        // Null selections, such as those from clearSelection, are ignored; dialog pages open the
        // details overlay, other pages resize the content grid.
        ui.resultList.selectionModel.selectedItemProperty().addListener { _, _, n ->
            if (n != null) {
                if (isDialog()) {
                    showDetails()
                } else {
                    ui.triggerSizing(ui.contentGrid)
                }
            }
        }

        ui.resultCountGroup.toFront()
        when (ui.type) {
            MeasurementType.PERFORMANCE -> {
                // A filter change forces a reload, since without force the cached list would be
                // reused unchanged.
                appData.filterPerformanceProperty.addListener { _, _, _->
                    if (!ignoreFilter) {
                        initResults(true)
                    }
                }
            }
            MeasurementType.BUFFER_BLOAT -> {
                appData.filterBufferBloatProperty.addListener { _, _, _->
                    if (!ignoreFilter) {
                        initResults(true)
                    }
                }
            }
        }

        // results is still empty here, so this takes the fetch path.
        initResults()

        CoroutineScope(uiDispatcher).launch(exceptionHandler(logger)) {
            attachToStateFlow()
        }

        resource.localeProperty().addListener { _, _, _ -> updateLanguage() }
        updateLanguage()
    }

    override fun initResults(force: Boolean) {
        //already fetching results
        if (fetching) {
            return
        }

        fetching = true
        // Reuses the cached list directly as the list items, without refetching or refiltering.
        if (results.isNotEmpty() && !force) {
            castListView().items = results
            fetching = false
        } else {
            CoroutineScope(uiDispatcher).launch(exceptionHandler(logger)) {
                try {
                ui.loadingIcon.isVisible = true
                // Runs as a child job that is not awaited, so counting and fetching proceed
                // alongside it and the finally block may run before it ends.
                launch(defaultDispatcher) {
                    updateSeriesAndConnectionData()
                }

                val filterParams: FilterParameters = when (ui.type) {
                    MeasurementType.PERFORMANCE -> {
                        appData.filterPerformance
                    }
                    MeasurementType.BUFFER_BLOAT -> {
                        appData.filterBufferBloat
                    }
                }

                var resultCount: Long? = withContext(defaultDispatcher) {
                    countResults(filterParams)
                }
                // the filter's limit caps the displayed count
                val limit = filterParams.limit
                // A null count is treated as 0 and never capped; e.g. a count of 250 with limit
                // 100 is shown as 100.
                if (limit != null && (resultCount ?: 0) > limit) {
                    resultCount = limit.toLong()
                }
                val totalCount: Long? = withContext(defaultDispatcher) {
                    countResults(null, true)
                }

                // Interim text shown while results load: equal counts use the plain format with
                // one argument, otherwise the filter format gets (filtered, total), e.g. 100 and
                // 250.
                ui.resultCount.text = String.format(
                    resource.getSafeString("results.count.${if (resultCount == totalCount) "" else "filter."}format"),
                    *(if (resultCount == totalCount) arrayOf(resultCount) else arrayOf(resultCount, totalCount))
                )

                // A failed fetch is logged and treated as no results, so the list and count still
                // update below.
                val fetchedResults: List<RESULT_TYPE>? = try {
                    getResults()
                } catch (e: Exception) {
                    logger.error("Failed to load all results from the database: ${e.message}", e)
                    null
                }

                results.clear()
                if (fetchedResults != null) {
                    results.addAll(fetchedResults)
                }
                // Sorts the observable list in place before filtering, so the filtered list keeps
                // the comparator's order.
                FXCollections.sort(results, getResultComparator())

                // Works on a snapshot of the sorted list; the casts hold only when RESULT_TYPE
                // matches ui.type.
                val filteredResults = results.toList().filter {
                    when (ui.type) {
                        MeasurementType.PERFORMANCE -> {
                            return@filter filterPerformance(it as PerformanceDetails, filterParams)
                        }
                        MeasurementType.BUFFER_BLOAT -> {
                            return@filter filterBufferBloat(it as BufferBloatResult, filterParams)
                        }
                    }
                }

                castListView().items = FXCollections.observableArrayList(filteredResults)
                // The count is recomputed from the filtered size: 40 of 250 gives the filter
                // format with (40, 250), 250 of 250 gives the plain format with (250), and a null
                // total always gives the filter format.
                ui.resultCount.text = String.format(
                    resource.getSafeString("results.count.${if (totalCount == null || filteredResults.size.toLong() != totalCount) "filter." else ""}format"),
                    *(
                            if (totalCount == null || filteredResults.size.toLong() != totalCount)
                                arrayOf(filteredResults.size.toLong(), totalCount) else arrayOf(filteredResults.size)
                            )
                )

                } finally {
                // Runs even if a step above throws, so the icon hides and later loads are not
                // blocked.
                ui.loadingIcon.isVisible = false

                fetching = false
                }
            }
        }
    }

    private fun filterPerformance(item: PerformanceDetails, filter: FilterParameters): Boolean {
        // Only entries mapped to true count, and an empty set means no series restriction; e.g.
        // {3: true, 5: false} allows only series 3.
        val allowedSeries = filter.series.filter { it.value }.keys
        if (allowedSeries.isNotEmpty()) {
            // A missing testSeriesId reads as -1 and is rejected whenever a series restriction is
            // active.
            val id = item.getLong("testSeriesId", -1).toInt()
            if (id == -1 || !allowedSeries.contains(id)) {
                return false
            }
        }

        val allowedConnections = filter.connection.filter { it.value }.keys
        if (allowedConnections.isNotEmpty()) {
            val conn = item.getString("connectionType")
            // A null connection type is rejected whenever a connection restriction is active.
            if (conn == null || !allowedConnections.contains(conn)) {
                return false
            }
        }

        return true
    }

    private fun filterBufferBloat(item: BufferBloatResult, filter: FilterParameters): Boolean {
        val allowedSeries = filter.series.filter { it.value }.keys
        if (allowedSeries.isNotEmpty()) {
            // The series number is converted to Int to match the filter's keys.
            val id = item.series.toInt()
            if (!allowedSeries.contains(id)) {
                return false
            }
        }

        val allowedConnections = filter.connection.filter { it.value }.keys
        if (allowedConnections.isNotEmpty()) {
            val conn = item.settings.connectionType
            if (!allowedConnections.contains(conn)) {
                return false
            }
        }

        return true
    }

    @Suppress("UNCHECKED_CAST")
    protected fun castListView() : PrettyListView<RESULT_TYPE> {
        // The cast holds because createListView builds a PrettyListView; the type argument is
        // unchecked.
        return ui.resultList as PrettyListView<RESULT_TYPE>
    }

    private fun updateLanguage() {
        // Selection is cleared before the labels are reset whenever the locale changes, and also
        // once during init.
        clearSelection()
        ui.resultCard.title.text = resource.getSafeString("results.card.title")
        ui.empty.text = resource.getSafeString("results.details.no-results-present")
    }

    override fun clearSelection() {
        CoroutineScope(uiDispatcher).launch(exceptionHandler(logger)) {
            // The clear runs 25 ms later on the UI dispatcher rather than at once; refresh then
            // redraws the cells.
            delay(25.milliseconds)
            val listView = castListView()
            listView.selectionModel.clearSelection()
            listView.refresh()
        }
    }

    private fun showDetails() {
        if (isDialog()) {
            // onDialogClosed runs as soon as show returns, and the value show returns is ignored.
            dialog.show<Any> { dialog.createResultDialogContent() }
.let { onDialogClosed() }
        }
    }

}
