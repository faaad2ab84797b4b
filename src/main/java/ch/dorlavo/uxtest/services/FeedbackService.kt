/*
 * Collects the app's log file, and optionally its database files, into a temporary zip, uploads
 * it, and opens a feedback web page in the host browser. The public entry point runs the steps in
 * order: zip on the default dispatcher, upload on the IO context, then build the page URL and show
 * it. Any failed step yields null instead of throwing, so the page still opens, just without a
 * file reference. Settings, version info and host services come from Koin injection.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.utils.createDefaultObjectMapper
import ch.dorlavo.uxtest.utils.getOSString
import ch.dorlavo.uxtest.utils.getOSVersion

import com.fasterxml.jackson.annotation.JsonAutoDetect

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * IO is the default scope context because the upload and file work block; zipping runs separately
 * on the default dispatcher.
 */
class FeedbackService (
    override val coroutineContext: CoroutineContext = Dispatchers.IO,
    private val defaultDispatcher: CoroutineContext = Dispatchers.Default,
) : KoinComponent, CoroutineScope
{
    private val logger by lazy { createLogger(this) }
    private val version: VersionInfoData by inject()
    private val appSettings: AppSettings by inject()

    @Suppress("SpellCheckingInspection")
    private val appData: AppData by inject()

    // Returns the URL it opened. When zipping or uploading fails, the URL simply lacks the file
    // parameter.
    suspend fun gotoFeedbackPageAndAppendLogs(attachDBs: Boolean=false): String = withContext(coroutineContext) {
        val path = zipLogs(attachDBs)
        // A missing zip skips the upload entirely, so no request is sent.
        val uuid = when (path) {
            null -> null
            else -> uploadZipFileToFeedback(path)
        }

        createUri(uuid).also {
            gotoUrl(it)
        }
    }

    // Returns null when the log file is absent or any IOException occurs. The log is always the
    // first zip entry, and databases are added only on request and only if present.
    private suspend fun zipLogs(attachDBs: Boolean): Path? = withContext(defaultDispatcher) {
        val userHome = Paths.get(System.getProperty("user.home"))
        val perfPath = userHome.resolve(".dorlavo").resolve("performance")
        val logFile = perfPath.resolve("logs").resolve(LOG_FILENAME)
        val dbPrefs = perfPath.resolve("settings.db")
        val dbPerformance = perfPath.resolve("performance.db")
        val dbBufferBloat = perfPath.resolve("bufferbloat.db")

        if (!Files.exists(logFile)) {
            logger.info("log file not found at: {}", logFile.toAbsolutePath().toString())
            return@withContext null
        }

        try {
            // The temp file is only removed when the JVM exits, so the upload can still read it
            // after this method returns.
            val zipFile = File.createTempFile("feedback_logs_", ".zip").also {
                it.deleteOnExit()
            }
            logger.info("created temporary zip file for logs: {}", zipFile.toString())
            FileOutputStream(zipFile).use { tempOut ->
                ZipOutputStream(tempOut).use { zipOut ->
                    zipOut.putNextEntry(ZipEntry(logFile.fileName.toString()))
                    Files.copy(logFile, zipOut)

                    if (attachDBs) {
                        if (Files.exists(dbPrefs)) {
                            zipOut.putNextEntry(ZipEntry(dbPrefs.fileName.toString()))
                            Files.copy(dbPrefs, zipOut)
                        }

                        if (Files.exists(dbPerformance)) {
                            zipOut.putNextEntry(ZipEntry(dbPerformance.fileName.toString()))
                            Files.copy(dbPerformance, zipOut)
                        }

                        if (Files.exists(dbBufferBloat)) {
                            zipOut.putNextEntry(ZipEntry(dbBufferBloat.fileName.toString()))
                            Files.copy(dbBufferBloat, zipOut)
                        }
                    }
                }
            }
            // Reached only after both `use` blocks close, so the zip's central directory has been
            // written before the path is handed on.
            zipFile.toPath()
        }  catch (ioe: IOException) {
            logger.warn("io exception: {}", ioe.toString())
            null
        }
    }

    // Returns the server's message as the file id, but only on HTTP 200 with success=true. Any
    // other outcome gives null.
    private suspend fun uploadZipFileToFeedback(zipFile: Path): String? = withContext(coroutineContext) {
        try {
            val objectMapper = createDefaultObjectMapper()
            val httpClient = HttpClient.newBuilder().build()

            // The upload URL is the constant prefix plus the temp file's name, such as
            // feedback_logs_123.zip.
            val httpRequest = HttpRequest.newBuilder()
                .PUT(BodyPublishers.ofFile(zipFile))
                .uri(URI.create("$LOG_FILE_UPLOAD_URL${zipFile.fileName}"))
                .build()
            val httpResponse = httpClient.send(httpRequest, BodyHandlers.ofString())

            if (httpResponse.statusCode() == 200) {
                val body = httpResponse.body()
                // Jackson's parse errors are IOException subclasses, so malformed JSON ends in the
                // catch below and returns null.
                val uploadResult = objectMapper.readValue(body, FeedbackUploadResult::class.java)
                if (uploadResult.success) {
                    uploadResult.message
                } else {
                    null
                }
            } else {
                logger.warn("server responded with not ok while uploading: {}", httpResponse.body());
                null
            }
        } catch (e: IOException) {
            logger.warn("exception while uploading log files: ${e.message}", e)
            null
        } catch (e: InterruptedException) {
            logger.warn("exception while uploading log files: ${e.message}", e)
            null
        }
    }

    // Field visibility ANY lets Jackson bind the properties directly. The defaults mean a body
    // missing "success" counts as a failure.
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    data class FeedbackUploadResult(
        val success: Boolean = false,
        val message: String? = null
    )



    // Builds a query from the user id, OS, OS version and app version. Values other than the user
    // id are form-encoded, so an OS of "Mac OS X" becomes platform=Mac+OS+X. The file parameter is
    // added only when an id was returned.
    private fun createUri(uuid: String?): String {
        return StringBuilder().apply {
            try {
                append(String.format("https://%s/feedback/?userId=%s", appSettings.home, appSettings.userId))
                append(String.format("&platform=%s", URLEncoder.encode(getOSString(), StandardCharsets.UTF_8)))
                append(String.format("&platformVersion=%s", URLEncoder.encode(getOSVersion(), StandardCharsets.UTF_8)))
                append(String.format("&appVersion=%s", URLEncoder.encode(version.appVersion, StandardCharsets.UTF_8)))
                if (uuid != null) {
                    append(String.format("&file=%s", URLEncoder.encode(uuid, StandardCharsets.UTF_8)))
                }
            } catch (nee: UnsupportedEncodingException) {
                logger.warn("failed to encode feedback url - falling back to default URL", nee)
                return String.format("https://%s/feedback/", appSettings.home)
            }
        }.toString()
    }

    // Nothing is opened when no host services are set, though the caller still returns the URL.
    private fun gotoUrl(url: String) {
        appData.hostServices?.showDocument(url)
    }

    companion object {
        /**
         * This name is used both to find the log under the logs folder and as its entry name
         * inside the zip.
         */
        private const val LOG_FILENAME = "dorlavoSpeedTest.log"
        private const val LOG_FILE_UPLOAD_URL = "https://upload.example/feedback/api/filecache/"
    }
}
