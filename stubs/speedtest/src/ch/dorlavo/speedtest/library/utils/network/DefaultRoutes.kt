// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils.network), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils.network

import ch.dorlavo.speedtest.library.utils.os.SystemDetection
import ch.dorlavo.speedtest.library.utils.os.runCommand
import java.io.File
import java.net.InetAddress

/** The default gateways and the interfaces their routes use, read from the operating system. */
internal class DefaultRoutes(
    val ipv4Gateway: String?,
    val ipv4Interface: String?,
    val ipv6Gateway: String?,
    val ipv6Interface: String?,
) {
    companion object {
        fun read(): DefaultRoutes = runCatching {
            when {
                File("/proc/net/route").canRead() -> readProc()
                SystemDetection.isWindows() -> readWindows()
                else -> readNetstat()
            }
        }.getOrDefault(DefaultRoutes(null, null, null, null))

        /** Linux: the kernel's routing tables. */
        private fun readProc(): DefaultRoutes {
            val v4 = File("/proc/net/route").readLines().drop(1).map { it.trim().split(Regex("\\s+")) }
                .filter { it.size > 7 && it[1] == "00000000" && it[7] == "00000000" }
                .minByOrNull { it[6].toIntOrNull() ?: Int.MAX_VALUE }
            val v4Gateway = v4?.get(2)?.toLong(16)?.let { g ->
                InetAddress.getByAddress(ByteArray(4) { i -> (g shr (8 * i)).toByte() }).hostAddress
            }
            val v6 = File("/proc/net/ipv6_route").takeIf { it.canRead() }?.readLines()
                ?.map { it.trim().split(Regex("\\s+")) }
                ?.filter { it.size > 9 && it[0] == "0".repeat(32) && it[1] == "00" && it[4] != "0".repeat(32) && it[9] != "lo" }
                ?.minByOrNull { it[5].toLong(16) }
            val v6Gateway = v6?.get(4)?.chunked(4)?.joinToString(":")?.let { InetAddress.getByName(it).hostAddress }
            return DefaultRoutes(v4Gateway, v4?.get(0), v6Gateway, v6?.get(9))
        }

        /** macOS and other Unix systems: "default  <gateway>  <flags>  <interface>" lines of netstat. */
        private fun readNetstat(): DefaultRoutes {
            val lines = runCommand(listOf("netstat", "-rn"), 5000)?.lines ?: emptyList()
            val defaults = lines.map { it.trim().split(Regex("\\s+")) }.filter { it.size >= 4 && it[0] == "default" }
            val v4 = defaults.firstOrNull { NetworkUtils.isValidIpv4(it[1]) }
            val v6 = defaults.firstOrNull { NetworkUtils.isValidIpv6(it[1]) }
            return DefaultRoutes(v4?.get(1), v4?.last(), v6?.get(1), v6?.last())
        }

        /** Windows: the active routes of "route print" (0.0.0.0 or ::/0 with a gateway). */
        private fun readWindows(): DefaultRoutes {
            val lines = runCommand(listOf("route", "print"), 5000)?.lines ?: emptyList()
            val v4 = lines.map { it.trim().split(Regex("\\s+")) }
                .firstOrNull { it.size >= 5 && it[0] == "0.0.0.0" && it[1] == "0.0.0.0" && NetworkUtils.isValidIpv4(it[2]) }
            val v6 = lines.map { it.trim().split(Regex("\\s+")) }
                .firstOrNull { it.size >= 4 && it[2] == "::/0" && NetworkUtils.isValidIpv6(it[3]) }
            val v4Interface = v4?.get(3)?.let { local ->
                runCatching { java.net.NetworkInterface.getByInetAddress(InetAddress.getByName(local))?.name }.getOrNull()
            }
            val v6Interface = v6?.get(0)?.toIntOrNull()?.let { runCatching { java.net.NetworkInterface.getByIndex(it)?.name }.getOrNull() }
            return DefaultRoutes(v4?.get(2), v4Interface, v6?.get(3), v6Interface)
        }
    }
}
