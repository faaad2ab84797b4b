/*
 * Exports stored performance or bufferbloat measurements to a file as CSV or JSON. `export` first
 * reads the date and time patterns once from a translated string. It then hands off to a per-type
 * saver, which loads results through the filter kept in `AppData`, maps each record into a row
 * object and writes the rows with a Jackson CSV or JSON mapper. For CSV and JSON_FLAT every metric
 * sits in its own flat field. For JSON those flat fields are null and the metrics are grouped into
 * nested objects. Every save returns true on success, and false when the loader returns null or
 * writing throws.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.performanceapplet.fx.model.BufferBloatCSVResultMixin
import ch.dorlavo.performanceapplet.fx.model.PerformanceCSVResultMixin
import ch.dorlavo.performanceapplet.fx.test.PerformanceDetails
import ch.dorlavo.performanceapplet.fx.util.ConnectionType
import ch.dorlavo.speedtest.library.utils.createLogger
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatPerformanceType
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatRTTType
import ch.dorlavo.uxtest.bufferbloat.model.BufferBloatResult
import ch.dorlavo.uxtest.measurement.MeasurementType
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.utils.createDefaultJsonMapper
import ch.dorlavo.uxtest.utils.getMillisFromNanos
import ch.dorlavo.uxtest.utils.openOptions
import org.apache.logging.log4j.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.module.Module
import org.koin.dsl.module
import tools.jackson.dataformat.csv.CsvMapper
import tools.jackson.dataformat.csv.CsvWriteFeature
import java.nio.file.Files
import java.nio.file.Path
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Collaborators come from Koin through `inject()`, so the service is only usable once the Koin
 * context holds `AppData`, `Resource` and both DB services.
 */
class ExportResultsService : KoinComponent {

    private val logger: Logger by lazy { this.createLogger() }
    private val appData: AppData by inject()
    private val resource: Resource by inject()
    private val performanceDBService: PerformanceDBService by inject()
    private val bufferBloatDBService: BufferBloatDBService by inject()
    /**
     * Guards `init` so the patterns are parsed once per instance. It is set only after both
     * formats exist, so if parsing throws, the next `export` runs `init` again.
     */
    private var initiated = false
    /**
     * Both formats stay null until `init` has run. The mapping methods use `?.` with a "-"
     * fallback, so a null format yields "-" instead of an exception.
     */
    private var dateFormat: DateFormat? = null
    private var timeFormat: DateFormat? = null

    private fun init() {
        if (initiated) {
            return
        }

        // The translated value must hold a date pattern and a time pattern separated by one space.
        // For example, "dd.MM.yyyy HH:mm" gives the date part "dd.MM.yyyy" and the time part
        // "HH:mm". Tokens after the second are ignored. With no space, `split[1]` throws
        // `IndexOutOfBoundsException`.
        translate("root.table.column.date.format", resource).apply {
            val split = split(" ")
            dateFormat = SimpleDateFormat(split[0])
            timeFormat = SimpleDateFormat(split[1])
        }

        initiated = true
    }

    /**
     * `init` must run before the savers, because the row mappers format timestamps with
     * `dateFormat` and `timeFormat`. The returned Boolean is the savers' success flag.
     */
    suspend fun export(file: Path, type: ExportResultsType, measurementType: MeasurementType): Boolean {
        init()
        return when (measurementType) {
            MeasurementType.PERFORMANCE -> savePerformanceResults(file, type)
            MeasurementType.BUFFER_BLOAT -> saveBufferBloatResults(file, type)
        }
    }

    private suspend fun savePerformanceResults(file: Path, type: ExportResultsType): Boolean {
        logger.info("Exporting performance results to $type file $file.")
        // A null result list is logged and reported as false. An empty list is not null, so it
        // still goes to the writer and can return true with no data rows.
        val results =
            performanceDBService.getResults(filter = appData.filterPerformance)?.let { toCSVResults(it, type) }
        return if (results != null) {
            when (type) {
                ExportResultsType.CSV -> saveCSVResults(results, file, MeasurementType.PERFORMANCE)
                // JSON_FLAT and JSON share one writer. They differ only in the row shape built by
                // `toCSVResult`.
                ExportResultsType.JSON_FLAT, ExportResultsType.JSON -> saveJSONResults(results, file)
            }
        } else {
            logger.error("No performance results found.")
            false
        }
    }

    private suspend fun saveBufferBloatResults(file: Path, type: ExportResultsType): Boolean {
        logger.info("Exporting bufferbloat results to $type file $file.")
        val results =
            bufferBloatDBService.getResults(appData.filterBufferBloat)?.let { toBufferBloatCSVResults(it, type) }
        return if (results != null) {
            when (type) {
                ExportResultsType.CSV -> saveCSVResults(results, file, MeasurementType.BUFFER_BLOAT)
                ExportResultsType.JSON_FLAT, ExportResultsType.JSON -> saveJSONResults(results, file)
            }
        } else {
            logger.error("No bufferbloat results found.")
            false
        }
    }

    private fun saveCSVResults(csvResults: Any, file: Path, measurementType: MeasurementType): Boolean {
        // With ALWAYS_QUOTE_EMPTY_STRINGS, an empty string is written as "" instead of an empty
        // cell. The mix-in registered next lends its Jackson annotations to the row class, so
        // column names and order come from the mix-in.
        val csvMapperBuilder = CsvMapper.builder().enable(CsvWriteFeature.ALWAYS_QUOTE_EMPTY_STRINGS)

        when (measurementType) {
            MeasurementType.PERFORMANCE -> csvMapperBuilder.addMixIn(PerformanceCSVResult::class.java, PerformanceCSVResultMixin::class.java)
            MeasurementType.BUFFER_BLOAT -> csvMapperBuilder.addMixIn(BufferBloatCSVResult::class.java, BufferBloatCSVResultMixin::class.java)
        }

        val csvMapper = csvMapperBuilder.build()
        // `schemaFor` builds the columns from the row class with its mix-in applied. `withHeader`
        // makes the first CSV line carry the column names.
        val schema = when (measurementType) {
            MeasurementType.PERFORMANCE -> csvMapper.schemaFor(PerformanceCSVResult::class.java)
            MeasurementType.BUFFER_BLOAT -> csvMapper.schemaFor(BufferBloatCSVResult::class.java)
        }
        val schemaWithHeader = schema.withHeader()

        return try {
            // `use` closes the stream even when writing throws. Any exception, including a failed
            // cast below, is logged and turned into false.
            Files.newOutputStream(file, *openOptions).use { stream ->
                val writer = csvMapper.writer(schemaWithHeader).writeValues(stream)
                // `csvResults` arrives as `Any`, so the cast must match `measurementType`. Passing
                // performance results with BUFFER_BLOAT throws `ClassCastException`, which the
                // catch turns into false.
                val results = when (measurementType) {
                    MeasurementType.PERFORMANCE -> (csvResults as PerformanceCSVResults).results
                    MeasurementType.BUFFER_BLOAT -> (csvResults as BufferBloatCSVResults).results
                }
                writer.writeAll(results)
            }
            return true
        } catch (e: Exception) {
            logger.error("Error while exporting performance results.", e)
            false
        }
    }

    private fun saveJSONResults(jsonResults: Any, file: Path): Boolean {
        // The whole wrapper object is serialized, so the JSON output holds the `results` list
        // inside an object rather than a bare array.
        val jsonMapper = createDefaultJsonMapper(false, true)

        return try {
            Files.newOutputStream(file, *openOptions).use { stream ->
                jsonMapper.writeValue(stream, jsonResults)
            }
            return true
        } catch (e: Exception) {
            logger.error("Error while exporting performance results.", e)
            false
        }
    }

    /**
     * Order is preserved: row n of the export is record n as returned by the DB service.
     */
    private fun toCSVResults(list: List<PerformanceDetails>, type: ExportResultsType) =
        PerformanceCSVResults(list.map {
            toCSVResult(it, type)
        })

    /**
     * Builds one performance row. Absent numeric keys become -1 (or -1.0 for durations), and
     * absent text becomes "n/a" or "-", so every column has a value.
     */
    private fun toCSVResult(details: PerformanceDetails, type: ExportResultsType): PerformanceCSVResult {
        // The timestamp is treated as epoch milliseconds by `Date(ts)`. A value of 0 or below, or
        // a missing format, prints "-" for that half, so ts = 0 yields "- -".
        val ts = details.getLong("testTimestamp")
        val date = "${if (ts > 0) dateFormat?.format(Date(ts)) ?: "-" else "-"} ${if (ts > 0) timeFormat?.format(Date(ts)) ?: "-" else "-"}"
        // Combines the series id and test id through a translated `String.format` pattern. The
        // pattern must contain two placeholders that accept the formatted strings.
        val mid = String.format(
            translate("root.table.column.seriesTest.format", resource),
            details.getFormattedStringByKey("testSeriesId"),
            details.getFormattedStringByKey("testTestId")
        )
        val version = details.getString("appVersion") ?: "n/a"
        val uid = details.getFormattedStringByKey("userId") ?: "n/a"
        // Any value above 0 counts as an error. The row receives `!error`, so its flag is true for
        // an error-free test.
        val error = details.getLong("errorDuringTest", 0L) > 0L
        val referenceSystem = details.getString("testServerName") ?: "n/a"
        // A missing name, or one that `ConnectionType.fromName` does not resolve, falls back to
        // "-". Otherwise the enum name is translated.
        val connType = details.getString("connectionType")?.let { ConnectionType.fromName(it) }
            ?.let { translate("connectionType.${it.name}", resource) } ?: "-"
        // TLS is true only for exactly 1. A value of 2 or a missing key both give false.
        val tls = details.getLong("tlsEnabled", 0L) == 1L

        val downloadAvg = details.getNullableLong("downloadAverage") ?: -1L
        val downloadMax = details.getNullableLong("downloadMaximum") ?: -1L
        val downloadMin = details.getNullableLong("downloadMinimum") ?: -1L
        val downloadedBytes = details.getNullableLong("downloadedBytes") ?: -1L
        val uploadAvg = details.getNullableLong("uploadAverage") ?: -1L
        val uploadMax = details.getNullableLong("uploadMaximum") ?: -1L
        val uploadMin = details.getNullableLong("uploadMinimum") ?: -1L
        val uploadedBytes = details.getNullableLong("uploadedBytes") ?: -1L
        val totalBytes = details.getNullableLong("totalBytes") ?: -1L

        // Stored durations are nanosecond longs converted by `getMillisFromNanos`. The -1.0
        // sentinel is applied after conversion, so it is not itself scaled.
        val rttAvg = details.getNullableLong("rttAverage.nano")?.getMillisFromNanos() ?: -1.0
        val rttMax = details.getNullableLong("rttMaximum.nano")?.getMillisFromNanos() ?: -1.0
        val rttMin = details.getNullableLong("rttMinimum.nano")?.getMillisFromNanos() ?: -1.0

        // `toInt()` keeps only the low 32 bits, so counts beyond `Int.MAX_VALUE` wrap.
        val rttPacketsSent = details.getNullableLong("rttPacketsSend")?.toInt() ?: -1
        val rttPacketsLost = details.getNullableLong("rttPacketsLost")?.toInt() ?: -1

        val rttJitterAvg = details.getNullableLong("rttJitterAvg.nano")?.getMillisFromNanos() ?: -1.0
        val rttJitterMax = details.getNullableLong("rttJitterMax.nano")?.getMillisFromNanos() ?: -1.0
        val rttJitterMin = details.getNullableLong("rttJitterMin.nano")?.getMillisFromNanos() ?: -1.0

        val icmpAvg = details.getNullableLong("icmpAverage.nano")?.getMillisFromNanos() ?: -1.0
        val icmpMax = details.getNullableLong("icmpMaximum.nano")?.getMillisFromNanos() ?: -1.0
        val icmpMin = details.getNullableLong("icmpMinimum.nano")?.getMillisFromNanos() ?: -1.0

        val icmpPacketsSent = details.getNullableLong("icmpPacketsSend")?.toInt() ?: -1
        val icmpPacketsLost = details.getNullableLong("icmpPacketsLost")?.toInt() ?: -1

        val icmpJitterAvg = details.getNullableLong("icmpJitterAvg.nano")?.getMillisFromNanos() ?: -1.0
        val icmpJitterMax = details.getNullableLong("icmpJitterMax.nano")?.getMillisFromNanos() ?: -1.0
        val icmpJitterMin = details.getNullableLong("icmpJitterMin.nano")?.getMillisFromNanos() ?: -1.0

        val icmpGwAvg = details.getNullableLong("icmpGatewayAverage.nano")?.getMillisFromNanos() ?: -1.0
        val icmpGwMax = details.getNullableLong("icmpGatewayMaximum.nano")?.getMillisFromNanos() ?: -1.0
        val icmpGwMin = details.getNullableLong("icmpGatewayMinimum.nano")?.getMillisFromNanos() ?: -1.0

        val icmpGwPacketsSent = details.getNullableLong("icmpGwPacketsSend")?.toInt() ?: -1
        val icmpGwPacketsLost = details.getNullableLong("icmpGwPacketsLost")?.toInt() ?: -1

        val icmpGwJitterAvg = details.getNullableLong("icmpGwJitterAvg.nano")?.getMillisFromNanos() ?: -1.0
        val icmpGwJitterMax = details.getNullableLong("icmpGwJitterMax.nano")?.getMillisFromNanos() ?: -1.0
        val icmpGwJitterMin = details.getNullableLong("icmpGwJitterMin.nano")?.getMillisFromNanos() ?: -1.0

        // The constructor arguments are positional and must line up with the
        // `PerformanceCSVResult` parameter order. The mix-in controls how those fields appear as
        // columns.
        val result = when (type) {
            ExportResultsType.CSV,
            ExportResultsType.JSON_FLAT -> PerformanceCSVResult(
                date, mid, uid, version, !error, referenceSystem, connType, tls,
                downloadMin, downloadMax, downloadAvg, downloadedBytes,
                uploadMin, uploadAvg, uploadMax, uploadedBytes,
                totalBytes, rttMin, rttAvg, rttMax,
                rttPacketsSent, rttPacketsLost, rttJitterMin, rttJitterAvg, rttJitterMax,
                icmpMin, icmpAvg, icmpMax, icmpPacketsSent, icmpPacketsLost,
                icmpJitterMin, icmpJitterAvg, icmpJitterMax, icmpGwMin, icmpGwAvg,
                icmpGwMax, icmpGwPacketsSent, icmpGwPacketsLost,
                icmpGwJitterMin, icmpGwJitterAvg, icmpGwJitterMax,
            )

            // The 33 flat metric slots are passed as null, and the same values move into five
            // nested groups: download, upload, RTT, ICMP and ICMP gateway. The identity fields
            // before them stay flat.
            ExportResultsType.JSON -> PerformanceCSVResult(
                date, mid, uid, version, !error, referenceSystem, connType, tls,
                null, null, null, null,
                null, null, null, null,
                null, null, null, null,
                null, null, null, null, null,
                null, null, null, null, null,
                null, null, null, null, null,
                null, null, null,
                null, null, null,
                CSVTransportResult(downloadMin, downloadAvg, downloadMax, downloadedBytes),
                CSVTransportResult(uploadMin, uploadAvg, uploadMax, uploadedBytes),
                CSVRTTResult(rttMin, rttAvg, rttMax, rttPacketsSent, rttPacketsLost, rttJitterMin, rttJitterAvg, rttJitterMax),
                CSVRTTResult(icmpMin, icmpAvg, icmpMax, icmpPacketsSent, icmpPacketsLost, icmpJitterMin, icmpJitterAvg, icmpJitterMax),
                CSVRTTResult(icmpGwMin, icmpGwAvg, icmpGwMax, icmpGwPacketsSent, icmpGwPacketsLost, icmpGwJitterMin, icmpGwJitterAvg, icmpGwJitterMax)
            )
        }
        return result
    }

    private fun toBufferBloatCSVResults(list: List<BufferBloatResult>, type: ExportResultsType) =
        BufferBloatCSVResults(list.map { toBufferBloatCSVResult(it, type) })

    /**
     * Builds one bufferbloat row from the typed result. It uses the same "-" date fallback and
     * translated series/measurement pattern as the performance mapper.
     */
    private fun toBufferBloatCSVResult(details: BufferBloatResult, type: ExportResultsType): BufferBloatCSVResult {
        val ts = details.date
        val date = "${if (ts > 0) dateFormat?.format(Date(ts)) ?: "-" else "-"} ${if (ts > 0) timeFormat?.format(Date(ts)) ?: "-" else "-"}"
        val mid = String.format(
            translate("root.table.column.seriesTest.format", resource), details.series, details.measurement
        )
        val uid = details.settings.userId.toString()
        val version = details.settings.appVersion ?: "n/a"
        val referenceSystem = details.settings.serverHostname
        val connectionType = details.settings.connectionType
        // An unknown connection name falls back to "-", as in the performance mapper.
        val connType = ConnectionType.fromName(connectionType)?.let { translate("connectionType.${it.name}", resource) } ?: "-"
        val measurementType = details.type.name
        val tls = details.useHttps
        val pingCount = details.settings.pingCount
        val pingInterval = details.settings.pingInterval

        // RTT statistics are looked up per phase in `rttResults`: unsaturated, saturated download
        // and saturated upload. A missing phase sets all its fields to -1. Average and percentiles
        // take -1.0 because they are doubles.
        val ul = details.rttResults[BufferBloatRTTType.RESULT_RTT_UNSATURATED]
        val ulMin = ul?.min ?: -1L
        val ulAvg = ul?.avg ?: -1.0
        val ulMax = ul?.max ?: -1L
        val ulMedian = ul?.median ?: -1L
        val ulP10 = ul?.p10 ?: -1.0
        val ulP25 = ul?.p25 ?: -1.0
        val ulP75 = ul?.p75 ?: -1.0
        val ulP90 = ul?.p90 ?: -1.0
        val ulP99 = ul?.p99 ?: -1.0
        val ulJitterMin = ul?.jitterMin ?: -1L
        val ulJitterAvg = ul?.jitterAvg ?: -1L
        val ulJitterMax = ul?.jitterMax ?: -1L
        val ulPacketsSent = ul?.packetsSent ?: -1L
        val ulPacketsLost = ul?.packetsLost ?: -1L

        val lDl = details.rttResults[BufferBloatRTTType.RESULT_RTT_SATURATED_DL]
        val lDlMin = lDl?.min ?: -1L
        val lDlAvg = lDl?.avg ?: -1.0
        val lDlMax = lDl?.max ?: -1L
        val lDlMedian = lDl?.median ?: -1L
        val lDlP10 = lDl?.p10 ?: -1.0
        val lDlP25 = lDl?.p25 ?: -1.0
        val lDlP75 = lDl?.p75 ?: -1.0
        val lDlP90 = lDl?.p90 ?: -1.0
        val lDlP99 = lDl?.p99 ?: -1.0
        val lDlJitterMin = lDl?.jitterMin ?: -1L
        val lDlJitterAvg = lDl?.jitterAvg ?: -1L
        val lDlJitterMax = lDl?.jitterMax ?: -1L
        val lDlPacketsSent = lDl?.packetsSent ?: -1L
        val lDlPacketsLost = lDl?.packetsLost ?: -1L

        val lUl = details.rttResults[BufferBloatRTTType.RESULT_RTT_SATURATED_UL]
        val lUlMin = lUl?.min ?: -1L
        val lUlAvg = lUl?.avg ?: -1.0
        val lUlMax = lUl?.max ?: -1L
        val lUlMedian = lUl?.median ?: -1L
        val lUlP10 = lUl?.p10 ?: -1.0
        val lUlP25 = lUl?.p25 ?: -1.0
        val lUlP75 = lUl?.p75 ?: -1.0
        val lUlP90 = lUl?.p90 ?: -1.0
        val lUlP99 = lUl?.p99 ?: -1.0
        val lUlJitterMin = lUl?.jitterMin ?: -1L
        val lUlJitterAvg = lUl?.jitterAvg ?: -1L
        val lUlJitterMax = lUl?.jitterMax ?: -1L
        val lUlPacketsSent = lUl?.packetsSent ?: -1L
        val lUlPacketsLost = lUl?.packetsLost ?: -1L

        // Throughput per direction comes from `performanceResults`. The rates default to -1 when
        // the direction is missing.
        val pDl = details.performanceResults[BufferBloatPerformanceType.RESULT_DOWNLOAD]
        val pDlMin = pDl?.dataRateMin ?: -1L
        val pDlAvg = pDl?.dataRateAvg ?: -1L
        val pDlMax = pDl?.dataRateMax ?: -1L
        // Transferred bytes default to 0 rather than -1 so the sum below stays a plain byte count.
        val pDlTransferred = pDl?.transferredBytes ?: 0L

        val pUl = details.performanceResults[BufferBloatPerformanceType.RESULT_UPLOAD]
        val pUlMin = pUl?.dataRateMin ?: -1L
        val pUlAvg = pUl?.dataRateAvg ?: -1L
        val pUlMax = pUl?.dataRateMax ?: -1L
        val pUlTransferred = pUl?.transferredBytes ?: 0L

        // For example, a download of 1000 bytes and a missing upload give a total of 1000 + 0 =
        // 1000. Both missing give 0.
        val totalBytes = pDlTransferred + pUlTransferred

        // Again positional: the arguments must follow the `BufferBloatCSVResult` constructor
        // order, in blocks of 14 values per RTT phase and four per direction.
        val result = when (type) {
            ExportResultsType.CSV,
            ExportResultsType.JSON_FLAT -> BufferBloatCSVResult(
                date, mid, uid, version, measurementType, referenceSystem, connType, tls,
                pingCount, pingInterval,

                ulMin, ulAvg, ulMax, ulMedian, ulP10, ulP25, ulP75, ulP90, ulP99,
                ulJitterMin, ulJitterAvg, ulJitterMax, ulPacketsSent, ulPacketsLost,

                lDlMin, lDlAvg, lDlMax, lDlMedian, lDlP10, lDlP25, lDlP75, lDlP90, lDlP99,
                lDlJitterMin, lDlJitterAvg, lDlJitterMax, lDlPacketsSent, lDlPacketsLost,

                lUlMin, lUlAvg, lUlMax, lUlMedian, lUlP10, lUlP25, lUlP75, lUlP90, lUlP99,
                lUlJitterMin, lUlJitterAvg, lUlJitterMax, lUlPacketsSent, lUlPacketsLost,

                pDlMin, pDlMax, pDlAvg, pDlTransferred,
                pUlMin, pUlAvg, pUlMax, pUlTransferred,
                totalBytes)

            // In JSON mode, `totalBytes` stays flat while each RTT phase becomes a `CSVRTTResult2`
            // and each direction a `CSVTransportResult`. All flat metric slots before `totalBytes`
            // are null.
            ExportResultsType.JSON -> BufferBloatCSVResult(
                date, mid, uid, version, measurementType, referenceSystem, connType, tls,
                pingCount, pingInterval,

                null, null, null, null, null, null, null, null, null,
                null, null, null, null, null,

                null, null, null, null, null, null, null, null, null,
                null, null, null, null, null,

                null, null, null, null, null, null, null, null, null,
                null, null, null, null, null,

                null, null, null, null,
                null, null, null, null,
                totalBytes,

                CSVRTTResult2(ulMin, ulAvg, ulMax, ulMedian, ulP10, ulP25, ulP75, ulP90, ulP99,
                    ulJitterMin, ulJitterAvg, ulJitterMax, ulPacketsSent, ulPacketsLost),

                CSVRTTResult2(lDlMin, lDlAvg, lDlMax, lDlMedian, lDlP10, lDlP25, lDlP75, lDlP90, lDlP99,
                    lDlJitterMin, lDlJitterAvg, lDlJitterMax, lDlPacketsSent, lDlPacketsLost),

                CSVRTTResult2(lUlMin, lUlAvg, lUlMax, lUlMedian, lUlP10, lUlP25, lUlP75, lUlP90, lUlP99,
                    lUlJitterMin, lUlJitterAvg, lUlJitterMax, lUlPacketsSent, lUlPacketsLost),

                CSVTransportResult(pDlMin, pDlAvg, pDlMax, pDlTransferred),
                CSVTransportResult(pUlMin, pUlAvg, pUlMax, pUlTransferred)
            )
        }
        return result
    }

    companion object {
        /**
         * Registers one shared instance, so the date and time formats parsed by `init` persist
         * across every export made through Koin.
         */
        val module: Module = module {
            single { ExportResultsService() }
        }
    }
}
