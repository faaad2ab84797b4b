/*
 * Holds the filter choices of the results page and turns them into a SQL WHERE fragment with
 * positional arguments for one measurement type. In each map filter only keys mapped to true
 * count, so an empty or all-false map adds no condition. sqlWhere picks a builder by type. Both
 * builders append conditions in the same fixed order, join them with AND, and add arguments in the
 * order of their placeholders. requireFiltering tells whether any filter or a positive limit is
 * set.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.uxtest.db.IPAddressType
import ch.dorlavo.uxtest.measurement.MeasurementType
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * A null field or an empty map means that filter is unset. limit defaults to 1000 and plays no
 * part in the SQL built here.
 */
data class FilterParameters(
  val series: Map<Int, Boolean> = emptyMap(),
  val from: LocalDateTime? = null,
  val to: LocalDateTime? = null,
  val connection: Map<String, Boolean> = emptyMap(),
  val success: Boolean? = null,
  val secure: Boolean? = null,
  val referenceSystems: Map<String, Boolean> = emptyMap(),
  val ipAddressTypes: Map<IPAddressType, Boolean> = emptyMap(),
  val limit: Int? = DEFAULT_LIMIT
) {
  /**
   * Returns false only when nothing is selected and limit is null or not positive. The default
   * instance has limit 1000, so it returns true.
   */
  fun requireFiltering() = !(
    series.filterNot { !it.value }.isEmpty() &&
      from == null &&
      to == null &&
      connection.filterNot { !it.value }.isEmpty() &&
      success == null &&
      secure == null &&
      referenceSystems.filterNot { !it.value }.isEmpty() &&
      ipAddressTypes.filterNot { !it.value }.isEmpty() &&
      (limit == null || limit <= 0)
    )

  /**
   * When no condition applies, the string is null and the argument list is empty.
   */
  fun sqlWhere(type: MeasurementType): Pair<String?, List<*>> {
    return when (type) {
      MeasurementType.PERFORMANCE -> performanceSQLWhere()
      MeasurementType.BUFFER_BLOAT -> bufferBloatSQLWhere()
    }
  }

  private fun performanceSQLWhere(): Pair<String?, List<*>> {
    val where = StringBuilder()
    val whereArgs = mutableListOf<Any?>()

    var useAnd = false

    // filterNot { !it.value } keeps only the true entries, so {1=true, 2=false} yields the key
    // list [1]. The key list goes in as one argument for the single IN (?) placeholder.
    val seriesCopy = HashMap(series).filterNot { !it.value }
    if (seriesCopy.isNotEmpty()) {
      where.append("r.s_id IN (?)")
      whereArgs.add(seriesCopy.keys.toList())
      useAnd = true
    }

    val connectionCopy = HashMap(connection).filterNot { !it.value }
    if (connectionCopy.isNotEmpty()) {
      // useAnd is false until the first condition is written, so the fragment never starts with
      // AND.
      if (useAnd) where.append(" AND ")
      where.append("(SELECT rd.value FROM result_details rd WHERE rd.id = r.id AND name = 'connectionType') IN (?)")
      whereArgs.add(connectionCopy.keys.toList())
      useAnd = true
    }

    if (from != null) {
      if (useAnd) where.append(" AND ")
      where.append("r.date >= ?")
      // r.date is compared in epoch milliseconds, reading the bound as UTC: 1970-01-01T00:00:01
      // becomes 1000. Both bounds are inclusive.
      whereArgs.add(
        from.toInstant(ZoneOffset.UTC).toEpochMilli(),
      )
      useAnd = true
    }

    if (to != null) {
      if (useAnd) where.append(" AND ")
      where.append("r.date <= ?")
      whereArgs.add(
        to.toInstant(ZoneOffset.UTC).toEpochMilli(),
      )
      useAnd = true
    }

    if (success != null) {
      if (useAnd) where.append(" AND ")
      where.append(
        "(SELECT rd.value FROM result_details rd WHERE rd.id = r.id AND rd.name = 'errorDuringTest') = ?",
      )
      // The stored detail says whether an error occurred, so success = true binds false.
      whereArgs.add(!success)
      useAnd = true
    }

    if (secure != null) {
      if (useAnd) where.append(" AND ")
      where.append(
        "(SELECT rd.value FROM result_details rd WHERE rd.id = r.id AND name = 'tlsEnabled') = ?",
      )
      whereArgs.add(secure)
      useAnd = true
    }

    val referenceSystemsCopy = referenceSystems.toMap().filterNot { !it.value }
    if (referenceSystemsCopy.isNotEmpty()) {
      if (useAnd) where.append(" AND ")
      where.append(
        "(SELECT 1 FROM result_details rd WHERE rd.id = r.id AND rd.name = ? AND rd.value IN (?) LIMIT 1)",
      )
      // Here two placeholders take two arguments, the detail name and then the key list, in that
      // order.
      whereArgs.add("testServerName")
      whereArgs.add(referenceSystemsCopy.keys.toList())
      useAnd = true
    }

    val ipAddressTypesCopy = ipAddressTypes.toMap().filterNot { !it.value }
    if (ipAddressTypesCopy.isNotEmpty()) {
      if (useAnd) where.append(" AND ")
      where.append(
        "(SELECT CASE " +
          "WHEN rd.value LIKE '%.%.%.%' AND rd.value NOT LIKE '%:%' THEN 'IPv4' " +
          "WHEN rd.value LIKE '%:%' THEN 'IPv6' " +
          "ELSE 'unknown' END " +
          "FROM result_details rd " +
          "WHERE rd.id = r.id AND rd.name LIKE 'testServerIP' AND rd.value IS NOT NULL " +
          "LIMIT 1) IN (?)",
      )
      whereArgs.add(ipAddressTypesCopy.keys.toList())
      useAnd = true
    }

    // An empty builder means no condition, so the caller gets null and not an empty string.
    return Pair(if (where.isEmpty()) null else where.toString(), whereArgs)
  }

  /**
   * Uses the same order as performanceSQLWhere but reads bufferbloat_details, looks up
   * 'ConnectionType' with a capital C, takes secure from r.https, and reads the reference system
   * and IP from the JSON in r.settings.
   */
  private fun bufferBloatSQLWhere(): Pair<String?, List<*>> {
    val where = StringBuilder()
    val whereArgs = mutableListOf<Any?>()

    var useAnd = false

    val seriesCopy = HashMap(series).filterNot { !it.value }
    if (seriesCopy.isNotEmpty()) {
      where.append("r.s_id IN (?)")
      whereArgs.add(seriesCopy.keys.toList())
      useAnd = true
    }

    val connectionCopy = HashMap(connection).filterNot { !it.value }
    if (connectionCopy.isNotEmpty()) {
      if (useAnd) where.append(" AND ")
      where.append("(SELECT rd.value FROM bufferbloat_details rd WHERE rd.id = r.id AND name = 'ConnectionType') IN (?)")
      whereArgs.add(connectionCopy.keys.toList())
      useAnd = true
    }

    if (from != null) {
      if (useAnd) where.append(" AND ")
      where.append("r.date >= ?")
      whereArgs.add(
        from.toInstant(ZoneOffset.UTC).toEpochMilli(),
      )
      useAnd = true
    }

    if (to != null) {
      if (useAnd) where.append(" AND ")
      where.append("r.date <= ?")
      whereArgs.add(
        to.toInstant(ZoneOffset.UTC).toEpochMilli(),
      )
      useAnd = true
    }

    if (success != null) {
      if (useAnd) where.append(" AND ")
      where.append(
        "(SELECT rd.value FROM bufferbloat_details rd WHERE rd.id = r.id AND rd.name = 'errorDuringTest') = ?",
      )
      whereArgs.add(!success)
      useAnd = true
    }

    if (secure != null) {
      if (useAnd) where.append(" AND ")
      where.append("r.https = ?")
      // The column holds 1 or 0, so the flag is bound as a number (a Boolean would be bound as text).
      whereArgs.add(if (secure) 1 else 0)
      useAnd = true
    }

    val referenceSystemsCopy = referenceSystems.toMap().filterNot { !it.value }
    if (referenceSystemsCopy.isNotEmpty()) {
      if (useAnd) where.append(" AND ")
      where.append("CAST(json_extract(r.settings, '$.ref_n') AS TEXT) IN (?)")
      whereArgs.add(referenceSystemsCopy.keys.toList())
      useAnd = true
    }

    val ipAddressTypesCopy = ipAddressTypes.toMap().filterNot { !it.value }
    if (ipAddressTypesCopy.isNotEmpty()) {
      if (useAnd) where.append(" AND ")
      where.append(
        "(CASE WHEN json_valid(r.settings) AND json_extract(r.settings, '$.ref_ip') LIKE '%.%.%.%' AND json_extract(r.settings, '$.ref_ip') NOT LIKE '%:%' THEN 'IPv4' " +
          "WHEN json_valid(r.settings) AND json_extract(r.settings, '$.ref_ip') LIKE '%:%' THEN 'IPv6' " +
          "ELSE 'unknown' END) IN (?)",
      )
      whereArgs.add(ipAddressTypesCopy.keys.toList())
      useAnd = true
    }

    return Pair(if (where.isEmpty()) null else where.toString(), whereArgs)
  }

  companion object {
    /**
     * The limit used when none is given, and the value that makes requireFiltering true on a
     * default instance.
     */
    const val DEFAULT_LIMIT = 1000
  }
}
