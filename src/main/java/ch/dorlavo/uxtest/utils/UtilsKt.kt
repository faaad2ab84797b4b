/*
 * Top-level helpers for the desktop app: permission, open and copy option sets, OS and Wi-Fi
 * description strings, random user IDs, user and working directories, recursive deletion, HTTP
 * downloads that log failures and return null, byte and duration formatting, a server model
 * conversion, Jackson mapper factories and Boolean chaining. Functions marked @Synchronized
 * compile to static methods on the UtilsKt class, so ID creation, directory lookup and deletion
 * all share that class's single lock and never run at the same time. The functions hold no shared
 * state; the only ordering is inside the mapper visibility setup.
 */
@file:JvmName("UtilsKt")

package ch.dorlavo.uxtest.utils

import ch.dorlavo.library.desktop.core.util.WithLogger
import ch.dorlavo.performanceapplet.fx.model.json.HSIServer
import ch.dorlavo.speedtest.library.data.services.Server
import ch.dorlavo.speedtest.library.utils.Jackson
import ch.dorlavo.uxtest.model.AppData
import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.PropertyAccessor
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermission
import java.util.Locale
import java.util.Random
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tools.jackson.databind.json.JsonMapper
import kotlin.math.roundToLong

/**
 * Permissions rwxrwxr-x (775): owner and group get read, write and execute, and others get read
 * and execute.
 */
fun getExecutablePosixPermissions(): Set<PosixFilePermission> {
    return setOf(
        PosixFilePermission.OWNER_READ,
        PosixFilePermission.OWNER_WRITE,
        PosixFilePermission.OWNER_EXECUTE,
        PosixFilePermission.GROUP_EXECUTE,
        PosixFilePermission.GROUP_READ,
        PosixFilePermission.GROUP_WRITE,
        PosixFilePermission.OTHERS_READ,
        PosixFilePermission.OTHERS_EXECUTE
    )
}

/**
 * Creates the target or truncates an existing one, so a download into an existing path replaces
 * its contents.
 */
val openOptions: Array<StandardOpenOption>
    get() = arrayOf(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)

fun getCopyOptions(): Array<StandardCopyOption> {
    return arrayOf(StandardCopyOption.REPLACE_EXISTING)
}

fun getFullOSVersion(): String {
    return String.format("%s (%s)", getOSString(), getOSVersion())
}

fun getOSString(): String {
    return System.getProperty("os.name")
}

fun getOSVersion(): String {
    return System.getProperty("os.version")
}

/**
 * Channels 1–14 map to 2.4Ghz and 32 and above to 5Ghz; 0, negatives and 15–31 give "-".
 */
fun getBandForWifiChannel(channel: Long): String {
    if (channel in 1L..14L) {
        return "2.4Ghz"
    } else if (channel >= 32L) {
        return "5Ghz"
    } else {
        return "-"
    }
}

/**
 * Builds a 16-digit decimal number. The first digit is 1–8, so there is no leading zero and the
 * value stays well under Long.MAX_VALUE. Every later digit comes from nextInt(9), which is 0–8.
 */
@Synchronized
fun createNewUserId(): Long {
    val digits = java.lang.StringBuilder()
    val r = Random()
    for (i in 0..15) {
        if (i == 0) digits.append(r.nextInt(8) + 1) else digits.append(r.nextInt(9))
    }
    return digits.toString().toLong()
}

@Synchronized
fun getUserContentDir(): File {
    val userHome = System.getProperty("user.home")
    // A missing or empty user.home throws rather than building a path at the filesystem root.
    if (userHome == null || userHome.isEmpty()) {
        throw RuntimeException("Could not determine the current user's home!")
    } else {
        // The result of mkdirs is not checked, so the returned File may still not exist if
        // creation fails.
        val userContentDir = File("${userHome}/.dorlavo/performance/")
        if (!userContentDir.isDirectory) {
            userContentDir.mkdirs()
        }

        if (!userContentDir.exists()) {
            userContentDir.mkdirs()
        }

        return userContentDir
    }
}

@Synchronized
fun getCurrentWorkingDir(): File {
    // Uses the same pattern as getUserContentDir, but with the process working directory.
    val currentDir = System.getProperty("user.dir", "")
    if (currentDir == null || currentDir.isEmpty()) {
        throw RuntimeException("Could not determine the current user's home!")
    } else {
        val currentWorkingDir = File(currentDir)
        if (!currentWorkingDir.isDirectory) {
            currentWorkingDir.mkdirs()
        }

        if (!currentWorkingDir.exists()) {
            currentWorkingDir.mkdirs()
        }

        return currentWorkingDir
    }
}

/**
 * Deletes depth-first. A directory is removed only if listing it after its children are deleted
 * shows it empty, so one undeletable child leaves its parent in place. Failed deletes are silent
 * because File.delete only returns false.
 */
@Synchronized
fun deleteFile(fileToDelete: File) {
    if (fileToDelete.exists()) {
        if (fileToDelete.isDirectory) {
            var children = fileToDelete.listFiles()
            if (children != null && children.isNotEmpty()) {
                for (child in children) {
                    deleteFile(child)
                }
                children = fileToDelete.listFiles()
                if (children == null || children.isEmpty()) {
                    fileToDelete.delete()
                }
            } else {
                fileToDelete.delete()
            }
        } else if (fileToDelete.isFile) {
            fileToDelete.delete()
        }
    }
}

/**
 * Streams the response body into target and returns that path whatever the HTTP status code. Any
 * exception is logged and turns into null. A new HttpClient is built on every call.
 */
fun getRemoteFile(uri: URI, target: Path): Path? {
    val client = HttpClient.newHttpClient()
    val request = HttpRequest.newBuilder().uri(uri).build()

    try {
        return client.send(request, HttpResponse.BodyHandlers.ofFile(target, *openOptions)).body()
    } catch (_ignore: Exception) {
        when (_ignore) {
            is IOException -> WithLogger.logger.error("IO exception during the operation: ${_ignore.message}")
            else -> WithLogger.logger.error("Something went wrong while performing the operation: ${_ignore.message}")
        }
    }

    return null
}

/**
 * The caller owns the returned stream and must close it; the status code is not checked.
 */
fun getRemoteFileAsStream(uri: URI): InputStream? {
    val client = HttpClient.newHttpClient()
    val request = HttpRequest.newBuilder().uri(uri).build()

    try {
        return client.send(request, HttpResponse.BodyHandlers.ofInputStream()).body()
    } catch (_ignore: Exception) {
        when (_ignore) {
            is IOException -> WithLogger.logger.error("IO exception during the operation: ${_ignore.message}")
            else -> WithLogger.logger.error("Something went wrong while performing the operation: ${_ignore.message}")
        }
    }

    return null
}

/**
 * Decodes the body as UTF-8 whatever the status or declared charset.
 */
fun getRemoteFileAsString(uri: URI): String? {
    val client = HttpClient.newHttpClient()
    val request = HttpRequest.newBuilder().uri(uri).build()

    try {
        return client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body()
    } catch (_ignore: Exception) {
        when (_ignore) {
            is IOException -> WithLogger.logger.error("IO exception during the operation: ${_ignore.message}")
            else -> WithLogger.logger.error("Something went wrong while performing the operation: ${_ignore.message}")
        }
    }

    return null
}

/**
 * Sends a HEAD request and trusts only a 200 reply. A missing or non-numeric Content-Length gives
 * null, as do other status codes and errors.
 */
fun getRemoteFileSize(uri: URI): Long? {
    val client = HttpClient.newHttpClient()
    val request = HttpRequest.newBuilder().HEAD().uri(uri).build()

    try {
        val result = client.send(request, HttpResponse.BodyHandlers.discarding())
        if (result.statusCode() != 200) {
            return null
        }

        return result.headers().firstValue("Content-Length").orElse(null)?.toLongOrNull()
    } catch (_ignore: Exception) {
        when (_ignore) {
            is IOException -> WithLogger.logger.error("IO exception during the operation: ${_ignore.message}")
            else -> WithLogger.logger.error("Something went wrong while performing the operation: ${_ignore.message}")
        }
    }

    return null
}

private const val SPEED_FORMAT = "%,d %s"
private const val SPEED_FORMAT_1 = "%,.1f %s"
private const val SPEED_FORMAT_2 = "%,.0f %s"

private const val SPEED_FORMAT_NO_UNIT = "%,d"
private const val SPEED_FORMAT_NO_UNIT_1 = "%,.1f"
private const val SPEED_FORMAT_NO_UNIT_2 = "%,.0f"

private const val BYTE = "byte"
private const val KBYTE = "kbyte"
private const val MBYTE = "Mbyte"
private const val GBYTE = "Gbyte"

/**
 * The no-unit patterns have one placeholder, so String.format ignores the unit argument passed
 * after the value.
 */
private fun speedFormat(showUnits: Boolean, showDecimalValues: Boolean): String {
    return if (showUnits) {
        if(showDecimalValues) SPEED_FORMAT_1 else SPEED_FORMAT_2
    } else {
        if(showDecimalValues) SPEED_FORMAT_NO_UNIT_1 else SPEED_FORMAT_NO_UNIT_2
    }
}

const val LIMIT_BIT = 0
const val LIMIT_KBIT = 1
const val LIMIT_MBIT = 2
const val LIMIT_GBIT = 3

/**
 * Divides by 1024 once per step until it reaches the requested unit. For example, 3_145_728 bytes
 * at LIMIT_MBIT gives 3072 then 3.0, printed as "3 Mbyte". A non-positive input gives an empty
 * string. A unit outside 0–3 becomes -1, matches no branch and ends at the Gbyte fallback.
 */
fun formatBytes(
    bytes: Long,
    unit: Int = LIMIT_MBIT,
    showDecimalValues: Boolean = false,
    showUnits: Boolean = true
): String {
    var bps: Long = bytes
    var bpsD: Double = bytes.toDouble()

    var limit = unit
    if (limit !in 0..3) {
        limit = -1
    }

    if (bps <= 0) {
        return ""
    }
    // The byte and kbyte cases format the truncated Long, so 1536 bytes at LIMIT_KBIT prints "1
    // kbyte" even with decimals on. Mbyte and Gbyte use the Double.
    if (limit == LIMIT_BIT) {
        return String.format(Locale.getDefault(), speedFormat(showUnits, showDecimalValues), bps.toDouble(), BYTE)
    }

    bps /= 1024 // kbytes
    bpsD /= 1024

    if (LIMIT_KBIT == limit) {
        return String.format(Locale.getDefault(), speedFormat(showUnits, showDecimalValues), bps.toDouble(), KBYTE)
    }

    bps /= 1024 // mbytes
    bpsD /= 1024
    if (LIMIT_MBIT == limit) {
        return String.format(Locale.getDefault(), speedFormat(showUnits, showDecimalValues), bpsD, MBYTE)
    }

    bps /= 1024 // gbytes
    bpsD /= 1024
    if (LIMIT_GBIT == limit) {
        return String.format(Locale.getDefault(), speedFormat(showUnits, showDecimalValues), bpsD, GBYTE)
    }

    return String.format(Locale.getDefault(), speedFormat(showUnits, showDecimalValues), bpsD, GBYTE)
}


fun Long.getMillisFromNanos(): Double {
    return this / 1_000_000.0
}

/**
 * The Double form above is called on the value (`nanos.getMillisFromNanos()`), this String form
 * with the value as argument.
 */
fun getMillisFromNanos(value: Long, precision: Int = 0): String {
    val millis: Double = value / 1_000_000.0
    if (precision <= 0) {
        if (millis < 1) {
            val s = "%.${if (precision > 0) precision else 2}f ms"
            return String.format(s, millis)
        }

        return "${millis.roundToLong()} ms"
    }

    val s = "%.${if (precision > 0) precision else 2}f ms"
    return String.format(s, millis)
}

/**
 * The arguments are positional, so their order must match the Server constructor exactly.
 */
fun HSIServer.toLibraryServer(): Server {
    return Server(
        name, hostname, isIpv4(), isIpv6(),
        ispName, ispAs,
        logo, port, testPorts, testPortsTls, cgiPath,
        serverSpeed, serverThreashold,
        city, country, countryCode,
        weighting, isDefault()
    )
}

fun String.gotoUrl() {
    // An anonymous KoinComponent resolves AppData lazily on access. If hostServices is null, the
    // call does nothing.
    val hostServices = object : KoinComponent {
        val appData: AppData by inject()
    }.appData.hostServices

    if (hostServices != null) {
        hostServices.showDocument(this)
    }
}

/**
 * Returns the computed value only when it is non-null, not equal to -1 and at least check;
 * otherwise it returns default. With the default check of 1.0, results of 0 or 0.5 fall back to
 * default.
 */
fun <T : Number> getValueOrDefault(default: T, check: Double = 1.0, calc: () -> T?): T {
    calc()?.let {
        if (it != -1 && it.toDouble() >= check) return it
    }

    return default
}


fun createDefaultJsonMapperBuilder(): JsonMapper.Builder {

    return Jackson.jsonMapperBuilder()
}

fun createDefaultObjectMapper(): JsonMapper {
    return Jackson.jsonMapper()
}

/**
 * The visibility steps are order-sensitive. ALL set to NONE overrides the earlier getter and
 * setter settings, and the FIELD=ANY step after it re-enables field detection. The result is a
 * mapper that reads and writes fields of any visibility and ignores accessors. Swapping the last
 * two steps would hide every property.
 */
fun createDefaultJsonMapper(sortPropertiesAlphabetically: Boolean = true, indentOutput: Boolean = false): JsonMapper {
    val builder = Jackson.jsonMapperBuilder(
        indentOutput = indentOutput,
        sortPropertiesAlphabetically = sortPropertiesAlphabetically
    )

    builder
        .changeDefaultVisibility {
        it.withVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
    }
    builder.changeDefaultVisibility {
        it.withVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE)
    }

    builder.changeDefaultVisibility {
        it.withVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
    }

    builder.changeDefaultVisibility {
        it.withVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
    }

    val mapper = builder.build()

    return mapper
}



/**
 * A literal address is parsed, but a hostname triggers a DNS lookup and is judged by its first
 * resolved address. Names that cannot be resolved give false.
 */
val String.isValidPublicIp: Boolean
    get() {
        try {
            val address = InetAddress.getByName(this)
            return !address.isSiteLocalAddress &&
                !address.isAnyLocalAddress &&
                !address.isLinkLocalAddress &&
                !address.isLoopbackAddress &&
                !address.isMulticastAddress
        } catch (_ignore: UnknownHostException) {
            return false
        }
    }

/**
 * Returns the receiver, so calls can chain, as in flag.ifTrue { … }.ifFalse { … }.
 */
inline fun Boolean.ifTrue(block: (Boolean) -> Unit): Boolean {
    if (this) {
        block(true)
    }

    return this
}

inline fun Boolean.ifFalse(block: (Boolean) -> Unit): Boolean {
    if (!this) {
        block(false)
    }

    return this
}
