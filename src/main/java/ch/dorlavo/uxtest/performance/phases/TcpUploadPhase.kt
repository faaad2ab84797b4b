/*
 * Runs the TCP upload step of a performance measurement and then gathers the server's own view of
 * that upload. The runner checks the state in prepare. In start it runs a TcpUploadMeasurement,
 * whose listener streams client-side data rates into the state. In stop it asks the selected
 * server for each stream's byte log, merges those logs into 500 ms slots and derives server-side
 * average, maximum and minimum rates. Each step writes into the shared PerformanceState and pushes
 * it through stateUpdate, and problems are reported through fail with a message key rather than
 * thrown.
 */
package ch.dorlavo.uxtest.performance.phases

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger

import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.tcp.TcpUploadMeasurement
import ch.dorlavo.speedtest.library.utils.PREFER_IPV6
import ch.dorlavo.uxtest.measurement.MeasurementPhaseRunner
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.measurement.PhaseFailure
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.utils.asDeferred
import ch.dorlavo.uxtest.utils.createDefaultObjectMapper
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.IOException
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

/**
 * The stateUpdate and messageUpdate callbacks go to the base runner; AppSettings and Resource come
 * from Koin when first used.
 */
class TcpUploadPhase(stateUpdate: (MeasurementState<PerformancePhase>) -> Unit, messageUpdate: (String) -> Unit):
    MeasurementPhaseRunner<PerformancePhase, PerformanceState>(stateUpdate, messageUpdate), KoinComponent {

    companion object {
        /**
         * Offset in milliseconds added to the sample times reported by the server.
         */
        const val SERVER_INTERVAL = 100L

        /**
         * One client is shared by all instances; stop derives per-call clients from it with
         * newBuilder, so they keep these 2 s connect and 5 s read timeouts.
         */
        private val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(2000L, TimeUnit.MILLISECONDS)
            .readTimeout(5000L, TimeUnit.MILLISECONDS)
            .build()
    }

    private val logger by lazy { createLogger(this) }
    private val appSettings by inject<AppSettings>()
    private val resource by inject<Resource>()

    /**
     * Later steps dereference config with !!, so a missing config, results or details is reported
     * here as a setup failure that needs attention but does not cancel.
     */
    @Suppress("UnnecessaryVariable")
    override fun prepare(state: PerformanceState) {
        if (state.config == null || state.results == null || state.details == null) {
            val exception = null
            val attentionRequired = true
            val failureMessage = "measurement.failure.invalidSetup"
            val messageToLog = "Invalid measurement setup."
            val cancel = false
            fail(PhaseFailure(state.currentPhase, messageToLog, exception, failureMessage, cancel, attentionRequired))
        }
    }

    /**
     * prepare has already checked config, which the !! calls below rely on.
     */
    override suspend fun start(state: PerformanceState) {

        // The loop prefix is trimmed and then gets one trailing space, so it sits cleanly before
        // the upload message; single runs get no prefix.
        val multiTestInfo = if (state.isMultiMeasurement) {
            val multiMeasurementInfoString = translate("measurement.multirun", resource)
            String.format(multiMeasurementInfoString, state.currentLoop, state.totalLoops).trim() + " "
        } else {
            ""
        }

        messageUpdate(multiTestInfo + String.format(translate("measurement.up", resource), state.config!!.testSeriesId, state.config!!.testId))
        logger.info("Upload tests start.")

        try {
            val tcpUpMeasurement = TcpUploadMeasurement(state.config!!)
            // Each callback appends one sample and advances the time slot counter, so
            // tcpUploadResults grows by one entry per reported rate.
            tcpUpMeasurement.setDataRateListener {
                // Negative or zero rates are stored as 0, so the series never holds negative
                // values.
                val dataRate = if (it <= 0L) 0L else it
                state.tcpUploadResults.add(dataRate)
                state.tcpUploadTimeSlot++
                stateUpdate(state)
            }
            // prepareMeasurement must run before runMeasurement, and result is read only after
            // runMeasurement returns.
            tcpUpMeasurement.prepareMeasurement()
            tcpUpMeasurement.runMeasurement()
            val result = tcpUpMeasurement.result
            state.results?.uploadResult = result
            state.tcpUploadBytes = result.allTransferredBytes
            // The detail keys hold the client-side figures; stop later adds server-side figures
            // under separate upload keys.
            state.details?.apply {
                putLong("uploadAverage", result.dataRateAvg)
                putLong("uploadMaximum", result.dataRateMax)
                putLong("uploadMinimum", result.dataRateMin)
                putLong("uploadedBytes", result.allTransferredBytes)
                putString("uploadStreamInfo", "${result.streamResults.size}")
                putString("deviceIP", result.config.remoteValues.localIp4)
                putString("externalIP", result.config.remoteValues.publicIp)
                putString("testServerIP", result.config.remoteValues.serverIp)
                putString("uploadResults", state.resultsAsString(state.tcpUploadResults))
            }
            stateUpdate(state)
        } catch (pE: PerformanceException) {
            val cancel = false
            val attentionRequired = false
            val failureMessage = "measurement.performance.failure.tcp.up"
            val messageToLog = "UPLOAD --> PerformanceException: ${pE.message}"
            fail(PhaseFailure(state.currentPhase, messageToLog, pE, failureMessage, cancel, attentionRequired))
        } catch (e: Exception) {
            val cancel = false
            val attentionRequired = false
            val failureMessage = "measurement.performance.failure.tcp.up.other"
            val messageToLog = "UPLOAD --> Other Exception: ${e.message}"
            fail(PhaseFailure(state.currentPhase, messageToLog, e, failureMessage, cancel, attentionRequired))
        }
        logger.info("Upload tests done.")
    }


    /**
     * Collects per-stream byte logs from the server after the upload and turns them into
     * server-side statistics; the returns after the count checks leave the server figures unset.
     */
    override suspend fun stop(state: PerformanceState) {
        // IPv6 is preferred unless the config forces IPv4; a null config also gives the IPv6
        // preference.
        val client = okHttpClient.newBuilder().apply {
            if (state.config?.isForceIpv4 != true) {
                dns(Dns.PREFER_IPV6)
            }
        }.build()

        var index = 0L
        val intermediates = mutableMapOf<Long, TreeMap<Long, Long>>()

        // Without a stream count in the settings, one stream is queried, numbered from 0.
        val streamIds = (0L until (appSettings.streamsUp ?: 1L))

        val cUrlPairs = streamIds.map {
            // A missing hostname is reported, the URL is built nevertheless
            val hostname = appSettings.selectedServer?.hostname ?: failWithoutHostname(state)
            Pair(
                it, "$hostname/speedtest/getUploadApplet.php"
            )
        }

        // Use HTTPS where the HEAD request returns 200, otherwise fall back to HTTP
        val checkUrlPairs = cUrlPairs.map {
            val url = "https://${it.second}"
            // Any IOException counts as a missing response, which selects the plain HTTP URL.
            val response = try {
                client.newCall(Request.Builder().url(url).head().build()).asDeferred().await()
            } catch (e: IOException) {
                null
            }
            logger.debug("HTTP-HEAD for Upload Stream Result #${it.first.inc()} returned: ${response?.code}")
            Pair(
                it.first, if (200 == response?.code) url else "http://${it.second}"
            )
        }.map {
            // Each URL gets the user, series and per-stream test id as a query string.
            Pair(it.first, "${it.second}?${urlParameters(state, it.first.toInt())}")
        }

        // All GET calls are created before any is awaited, so the requests can run side by side.
        val call = checkUrlPairs.map {
            logger.debug("GET Upload Stream Result #${it.first.inc()} from: ${it.second}")
            client.newCall(Request.Builder().url(it.second).get().build()).asDeferred()
        }

        // Responses are awaited in stream order; a null body becomes a null entry in the list.
        val result = call.map {
            val response = it.await()
            // This condition holds for any status of 400 or above; 3xx codes pass without a
            // report.
            if (response.code != 200 && response.code >= 400) {
                failServerSide(state, "Get Server-side results --> Status code: ${response.code}")
            }
            response.use {
                it.body?.string()
            }
        }

        val receivedResult = result.let {
            val filtered = it.filterNotNull()
            // The count is checked against the configured parallel stream number, not the settings
            // value used to build the requests.
            if (filtered.size != state.config!!.numberOfParallelUploadStreams) {
                logger.warn("Only got the results for ${filtered.size} streams instead of for all ${state.config!!.numberOfParallelUploadStreams}! Abort parsing.")
                failServerSide(state, "Get Server-side results --> Too few results: ${filtered.size}/${state.config!!.numberOfParallelUploadStreams}")
                null
            } else {
                it
            }
        } ?: return

        // Each body is parsed into a generic map, so JSON numbers arrive as Number subtypes, hence
        // the Number cast below.
        val json = receivedResult.map { createDefaultObjectMapper().readValue(it, mutableMapOf<String, Any>().javaClass) }.let {
            // A stream counts as parsed only if its map is non-empty and holds a non-empty
            // byteArray list.
            val parsed = it.filterNot { map ->
                map.isEmpty() || (map["byteArray"] as? List<*>).isNullOrEmpty()
            }
            if (parsed.size != state.config!!.numberOfParallelUploadStreams) {
                logger.warn("Could parse only ${parsed.size} JSONs instead all ${state.config!!.numberOfParallelUploadStreams}! Abort parsing.")
                failServerSide(state, "Get Server-side results --> Parsing problem. Could only parse: ${parsed.size}/${state.config!!.numberOfParallelUploadStreams}")
                null
            } else {
                it
            }
        } ?: return

        val streamResults = json.map { jsonMap ->
            @Suppress("UNCHECKED_CAST")
            val byteArray = jsonMap["byteArray"] as List<Map<String, Number>>
            val map = TreeMap<Long, Long>()
            var prevValue = 0L
            for (byteRef in byteArray) {
                // Example: a server sample at time 0 is stored at 100.
                val time = byteRef["time"]!!.toLong() + SERVER_INTERVAL
                // Byte counts become bits. With cumulative bytes 1000 then 3000, bits are 8000
                // then 24000, stored as 8000 and 16000.
                val bits = byteRef["bytes"]!!.toLong() * 8
                // the server reports cumulative values, keep the difference to the previous sample
                map[time] = bits - prevValue
                prevValue = bits
            }
            map
        }.map {
            intermediates[index++] = it
            // sum the samples into 500 ms slots
            val tcpUploadResults = mutableMapOf<Long, Long>()
            // The TreeMap iterates in time order. A sample whose time is a non-zero multiple of
            // 500 still goes into the current slot, and the next sample opens a new slot. Example:
            // times 100 to 500 fill slot 0, and 600 to 1000 fill slot 500. If no sample time is a
            // multiple of 500, everything stays in slot 0.
            var slot = 0L
            for ((time, bits) in it) {
                tcpUploadResults[slot] = (tcpUploadResults[slot] ?: 0L) + bits
                if (time != 0L && time % 500 == 0L) {
                    slot += 500L
                }
            }
            tcpUploadResults
        }

        // Each stream map holds at least slot 0, because empty byteArrays were filtered out, so
        // maxOf has keys to read.
        var maxSlot = 0L
        for (map in streamResults) {
            val max = map.keys.maxOf { it }
            if (max > maxSlot) {
                maxSlot = max
            }
        }

        // Streams are summed per slot, with a missing slot counted as 0. The LinkedHashMap keeps
        // the slots in ascending order for the list below.
        val tcpUploadResults = mutableMapOf<Long, Long>()
        for (slot in 0L..maxSlot step 500L) {
            for (map in streamResults) {
                tcpUploadResults[slot] = (tcpUploadResults[slot] ?: 0L) + (map[slot] ?: 0L)
            }
        }

        tcpUploadResults.values.toList().also {
            // With a window of 2 slots of 500 ms, the results are per-second figures. Example:
            // slots [4, 6, 10] give an average of 20/3 × 2, rounded to 13.
            val uploadServerAvg = it.getAvgForWindow(2).roundToLong()
            val uploadServerMax = it.getMaxForWindow(2)
            val uploadServerMin = it.getMinForWindow(uploadServerMax, 2)
            state.details?.putLong("uploadServerAverage", uploadServerAvg)
            state.details?.putLong("uploadServerMaximum", uploadServerMax)
            state.details?.putLong("uploadServerMinimum", uploadServerMin)
            state.details?.putString("uploadServerResults", state.resultsAsString(it))
            stateUpdate(state) }

    }

    /**
     * Values are joined as key=value without URL encoding.
     */
    private fun urlParameters(state: PerformanceState, streamId: Int): String {

        val urlParameterMap = mapOf(
            "testuserid" to state.config?.userId,
            "seriesid" to state.config?.testSeriesId,
            "testid" to streamTestId(state.config!!.testId, streamId)
        )

        return urlParameterMap.map {
            "${it.key}=${it.value}"
        }.joinToString("&")

    }

    /**
     * Server-side problems are reported once per phase. The call is skipped when the phase's
     * warnings already carry this message key, as several checks in stop can fire in the same run.
     */
    private fun failServerSide(state: PerformanceState, message: String) {
        val exception = null
        val attentionRequired = false
        val failureMessage = "measurement.performance.failure.tcp.up.server.failure"
        val messageToLog = message
        val cancel = false
        val warnings = state.warningsForPhase(state.currentPhase)
        if (warnings.none { it.detailMessageKey == failureMessage }) {
            fail(PhaseFailure(state.currentPhase, messageToLog, exception, failureMessage, cancel, attentionRequired))
        }
    }

    /**
     * Returns Unit, so in stop the elvis yields Unit in place of a hostname.
     */
    private fun failWithoutHostname(state: PerformanceState) {
        val exception = null
        val attentionRequired = true
        val failureMessage = "measurement.performance.failure.tcp.up.server.noHost"
        val messageToLog = "Invalid measurement setup. No hostname."
        val cancel = false
        fail(PhaseFailure(state.currentPhase, messageToLog, exception, failureMessage, cancel, attentionRequired))
    }

    /**
     * Example: testId 42 and stream 1 give 42 + 3000000 + 100000 = 3100042.
     */
    private fun streamTestId(testId: Int, streamNumber: Int): Int = (testId + 3000000 + 100000 * streamNumber)

    /**
     * The mean of all slots is scaled by the window size, giving the average sum over one window.
     */
    private fun List<Long>.getAvgForWindow(windowSize: Int = 10) = average() * windowSize

    /**
     * Sums each window of slots ending before index i, for i from windowSize up to size − 1. The
     * window ending at the last slot is not included. Example: [4, 6, 10] gives only 4 + 6 = 10. A
     * list no longer than windowSize gives 0.
     */
    private fun List<Long>.getMaxForWindow(windowSize: Int = 10) = let {
        var maxValue = 0L
        for (i in windowSize until this.size) {
            val tmpValue = this.slice(i - windowSize until i).sum()
            maxValue = if (tmpValue > maxValue) tmpValue else maxValue
        }
        maxValue
    }

    /**
     * Scans the same windows as getMaxForWindow, starting from the maximum. When there are no
     * windows, it returns the maximum unchanged.
     */
    private fun List<Long>.getMinForWindow(maxValue: Long, windowSize: Int = 10) = let {
        var minValue = maxValue
        for (i in windowSize until this.size) {
            val tmpValue = this.slice(i - windowSize until i).sum()
            minValue = if (tmpValue < minValue) tmpValue else minValue
        }
        minValue
    }
}
