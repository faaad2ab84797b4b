package ch.dorlavo.uxtest.services

import ch.dorlavo.performanceapplet.fx.db.jdbc.ConnectionManager
import ch.dorlavo.uxtest.measurement.MeasurementType
import java.sql.ResultSet
import javax.sql.DataSource
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent

// The helpers below insert imported result rows and details into the results databases, and
// find the items of an imported database which are missing from the current one.
//
// Members used here and declared elsewhere in the class:
//   private val logger: Logger
//   private fun fillMap(connection: Connection, type: MeasurementType, map: MutableMap<Long, MutableMap<Long, Long>>)
class ImportExportService : CoroutineScope, KoinComponent {
    /**
     * Returns the first column of the imported row paired with the id the row got in the current
     * database. Both are -1 when no connection is available or nothing was inserted.
     */
    private fun insertResult(
        rs: ResultSet,
        type: MeasurementType,
        baseSeries: Long
    ): Pair<Long, Long> {
        val id = ConnectionManager.run {
            (when (type) {
                MeasurementType.PERFORMANCE -> getResultsConnection()
                MeasurementType.BUFFER_BLOAT -> getBufferBloatConnection()
            })?.use { conn ->
                (when (type) {
                    MeasurementType.PERFORMANCE -> {
                        conn.prepareStatement(
                            "INSERT INTO results (date, s_id, m_id, d_max, d_avg, u_max, u_avg, rtt_min, rtt_avg) " +
                                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
                        )?.use { stmt ->
                            stmt.setLong(1, rs.getLong("date"))
                            // Series ids are shifted by baseSeries. m_id and the measured values
                            // are copied unchanged.
                            stmt.setLong(2, baseSeries + rs.getLong("s_id"))
                            stmt.setLong(3, rs.getLong("m_id"))
                            stmt.setLong(4, rs.getLong("d_max"))
                            stmt.setLong(5, rs.getLong("d_avg"))
                            stmt.setLong(6, rs.getLong("u_max"))
                            stmt.setLong(7, rs.getLong("u_avg"))
                            stmt.setLong(8, rs.getLong("rtt_min"))
                            stmt.setLong(9, rs.getLong("rtt_avg"))
                            stmt.executeUpdate()
                        }
                    }
                    MeasurementType.BUFFER_BLOAT -> {
                        conn.prepareStatement(
                            "INSERT INTO bufferbloat_results (date, s_id, m_id, type, https, settings) " +
                                    "VALUES (?, ?, ?, ?, ?, ?)"
                        )?.use { stmt ->
                            stmt.setLong(1, rs.getLong("date"))
                            // Same shift by baseSeries as for performance results.
                            stmt.setLong(2, baseSeries + rs.getLong("s_id"))
                            stmt.setLong(3, rs.getLong("m_id"))
                            stmt.setString(4, rs.getString("type"))
                            stmt.setInt(5, rs.getInt("https"))
                            stmt.setString(6, rs.getString("settings"))
                            stmt.executeUpdate()
                        }
                    }
                } ?: -1).let {
                    // executeUpdate gives the number of inserted rows, and -1 stands for a missing
                    // statement, so anything below 1 means the row was not added.
                    if (it < 1) {
                        logger.warn("Couldn't add a result from the imported DB to the current DB!")
                        -1L to -1L
                    } else {
                        // The new id is read back as the largest id in the table, on the same
                        // connection that did the insert. rs.getLong(1) reads the imported row,
                        // not this table.
                        rs.getLong(1) to (conn.createStatement()?.use { stmt ->
                            stmt.executeQuery(
                                when (type) {
                                    MeasurementType.PERFORMANCE -> "SELECT MAX(id) FROM results r"
                                    MeasurementType.BUFFER_BLOAT -> "SELECT MAX(id) FROM bufferbloat_results r"
                                }
                            )?.use { if (it.next()) it.getLong(1) else -1L }
                        } ?: -1L)
                    }
                }
            }
        }
        // A null connection yields the same -1 pair as a failed insert.
        return id ?: (-1L to -1L)
    }

    /**
     * Copies one imported detail row, under the given id, into the details table for the type.
     * Returns the inserted row count, or -1 when no connection or statement was obtained.
     */
    private fun insertDetails(
        rs: ResultSet,
        type: MeasurementType,
        id: Long
    ): Int {
        val res = ConnectionManager.run {
            (when (type) {
                MeasurementType.PERFORMANCE -> getResultsConnection()
                MeasurementType.BUFFER_BLOAT -> getBufferBloatConnection()
            })?.use { conn ->
                when (type) {
                    MeasurementType.PERFORMANCE -> {
                        conn.prepareStatement("INSERT INTO result_details (id, name, type, value) VALUES (?, ?, ?, ?)")
                            ?.use { stmt ->
                                stmt.setLong(1, id)
                                stmt.setString(2, rs.getString("name"))
                                stmt.setString(3, rs.getString("type"))
                                stmt.setString(4, rs.getString("value"))
                                stmt.executeUpdate()
                            }
                    }
                    MeasurementType.BUFFER_BLOAT -> {
                        conn.prepareStatement("INSERT INTO bufferbloat_details (id, name, type, value) VALUES (?, ?, ?, ?)")
                            ?.use { stmt ->
                                stmt.setLong(1, id)
                                stmt.setString(2, rs.getString("name"))
                                stmt.setString(3, rs.getString("type"))
                                stmt.setString(4, rs.getString("value"))
                                stmt.executeUpdate()
                            }
                    }
                }
            }
        }
        return res ?: -1
    }

    /**
     * For each series id in the imported database, finds the keys whose value is absent from, or
     * differs in, the current database. Example: current {5: {1:10}} and imported {5: {1:10,
     * 2:20}, 7: {3:30}} give {5: {2}, 7: {3}}.
     */
    private fun findNonMatchingItems(dataSource: DataSource, type: MeasurementType): Map<Long, Set<Long>> {
        val currentMap = mutableMapOf<Long, MutableMap<Long, Long>>()
        val importedMap = mutableMapOf<Long, MutableMap<Long, Long>>()

        val toImport = mutableMapOf<Long, MutableSet<Long>>()

        ConnectionManager.run {
            (when (type) {
                MeasurementType.PERFORMANCE -> getResultsConnection()
                MeasurementType.BUFFER_BLOAT -> getBufferBloatConnection()
            })?.apply {
                fillMap(this, type, currentMap)
            }
        }
        dataSource.connection?.apply {
            fillMap(this, type, importedMap)
        }

        // Every imported sid gets an entry, even an empty set. Sids found only in the current
        // database are left out.
        importedMap.keys.forEach { sid ->
            if (toImport[sid] == null) toImport[sid] = mutableSetOf()

            val cur = currentMap[sid]
            val imp = importedMap[sid]

            if (cur == null) {
                //If the current db doesn't know the imported sid, import every item!
                imp?.forEach {
                    toImport[sid]!!.add(it.key)
                }
            } else {
                //For every known sid, find the items to import
                imp?.forEach { entry ->
                    val curVal = cur[entry.key]
                    // A key is marked for import when it is missing, and also when its value
                    // changed.
                    if (curVal == null || curVal != entry.value) {
                        toImport[sid]!!.add(entry.key)
                    }
                }
            }
        }

        return toImport
    }
}
