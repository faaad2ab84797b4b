package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.performanceapplet.fx.db.PerformanceDAO
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.BufferBloatSettings
import ch.dorlavo.uxtest.utils.createDefaultObjectMapper
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlin.coroutines.CoroutineContext
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tools.jackson.databind.json.JsonMapper

/**
 * Work runs on coroutineContext, and uiDispatcher is kept separately for JavaFX work. Both are
 * constructor parameters, so other dispatchers can be passed in.
 */
class ImportExportService(
    override val coroutineContext: CoroutineContext = Dispatchers.Default,
    private val uiDispatcher: CoroutineDispatcher = Dispatchers.JavaFx
) : CoroutineScope, KoinComponent {

    companion object {
        private const val GET_USER_ID = "SELECT pref FROM preferences p WHERE name = 'UserId'"
        /**
         * Picks the newest series (highest s_id) and the highest test id within it. On an empty
         * table both columns come back NULL.
         */
        private const val GET_PERFORMANCE_MAX_SERIES_AND_TEST_ID = "SELECT s_id, max(m_id) FROM results WHERE s_id = (SELECT max(s_id) FROM results)"
        private const val GET_BUFFER_BLOAT_MAX_SERIES_AND_TEST_ID = "SELECT s_id, max(m_id) FROM bufferbloat_results WHERE s_id = (SELECT max(s_id) FROM bufferbloat_results)"

        private const val COUNT_PERFORMANCE_RESULTS = "SELECT count(*) FROM results r"
        private const val COUNT_BUFFER_BLOAT_RESULTS = "SELECT count(*) FROM bufferbloat_results r"

        private const val SELECT_PERFORMANCE_RESULTS = "SELECT * FROM results"
        private const val SELECT_BUFFER_BLOAT_RESULTS = "SELECT * FROM bufferbloat_results"

        private const val INSERT_PERFORMANCE_RESULT = "INSERT INTO results (date, s_id, m_id, d_max, d_avg, u_max, u_avg, rtt_min, rtt_avg) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
        private const val INSERT_BUFFER_BLOAT_RESULT = "INSERT INTO bufferbloat_results (date, s_id, m_id, type, https, settings) VALUES (?, ?, ?, ?, ?, ?)"

        /**
         * MAX(id) is NULL when the table is empty, so the caller must handle a missing value.
         */
        private const val SELECT_PERFORMANCE_MAX_RESULT_ID = "SELECT MAX(id) FROM results r"
        private const val SELECT_BUFFER_BLOAT_MAX_RESULT_ID = "SELECT MAX(id) FROM bufferbloat_results r"

        /**
         * Detail rows carry their parent result's id in their own id column, so one result can
         * have many detail rows.
         */
        private const val SELECT_PERFORMANCE_DETAILS_FROM_RESULT = "SELECT * FROM result_details WHERE id = ?"
        private const val SELECT_BUFFER_BLOAT_DETAILS_FROM_RESULT = "SELECT * FROM bufferbloat_details WHERE id = ?"

        private const val INSERT_PERFORMANCE_RESULT_DETAIL = "INSERT INTO result_details (id, name, type, value) VALUES (?, ?, ?, ?)"
        private const val INSERT_BUFFER_BLOAT_RESULT_DETAIL = "INSERT INTO bufferbloat_details (id, name, type, value) VALUES (?, ?, ?, ?)"

        /**
         * Fixed-width digits mean text order matches time order; the underscore separates date
         * from 24-hour time.
         */
        private const val DATE_TIME_FORMAT = "yyyyMMdd_HHmmss"
        private val DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)

        private val bufferBloatRequiresVersion: String = "2.2.0"
    }

    private val logger: Logger by lazy { createLogger() }
    private val version: VersionInfoData by inject()
    private val settings: AppSettings by inject()
    private val bufferBloatSettings: BufferBloatSettings by inject()

    private val performanceDao: PerformanceDAO by inject()
    private val performanceDb: PerformanceDBService by inject()
    private val bufferBloatDb: BufferBloatDBService by inject()
    private val settingsService: SettingsService by inject()

    private val mapper: JsonMapper by lazy { createDefaultObjectMapper() }

    /**
     * Falls back to the working directory when the user.home property is not set.
     */
    private val userHome: String by lazy { System.getProperty("user.home", ".") }

}
