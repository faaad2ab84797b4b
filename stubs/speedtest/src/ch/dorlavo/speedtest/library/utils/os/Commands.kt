// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils.os), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils.os

import java.io.IOException
import java.util.concurrent.TimeUnit

/** Output of a finished command: exit code and the lines of stdout (stderr merged in with [mergeErrors]). */
internal class CommandOutput(val exitCode: Int, val lines: List<String>)

/**
 * Runs [command] as its own process and waits at most [timeoutMs]; null if it cannot be started (e.g. the tool is
 * not installed) or timed out.
 */
internal fun runCommand(
    command: List<String>,
    timeoutMs: Long,
    environment: Map<String, String> = emptyMap(),
    mergeErrors: Boolean = true,
): CommandOutput? {
    val process = try {
        ProcessBuilder(command)
            .also { if (mergeErrors) it.redirectErrorStream(true) else it.redirectError(ProcessBuilder.Redirect.DISCARD) }
            .also { it.environment().putAll(environment) }
            .start()
    } catch (_: IOException) {
        return null
    }
    process.outputStream.close()
    val lines = mutableListOf<String>()
    val reader = Thread.ofVirtual().start {
        runCatching { process.inputStream.bufferedReader(SystemDetection.consoleCharset()).forEachLine { synchronized(lines) { lines += it } } }
    }
    if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
        return null
    }
    reader.join(1000)
    return CommandOutput(process.exitValue(), synchronized(lines) { lines.toList() })
}
