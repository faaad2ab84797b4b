/*
 * Shows the stored measurement results of one type in a dialog, lets the user filter and
 * multi-select them, and deletes the selected ones. init wires the selection and filter listeners,
 * then loadResults fills allResults from the database on dispatcher. applyFiltersToList then
 * builds a new filtered and sorted list for ui.resultList, and updateUI refreshes the select-all
 * icon and the count label. Deletion runs from confirmAndDelete through a confirmation dialog to
 * deleteSelectedResults, which turns the selected rows into ids and starts the delete on the
 * JavaFX thread. allResults is the unfiltered source shared by loading and filtering, and dispose
 * drops the two listeners.
 */
package ch.dorlavo.uxtest.ui.pages.results.delete

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.Theming
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.createMaterialIcon
import ch.dorlavo.library.desktop.core.ui.text.TextFlowService
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatResult
import ch.dorlavo.uxtest.db.IPAddressType
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.services.BufferBloatDBService
import ch.dorlavo.uxtest.services.DeleteResult
import ch.dorlavo.uxtest.services.PerformanceDBService
import ch.dorlavo.uxtest.ui.MessageDialog
import ch.dorlavo.uxtest.ui.SnackBar
import ch.dorlavo.uxtest.ui.pages.results.FilterParameters
import ch.dorlavo.uxtest.ui.pages.results.ResultComparators

import java.net.Inet4Address
import java.net.InetAddress
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.scene.Node
import javafx.scene.paint.Color
import javafx.scene.text.TextAlignment

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.javafx.JavaFx

import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.kordamp.ikonli.materialdesign2.MaterialDesignA
import org.kordamp.ikonli.materialdesign2.MaterialDesignC
import org.kordamp.ikonli.materialdesign2.MaterialDesignH

/**
 * Database reads and filtering run on dispatcher, while every change to the list, label and icon
 * happens back on the JavaFx dispatcher.
 */
class DeleteResultDialogController(
    ui: DeleteResultDialogUI,
    internal val dispatcher: CoroutineDispatcher = Dispatchers.Default
) : UIController<DeleteResultDialogUI>(ui), KoinComponent {

    /**
     * Created on first use.
     */
    internal val logger: Logger by lazy { createLogger() }
    /**
     * Koin injects these lazily, so each service is resolved when it is first accessed, not when
     * the controller is built.
     */
    internal val resource by inject<Resource>()
    internal val performanceDBService by inject<PerformanceDBService>()
    internal val bufferBloatDBService by inject<BufferBloatDBService>()
    private val textFlowService by inject<TextFlowService>()
    
    /**
     * Kept so dispose can unsubscribe; both subscriptions stay null until init runs, so dispose
     * before init does nothing.
     */
    private var filterHolderSub: Subscription? = null
    internal var updateUISubscription: Subscription? = null
    
    // Filter state
    val filterHolder: ObjectProperty<FilterParameters> = SimpleObjectProperty(ui.initialFilter.copy())
    
    // Store the complete unfiltered list from database
    val allResults = mutableListOf<Any>()
    
    // Track if any results were deleted during dialog session
    var resultsWereDeleted: Boolean = false
    
    val shortcutHeaderTranslation: String
        get() = translate("results.shortcuts.card.title", resource)
    /**
     * Builds a new node list from the translated text on every read.
     */
    val shortcutDescriptionTranslation: ObservableList<Node>
        get() = textFlowService.nodeListFromString(
            translate("results.shortcuts.card.description", resource)
        )
    val emptyPlaceholderTranslation: String
        get() = translate("results.delete.dialog.empty", resource)
    val filteredPlaceholderTranslation: String
        get() = translate("results.delete.dialog.empty.filtered", resource)

    /**
     * Call once after the UI exists; loadResults returns at once and the list fills later on the
     * JavaFX thread.
     */
    fun init() {
        updateUISubscription = ui.resultList.selectionModel.selectedItemProperty()
            .subscribeCompat { updateUI() }
            
        // Listen for filter changes and apply filters when filterHolder changes
        filterHolderSub = filterHolder.subscribeCompat { _, _ ->
            applyFiltersToList()
        }
        
        // Initialize the filter FAB
        ui.deleteFilterFAB.init(null)
        loadResults()
    }
    
    /**
     * Only removes the listeners; coroutines already launched keep running, because each one uses
     * a new CoroutineScope whose job is not stored.
     */
    override fun dispose() {
        updateUISubscription?.unsubscribe()
        filterHolderSub?.unsubscribe()
    }
    
    /**
     * Handles master checkbox toggle for select/deselect all
     */
    fun handleSelectAllToggle() {
        // Example: with 5 rows and 5 selected the selection is cleared; with 3 selected it is
        // cleared and rows 0 to 4 are selected; with 0 rows the else branch clears and the loop
        // does nothing.
        val totalItems = ui.resultList.items.size
        val selectionModel = ui.resultList.selectionModel
        val selectedCount = selectionModel.selectedIndices.size
        
        if (selectedCount == totalItems && totalItems > 0) {
            // All items are selected, deselect all
            selectionModel.clearSelection()
        } else {
            // Not all items are selected (or none), select all
            selectionModel.clearSelection()
            // Selecting row by row keeps earlier rows only when the selection model is in multiple
            // mode; in single mode each select replaces the previous one.
            for (i in 0 until totalItems) {
                selectionModel.select(i)
            }
        }
        // Refreshes the icon and count once after the bulk change.
        updateUI()
    }

    /**
     * Asks for confirmation and deletes the selected results.
     */
    fun confirmAndDelete() {
        val selectionModel = ui.resultList.selectionModel
        val selectedIndices = selectionModel.selectedIndices
        
        // With nothing selected only a snackbar is shown and no dialog opens.
        if (selectedIndices.isEmpty()) {
            SnackBar(translate("results.delete.snackbar.empty", resource)).show()
            return
        }
        
        // The count is captured before the dialog opens and used for the message and log; on
        // DELETE, deleteSelectedResults reads the selection again.
        val selectedCount = selectedIndices.size
        logger.info("Showing delete confirmation dialog for $selectedCount items")
        
        // Show confirmation modal window before actual deletion
        MessageDialog.show(
            title = translate("results.delete.confirmation.dialog.title", resource),
            message = if (selectedCount == 1) {
                // The count is passed as a format argument; exactly 1 picks the singular key,
                // anything else the plural one.
                translate("results.delete.dialog.message.singular", resource, selectedCount)
            } else {
                translate("results.delete.dialog.message.plural", resource, selectedCount)
            },
            buttonTypes = listOf(
                MessageDialog.Result.DELETE,
                MessageDialog.Result.CANCEL
            ),
            configureCard = { messageDialog ->
                messageDialog.iconLabel.isVisible = true
                messageDialog.icon.iconCode = MaterialDesignH.HELP_CIRCLE_OUTLINE
                messageDialog.message.textAlignment = TextAlignment.CENTER
                messageDialog.icon.iconColor = Color.WHITE
            },
            configureButtons = { actionDialog ->
                actionDialog.buttons.forEach { button ->
                    when (button.userData as? MessageDialog.Result) {
                        // Removes the "secondary" style class from both the DELETE and CANCEL
                        // buttons.
                        MessageDialog.Result.DELETE, MessageDialog.Result.CANCEL -> {
                            button.styleClass.remove("secondary")
                        }
                        else -> { /* Do nothing for other buttons */ }
                    }
                }
            }
        ) { result ->
            when (result) {
                MessageDialog.Result.DELETE -> {
                    logger.info("User confirmed deletion of $selectedCount results")
                    // Deletion starts only from this branch, after explicit confirmation.
                    deleteSelectedResults()
                }
                MessageDialog.Result.CANCEL -> {
                    logger.info("User cancelled deletion")
                    // Do nothing, user cancelled
                }
                else -> {
                    // Any result other than DELETE or CANCEL only logs and deletes nothing.
                    logger.debug("Dialog closed with result: $result")
                }
            }
        }
    }

    /**
     * Loads all results from the database and applies current filters.
     */
    fun loadResults() {
        // The query runs on dispatcher and the coroutine resumes on the JavaFX thread, so
        // allResults is changed and filtered there.
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
            val results = withContext(dispatcher) {
                when (ui.measurementType) {
                    MeasurementType.PERFORMANCE -> performanceDBService.getResults(true, null, true)
                    MeasurementType.BUFFER_BLOAT -> bufferBloatDBService.getResults(null, true)
                }
            }
            // Clearing first makes each load replace the previous one instead of appending
            // duplicates; a null result leaves allResults empty.
            allResults.clear()
            results?.let { allResults.addAll(it) }
            // The new data is shown through the current filter, not raw.
            applyFiltersToList()
        }
    }
    
    /**
     * Deletes the selected results and reports failures
     */
    private fun deleteSelectedResults() {
        val resultList = ui.resultList
        val selectedIndices = resultList.selectionModel.selectedIndices
        // The indices are copied before mapping; getOrNull yields null for an index outside items,
        // and rows of any other type give no id, so such rows are skipped.
        val selectedIds = selectedIndices.toList().mapNotNull { index ->
            when (val item = resultList.items.getOrNull(index)) {
                is BufferBloatResult -> item.id
                is PerformanceDetails -> item.getLong("id")
                else -> null
            }
        }

        // Reached when the selection holds no row that yields an id, for example only rows of
        // another type.
        if (selectedIds.isEmpty()) {
            SnackBar(translate("results.delete.snackbar.empty", resource)).show()
            return
        }

        // DeleteSelectedResults.kt deletes and reports: snackbar, error dialog, analytics events.
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
            // The two-argument overload takes the list and the collected ids.
            deleteSelectedResults(resultList, selectedIds)
        }
    }
    
    /**
     * PARTIAL_FAILURE and COMPLETE_FAILURE get their own title and message keys; any other
     * DeleteResult falls back to the generic keys.
     */
    internal fun showDeletionErrorDialog(deleteResult: DeleteResult, deletedCount: Int, attemptedCount: Int) {
        val titleKey = when (deleteResult) {
            DeleteResult.PARTIAL_FAILURE -> "results.delete.error.partial.title"
            DeleteResult.COMPLETE_FAILURE -> "results.delete.error.complete.title"
            else -> "results.delete.error.title"
        }
        
        val messageKey = when (deleteResult) {
            DeleteResult.PARTIAL_FAILURE -> "results.delete.error.partial.message"
            DeleteResult.COMPLETE_FAILURE -> "results.delete.error.complete.message"
            else -> "results.delete.error.message"
        }
        
        // The message gets deletedCount then attemptedCount as format arguments, for example 3 and
        // 5; there is one OK button and no result callback.
        MessageDialog.show(
            title = translate(titleKey, resource),
            message = translate(messageKey, resource, deletedCount, attemptedCount),
            buttonTypes = listOf(MessageDialog.Result.OK),
            configureCard = { messageDialog ->
                messageDialog.iconLabel.isVisible = true
                messageDialog.icon.iconCode = MaterialDesignA.ALERT_CIRCLE
                messageDialog.message.textAlignment = TextAlignment.CENTER
                messageDialog.icon.iconColor = Theming.colorPerformanceDark
            }
        )
    }
    
    /**
     * Applies filters to the list and updates UI.
     * Filtering is performed on a background thread to avoid blocking the UI.
     */
    fun applyFiltersToList() {
        // Filtering reads allResults and filterHolder on dispatcher; the sorted list is built and
        // shown back on the JavaFX thread.
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(logger)) {
            val resultList = ui.resultList
            val filteredResults = withContext(dispatcher) {
                allResults.filter { matchesFilter(it, filterHolder.get()) }
            }
            // Copies the filtered results into a new observable list, which is then sorted in
            // place.
            val sortedResults = FXCollections.observableArrayList(filteredResults)

            // Sort based on measurement type
            when (ui.measurementType) {
                // The unchecked cast holds as long as allResults contains only the type that
                // loadResults fetched for ui.measurementType.
                MeasurementType.PERFORMANCE ->
                    FXCollections.sort(
                        sortedResults as ObservableList<PerformanceDetails>,
                        ResultComparators.performanceDetailsComparator)
                MeasurementType.BUFFER_BLOAT ->
                    FXCollections.sort(
                        sortedResults as ObservableList<BufferBloatResult>,
                        ResultComparators.bufferBloatResultComparator)
            }
            // The whole items list is replaced rather than edited, and updateUI then recounts
            // against the new list.
            resultList.items = sortedResults
            resultList.refresh()
            updateUI()
        }
    }

    /**
     * Checks if an item matches the current filter criteria.
     */
    fun matchesFilter(item: Any, filter: FilterParameters): Boolean {
        // Items of any other type always pass.
        return when (item) {
            is PerformanceDetails -> matchesPerformanceFilter(item, filter)
            is BufferBloatResult -> matchesBufferBloatFilter(item, filter)
            else -> true
        }
    }
    
    /**
     * For each map filter only the keys set to true count, and an empty key set means no
     * restriction; each check that fails returns false at once.
     */
    private fun matchesPerformanceFilter(item: PerformanceDetails, filter: FilterParameters): Boolean {
        // Series filter
        val selectedSeries = filter.series.filterValues { it }.keys
        if (selectedSeries.isNotEmpty()) {
            // A missing testSeriesId becomes -1, so the item is excluded whenever a series filter
            // is active; the Long is narrowed to Int to match the keys.
            val seriesValue = item.getLong("testSeriesId", -1L).toInt()
            if (seriesValue == -1 || !selectedSeries.contains(seriesValue)) return false
        }
        
        // Connection filter
        val selectedConnections = filter.connection.filterValues { it }.keys
        if (selectedConnections.isNotEmpty()) {
            val connectionValue = item.getString("connectionType")
            if (connectionValue == null || connectionValue !in selectedConnections) return false
        }
        
        // Date range filter
        val date = item.getLong("testTimestamp", 0L)
        // The timestamp is read as epoch milliseconds in UTC; a missing or zero value skips the
        // date check, so the item passes it.
        if (date > 0) {
            val itemDate = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(date),
                ZoneOffset.UTC
            )
            // Both bounds are inclusive, because isBefore and isAfter are strict: an item exactly
            // at from or to is kept.
            if (filter.from != null && itemDate.isBefore(filter.from)) return false
            if (filter.to != null && itemDate.isAfter(filter.to)) return false
        }
        
        // Success filter
        if (filter.success != null) {
            val errorDuringTest = item.getLong("errorDuringTest", 0L)
            val hasError = errorDuringTest > 0
            // Example: errorDuringTest 2 makes hasError true, so with success = true the item is
            // rejected; a missing value counts as 0, which means success.
            if (filter.success != !hasError) return false
        }
        
        // Secure filter
        if (filter.secure != null) {
            val tlsEnabled = item.getLong("tlsEnabled", 0L)
            // A tlsEnabled value above 0 counts as secure; a missing value counts as not secure.
            val isSecure = tlsEnabled > 0
            if (filter.secure != isSecure) return false
        }
        
        // Reference Systems filter
        val selectedReferenceSystems = filter.referenceSystems.filterValues { it }.keys
        if (selectedReferenceSystems.isNotEmpty()) {
            val serverName = item.getString("testServerName")
            // A missing server name is excluded whenever a reference-system filter is active.
            if (serverName == null || serverName !in selectedReferenceSystems) return false
        }
        
        // IP Address Type filter
        val selectedIpAddressTypes = filter.ipAddressTypes.filterValues { it }.keys
        if (selectedIpAddressTypes.isNotEmpty()) {
            val serverAddress = item.getString("testServerIP")
            // A null address maps to UNKNOWN, so such items are kept only if UNKNOWN is selected.
            val ipAddressType = toIPAddressType(serverAddress)
            if (ipAddressType !in selectedIpAddressTypes) return false
        }
        
        return true
    }
    
    /**
     * Applies the same criteria and inclusive date bounds to the fields of a buffer-bloat result;
     * series, connection and hostname have no missing-value fallback here.
     */
    private fun matchesBufferBloatFilter(item: BufferBloatResult, filter: FilterParameters): Boolean {
        // Series filter
        val selectedSeries = filter.series.filterValues { it }.keys
        if (selectedSeries.isNotEmpty()) {
            if (!selectedSeries.contains(item.series.toInt())) return false
        }
        
        // Connection filter
        val selectedConnections = filter.connection.filterValues { it }.keys
        if (selectedConnections.isNotEmpty()) {
            if (!selectedConnections.contains(item.settings.connectionType)) return false
        }
        
        // Date range filter
        val date = item.date
        if (date > 0) {
            val itemDate = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(date),
                ZoneOffset.UTC
            )
            if (filter.from != null && itemDate.isBefore(filter.from)) return false
            if (filter.to != null && itemDate.isAfter(filter.to)) return false
        }
        
        // Success filter
        if (filter.success != null) {
            val errorValue = item.details["errorDuringTest"]
            // The stored flag may be a Boolean, a Number or a String. Examples: "TRUE" and "3"
            // count as an error, while "0", "abc" or an absent value do not.
            val hasError = when (errorValue) {
                is Boolean -> errorValue
                is Number -> errorValue.toInt() > 0
                is String -> errorValue.equals("true", ignoreCase = true) || 
                            (errorValue.toLongOrNull() ?: 0L) > 0L
                else -> false
            }
            if (filter.success != !hasError) return false
        }
        
        // Secure filter
        if (filter.secure != null) {
            // Compares the secure filter directly with useHttps.
            if (filter.secure != item.useHttps) return false
        }
        
        // Reference Systems filter
        val selectedReferenceSystems = filter.referenceSystems.filterValues { it }.keys
        if (selectedReferenceSystems.isNotEmpty()) {
            val hostname = item.settings.serverHostname
            if (hostname !in selectedReferenceSystems) return false
        }
        
        // IP Address Type filter
        val selectedIpAddressTypes = filter.ipAddressTypes.filterValues { it }.keys
        if (selectedIpAddressTypes.isNotEmpty()) {
            val serverIp = item.settings.serverIP
            val ipAddressType = toIPAddressType(serverIp)
            if (ipAddressType !in selectedIpAddressTypes) return false
        }
        
        return true
    }
    
    /**
     * Returns UNKNOWN for null or an address that cannot be parsed, IPv4 for an Inet4Address, and
     * IPv6 for any other address.
     */
    private fun toIPAddressType(ip: String?): IPAddressType {
        if (ip != null) {
            // Parse the IP address to determine type
            var ipAddressType: InetAddress? = null
            try {
                ipAddressType = InetAddress.getByName(ip)
            } catch (e: Exception) {
                // A failure is logged and falls through to UNKNOWN instead of failing the filter.
                logger.error("Error parsing IP address: $ip", e)
            }
            if (ipAddressType != null) {
                val addressType = if (ipAddressType is Inet4Address) {
                    IPAddressType.IPv4
                } else {
                    IPAddressType.IPv6
                }
                return addressType
            }
        }
        return IPAddressType.UNKNOWN
    }
    
    /**
     * Updates UI elements
     */
    private fun updateUI() {
        // Both counts are read from the list currently shown, so they match the filtered view, not
        // allResults.
        val totalItems = ui.resultList.items.size
        val selectedItems = ui.resultList.selectionModel.selectedIndices.size
        
        // Update checkbox icon based on selection state
        ui.checkboxButton?.let { button ->
            val iconCode = when {
                // Same rule as handleSelectAllToggle: the icon is marked only when every row is
                // selected and the list is not empty.
                selectedItems == totalItems && totalItems > 0 -> MaterialDesignC.CHECKBOX_MARKED
                else -> MaterialDesignC.CHECKBOX_BLANK_OUTLINE
            }
            // Builds a new 24-size icon node on every update.
            button.graphic = createMaterialIcon(iconCode, 24)
        }
        
        // The translated pattern takes the selected count, then the total, for example 2 and 7.
        ui.resultCountLabel.text = String.format(
            translate("results.delete.dialog.selected", resource),
            selectedItems, totalItems
        )
    }
}
