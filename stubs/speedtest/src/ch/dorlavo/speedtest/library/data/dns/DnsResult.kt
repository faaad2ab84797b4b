// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.data.dns), written from its callers in this program.
package ch.dorlavo.speedtest.library.data.dns

import java.net.InetAddress

/**
 * Name resolution of [dnsResolveAddress] through the resolver [dnsServer] ([dnsServerIp]); [dnsResolveIp] is null when
 * it failed. [dnsTime1st] is the first lookup, [dnsTime2nd] the repeated (cached) one, in ns.
 */
class DnsResult(
    val dnsServer: String,
    val dnsServerIp: InetAddress?,
    val dnsResolveAddress: String?,
    val dnsResolveIp: InetAddress?,
    val dnsTime1st: Long,
    val dnsTime2nd: Long,
) {
    override fun toString() =
        "DnsResult(server=$dnsServer/$dnsServerIp, target=$dnsResolveAddress -> $dnsResolveIp, first=$dnsTime1st ns, second=$dnsTime2nd ns)"
}
