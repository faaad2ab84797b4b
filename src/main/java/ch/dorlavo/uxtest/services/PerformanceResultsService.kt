/*
 * Uploads performance test results over HTTPS to a reference system, and stores results as JSON
 * files under the user's home directory so they can be sent later. uploadResult switches to the IO
 * dispatcher and calls retryUpload at most twice, with a 2.5 second pause between the calls.
 * saveResultToDisk writes one result file per timestamp. checkForResultsAndSendThem later reads
 * those files, looks up each result's id in PerformanceDBService, uploads it, deletes the file and
 * marks the database row as uploaded. Failures are logged, and upload failures are also reported
 * through AnalyticsService.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.debugLog
import ch.dorlavo.library.desktop.core.util.traceLog

import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import ch.dorlavo.speedtest.library.utils.PREFER_IPV6
import ch.dorlavo.uxtest.utils.ResultUploadClientException
import ch.dorlavo.uxtest.utils.ResultUploadFailedException
import ch.dorlavo.uxtest.utils.createDefaultJsonMapper
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.io.path.createDirectories
import kotlin.io.path.listDirectoryEntries
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Acts as its own coroutine scope: file and database work runs on coroutineContext (Default by
 * default), and blocking HTTP calls run on ioDispatcher.
 */
class PerformanceResultsService(
    override val coroutineContext: CoroutineContext = Dispatchers.Default,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : CoroutineScope, KoinComponent {
    internal val logger by lazy { createLogger() }

    /**
     * Resolved lazily by Koin on first access, so the service can be constructed before the
     * database is registered.
     */
    internal val db: PerformanceDBService by inject()
    private val analyticsService: AnalyticsService by inject()

    /**
     * Tries to send the given performance test result to the reference system.
     * It is a wrapper for the [retryUpload] function that tries once more after a short delay
     * if the first attempt fails.
     *
     * @return true if the upload was successful; false if it failed after retries or encountered an error.
     */
    suspend fun uploadResult(
        config: MeasurementConfiguration?,
        resultContent: String,
        referenceSystem: String,
        forSubscriptionIp: String
    ): Boolean =
        withContext(ioDispatcher) {
            // First attempt; a true result returns right away without the delay.
            val uploadPerformed = retryUpload(
                config,
                resultContent,
                referenceSystem,
                forSubscriptionIp
            )

            if (uploadPerformed) {
                return@withContext true
            }

            // Waits 2.5 seconds before the second and final attempt; this suspends and can be
            // cancelled.
            delay(2.seconds + 500.milliseconds)

            // Whatever this second attempt returns is the overall result; there is no third try.
            retryUpload(
                config,
                resultContent,
                referenceSystem,
                forSubscriptionIp
            )
        }

    /**
     * Uploads the performance test result using a separate HTTP client, which prefers IPv6
     * unless the given configuration forces IPv4.
     *
     * @return true if the upload was successful; false otherwise.
     */
    private fun retryUpload(
        config: MeasurementConfiguration?,
        resultContent: String,
        referenceSystem: String,
        forSubscriptionIp: String
    ): Boolean {
        // Logged before every attempt, including the first one made by uploadResult.
        logger.info("Retry to upload performance result using a different HTTP client.")

        val request: Request
        try {
            val url =
                HttpUrl
                    .Builder()
                    .scheme("https")
                    .host(referenceSystem)
                    .addPathSegments("speedtest")
                    .addPathSegment("redirect.php")
                    .addQueryParameter("ip", forSubscriptionIp)
                    .build()

            request =
                Request
                    .Builder()
                    .url(url)
                    .post(resultContent.toRequestBody("application/xml; charset=utf-8".toMediaTypeOrNull()))
                    .build()
        } catch (e: Exception) {
            // Request-building failures are reported as client-side exceptions, separate from
            // server-side failures.
            val msg = "Failed to create the request to upload the performance result!"

            logger.error(msg, e)
            analyticsService.sendCrashReport(ResultUploadClientException(msg, e))

            return false
        }

        val response: Response
        try {
            // newBuilder derives a client from the shared companion client, so it keeps the 2 s
            // connect and 5 s read timeouts.
            val builder = okHttpClient.newBuilder()

            // Only an explicit isForceIpv4 == true keeps the default DNS; a null config, as passed
            // by checkForResultsAndSendThem, prefers IPv6.
            if (config?.isForceIpv4 != true) {
                builder.dns(Dns.PREFER_IPV6)
            }

            // execute blocks the thread, which is why uploadResult calls this on ioDispatcher;
            // network errors and timeouts land in the catch below.
            response =
                builder
                    .build()
                    .newCall(request)
                    .execute()
        } catch (e: Exception) {
            val msg = "[Retry] Couldn't upload the performance result content to the reference system '$referenceSystem'."
            logger.error(msg, e)
            analyticsService.sendCrashReport(ResultUploadClientException(msg, e))

            return false
        }

        // Any status of 300 or higher counts as a failed upload, for example 404 or 500.
        if (response.code >= 300) {
            val msg = "[Retry] Uploading the performance result failed. The service returned with status code ${response.code}."
            logger.error(msg)
            analyticsService.sendCrashReport(ResultUploadFailedException(msg))

            return false
        }

        // Reads the whole body as a string, and use closes it; a missing body yields null.
        val responseBody =
            response
                .body
                ?.use {
                    it.string()
                }

        // Even a 2xx status is treated as a failure when the body is null or empty.
        if (responseBody.isNullOrEmpty()) {
            val msg = "[Retry] Uploading the performance result failed. Invalid response content."
            logger.error(msg)
            analyticsService.sendCrashReport(ResultUploadFailedException(msg))

            return false
        }

        logger.info("Retry to upload performance result using a different HTTP client. ${if (response.isSuccessful) "S" else "Uns"}uccessful.")

        // At this point the status is below 300, so this is true for 2xx codes.
        return response.isSuccessful
    }

    /**
     * Returns (success, path): the path is set as soon as a target file is chosen, so it can be
     * non-null even when writing failed, and it is null when the results directory is unavailable.
     */
    suspend fun saveResultToDisk(
        timestamp: Long,
        seriesId: Long,
        testId: Long,
        resultContent: String,
        referenceSystem: String,
        forSubscriptionIp: String
    ): Pair<Boolean, Path?> =
        withContext(coroutineContext) {
            // The property can be missing or empty; then no directory is used and nothing is
            // written.
            val userHome = System.getProperty("user.home")
            val resultsPath =
                if (!userHome.isNullOrEmpty()) {
                    logger.traceLog("User-Home: $userHome")

                    // substring(1) strips the leading slash, which keeps the segment relative; an
                    // absolute string would make resolve discard the home directory.
                    val path = Paths.get(userHome).resolve("/.examplelab/performance/".substring(1)).resolve("results")
                    logger.traceLog("Results path: $path")

                    // The directory is created only when it is missing; if creation fails,
                    // resultsPath becomes null and the method returns (false, null).
                    if (!Files.isDirectory(path)) {
                        try {
                            path.createDirectories()
                            path
                        } catch (e: IOException) {
                            logger.error("Couldn't create path '$path'!", e)
                            null
                        }
                    } else {
                        path
                    }
                } else {
                    logger.debugLog("Could not determine the current user's home!")
                    null
                }

            var success = false
            var savedTo: Path? = null

            if (resultsPath != null) {
                // For example, timestamp 1700 gives result-1700.json; a second save with the same
                // timestamp overwrites it because of TRUNCATE_EXISTING.
                val resultFileName = "result-%d.json".format(timestamp)
                val resultFilePath = resultsPath.resolve(resultFileName)

                if (resultFilePath != null) {
                    savedTo = resultFilePath

                    try {
                        Files.newOutputStream(
                            resultFilePath,
                            StandardOpenOption.CREATE,
                            StandardOpenOption.WRITE,
                            StandardOpenOption.TRUNCATE_EXISTING
                        ).writer(StandardCharsets.UTF_8).use {
                            // Serializes a ResultJson whose id is left at its null default; the id
                            // is looked up from the database only when the file is read back.
                            val mapper = createDefaultJsonMapper()
                            val result = ResultJson(
                                seriesId,
                                testId,
                                resultContent,
                                referenceSystem,
                                forSubscriptionIp
                            )

                            mapper.writeValue(it, result)
                        }

                        // Set only after use has closed the writer, so a failure while flushing
                        // also leaves success false.
                        success = true
                    } catch (e: Exception) {
                        logger.error(
                            "There was a problem while saving a file to disk. Message: ${e.message}. File: $resultFilePath",
                            e
                        )
                    }
                }
            }

            return@withContext success to savedTo
        }

    /**
     * Processes saved results one after another: list, parse and look up all of them, then upload
     * each in turn.
     */
    suspend fun checkForResultsAndSendThem() =
        coroutineScope {
            // Deletes the result file; failures are only logged
            fun Path.remove() =
                try {
                    Files.deleteIfExists(this)
                } catch (e: Exception) {
                    logger.error("Couldn't remove file $this: ${e.message}", e)
                }

            val resultFiles =
                withContext(coroutineContext) {
                    val userHome = System.getProperty("user.home")
                    val resultDirectory =
                        if (!userHome.isNullOrEmpty()) {
                            Paths.get(userHome).resolve("/.examplelab/performance/".substring(1)).resolve("results")
                        } else {
                            logger.debugLog("Could not determine the current user's home!")
                            null
                        }
                    val files = mutableListOf<Path>()

                    // A missing directory yields an empty list, so nothing is uploaded or deleted.
                    if (resultDirectory != null && Files.isDirectory(resultDirectory)) {
                        files.addAll(
                            resultDirectory.listDirectoryEntries().filter {
                                // The name filter matches the result-<timestamp>.json pattern
                                // written by saveResultToDisk.
                                it.fileName.toString().startsWith("result-") && it.fileName.toString().endsWith(".json")
                            }
                        )
                    }

                    files
                }

            // mutableMapOf keeps insertion order, so uploads follow the order of the directory
            // listing.
            val resultJsonMap = mutableMapOf<Path, ResultJson?>()
            val mapper = createDefaultJsonMapper()

            for (file in resultFiles) {
                try {
                    resultJsonMap[file] =
                        withContext(coroutineContext) {
                            // Throws on unreadable or malformed JSON, which the catch below
                            // records as null.
                            mapper.readValue(file.toFile(), ResultJson::class.java)
                        }?.let {
                            withContext(coroutineContext) {
                                // The id comes from the database row for this series and test; it
                                // is null when no row exists.
                                val existingResult = db.getResult(it.seriesId, it.testId)

                                it.copy(
                                    id = existingResult?.getLong("id")
                                )
                            }
                        }
                } catch (e: Exception) {
                    logger.warn(
                        "Something went wrong during the parsing of a result JSON file: ${e.message} - $file",
                        e
                    )

                    // Unparseable files are kept in the map as null so the next loop deletes them.
                    resultJsonMap[file] = null
                }
            }

            for ((path, resultJson) in resultJsonMap) {
                // Files that could not be parsed, or that have no matching database row, are
                // deleted without an upload.
                if (resultJson?.id == null) {
                    withContext(coroutineContext) {
                        path.remove()
                    }

                    continue
                }

                // Each call can take two attempts plus the 2.5 second pause, so many files can
                // make this loop slow.
                val uploadSuccessful =
                    uploadResult(
                        config = null,
                        resultJson.content,
                        resultJson.referenceSystem,
                        resultJson.forSubscriptionIp
                    )

                // The file stays on disk and is picked up again by the next call to this method.
                if (!uploadSuccessful) {
                    logger.warn("The attempt to upload a result failed. We'll try again later. File: $path")
                    continue
                }

                // The file is removed before the database flag is set, so an exception from the
                // update leaves no file to retry.
                withContext(coroutineContext) {
                    path.remove()
                }

                db.updateUploadedToServer(resultJson.id, true)
            }
        }

    /**
     * Stored on disk as JSON; id exists only to carry the database key between lookup and update.
     */
    internal data class ResultJson(
        val seriesId: Long,
        val testId: Long,
        val content: String,
        val referenceSystem: String,
        val forSubscriptionIp: String,
        val id: Long? = null
    )

    companion object {
        /**
         * Shared by all instances and used only as the base for per-upload clients: 2 second
         * connect timeout and 5 second read timeout.
         */
        private val okHttpClient: OkHttpClient =
            OkHttpClient
                .Builder()
                .connectTimeout(2.seconds.inWholeMilliseconds, TimeUnit.MILLISECONDS)
                .readTimeout(5.seconds.inWholeMilliseconds, TimeUnit.MILLISECONDS)
                .build()
    }
}
