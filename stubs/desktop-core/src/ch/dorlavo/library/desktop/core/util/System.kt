// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.util), written from its callers in this program.
package ch.dorlavo.library.desktop.core.util

import io.github.z4kn4fein.semver.toVersion
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.HexFormat
import java.util.Locale
import java.util.concurrent.CompletableFuture

enum class OS { WINDOWS, WINDOWS_LEGACY, LINUX, MAC, UNKNOWN }

/** The running system, from `os.name`; Windows before 10 is [OS.WINDOWS_LEGACY]. */
fun getOS(): OS {
    val name = System.getProperty("os.name", "").lowercase(Locale.ROOT)
    return when {
        name.startsWith("windows") ->
            if ((System.getProperty("os.version", "10").substringBefore('.').toIntOrNull() ?: 10) < 10) OS.WINDOWS_LEGACY else OS.WINDOWS
        name.startsWith("mac") || name.startsWith("darwin") -> OS.MAC
        name.contains("linux") -> OS.LINUX
        else -> OS.UNKNOWN
    }
}

val os: OS by lazy { getOS() }

/** The system's UI locale as the JVM found it at start (`Locale.setDefault` does not change it). */
fun getSystemLocale(): Locale? {
    val language = System.getProperty("user.language")?.takeIf { it.isNotBlank() } ?: return null
    return Locale.of(language, System.getProperty("user.country") ?: "")
}

/** True when [version] is the same as or later than [minimum] (semantic versions, loosely parsed). */
fun asVersionIsLargerOrEqualTo(version: String, minimum: String): Boolean =
    version.toVersion(strict = false) >= minimum.toVersion(strict = false)

fun Long.toLocalDateTime(): LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneId.systemDefault())

fun toLocalDateTime(date: Date): LocalDateTime = date.time.toLocalDateTime()

fun LocalDateTime.toEpochMillis(): Long = atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

/** Lower-case hex SHA-256 of the file's content. */
fun sha256(path: Path): String {
    val digest = MessageDigest.getInstance("SHA-256")
    Files.newInputStream(path).use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
    }
    return HexFormat.of().formatHex(digest.digest())
}

// A single element is a whole command line and is split at white space.
private fun commandLine(command: Array<String>): List<String> =
    if (command.size == 1) command[0].trim().split(Regex("\\s+")) else command.toList()

/** Starts [command] in the folder [workDir] gives and does not wait for it. */
fun fireProcess(command: Array<String>, workDir: () -> File? = { null }) {
    ProcessBuilder(commandLine(command)).directory(workDir())
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
}

/** Runs [command] to its end: exit code, standard output lines, error output lines. */
fun handleProcessWithExitCode(command: Array<String>): Triple<Int, List<String>, List<String>> {
    val process = ProcessBuilder(commandLine(command)).start()
    // read beside the output, so that neither stream blocks the process
    val errors = CompletableFuture.supplyAsync { process.errorStream.bufferedReader().readLines() }
    val output = process.inputStream.bufferedReader().readLines()
    return Triple(process.waitFor(), output, errors.get())
}
