/*
 * Migrates stored results to version 4 by storing, for each result that names a reference server
 * by hostname, a JSON description of that server as an 'hsiServer' detail row. The single
 * migration first checks that the preference, performance and bufferbloat data sources are
 * present. It then fetches the server list through the Koin-provided ServerListService and builds
 * a lookup from (hostname, name) to server JSON. Each results database is read for its stored
 * hostnames, matched against the lookup and upserted in its own transaction, performance first. A
 * bufferbloat failure therefore leaves the performance changes committed, and in test mode matches
 * are only logged, not written.
 */
package ch.dorlavo.uxtest.db.migration

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.debugLog
import ch.dorlavo.library.desktop.core.util.errorLog
import ch.dorlavo.library.desktop.core.util.warnLog
import ch.dorlavo.uxtest.db.DataSourceHolder
import ch.dorlavo.uxtest.db.Migration
import ch.dorlavo.uxtest.db.MigrationFailedException
import ch.dorlavo.uxtest.db.MigrationTarget
import ch.dorlavo.uxtest.model.toReferenceSystem
import ch.dorlavo.uxtest.services.ServerListService
import ch.dorlavo.uxtest.utils.createDefaultJsonMapper
import java.sql.PreparedStatement
import javax.sql.DataSource
import kotlinx.coroutines.runBlocking
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import tools.jackson.databind.json.JsonMapper

/**
 * DB Migration to Version 4
 */
object V4 : KoinComponent{

    val logger by lazy { createLogger() }

    /**
     * The version number reached once every migration in the list below has run.
     */
    private const val TARGET_VERSION = 4

    /**
     * Pairs the target version with its migrations; this version has exactly one.
     */
    val migrations: Pair<Int, List<Migration>> = TARGET_VERSION to listOf(
        serverHostnameToReferenceServerMigration(),
    )

    // Migration to store Reference Server information in both performance an bufferbloat results
    private fun serverHostnameToReferenceServerMigration() = Migration(
        description = "Migrate Reference Server hostname field to ReferenceServer JSON.",
        target = MigrationTarget.ALL,
        functions = listOf { (_, dsPrefs, dsPerf, dsBB): DataSourceHolder, test: Boolean ->
            if (dsPrefs == null || dsPerf == null || dsBB == null) {
                // The first DataSourceHolder component is ignored; any one of the other three
                // being null aborts before anything is fetched or written.
                val msg = "Couldn't execute migration: Some required DataSources where not present."
                logger.warnLog { msg }
                throw MigrationFailedException(msg)
            }
            // Query servers from server service, using a JSON mapper for JSON to string conversion
            val serverList: Map<Pair<String, String>, String> = try {
                // Any failure here, including a null hostname or name hit by the !! in
                // getServerlist, is rethrown as MigrationFailedException.
                getServerlist(createDefaultJsonMapper())
            } catch (e: Exception) {
                val msg = "Couldn't execute migration: ServerList fetching creation failed. ${e.message}"
                logger.warnLog(e) { msg }
                throw MigrationFailedException(msg)
            }

            // An empty map means the service returned null or no servers, so no result could be
            // matched; aborting here leaves both databases untouched.
            if (serverList.isEmpty()) {
                val msg = "Couldn't execute migration: ServerList is empty."
                logger.warnLog { msg }
                throw MigrationFailedException(msg)
            }

            // Update performance results
            updatePerformanceResults(dsPerf, serverList, test)

            // Update bufferbloat results
            updateBufferbloatResults(dsBB, serverList, test)

            // This is reached only if both table updates were committed.
            return@listOf true
        }
    )

    /**
     * The bound name is 'testServerName' (set below), so each returned row holds the old hostname
     * in value.
     */
    private const val PERF_QUERY_READ = "SELECT * FROM result_details WHERE name = ? AND value IS NOT NULL;"

    /**
     * The JSON is bound twice, for the insert and for the conflict update, so rerunning overwrites
     * an existing hsiServer row for the id instead of adding a second one.
     */
    private const val PERF_QUERY_UPSERT = "INSERT INTO result_details (id, name, type, value) VALUES (?, 'hsiServer', 's', ?) ON CONFLICT (id, name) DO UPDATE SET value = ?;"

    /**
     * Reads the hostname from the ref_n field of the settings JSON; rows without that field are
     * not returned.
     */
    private const val BB_QUERY_READ = "SELECT r.id, CAST(json_extract(r.settings, '$.ref_n') AS TEXT) as hostname FROM bufferbloat_results r WHERE json_extract(r.settings, '$.ref_n') IS NOT NULL;"

    private const val BB_QUERY_UPSERT = "INSERT INTO bufferbloat_details (id, name, type, value) VALUES (?, 'hsiServer', 's', ?) ON CONFLICT (id, name) DO UPDATE SET value = ?;"

    private fun getServerlist(mapper: JsonMapper): Map<Pair<String, String>, String> {

        // Blocks the caller because the migration function is synchronous while fetchServerList is
        // a suspend call.
        val hsiServerList = runBlocking { get<ServerListService>().fetchServerList() }
        // Key is (hostname, name) and value is the server's JSON; if two servers share both,
        // associate keeps the later one.
        return hsiServerList?.serverList
            // Map to ReferenceServer
            ?.map { it.toReferenceSystem() }
            // Map to Key-Value pair with JSON string as value
            ?.associate { (it.hostname!! to it.name!!) to (mapper.writeValueAsString(it)) }
            ?: mapOf()
    }

    private fun updatePerformanceResults(dataSource: DataSource, serverJsons: Map<Pair<String, String>, String>, test: Boolean) {
        dataSource.connection.use { conn ->
            // Execute query to select all hostnamees
            val hostnamesById = conn.prepareStatement(PERF_QUERY_READ).use { stmt ->
                stmt.setString(1, "testServerName")
                // Builds id to hostname, skipping null or empty values; a repeated id keeps its
                // last value.
                stmt.executeQuery().use { rs ->
                    mutableMapOf<Long, String>().apply {
                        while (rs.next()) {
                            val id = rs.getLong("id")
                            val value = rs.getString("value")
                            if (!value.isNullOrEmpty()) {
                                put(id, value)
                            }
                        }
                    }.toMap()
                }
            }

            // Manually start & commit transaction
            conn.autoCommit = false
            // From here all upserts for this table commit together. On any error they are rolled
            // back and logged, and the migration fails.
            try {
                // Prepare statament and write JSON
                conn.prepareStatement(PERF_QUERY_UPSERT).use { upsertStmt ->
                       prepareAndExecuteBatch(upsertStmt, hostnamesById, serverJsons, "Performance", test)
                }
                // Only reached once every batched upsert has run, so all rows for this database
                // commit together.
                conn.commit()

            } catch (e: Exception) {
                logger.errorLog(e) { "Error updating performance details" }
                // Rollback undoes the partial batch before the failure is passed up, which stops
                // the bufferbloat update from running.
                conn.rollback()
                throw MigrationFailedException("Couldn't execute migration: Updating performance details failed. ${e.message}")
            }
        }
    }

    private fun updateBufferbloatResults(dataSource: DataSource, serverJsons: Map<Pair<String, String>, String>, test: Boolean) {
        // Same steps as the performance update, but hostnames come from bufferbloat_results and
        // rows go to bufferbloat_details.
        dataSource.connection.use { conn ->
                // Execute query to select all hostnames
                val hostnamesById = conn.prepareStatement(BB_QUERY_READ).use { stmt ->
                    stmt.executeQuery().use { rs ->
                        mutableMapOf<Long, String>().apply {
                            while (rs.next()) {
                                val id = rs.getLong("id")
                                val value = rs.getString("hostname")
                                if (!value.isNullOrEmpty()) {
                                    put(id, value)
                                }
                            }
                        }.toMap()
                    }
                }

                // Manually start & commit transaction
                conn.autoCommit = false
                // Any error in the batch is rolled back and rethrown as a failed migration.
                try {
                    // Prepare statament and write JSON
                    conn.prepareStatement(BB_QUERY_UPSERT).use { upsertStmt ->
                        prepareAndExecuteBatch(upsertStmt, hostnamesById, serverJsons, "BufferBloat", test)
                    }
                    conn.commit()

                } catch (e: Exception) {
                    logger.errorLog(e) { "Error updating performance details" }
                    conn.rollback()
                    throw MigrationFailedException("Couldn't execute migration: Updating bufferbloat details failed. ${e.message}")
                }
            }
    }

    /**
     * Matches only on hostname, the first key component. If "a.example" maps to both
     * ("a.example","North") and ("a.example","South"), the first one in the server list order
     * wins.
     */
    private fun prepareAndExecuteBatch(upsertStmt: PreparedStatement, hostnamesById: Map<Long, String>, serverJsons: Map<Pair<String, String>, String>, target: String, test: Boolean) {

        hostnamesById.forEach { (id, hostname) ->
            val jsonValue = serverJsons.filter { it.key.first == hostname }.values.firstOrNull()
            // Keep old result but print message only
            if (jsonValue == null) {
                // The result keeps its old data; an unmatched hostname does not fail the
                // migration.
                logger.warnLog { "$target: No reference system found for hostname $hostname" }
            } else {
                // Parameters are set in the order of PERF_QUERY_UPSERT and BB_QUERY_UPSERT: id,
                // inserted value, conflict value.
                if (!test) {
                    upsertStmt.setLong(1, id)
                    upsertStmt.setString(2, jsonValue)
                    upsertStmt.setString(3, jsonValue)
                    upsertStmt.addBatch()
                    logger.debugLog { "Update $target Details for result with id $id and hostname $hostname to: $jsonValue" }
                } else {
                    logger.debugLog("[TEST] Update $target Details for result with id $id and hostname $hostname to: $jsonValue")
                }
            }
        }
        // In test mode the batch is empty, so this writes nothing and the caller's commit has no
        // changes to persist.
        upsertStmt.executeBatch()
    }

}
