/*
 * Checks a remote version-info file for a newer release of the running application and downloads
 * and verifies the release file it names. checkUpdate builds a URL from the detected OS,
 * architecture and installer type, fetches a key=value text file, and turns it into an
 * UpdateCheckResult carrying an UpdateInfo. downloadUpdate takes that result, joins the stored
 * base path with the file name, and streams the file to disk while reporting size, bytes
 * transferred and progress through callbacks. On arm64 Windows and macOS, both steps retry the
 * x86_64 location when the primary one fails. verifyDownloadedFile then checks the saved file
 * against the same result.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.util.OS
import ch.dorlavo.library.desktop.core.util.VersionInfoData
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.debugLog
import ch.dorlavo.library.desktop.core.util.errorLog
import ch.dorlavo.library.desktop.core.util.execOnFx
import ch.dorlavo.library.desktop.core.util.traceLog
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import ch.dorlavo.speedtest.library.utils.os.SystemInfo
import ch.dorlavo.speedtest.library.utils.os.SystemInfoLinux
import ch.dorlavo.speedtest.library.utils.os.SystemInfoMac
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows
import ch.dorlavo.uxtest.model.AppReady
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.UpdateCheckResult
import ch.dorlavo.uxtest.model.UpdateInfo
import io.github.z4kn4fein.semver.toVersion
import io.github.z4kn4fein.semver.toVersionOrNull
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.channels.Channels
import java.nio.file.Path
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import javafx.beans.property.DoubleProperty
import javafx.beans.property.LongProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleLongProperty
import javafx.beans.value.ChangeListener
import kotlin.coroutines.CoroutineContext
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

/**
 * A coroutine scope whose context defaults to Dispatchers.IO; every public suspend method switches
 * onto that context with withContext, so callers may call them from any dispatcher. Settings and
 * resources are injected lazily through Koin.
 */
@Suppress("DEPRECATION")
class UpdateService(
    override val coroutineContext: CoroutineContext = Dispatchers.IO
) : CoroutineScope, KoinComponent {
    private val logger by lazy { createLogger() }

    private val appSettings: AppSettings by inject()
    private val resource: Resource by inject()

    /**
     * The force flags make the check use the MSI or AppImage version-info file even when the
     * environment does not indicate that installer type. The flags only take effect on Windows and
     * Linux respectively.
     */
    suspend fun checkUpdate(forceMSI: Boolean = false, forceAppImage: Boolean = false): UpdateCheckResult {
        return checkUpdateInfo(forceMSI, forceAppImage)
    }

    /**
     * Returns true once a file has been written completely from either the primary or the
     * alternative URL. It returns false when no system info can be collected, when the update info
     * or its base path is missing, or when both download attempts fail.
     */
    suspend fun downloadUpdate(
        updateCheckResult: UpdateCheckResult,
        downloadFilePath: Path,
        onSize: (Long) -> Unit = {},
        onTransferred: (Long) -> Unit = {},
        onProgress: (Double) -> Unit = {}
    ): Boolean {
        return withContext(coroutineContext) {
            // The three values start at -1 to mean "unknown". They are JavaFX properties so that
            // each change can be forwarded to the matching callback through a listener.
            val size = SimpleLongProperty(this, "size", -1)
            val transferred = SimpleLongProperty(this, "transferred", -1)
            val progress = SimpleDoubleProperty(this, "size", -1.0)

            // Only changes are forwarded, so a callback is not called when a value is set to the
            // one it already holds, for example -1 again.
            val onSizeListener = ChangeListener<Number> { _, _, newValue -> newValue?.toLong()?.let { execOnFx { onSize(it) } } }
            val onTransferredListener =
                ChangeListener<Number> { _, _, newValue -> newValue?.toLong()?.let { execOnFx { onTransferred(it) } } }
            val onProgressListener =
                ChangeListener<Number> { _, _, newValue -> newValue?.toDouble()?.let { execOnFx { onProgress(it) } } }

            size.addListener(onSizeListener)
            transferred.addListener(onTransferredListener)
            progress.addListener(onProgressListener)

            // Settings are preferred; the system info is collected only when the settings hold
            // none. It serves here only as a precondition for downloading.
            val systemInfo = appSettings.systemInfo ?: run {
                GetSystemInfo.collect(false)
            }
            if (systemInfo == null) {
                logger.debugLog("Could not get system info. Download aborted.")
                return@withContext false
            }

            val filename = updateCheckResult.updateInfo?.filename
            if (filename == null) {
                logger.debugLog("No update info object present. Download aborted.")
                return@withContext false
            }

            // The download URL is the base path stored by the update check plus the file name,
            // e.g. base ".../windows/x64" with file "app.exe" gives ".../windows/x64/app.exe".
            val uri = updateCheckResult.updateInfo?.downloadBasePath?.let { URI.create("$it/$filename") }
            if (uri == null) {
                logger.debugLog("No download base path present. Download aborted.")
                return@withContext false
            }
            val uriOverride =
                updateCheckResult.updateInfo?.altDownloadBasePath?.let { URI.create("$it/$filename") }
            logger.info("Attempt to download a new version from $uri (${uriOverride?.let { "override $uriOverride" } ?: "no override"}) and store it to $downloadFilePath.")

            val httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build()
            // The alternative URL is tried only after the primary attempt returned false. Both
            // attempts share the same properties and target path, and the second attempt
            // overwrites whatever the first left in the file.
            var success = getFileAsStream(httpClient, downloadFilePath, uri, size, transferred, progress)
            if (!success && uriOverride != null) {
                success = getFileAsStream(httpClient, downloadFilePath, uriOverride, size, transferred, progress)
            }

            // The listeners belong to this call's local properties and are detached before
            // returning. No callback fires after the method has completed.
            size.removeListener(onSizeListener)
            transferred.removeListener(onTransferredListener)
            progress.removeListener(onProgressListener)

            return@withContext success
        }
    }

    /**
     * The older update dialog's download: the file of the last update check (AppReady) to [downloadFilePath].
     */
    suspend fun downloadUpdateOld(
        downloadFilePath: Path,
        onSize: (Long) -> Unit,
        onTransferred: (Long) -> Unit,
        onProgress: (Double) -> Unit
    ): Boolean = downloadUpdate(get<AppReady>().updateCheckResult, downloadFilePath, onSize, onTransferred, onProgress)

    enum class VerificationResult {
        SUCCESS,
        FAILED,
        UNKNOWN
    }

    /**
     * Checks if the checksum of the file matches.
     */
    suspend fun verifyDownloadedFile(
        updateCheckResult: UpdateCheckResult,
        downloadFilePath: Path
    ): VerificationResult = withContext(coroutineContext) {
        // Runs on the service's context and passes this scope and the logger to the verification
        // helper. The outcome is decided there.
        return@withContext verifyDownloadedFileOn(
            updateCheckResult,
            downloadFilePath,
            this@UpdateService,
            logger
        )
    }

    private suspend fun checkUpdateInfo(forceMSI: Boolean, forceAppImage: Boolean): UpdateCheckResult =
        withContext(coroutineContext) {
            // Unlike the download path, this collects fresh system info with the flag set to true
            // whenever the settings hold none.
            val systemInfo = appSettings.systemInfo ?: run {
                GetSystemInfo.collect(true)
            }
            if (systemInfo == null) {
                logger.debugLog("Could not get system info. Update check aborted.")
                return@withContext UpdateCheckResult(false)
            }

            // Get the operating system
            val osName = when (systemInfo) {
                is SystemInfoWindows -> "windows"
                is SystemInfoMac -> "macos"
                is SystemInfoLinux -> "linux"
                else -> null // this should never happen: do nothing
            }
            // Both an unknown SystemInfo subtype and a missing resource entry leave osKey null,
            // and either one aborts the check with a negative result.
            val osKey = osName?.let { resource.getString("update.os.$it") }
            if (osKey == null) {
                logger.debugLog("Could not determinate operation system. Update check aborted.")
                return@withContext UpdateCheckResult(false)
            }

            // Get the system architecture (the right one if arm64)
            val classifiedOsArchitecture = systemInfo.classifiedOsArchitecture
            // 32-bit Windows uses the classified architecture. Any other Windows always uses the
            // entry whose key is built from the x86_64 value. macOS and Linux use the classified
            // architecture.
            val arch = if (systemInfo is SystemInfoWindows && systemInfo.detectedAddressWidth == 32) {
                resource.getString("update.arch.$classifiedOsArchitecture")
            } else {
                if (systemInfo is SystemInfoWindows) resource.getString("update.arch.${resource.getSafeString("update.arch.x86_64")}")
                else resource.getString("update.arch.$classifiedOsArchitecture")
            }
            if (arch == null) {
                logger.debugLog("Could not determinate system architecture. Update check aborted.")
                return@withContext UpdateCheckResult(false)
            }
            // On 64 bit arm (Windows, macOS) the x86_64 version is tried as an alternative
            val archOverride =
                if (classifiedOsArchitecture == resource.getSafeString("update.arch.aarch_64") && (systemInfo is SystemInfoWindows || systemInfo is SystemInfoMac))
                    resource.getSafeString("update.arch.x86_64")
                else null

            var versionInfoFilename = resource.getSafeString("update.version.info")
            // The MSI variant needs Windows plus either the system property isMSI set exactly to
            // "true" or forceMSI. The AppImage variant needs Linux plus either a non-empty
            // APPIMAGE environment variable or forceAppImage.
            val isMsi = systemInfo is SystemInfoWindows && (System.getProperty("isMSI").orEmpty() == "true" || forceMSI)
            if (isMsi) {
                versionInfoFilename = resource.getSafeString("update.version.info.msi")
            }
            val isAppImage =
                systemInfo is SystemInfoLinux && (System.getenv("APPIMAGE").orEmpty().isNotEmpty() || forceAppImage)
            if (isAppImage) {
                versionInfoFilename = resource.getSafeString("update.version.info.appImage")
            }
            val baseUrl = resource.getSafeString("update.baseUrl")
            // The URL has the form base/os/arch/file. uriOverride contains "null" as the
            // architecture when archOverride is null, but it is only requested when archOverride
            // is set.
            val uri = "$baseUrl/$osKey/$arch/$versionInfoFilename"
            val uriOverride = "$baseUrl/$osKey/$archOverride/$versionInfoFilename"

            val httpRequest = HttpRequest.newBuilder().GET().uri(URI.create(uri)).build()
            val httpRequestOverride = HttpRequest.newBuilder().GET().uri(URI.create(uriOverride)).build()

            val httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build()
            // Tries the primary URL first and the x86_64 URL only on failure when an override
            // exists. If both return null, the check ends with a negative result.
            val updateFetchData = getFileAsString(httpClient, httpRequest) ?: run {
                if (archOverride != null) {
                    getFileAsString(httpClient, httpRequestOverride)
                } else null
            } ?: run {
                logger.error("Update Info download failed. Invalid response content (null or empty). Update check aborted.")
                return@withContext UpdateCheckResult(false)
            }

            // Lines are trimmed, and blank lines and lines starting with # or ; are dropped. Each
            // remaining line is split at the first "=" only, so "a=b=c" gives key "a" and value
            // "b=c". Lines without "=" are skipped. Keys are not trimmed around the "=", so "v =
            // 1" yields key "v ". When a key repeats, toMap keeps its last value.
            val updateInfoMap = updateFetchData.lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .filter { !it.startsWith("#") && !it.startsWith(";") }
                .mapNotNull {
                    val split = it.split("=", limit = 2)
                    if (split.size != 2) return@mapNotNull null
                    split[0] to split[1]
                }
                .toMap()
            logger.traceLog(
                "Raw Update Info:\n${
                    updateInfoMap.entries.joinToString("\n") { "${it.key}=${it.value}" }
                }"
            )

            val prefix = "update.version.info"
            val vi = get<VersionInfoData>()
            // Both versions are parsed as semantic versions and compared by their precedence.
            val currentVersion = vi.appVersion.toVersion()

            // A missing version key ends the check with a negative result.
            val version = updateInfoMap[resource.getSafeString("$prefix.v")]?.toVersion() ?: run {
                logger.error("Update Info download failed. Invalid version number. Update check aborted.")
                return@withContext UpdateCheckResult(false)
            }
            logger.traceLog("Version: intern=$currentVersion ./. fetched-update-info=$version")
            // In dev mode no update is ever reported. Otherwise, for example, a current 1.2.0
            // against a fetched 1.3.0 reports an update, while a fetched 1.2.0 does not.
            val updateAvailable = !vi.appDevMode && version > currentVersion

            // Fill in all the other info as well
            val critical = updateInfoMap[resource.getSafeString("$prefix.c")]?.toBoolean() ?: false
            // Comma-separated lists. Entries that do not parse as versions are silently dropped,
            // so "1.0.0, x, 1.1.0" gives two versions.
            val criticalVersion =
                updateInfoMap[resource.getSafeString("$prefix.cv")]?.split(",")?.mapNotNull { it.trim().toVersionOrNull() }
                    ?: emptyList()
            val notSupportedVersion =
                updateInfoMap[resource.getSafeString("$prefix.nsv")]?.split(",")?.mapNotNull { it.trim().toVersionOrNull() }
                    ?: emptyList()
            val notSupportedPlatform =
                updateInfoMap[resource.getSafeString("$prefix.nsp")]?.split(",")?.map { it.trim() } ?: emptyList()
            // The date must be in ISO form such as 2024-05-01. A malformed value throws a parse
            // exception out of the check instead of yielding null.
            val releaseDate = updateInfoMap[resource.getSafeString("$prefix.rd")]?.let {
                LocalDate.parse(it, DateTimeFormatter.ISO_DATE)
            }
            val changelogPrefix = resource.getSafeString("$prefix.cl")
            // Every key that starts with the changelog prefix becomes an entry keyed by the rest
            // of the key. With prefix P, the key P + "en" maps to "en".
            val changelog = updateInfoMap.filterKeys { it.startsWith(changelogPrefix) }
                .mapKeys { it.key.removePrefix(changelogPrefix) }
            val versionName = updateInfoMap[resource.getSafeString("$prefix.vn")]
            // The file name and the hash are both required. Without either one, no download target
            // or verification is possible, so the check returns a negative result.
            val filename = updateInfoMap[resource.getSafeString("$prefix.fn")] ?: run {
                logger.errorLog("Update Info download failed. No filename provided. Update check aborted.")
                return@withContext UpdateCheckResult(false)
            }
            val filehash = updateInfoMap[resource.getSafeString("$prefix.fh")] ?: run {
                logger.errorLog("Update Info download failed. No SHA-256 filehash provided. Update check aborted.")
                return@withContext UpdateCheckResult(false)
            }
            // Removing the version-info file name leaves base/os/arch. downloadUpdate later
            // appends the release file name to it.
            val basePath = uri.substringBeforeLast("/")
            val basePathOverride = archOverride?.let { uriOverride.substringBeforeLast("/") }
            val os = systemInfo.toOS()

            val updateInfo = UpdateInfo(
                currentVersion,
                null,
                version,
                critical,
                criticalVersion,
                notSupportedVersion,
                notSupportedPlatform,
                versionName,
                releaseDate,
                filename,
                filehash,
                changelog,
                basePath,
                basePathOverride,
                os,
                isMsi,
                isAppImage
            )
            // The result carries the full info even when updateAvailable is false, for example in
            // dev mode or when the fetched version is not newer.
            return@withContext UpdateCheckResult(
                updateAvailable,
                updateInfo
            )
        }

    /**
     * Same three-way mapping as the OS name lookup above; any other subtype maps to OS.UNKNOWN.
     */
    private fun SystemInfo.toOS(): OS {
        return when (this) {
            is SystemInfoWindows -> OS.WINDOWS
            is SystemInfoMac -> OS.MAC
            is SystemInfoLinux -> OS.LINUX
            else -> OS.UNKNOWN
        }
    }

    /**
     * Returns the body only for a status below 300 and a non-empty body. Exceptions while sending
     * are logged and turned into null, so callers only need to handle null.
     */
    private suspend fun getFileAsString(
        client: HttpClient,
        request: HttpRequest,
        context: String = "Update Info"
    ): String? {
        val httpResponse = try {
            logger.debugLog("GET the new $context from ${request.uri()}")
            client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await().also {
                logger.debugLog("GET the new $context: Done")
            }
        } catch (e: Exception) {
            logger.error("Could not download the new $context. Message was: ${e.message}")
            null
        }
        if (httpResponse != null) {
            logger.debugLog("$context resulted in status code: ${httpResponse.statusCode()}")
            if (httpResponse.statusCode() >= 300) {
                logger.error("$context download failed. The service returned with status code ${httpResponse.statusCode()}")
            } else {
                return httpResponse.body()?.takeIf { it.isNotEmpty() } ?: run {
                    logger.error("$context download failed. Invalid response content (null or empty).")
                    null
                }
            }
        }
        return null
    }

    /**
     * Reports through the given properties and returns true only after the stream has been copied
     * to the file. A failed HEAD request does not stop the download; it only leaves the size
     * unknown.
     */
    private suspend fun getFileAsStream(
        client: HttpClient,
        downloadFilePath: Path,
        uri: URI,
        size: LongProperty,
        transferred: LongProperty,
        progress: DoubleProperty
    ): Boolean {
        // SIZE
        try {
            val sizeHttpResponse =
                client.sendAsync(HttpRequest.newBuilder().HEAD().uri(uri).build(), HttpResponse.BodyHandlers.ofString())
                    .await()
            if (sizeHttpResponse.statusCode() < 300) {
                // A missing Content-Length header becomes "-1", and a non-numeric one also falls
                // back to -1.
                size.value = sizeHttpResponse.headers().firstValue("Content-Length").orElse("-1").toLongOrNull() ?: -1L
            }
        } catch (e: Exception) {
            logger.warn("Could not get the size of the remote file.")
        }
        if (size.value == -1L) {
            // Progress -1.0 tells the callback that no fraction can be computed for this download.
            progress.value = -1.0
        }

        // DOWNLOAD
        var targetTransferred = 0L
        logger.debugLog("Start File Saving to Disk - $downloadFilePath from $uri")
        try {
            val httpResponse =
                client.sendAsync(HttpRequest.newBuilder().GET().uri(uri).build(), HttpResponse.BodyHandlers.ofInputStream())
                    .await()
            if (httpResponse.statusCode() < 300) {
                httpResponse.body()?.let {
                    Channels.newChannel(it).use { rbc ->
                        FileOutputStream(downloadFilePath.toFile().absoluteFile).use { fileOutputStream ->
                            fileOutputStream.channel.use { targetChannel ->
                                // With an unknown size, read until the end of the stream
                                while (size.value < 0 || targetTransferred < size.value) {
                                    // Writes up to 4096 bytes at the current file offset. With a
                                    // size of 8192, the first full chunk sets progress to 0.5 and
                                    // the second sets it to 1.0.
                                    val real = targetChannel.transferFrom(
                                        rbc,
                                        targetTransferred,
                                        4096
                                    )
                                    // A zero or negative count ends the copy and is treated as the
                                    // end of the stream. The method still returns true, even if
                                    // fewer than size bytes arrived.
                                    if (real <= 0) break
                                    targetTransferred += real
                                    if (size.value > -1) {
                                        progress.value = targetTransferred.toDouble() / size.value
                                    }
                                    transferred.value = targetTransferred
                                }
                            }
                        }
                    }
                    logger.debugLog("Finished File Saving to Disk")
                    return true
                } ?: run {
                    logger.error("Download failed. The service returned null for the input stream.")
                }
            } else {
                logger.error("Download failed. The service returned with status code ${httpResponse.statusCode()}")
            }
        } catch (e: IOException) {
            logger.error("A problem occurred while downloading the update: ${e.message}", e)
        }
        return false
    }
}
