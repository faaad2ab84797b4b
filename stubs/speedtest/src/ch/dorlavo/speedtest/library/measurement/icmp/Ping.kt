// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.measurement.icmp), written from its callers in this program.
package ch.dorlavo.speedtest.library.measurement.icmp

import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.utils.LibraryLogger
import ch.dorlavo.speedtest.library.utils.os.SystemDetection
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * ICMP echo through the system's ping tool, read line by line as the replies come; where the tool is missing,
 * Java's reachability test (ICMP with privileges, else a TCP echo probe) timed per probe.
 * [onProbe] gets each probe's outcome in order: the round-trip time in ns (-1 = lost) and the reply's TTL.
 */
internal object Ping {
    private val logger = LibraryLogger(this)
    private val REPLY = Regex("(?i)(?:icmp_seq=(\\d+).*)?ttl=(\\d+).*time[=<]\\s*([\\d.,]+)\\s*ms")
    private val REPLY_WINDOWS = Regex("(?i)time[=<]\\s*([\\d.,]+)\\s*ms.*ttl=(\\d+)")

    fun run(target: String, ipv6: Boolean, count: Int, intervalMs: Int, timeoutMs: Int, onProbe: (rttNs: Long, ttl: Int?) -> Unit) {
        if (count < 1) throw PerformanceException("Invalid number of pings: $count")
        val command = command(target, ipv6, count, intervalMs, timeoutMs)
        val process = try {
            ProcessBuilder(command).redirectErrorStream(true).also { it.environment()["LANG"] = "C" }.start()
        } catch (e: IOException) {
            logger.info("No ping tool ({}), using Java's reachability test", e.message)
            return javaPing(target, count, intervalMs, timeoutMs, onProbe)
        }
        var delivered = 0
        val firstSeq = if (SystemDetection.isMac()) 0 else 1
        val output = mutableListOf<String>()
        try {
            process.outputStream.close()
            process.inputStream.bufferedReader(SystemDetection.consoleCharset()).forEachLine { line ->
                output += line
                val windows = SystemDetection.isWindows()
                val match = (if (windows) REPLY_WINDOWS else REPLY).find(line) ?: return@forEachLine
                val (time, ttl) = if (windows) match.groupValues[1] to match.groupValues[2] else match.groupValues[3] to match.groupValues[2]
                val seq = match.groupValues.getOrNull(1)?.takeIf { !windows && it.isNotEmpty() }?.toInt()?.minus(firstSeq) ?: delivered
                if (seq < delivered || seq >= count) return@forEachLine
                // replies missing before this one were lost
                while (delivered < seq) { onProbe(-1, null); delivered++ }
                onProbe((time.replace(',', '.').toDouble() * 1_000_000).toLong(), ttl.toInt())
                delivered++
            }
            process.waitFor((count.toLong() * intervalMs + timeoutMs + 5000), TimeUnit.MILLISECONDS)
        } finally {
            process.destroyForcibly()
        }
        if (delivered == 0 && process.exitValue() > 1) {
            throw PerformanceException("ping $target failed: ${output.joinToString(" ").take(300)}")
        }
        while (delivered < count) { onProbe(-1, null); delivered++ }
    }

    private fun command(target: String, ipv6: Boolean, count: Int, intervalMs: Int, timeoutMs: Int): List<String> {
        val interval = String.format(Locale.ROOT, "%.1f", intervalMs.coerceAtLeast(200) / 1000.0)
        return when {
            SystemDetection.isWindows() -> listOf("ping", if (ipv6) "-6" else "-4", "-n", "$count", "-w", "$timeoutMs", target)
            SystemDetection.isMac() -> listOf(if (ipv6) "ping6" else "ping", "-c", "$count", "-i", interval) +
                (if (ipv6) emptyList() else listOf("-W", "$timeoutMs")) + target
            else -> listOf("ping", if (ipv6) "-6" else "-4", "-n", "-c", "$count", "-i", interval,
                "-W", String.format(Locale.ROOT, "%.1f", timeoutMs / 1000.0), target)
        }
    }

    private fun javaPing(target: String, count: Int, intervalMs: Int, timeoutMs: Int, onProbe: (Long, Int?) -> Unit) {
        val zone = target.substringAfter('%', "").takeIf { it.isNotEmpty() }
        val address = runCatching { InetAddress.getByName(target) }
            .getOrElse { throw PerformanceException("$target cannot be resolved", it) }
        val iface = zone?.let { runCatching { NetworkInterface.getByName(it) }.getOrNull() }
            ?.takeIf { address is Inet6Address }
        repeat(count) { i ->
            val t0 = System.nanoTime()
            val reached = runCatching { address.isReachable(iface, 0, timeoutMs) }.getOrDefault(false)
            val rtt = System.nanoTime() - t0
            onProbe(if (reached) rtt else -1, null)
            if (i < count - 1) Thread.sleep(maxOf(0, intervalMs - rtt / 1_000_000))
        }
    }
}
