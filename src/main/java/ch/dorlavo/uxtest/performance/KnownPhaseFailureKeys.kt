/*
 * Holds the string keys that name failures and warnings of single performance-measurement phases,
 * grouped by phase: send, DNS, ICMP, TCP down, up, fct and rtt, and traceroute. Each group pairs a
 * base key with a key ending in ".other", and the send, ICMP and TCP up groups add more specific
 * sub-keys. Being const, the values are inlined into calling code at compile time, so a changed
 * value reaches callers only once they are recompiled.
 */
package ch.dorlavo.uxtest.performance

/**
 * The phase_ prefix with camel case breaks the naming rule for constants, which this suppression
 * silences.
 */
@Suppress("ConstPropertyName")
object KnownPhaseFailureKeys {
    const val phase_sendCreateResult: String = "measurement.performance.failure.send.createResult"
    const val phase_sendCreateXml: String = "measurement.performance.failure.send.createXml"
    const val phase_sendSaveFailed: String = "measurement.performance.failure.send.saveFailed"
    const val phase_sendUpload: String = "measurement.performance.failure.send.upload"
    const val phase_sendUploadOther: String = "measurement.performance.failure.send.upload.other"

    const val phase_dns: String = "measurement.performance.failure.dns"
    const val phase_dnsOther: String = "measurement.performance.failure.dns.other"
    const val phase_icmp: String = "measurement.performance.failure.icmp"
    const val phase_icmpOther: String = "measurement.performance.failure.icmp.other"
    /**
     * Unlike the other groups, the ICMP gateway keys sit under warn rather than failure.
     */
    const val phase_icmpWarn: String = "measurement.performance.warn.icmp.gateway"
    const val phase_icmpWarnUnknownHost: String = "measurement.performance.warn.icmp.gateway.unknownHost"
    const val phase_icmpWarnOther: String = "measurement.performance.warn.icmp.gateway.other"

    const val phase_tcpDown: String = "measurement.performance.failure.tcp.down"
    const val phase_tcpDownOther: String = "measurement.performance.failure.tcp.down.other"
    const val phase_tcpUp: String = "measurement.performance.failure.tcp.up"
    const val phase_tcpUpOther: String = "measurement.performance.failure.tcp.up.other"
    const val phase_tcpUpServerNoHost: String = "measurement.performance.failure.tcp.up.server.noHost"
    const val phase_tcpUpServerFail: String = "measurement.performance.failure.tcp.up.server.failure"

    const val phase_tcpFct: String = "measurement.performance.failure.tcp.fct"
    const val phase_tcpFctOther: String = "measurement.performance.failure.tcp.fct.other"
    const val phase_tcpRtt: String = "measurement.performance.failure.tcp.rtt"
    const val phase_tcpRttOther: String = "measurement.performance.failure.tcp.rtt.other"

    const val phase_traceroute: String = "measurement.performance.failure.traceroute"
    const val phase_tracerouteOther: String = "measurement.performance.failure.traceroute.other"
}
