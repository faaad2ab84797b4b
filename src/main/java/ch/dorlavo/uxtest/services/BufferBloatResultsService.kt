/*
 * Saves bufferbloat measurement results as JSON files under the user's home directory, uploads
 * result content by HTTP POST to a URL read from resources, and later sends files that are still
 * pending. saveResultToDisk writes one result-<timestamp>.json per measurement.
 * checkForResultsAndSendThem reads those files back and matches each to a database record by
 * series and measurement. It uploads the matched ones and deletes files that were sent or have no
 * record. uploadResult makes up to two attempts through retryUpload, which derives its client from
 * the single OkHttpClient held in the companion object.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.performanceapplet.fx.util.CustomTrust
import ch.dorlavo.speedtest.library.measurement.bufferbloat.BufferBloatConfiguration
import ch.dorlavo.speedtest.library.utils.PREFER_IPV6
import ch.dorlavo.uxtest.utils.ResultUploadClientException
import ch.dorlavo.uxtest.utils.ResultUploadFailedException
import ch.dorlavo.uxtest.utils.createDefaultJsonMapper
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import kotlin.coroutines.CoroutineContext
import kotlin.io.path.listDirectoryEntries
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.tls.OkHostnameVerifier
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Acts as its own coroutine scope: file and JSON work runs on coroutineContext, and the blocking
 * network calls run on ioDispatcher. The injected services come from Koin when first used.
 */
class BufferBloatResultsService(
    override val coroutineContext: CoroutineContext = Dispatchers.Default,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : CoroutineScope, KoinComponent {
    private val logger: Logger by lazy { createLogger(this) }

    private val resource: Resource by inject()

    private val db: BufferBloatDBService by inject()

    private val analyticsService: AnalyticsService by inject()

    /**
     * Returns true as soon as one of at most two attempts succeeds. Each failed attempt has
     * already logged and sent a crash report inside retryUpload.
     */
    suspend fun uploadResult(config: BufferBloatConfiguration?, resultContent: String): Boolean {
        return withContext(ioDispatcher) {
            // A missing URL entry ends the call with false, without any request or crash report.
            val url = resource.getString("url.resultUpload.bufferBloat") ?: return@withContext false

            val result = retryUpload(config, url, resultContent)
            if (result) {
                return@withContext true
            }

            // Waits 2 s + 500 ms = 2.5 s before the second and last attempt.
            delay(2.toDuration(DurationUnit.SECONDS) + 500.toDuration(DurationUnit.MILLISECONDS))

            return@withContext retryUpload(config, url, resultContent)
        }
    }

    /**
     * Blocks on execute(), so callers go through uploadResult's ioDispatcher. Returns true only
     * when the status is below 300, the body is present and non-empty, and isSuccessful holds.
     * Every failure path logs, sends a crash report and returns false.
     */
    private fun retryUpload(config: BufferBloatConfiguration?, url: String, resultContent: String): Boolean {
        logger.info("Retry to upload bufferbloat result using a different HTTP client.")

        val request = try {
            Request.Builder()
                .url(url)
                .post(resultContent.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                .build()
        } catch (exc: Exception) {
            val msg = "Failed to create the request to upload the bufferbloat result!"
            logger.error(msg, exc)
            analyticsService.sendCrashReport(ResultUploadClientException(msg, exc), true)
            return false
        }

        val response = try {
            val client = okHttpClient
                .newBuilder()
                .apply {
                    // With a null config, as passed by checkForResultsAndSendThem, the PREFER_IPV6
                    // resolver is used. Only an explicit isForceIPv4 keeps the default resolver.
                    if (config == null || !config.isForceIPv4) {
                        dns(Dns.PREFER_IPV6)
                    }
                }
                .build()
            client.newCall(request).execute()
        } catch (exc: Exception) {
            val msg = "[Retry] Couldn't upload the bufferbloat result content to the performance system."
            logger.error(msg, exc)
            analyticsService.sendCrashReport(ResultUploadClientException(msg, exc), true)
            return false
        }

        // Any status of 300 or more fails here, so the body is closed explicitly because the use
        // block below is never reached.
        if (response.code >= 300) {
            val msg = "[Retry] Uploading the bufferbloat result failed. The service returned with status code ${response.code}."
            logger.error(msg)
            analyticsService.sendCrashReport(ResultUploadFailedException(msg), true)
            response.body?.close()
            return false
        }

        // use closes the body after it is read. string() consumes the body, so it cannot be read a
        // second time. A 200 response with an empty body counts as a failure.
        response.body.use {
            if (it == null || it.string().isEmpty()) {
                val msg = "[Retry] Uploading the bufferbloat result failed. Invalid response content."
                logger.error(msg)
                analyticsService.sendCrashReport(ResultUploadFailedException(msg), true)
                return false
            }
        }

        logger.info("Retry to upload bufferbloat result using a different HTTP client. ${if (response.isSuccessful) "S" else "Uns"}uccessful.")
        return response.isSuccessful
    }

    /**
     * Returns (true, file) on success, (false, file) if writing failed, and (false, null) if no
     * results directory could be found or created.
     */
    suspend fun saveResultToDisk(
        timestamp: Long,
        userId: Long,
        series: Long,
        measurement: Long,
        resultContent: String
    ): Pair<Boolean, Path?> {
        return withContext(coroutineContext) {
            val userHome = System.getProperty("user.home")
            // A missing or empty user.home property leads straight to (false, null).
            val resultsPath = if (!userHome.isNullOrEmpty()) {
                logger.trace(Supplier { "User-Home: $userHome" })

                // The constant is resolved without its leading slash so that it stays under the
                // home directory. An absolute path passed to resolve would replace the home part
                // entirely.
                val main = Paths
                    .get(userHome)
                    .resolve(USER_HOME_PATH.substring(1))
                    .resolve("bufferbloat-results")
                logger.trace(Supplier { "BufferBloat results path: $main" })

                // An existing directory is reused. If the path exists as a regular file,
                // createDirectories throws an IOException, and the result is null.
                if (Files.isDirectory(main)) {
                    main
                } else {
                    try {
                        val ret = Files.createDirectories(main)
                        ret
                    } catch (exc: IOException) {
                        logger.error("Couldn't create path '$main'!", exc)
                        null
                    }
                }
            } else {
                logger.debug(Supplier { "Could not determine the current user's home!" })
                null
            }

            if (resultsPath != null) {
                // For example, timestamp 1700 gives result-1700.json. Two results with the same
                // timestamp share one file.
                val resultFilePath = resultsPath.resolve("result-%d.json".format(timestamp))
                if (resultFilePath != null) {
                    try {
                        // TRUNCATE_EXISTING makes a rewrite of an existing file replace its old
                        // content instead of leaving trailing bytes.
                        OutputStreamWriter(
                            Files.newOutputStream(
                                resultFilePath,
                                StandardOpenOption.CREATE,
                                StandardOpenOption.WRITE,
                                StandardOpenOption.TRUNCATE_EXISTING
                            ),
                            StandardCharsets.UTF_8
                        ).use {
                            createDefaultJsonMapper().writeValue(
                                it, ResultJson(
                                    userId = userId,
                                    series = series,
                                    measurement = measurement,
                                    content = resultContent
                                )
                            )
                        }

                        return@withContext Pair(true, resultFilePath)
                    } catch (exc: Exception) {
                        logger.error(
                            "There was a problem while saving a file to disk. Message: ${exc.message}. File: $resultFilePath",
                            exc
                        )
                        // The path is still returned so the caller knows which file failed.
                        return@withContext Pair(false, resultFilePath)
                    }
                }
            }

            return@withContext Pair(false, null)
        }
    }

    /**
     * Pending files are handled one at a time. Unreadable files and files without a matching
     * database record are deleted, uploaded files are deleted and marked in the database, and
     * files whose upload failed stay on disk for a later call.
     */
    suspend fun checkForResultsAndSendThem() {
        coroutineScope {
            // Deletes a result file; failures are only logged
            fun removeFile(file: Path) = try {
                Files.deleteIfExists(file)
            } catch (exc: Exception) {
                logger.error("Couldn't remove file $file: ${exc.message}", exc)
            }

            val resultFiles = withContext(coroutineContext) {
                val userHome = System.getProperty("user.home")
                val resultsPath = if (!userHome.isNullOrEmpty()) {
                    Paths
                        .get(userHome)
                        .resolve(USER_HOME_PATH.substring(1))
                        .resolve("bufferbloat-results")
                } else {
                    logger.debug(Supplier { "Could not determine the current user's home!" })
                    null
                }

                val allResultFiles = ArrayList<Path>()
                // A missing directory gives an empty list, and the rest of the method then does
                // nothing.
                if (resultsPath != null && Files.isDirectory(resultsPath)) {
                    resultsPath
                        .listDirectoryEntries()
                        .filter { it.fileName.toString().startsWith("result-") && it.fileName.toString().endsWith(".json") }
                        .also {
                            allResultFiles.addAll(it)
                        }
                }

                return@withContext allResultFiles
            }

            val resultJsons = mutableMapOf<Path, ResultJson?>()

            val mapper = createDefaultJsonMapper()
            for (file in resultFiles) {
                try {
                    val json = withContext(coroutineContext) {
                        val result = mapper.readValue(file.toFile(), ResultJson::class.java)

                        return@withContext result
                    }
                    // The id is filled from the database lookup. It stays null when no record
                    // exists for that series and measurement.
                    resultJsons[file] = json?.let {
                        withContext(coroutineContext) {
                            it.copy(id = db.getResult(it.series, it.measurement)?.id)
                        }
                    }
                } catch (exc: Exception) {
                    logger.warn("Something went wrong during the parsing of a result JSON file: ${exc.message} - $file", exc)
                    // A parse or lookup failure is recorded as null so that the file gets deleted
                    // below.
                    resultJsons[file] = null
                }
            }

            resultJsons.forEach { (file, result) ->
                if (result == null || result.id == null) {
                    withContext(coroutineContext) {
                        removeFile(file)
                    }
                } else {
                    // A null config means the IPv4-only option is never applied here.
                    val uploadSucceeded = uploadResult(null, result.content)
                    if (!uploadSucceeded) {
                        // Upload failed, leave the result files on disk
                        logger.warn("The attempt to upload a bufferbloat result failed. We'll try again later. " +
                                "File: $file")
                        return@forEach
                    }

                    withContext(coroutineContext) {
                        removeFile(file)
                    }

                    // Runs only after a successful upload and deletion of the file, using the id
                    // found by the lookup.
                    db.updateUploadedToServer(result.id, true)
                }
            }
        }
    }

    /**
     * Holds the on-disk form of a result. id is filled only after reading, from the database.
     */
    private data class ResultJson(
        val userId: Long,
        val series: Long,
        val measurement: Long,
        val content: String,
        val id: Long? = null
    )

    companion object {
        /**
         * Is relative to the user's home directory once its leading slash is removed.
         */
        private const val USER_HOME_PATH = "/.dorlavo/performance/"

        /**
         * One client is shared by all instances. The builder in withDefaultTlsValidation sets the
         * socket factory and hostname verifier to the platform defaults, so uploads check
         * certificates and host names; the timeouts from trustAllSslClient are kept.
         */
        private val okHttpClient = withDefaultTlsValidation(
            CustomTrust.trustAllSslClient(
                OkHttpClient(),
                2000L,
                5000L
            )
        )

        /**
         * Uses the JVM's default trust store, because init is called with a null KeyStore,
         * together with OkHttp's standard hostname check. All other settings of the given client
         * are copied by newBuilder.
         */
        private fun withDefaultTlsValidation(client: OkHttpClient): OkHttpClient {
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(null as KeyStore?)
            // first() throws if the default factory offers no X509TrustManager, which would fail
            // the companion's initialisation.
            val trustManager = trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf(trustManager), null)
            return client.newBuilder()
                .sslSocketFactory(sslContext.socketFactory, trustManager)
                .hostnameVerifier(OkHostnameVerifier)
                .build()
        }
    }
}
