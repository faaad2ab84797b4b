/*
 * Wraps BufferBloatDAO so coroutines can read, count, add, update and delete buffer bloat results
 * and stored preferences. Each DB call switches to the service's coroutineContext and holds the
 * monitor of the shared dao, so DAO access through this service runs one call at a time. Most DAO
 * failures are logged and become null, false or nothing, while deletions log and rethrow
 * DeletionException. Result queries choose a filter in a fixed order: an explicit
 * FilterParameters, then the shared appData.filterBufferBloat, then no filter.
 * updateSeriesAndConnectionData reads distinct DB values back into appData's filter and keeps only
 * the selections that still match.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.toLocalDateTime
import ch.dorlavo.performanceapplet.fx.db.BufferBloatDAO
import ch.dorlavo.performanceapplet.fx.db.DeletionException
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatResult
import ch.dorlavo.uxtest.db.IPAddressType
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.ui.pages.results.FilterParameters
import ch.dorlavo.uxtest.utils.createDefaultObjectMapper
import java.time.LocalDateTime
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BufferBloatDBService(
    override val coroutineContext: CoroutineContext = Dispatchers.Default
): CoroutineScope, KoinComponent {

    private val logger: Logger by lazy { createLogger(this) }

    /**
     * Shared application state; its filterBufferBloat drives default filtering and neighbour
     * lookup, and this class writes it back in updateSeriesAndConnectionData.
     */
    private val appData: AppData by inject()
    private val dao: BufferBloatDAO by inject()

    /**
     * Precedence: all = true skips both filters and returns every row; otherwise a non-null filter
     * that requires filtering wins, then the shared filter, else every row. A null filter makes
     * the first test false through the safe call, so it falls through to the shared filter. Any
     * exception yields null, which callers must tell apart from an empty list.
     */
    suspend fun getResults(filter: FilterParameters? = null, all: Boolean = false): List<BufferBloatResult>? = withContext(coroutineContext) {
        synchronized(dao) {
            return@withContext try {
                if (!all && filter?.requireFiltering() == true) {
                    val (where, whereArgs) = filter.sqlWhere(MeasurementType.BUFFER_BLOAT)
                    dao.getResults(
                        where,
                        whereArgs,
                        filter.limit,
                        true
                    )
                } else if (!all && appData.filterBufferBloat.requireFiltering()) {
                    val (where, whereArgs) = appData.filterBufferBloat.sqlWhere(MeasurementType.BUFFER_BLOAT)
                    dao.getResults(
                        where,
                        whereArgs,
                        appData.filterBufferBloat.limit,
                        true
                    )
                } else {
                    dao.getAllResults()
                }
            } catch (ex: Exception) {
                logger.error("DB Exception during result fetching: ${ex.message}", ex)
                null
            }
        }
    }

    /**
     * Looks up one result by series and measurement ids with positional arguments, keeps only the
     * first row, then fills its neighbour ids. The neighbour lookup runs inside the same
     * synchronized block, so its queries also hold the dao lock.
     */
    suspend fun getResult(series: Long, measurement: Long): BufferBloatResult? = withContext(coroutineContext) {
        val where = "r.s_id = ? AND r.m_id = ?"
        val whereArgs = listOf(series, measurement)
        synchronized(dao) {
            return@withContext try {
                val result = dao.getResults(
                    where,
                    whereArgs,
                    null,
                    true
                ).firstOrNull()
                result?.let { updatePreviousAndNext(it) }
                result
            } catch (ex: Exception) {
                logger.error("DB Exception during result fetching: ${ex.message}", ex)
                null
            }
        }
    }

    /**
     * Same flow as the series and measurement lookup, but keyed by the row id.
     */
    suspend fun getResult(id: Long): BufferBloatResult? = withContext(coroutineContext) {
        val where = "r.id = ?"
        val whereArgs = listOf(id)
        synchronized(dao) {
            return@withContext try {
                val result = dao.getResults(
                    where,
                    whereArgs,
                    null,
                    true
                ).firstOrNull()
                result?.let { updatePreviousAndNext(it) }
                result
            } catch (ex: Exception) {
                logger.error("DB Exception during result fetching: ${ex.message}", ex)
                null
            }
        }
    }

    /**
     * The first element of getResults is taken. If FilterParameters(limit = 1) reports no need to
     * filter, getResults falls back to the shared filter or to every row, and the first element of
     * that list is returned.
     */
    suspend fun getLastResult(): BufferBloatResult? = withContext(coroutineContext) {
        getResults(FilterParameters(limit = 1))?.firstOrNull()
    }

    // Sets the ids of the neighbouring results that match the current buffer bloat filter
    private fun updatePreviousAndNext(bufferBloatResult: BufferBloatResult) {
        // A result without an id has no neighbours, so both ids stay as they were.
        val id = bufferBloatResult.id ?: return
        val idList = listOf(id)

        val (filterWhere, filterWhereArgs) = if (appData.filterBufferBloat.requireFiltering()) {
            appData.filterBufferBloat.sqlWhere(MeasurementType.BUFFER_BLOAT)
        } else {
            Pair<String?, List<Any?>>(null, emptyList())
        }

        // The filter arguments come first and the id last, matching the order of placeholders in
        // "filter AND r.id < ?". For example, filter args [5, "wifi"] and id 42 give [5, "wifi",
        // 42].
        val whereArgs = if (filterWhereArgs.isNotEmpty()) {
            filterWhereArgs.toMutableList().also { it.addAll(idList) }
        } else {
            idList
        }

        var where = "r.id < ?"
        if (filterWhere != null) {
            where = "$filterWhere AND $where"
        }

        // Limit 1 with the flag true returns at most one row below the current id. If nothing is
        // found, previousResultId keeps its earlier value.
        dao.getResults(
            where,
            whereArgs,
            1,
            true
        ).firstOrNull()?.let {
            it.id?.let { id ->
                bufferBloatResult.previousResultId = id
            }
        }

        where = "r.id > ?"
        if (filterWhere != null) {
            where = "$filterWhere AND $where"
        }

        dao.getResults(
            where,
            whereArgs,
            1,
            false
        ).firstOrNull()?.let {
            it.id?.let { id ->
                bufferBloatResult.nextResultId = id
            }
        }
    }

    internal suspend fun getSeries(): List<Int>? = withContext(coroutineContext) {
        synchronized(dao) {
            return@withContext try {
                dao.getDistinctSeries()
        } catch (ex: Exception) {
            logger.error("DB Exception during data fetching: ${ex.message}", ex)
            null
        }
        }
    }

    private suspend fun getConnectionTypes(): List<String>? = withContext(coroutineContext) {
        synchronized(dao) {
            return@withContext try {
                dao.getDistinctConnectionTypes()
            } catch (ex: Exception) {
                logger.error("DB Exception during data fetching: ${ex.message}", ex)
                null
            }
        }
    }

    /**
     * A null from the DAO gives null here, so the caller keeps the old range.
     */
    private suspend fun getFirstAndLastMeasurementTimestamp(): Pair<LocalDateTime, LocalDateTime>? = withContext(coroutineContext) {
        synchronized(dao) {
            return@withContext try {
                dao.getFirstAndLastMeasurementTimestamp()?.let {
                    // Key and value are turned into the first and last timestamps, in that order,
                    // as expected by minAndMaxMeasurementBufferBloat.
                    Pair(it.key.toLong().toLocalDateTime(), it.value.toLong().toLocalDateTime())
                }
            } catch (ex: Exception) {
                logger.error("DB Exception during data fetching: ${ex.message}", ex)
                null
            }
        }
    }

    private suspend fun getReferenceSystems(): List<String>? = withContext(coroutineContext) {
        synchronized(dao) {
            return@withContext try {
                dao.getDistinctReferenceSystems()
            } catch (ex: Exception) {
                logger.error("DB Exception during data fetching: ${ex.message}", ex)
                null
            }
        }
    }

    private suspend fun getIPAddressTypes(): List<IPAddressType>? = withContext(coroutineContext) {
        synchronized(dao) {
            return@withContext try {
                dao.getDistinctIPAddressTypes()
            } catch (ex: Exception) {
                logger.error("DB Exception during data fetching: ${ex.message}", ex)
                null
            }
        }
    }

    /**
     * Uses the same precedence as getResults (all, then explicit filter, then shared filter) but
     * returns a count. Null means the query failed.
     */
    suspend fun countResults(filter: FilterParameters? = null, all: Boolean = false): Long? = withContext(coroutineContext) {
        synchronized(dao) {
            return@withContext try {
                if (!all && filter?.requireFiltering() == true) {
                    val (where, whereArgs) = filter.sqlWhere(MeasurementType.BUFFER_BLOAT)
                    dao.countResults(where, whereArgs)
                } else if (!all && appData.filterBufferBloat.requireFiltering()) {
                    val (where, whereArgs) = appData.filterBufferBloat.sqlWhere(MeasurementType.BUFFER_BLOAT)
                    dao.countResults(where, whereArgs)
                } else {
                    dao.countAllResults()
                }
            } catch (ex: Exception) {
                logger.error("DB Exception during data fetching: ${ex.message}", ex)
                null
            }
        }
    }

    /**
     * A fresh object mapper is created for each insert. Any exception gives false, the same value
     * the DAO may return for a failed insert.
     */
    suspend fun addResult(result: BufferBloatResult): Boolean = withContext(coroutineContext) {
        synchronized(dao) {
            return@withContext try {
                dao.addResults(result, createDefaultObjectMapper())
            } catch (ex: Exception) {
                logger.error("DB Exception during data fetching: ${ex.message}", ex)
                false
            }
        }
    }

    suspend fun updateNotes(resultId: Long, text: String?) {
        withContext(coroutineContext) {
            synchronized(dao) {
                try {
                    // A null note is stored as an empty string under the "userNotes" detail key.
                    // Errors are only logged, so the caller cannot tell whether the write
                    // succeeded.
                    dao.setDetailsString(resultId, "userNotes", text ?: "")
                } catch (ex: Exception) {
                    logger.error("DB Exception during data fetching: ${ex.message}", ex)
                }
            }
        }
    }

    suspend fun setIsImportedFlag(resultId: Long, isImported: Boolean) {
        withContext(coroutineContext) {
            synchronized(dao) {
                try {
                    // The flag is stored as 1 or 0 through the long detail setter.
                    dao.setDetailsLong(resultId, "result.isImported", if (isImported) 1 else 0)
                } catch (ex: Exception) {
                    logger.error("DB Exception during data fetching: ${ex.message}", ex)
                }
            }
        }
    }

    suspend fun updateUploadedToServer(resultId: Long, uploaded: Boolean) {
        withContext(coroutineContext) {
            synchronized(dao) {
                try {
                    // Stored as 1 or 0 under "uploadedToServer". Failures are logged and not
                    // reported back.
                    dao.setDetailsLong(resultId, "uploadedToServer", if (uploaded) 1 else 0)
                } catch (ex: Exception) {
                    logger.error("DB Exception during data fetching: ${ex.message}", ex)
                }
            }
        }
    }

    /**
     * Each of the four choice maps is rebuilt the same way: every value now in the DB starts
     * unselected, then old selections are copied over for values that still exist, and values that
     * disappeared are dropped. For example, DB series [1, 2, 3] and old {2: true, 9: true} give
     * {1: false, 2: true, 3: false}. Each lookup takes the dao lock separately, and the appData
     * writes happen outside it.
     */
    suspend fun updateSeriesAndConnectionData() {
        getSeries()?.let { series ->
            val seriesToSelectedMap = appData.filterBufferBloat.series
            val seriesMap: MutableMap<Int, Boolean> = series.associateWith { false }.toMutableMap()
            seriesToSelectedMap.forEach { (series, selected) ->
                if (seriesMap.containsKey(series)) {
                    seriesMap[series] = selected
                }
            }
            // Each copy reassigns the shared filter, so later steps build on the map set here.
            appData.filterBufferBloat = appData.filterBufferBloat.copy(series = seriesMap)
        }

        getConnectionTypes()?.let { connectionTypes ->
            val connectionTypeToSelectedMap = appData.filterBufferBloat.connection
            val connectionTypeMap: MutableMap<String, Boolean> = connectionTypes.associateWith { false }.toMutableMap()
            connectionTypeToSelectedMap.forEach { (connectionType, selected) ->
                if (connectionTypeMap.containsKey(connectionType)) {
                    connectionTypeMap[connectionType] = selected
                }
            }
            appData.filterBufferBloat = appData.filterBufferBloat.copy(connection = connectionTypeMap)
        }

        // The timestamp range is replaced only when the lookup succeeds.
        getFirstAndLastMeasurementTimestamp()?.let {
            appData.minAndMaxMeasurementBufferBloat = it
        }

        getReferenceSystems()?.let { referenceSystems ->
            val referenceSystemToSelectedMap = appData.filterBufferBloat.referenceSystems
            val referenceSystemMap: MutableMap<String, Boolean> = referenceSystems.associateWith { false }.toMutableMap()
            referenceSystemToSelectedMap.forEach { (referenceSystem, selected) ->
                if (referenceSystemMap.containsKey(referenceSystem)) {
                    referenceSystemMap[referenceSystem] = selected
                }
            }
            appData.filterBufferBloat = appData.filterBufferBloat.copy(referenceSystems = referenceSystemMap)
        }

        getIPAddressTypes()?.let { ipAddressTypes ->
            val ipAddressTypeToSelectedMap = appData.filterBufferBloat.ipAddressTypes
            val ipAddressTypeMap: MutableMap<IPAddressType, Boolean> = ipAddressTypes.associateWith { false }.toMutableMap()
            ipAddressTypeToSelectedMap.forEach { (ipAddressType, selected) ->
                if (ipAddressTypeMap.containsKey(ipAddressType)) {
                    ipAddressTypeMap[ipAddressType] = selected
                }
            }
            appData.filterBufferBloat = appData.filterBufferBloat.copy(ipAddressTypes = ipAddressTypeMap)
        }
    }

    /**
     * Runs the name-based helper under the dao lock. Passing o turns the read into
     * read-or-save-default.
     */
    suspend fun <T> getPreference(preference: String, o: T? = null): T? = withContext(coroutineContext) {
        synchronized(dao) {
            return@withContext preference.getPreference(o)
        }
    }

    /**
     * Returns the DAO's result, or null when saving threw, which is distinct from a false returned
     * by the DAO.
     */
    suspend fun <T> setPreference(preference: String, value: T): Boolean? = withContext(coroutineContext) {
        synchronized(dao) {
            return@withContext preference.setPreference(value)
        }
    }

    /**
     * Only DeletionException is caught; it is logged and rethrown. Other exceptions propagate
     * without logging.
     */
    @Throws(DeletionException::class)
    suspend fun deleteResult(id: Long): Boolean = withContext(coroutineContext) {
        synchronized(dao) {
            return@withContext try {
                dao.deleteResult(id)
            } catch (ex: DeletionException) {
                logger.error("DB Exception during result deletion: ${ex.message}", ex)
                throw ex
            }
        }
    }

    /**
     * Returns the DAO's affected-row count. After the lock is released, the filter choices are
     * refreshed so that deleted series or connection types no longer appear.
     */
    @Throws(DeletionException::class)
    suspend fun deleteResults(ids: List<Long>): Int = withContext(coroutineContext) {
        val affectedRows = synchronized(dao) {
            try {
                dao.deleteResults(ids)
            } catch (ex: DeletionException) {
                logger.error("DB Exception during results deletion: ${ex.message}", ex)
                throw ex
            }
        }
        // If this refresh throws, the deletion has already happened and the count is not returned.
        updateSeriesAndConnectionData()
        affectedRows
    }

    /**
     * Uses the receiver string as the preference key. With a non-null o, the DAO reads the value
     * or stores o as the default. Because T is erased, the cast checks nothing here, so a type
     * mismatch only shows where the caller uses the value. Any exception is logged as a warning
     * and yields null.
     */
    private fun <T> String.getPreference(o: T? = null): T? {
        return try {
            if (o != null) {
                dao.getPreferenceOrSave(this, o)
            } else {
                dao.getPreference(this)
            }
        } catch(ex: Exception) {
            logger.warn("Couldn't read preference '${this}': ${ex.message}", ex)
            null
        } as T?
    }

    /**
     * Uses the receiver string as the key. Exceptions are logged together with the value and
     * turned into null.
     */
    private fun <T> String.setPreference(value: T): Boolean? {
        return try {
            dao.setPreference(this, value)
        } catch(ex: Exception) {
            logger.warn("Couldn't save preference '${this}' with value '$value': ${ex.message}", ex)
            null
        }
    }
}
