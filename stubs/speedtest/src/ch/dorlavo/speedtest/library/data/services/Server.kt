// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.data.services), written from its callers in this program.
package ch.dorlavo.speedtest.library.data.services

/** A measurement server: [port] serves HTTP, [testPorts]/[testPortsTls] are comma-separated lists of measurement ports. */
class Server(
    val name: String?,
    val hostname: String?,
    val isIpv4: Boolean?,
    val isIpv6: Boolean?,
    val ispName: List<String>,
    val ispAs: List<String>,
    val logo: String?,
    val port: Int?,
    val testPorts: String?,
    val testPortsTls: String?,
    val cgiPath: String?,
    val serverSpeed: Long?,
    val serverThreashold: Double?,
    val city: String?,
    val country: String?,
    val countryCode: String?,
    val weighting: Int?,
    val isDefault: Boolean?,
) {
    /** The ports of [testPorts] or, for TLS, of [testPortsTls]. */
    fun testPortList(tls: Boolean): List<Int> =
        (if (tls) testPortsTls else testPorts)?.split(",")?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList()

    override fun toString() = "Server($name, $hostname:$port, testPorts=$testPorts, testPortsTls=$testPortsTls)"
}
