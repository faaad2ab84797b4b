/*
 * Routes database access for performance results and preferences through a PerformanceDAO. Every
 * DAO call runs on the service's coroutine context and inside synchronized(dao). Result reads
 * build their SQL where clause from one of three sources, in order: a filter passed in, the shared
 * performance filter in AppData, or no filter at all. Single-result lookups also fetch the ids of
 * the neighbouring results under the current app filter. Most failures are logged and turned into
 * null or false, while deletions log and rethrow DeletionException.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.toLocalDateTime
import ch.dorlavo.performanceapplet.fx.db.DeletionException
import ch.dorlavo.performanceapplet.fx.db.PerformanceDAO
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.ui.pages.results.FilterParameters
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The context defaults to Dispatchers.Default, and every method switches to it with
 * withContext(coroutineContext), so callers can suspend without blocking their own thread.
 */
class PerformanceDBService(
    override val coroutineContext: CoroutineContext = Dispatchers.Default
) : CoroutineScope, KoinComponent {

    private val logger by lazy { createLogger(this) }

    /**
     * Both dependencies are resolved lazily from Koin on first access, so they must be registered
     * before any method here is called.
     */
    private val appData by inject<AppData>()
    private val dao by inject<PerformanceDAO>()

    /**
     * Choosing the source: all = true skips both filters. A passed filter is used only if its
     * requireFiltering() is true; otherwise the AppData filter is tried, and if that is inactive
     * too, every result is loaded. Returns null on any exception, so callers can tell a failure
     * apart from an empty list.
     */
    suspend fun getResults(loadDetails: Boolean = true, filter: FilterParameters? = null, all: Boolean = false) =
        withContext(coroutineContext) {
            // Locking on the dao instance stops the multithreaded default dispatcher from running
            // two DAO calls at once.
            synchronized(dao) {
                try {
                    // For example, a non-null filter with nothing selected does not fall through
                    // to all results; it falls through to the AppData filter first.
                    if (!all && filter != null && filter.requireFiltering()) {
                        val (where, args) = filter.sqlWhere(MeasurementType.PERFORMANCE)
                        dao.getResults(where, args, filter.limit, loadDetails, true)
                    } else if (!all && appData.filterPerformance.requireFiltering()) {
                        val (where, args) = appData.filterPerformance.sqlWhere(MeasurementType.PERFORMANCE)
                        dao.getResults(where, args, appData.filterPerformance.limit, loadDetails, true)
                    } else {
                        dao.getAllResults(loadDetails)
                    }
                } catch (e: Exception) {
                    logger.error("DB Exception during result fetching: ${e.message}", e)
                    null
                }
            }
        }

    /**
     * The series id is matched against r.s_id and the test id against r.m_id, with no limit; only
     * the first row is kept.
     */
    suspend fun getResult(
        seriesId: Long,
        testId: Long
    ) =
        withContext(coroutineContext) {

            val where = "r.s_id = ? AND r.m_id = ?"
            val args = listOf(seriesId, testId)

            synchronized(dao) {
            try {
                // updatePreviousAndNext runs while the lock is still held and makes two more DAO
                // queries. If either one throws, the catch below discards the whole result and
                // returns null.
                dao.getResults(where, args, null, true, true).firstOrNull()?.apply {
                    updatePreviousAndNext()
                }
            } catch (e: Exception) {
                logger.error("DB Exception during result fetching: ${e.message}", e)
                null
            }
            }
        }

    /**
     * Looks up a result by its row id alone and adds neighbour ids in the same way as the
     * series/test overload.
     */
    suspend fun getResult(
        id: Long
    ) =
        withContext(coroutineContext) {

            val where = "r.id = ?"
            val args = listOf(id)

            synchronized(dao) {
            try {
                dao.getResults(where, args, null, true, true).firstOrNull()?.apply {
                    updatePreviousAndNext()
                }
            } catch (e: Exception) {
                logger.error("DB Exception during result fetching: ${e.message}", e)
                null
            }
            }
        }

    /**
     * FilterParameters(limit = 1) takes effect only if its requireFiltering() is true. Otherwise
     * getResults uses the AppData filter or all results, and only the first element is kept.
     */
    suspend fun getLastResult(): PerformanceDetails? =
        withContext(coroutineContext) {
            getResults(loadDetails = true, filter = FilterParameters(limit = 1))?.firstOrNull()
        }


    /**
     * Must be called with the dao lock held, as both getResult overloads do. It does nothing if
     * the result has no "id" value. It stores the adjacent ids as "id.previous" and "id.next", and
     * leaves a key unset if no such row exists.
     */
    private fun PerformanceDetails.updatePreviousAndNext() {

        getNullableLong("id")?.let { id ->

            val args = listOf(id)

            // With an active app filter, its clause and arguments are carried over. Otherwise the
            // where clause is null and the argument list is empty, so only the id comparison is
            // used.
            val (whereCurrent, argsCurrent) = if (appData.filterPerformance.requireFiltering())
                appData.filterPerformance.sqlWhere(MeasurementType.PERFORMANCE) else null to emptyList<Any?>()

            // The filter arguments come first and the id comes last, matching the placeholder
            // order in "<filter> AND r.id < ?". For example, filter args [a, b] and id 42 give [a,
            // b, 42].
            val mergedArgs =
                if (argsCurrent.isNotEmpty()) argsCurrent.toMutableList().apply { addAll(args) } else args

            // The previous neighbour is a row with a smaller id that still passes the app filter,
            // limited to one row.
            var where = "r.id < ?"

            where = whereCurrent?.let { "$it AND $where" } ?: where

            dao.getResults(
                where,
                mergedArgs,
                1,
                true,
                true
            ).firstOrNull()?.getNullableLong("id")?.let {
                putLong("id.previous", it)
            }

            where = "r.id > ?"

            where = whereCurrent?.let { "$it AND $where" } ?: where

            // mergedArgs can be reused because the next clause has the same placeholders in the
            // same order; only the comparison direction and the last DAO argument change.
            dao.getResults(
                where,
                mergedArgs,
                1,
                true,
                false
            ).firstOrNull()?.getNullableLong("id")?.let {
                putLong("id.next", it)
            }

        }
    }

    /**
     * Returns the distinct series values, or null after logging a failure.
     * updateSeriesAndConnectionData uses this to rebuild the series filter map.
     */
    internal suspend fun getSeries() =
        withContext(coroutineContext) {
            synchronized(dao) {
                try {
                    dao.getDistinctSeries()
                } catch (e: Exception) {
                    logger.error("DB Exception during data fetching: ${e.message}", e)
                    null
                }
            }
        }

    private suspend fun getConnectionTypes() =
        withContext(coroutineContext) {
            synchronized(dao) {
                try {
                    dao.getDistinctConnectionTypes()
                } catch (e: Exception) {
                    logger.error("DB Exception during data fetching: ${e.message}", e)
                    null
                }
            }
        }

    /**
     * Converts the key and value of the returned pair into LocalDateTime values as first and last
     * measurement time. Returns null if the DAO returns null or throws.
     */
    private suspend fun getFirstAndLastMeasurementTimestamp() =
        withContext(coroutineContext) {
            synchronized(dao) {
                try {
                    dao.getFirstAndLastMeasurementTimestamp()?.let {
                        it.key.toLocalDateTime() to it.value.toLocalDateTime()
                    }
                } catch (e: Exception) {
                    logger.error("DB Exception during data fetching: ${e.message}", e)
                    null
                }
            }
        }

    private suspend fun getReferenceSystems() =
        withContext(coroutineContext) {
            synchronized(dao) {
                try {
                    dao.getDistinctReferenceSystems()
                } catch (e: Exception) {
                    logger.error("DB Exception during data fetching: ${e.message}", e)
                    null
                }
            }
        }

    private suspend fun getIPAddressTypes() =
        withContext(coroutineContext) {
            synchronized(dao) {
                try {
                    dao.getDistinctIPAddressTypes()
                } catch (e: Exception) {
                    logger.error("DB Exception during data fetching: ${e.message}", e)
                    null
                }
            }
        }

    /**
     * Uses the same source order as getResults, so a count matches the list that the same
     * arguments would load. Change both together.
     */
    suspend fun countResults(filter: FilterParameters? = null, all: Boolean = false) =
        withContext(coroutineContext) {
            synchronized(dao) {
                try {
                    if (!all && filter != null && filter.requireFiltering()) {
                        val (where, args) = filter.sqlWhere(MeasurementType.PERFORMANCE)
                        dao.countResults(where, args)
                    } else if (!all && appData.filterPerformance.requireFiltering()) {
                        val (where, args) = appData.filterPerformance.sqlWhere(MeasurementType.PERFORMANCE)
                        dao.countResults(where, args)
                    } else {
                        dao.countAllResults()
                    }
                } catch (e: Exception) {
                    logger.error("DB Exception during data fetching: ${e.message}", e)
                    null
                }
            }
        }

    /**
     * Returns the DAO's result, or false after logging an exception.
     */
    suspend fun addResult(result: PerformanceDetails) =
        withContext(coroutineContext) {
            synchronized(dao) {
                try {
                    dao.addResults(result)
                } catch (e: Exception) {
                    logger.error("DB Exception during data fetching: ${e.message}", e)
                    false
                }
            }
        }

    /**
     * A null note is stored as an empty string under the "userNotes" detail key.
     */
    suspend fun updateNotes(resultId: Long, text: String?) =
        withContext(coroutineContext) {
            synchronized(dao) {
                try {
                    dao.setTestDetailsString(resultId, "userNotes", text ?: "")
                } catch (e: Exception) {
                    logger.error("DB Exception during data fetching: ${e.message}", e)
                }
            }
        }


    /**
     * The Boolean is stored as 1 or 0 because the details setter takes a Long.
     */
    suspend fun updateUploadedToServer(resultId: Long, uploaded: Boolean) =
        withContext(coroutineContext) {
            synchronized(dao) {
                try {
                    dao.setTestDetailsLong(resultId, "uploadedToServer", if (uploaded) 1 else 0)
                } catch (e: Exception) {
                    logger.error("DB Exception during data fetching: ${e.message}", e)
                }
            }
        }

    suspend fun setIsImportedFlag(resultId: Long, isImported: Boolean) =
        withContext(coroutineContext) {
            synchronized(dao) {
                try {
                    dao.setTestDetailsLong(resultId, "result.isImported", if (isImported) 1 else 0)
                } catch (e: Exception) {
                    logger.error("DB Exception during data fetching: ${e.message}", e)
                }
            }
        }

    // Get series and update app data
    suspend fun updateSeriesAndConnectionData() {

        // Each option map is rebuilt from the distinct database values, all set to false. Previous
        // selections are then copied back for values that still exist, and values no longer in the
        // database are dropped. For example, current {A=true, B=true} and database [A, C] give
        // {A=true, C=false}.
        getSeries()?.let { series ->
            val currentValues = appData.filterPerformance.series
            val newValues = series.associateWith { false }.toMutableMap()
            currentValues.forEach { (key, value) ->
                if (newValues.containsKey(key)) {
                    newValues[key] = value
                }
            }
            // Each section replaces filterPerformance with a copy, so every later section reads
            // the filter as already updated by the earlier ones.
            appData.filterPerformance = appData.filterPerformance.copy(series = newValues)
        }

        getConnectionTypes()?.let { connectionTypes ->
            val currentValues = appData.filterPerformance.connection
            val newValues = connectionTypes.associateWith { false }.toMutableMap()
            currentValues.forEach { (key, value) ->
                if (newValues.containsKey(key)) {
                    newValues[key] = value
                }
            }
            appData.filterPerformance = appData.filterPerformance.copy(connection = newValues)
        }

        // If the timestamp query fails or returns nothing, the previous min/max pair in AppData is
        // left unchanged.
        getFirstAndLastMeasurementTimestamp()?.let {
            val (firstTimestamp, lastTimestamp) = it
            appData.minAndMaxMeasurementPerformance = firstTimestamp to lastTimestamp
        }

        getReferenceSystems()?.let { referenceSystems ->
            val currentValues = appData.filterPerformance.referenceSystems
            val newValues = referenceSystems.associateWith { false }.toMutableMap()
            currentValues.forEach { (key, value) ->
                if (newValues.containsKey(key)) {
                    newValues[key] = value
                }
            }
            appData.filterPerformance = appData.filterPerformance.copy(referenceSystems = newValues)
        }

        getIPAddressTypes()?.let { ipAddressTypes ->
            val currentValues = appData.filterPerformance.ipAddressTypes
            val newValues = ipAddressTypes.associateWith { false }.toMutableMap()
            currentValues.forEach { (key, value) ->
                if (newValues.containsKey(key)) {
                    newValues[key] = value
                }
            }
            appData.filterPerformance = appData.filterPerformance.copy(ipAddressTypes = newValues)
        }
    }

    /**
     * The lock covers the preference read, including the save that getPreferenceOrSave may do when
     * a default is given.
     */
    suspend fun <T> getPreference(preference: String, default: T? = null) =
        withContext(coroutineContext) {
            synchronized(dao) {
                preference.getPreference(default)
            }
        }

    suspend fun <T> setPreference(preference: String, value: T) =
        withContext(coroutineContext) {
            synchronized(dao) {
                preference.setPreference(value)
            }
        }

    /**
     * Without a default, the stored value is cast with as? T. Because T is erased at runtime, this
     * cast does not check T itself. With a default, the DAO's read-or-save path is used. Any
     * exception is logged as a warning and gives null.
     */
    private fun <T> String.getPreference(default: T? = null) =
        try {
            if (default == null) {
                dao.getPreference(this) as? T
            } else {
                dao.getPreferenceOrSave(this, default)
            }
        } catch (e: Exception) {
            logger.warn("Couldn't read preference '$this': ${e.message}", e)
            null
        }

    /**
     * Returns the DAO's result, or null after logging a warning.
     */
    private fun <T> String.setPreference(value: T) =
        try {
            dao.setPreference(this, value)
        } catch (e: Exception) {
            logger.warn("Couldn't save preference '$this' with value '$value': ${e.message}", e)
            null
        }

    /**
     * Only DeletionException is caught, logged and rethrown; any other exception reaches the
     * caller unlogged.
     */
    @Throws(DeletionException::class)
    suspend fun deleteResult(id: Long): Boolean =
        withContext(coroutineContext) {
            synchronized(dao) {
                try {
                    dao.deleteResult(id)
                } catch (e: DeletionException) {
                    logger.error("DB Exception during result deletion: ${e.message}", e)
                    throw e
                }
            }
        }

    @Throws(DeletionException::class)
    suspend fun deleteResults(ids: List<Long>): Int =
        withContext(coroutineContext) {
            synchronized(dao) {
                try {
                    dao.deleteResults(ids)
                } catch (e: DeletionException) {
                    logger.error("DB Exception during results deletion: ${e.message}", e)
                    throw e
                }
            }.also {
                updateSeriesAndConnectionData()
            }
        }
}
