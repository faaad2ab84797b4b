// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.data.model.builder), written from its callers in this program.
package ch.dorlavo.speedtest.library.data.model.builder

import ch.dorlavo.speedtest.library.data.dns.DnsResult
import ch.dorlavo.speedtest.library.data.icmp.IcmpResult
import ch.dorlavo.speedtest.library.data.model.Limitations
import ch.dorlavo.speedtest.library.data.model.LocalAccessInfo
import ch.dorlavo.speedtest.library.data.model.wireline.PerformanceApplet
import ch.dorlavo.speedtest.library.data.model.wireline.WirelineDescription
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult
import ch.dorlavo.speedtest.library.data.tcp.TcpFirstConnectResult
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult
import ch.dorlavo.speedtest.library.data.traceroute.TraceRouteResult
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import ch.dorlavo.speedtest.library.utils.network.InterfaceInformation
import java.io.Writer
import javax.xml.stream.XMLOutputFactory

/** Builds the result of a performance measurement that is sent to the result server, and writes it as XML. */
class WirelineResult(
    private val config: MeasurementConfiguration,
    private val download: TcpDownloadResult?,
    private val upload: TcpUploadResult?,
    private val rtt: TcpRttResult?,
    private val icmp: IcmpResult?,
    private val icmpGateway: IcmpResult?,
    private val dns: DnsResult?,
    private val traceRoute: TraceRouteResult?,
    private val fct: TcpFirstConnectResult?,
    private val description: WirelineDescription,
    private val interfaceInformation: InterfaceInformation?,
) {
    var appendLimitations: Boolean = false
    var localAccessInfo: LocalAccessInfo? = null

    fun createAppletResultModel(): PerformanceApplet {
        val sections = mutableListOf<Pair<String, Map<String, Any?>>>()
        sections += "test" to mapOf(
            "userId" to config.userId, "seriesId" to config.testSeriesId, "testId" to config.testId,
            "referenceServer" to config.referenceServer, "referenceServerIp" to config.referenceServerIp?.hostAddress,
            "subscriptionIp" to config.subscriptionIp, "https" to config.isHttps, "forceIpv4" to config.isForceIpv4,
            "localIp4" to config.remoteValues.localIp4, "publicIp" to config.remoteValues.publicIp, "serverIp" to config.remoteValues.serverIp,
        )
        sections += "description" to with(description) {
            mapOf(
                "connectionLocal" to connectionLocal, "connectionType" to connectionType, "connectionTypeDetail" to connectionTypeDetail,
                "country" to country, "language" to language, "geoLocation" to browserGeoLocationData, "appletVersion" to appletVersion,
                "javaVersion" to javaVersion, "javaVendor" to javaVendor, "browser" to browser, "os" to os, "proxy" to proxy,
            )
        }
        download?.run { sections += "download" to mapOf("avg" to dataRateAvg, "max" to dataRateMax, "min" to dataRateMin, "bytes" to allTransferredBytes, "streams" to streamResults.size) }
        upload?.run { sections += "upload" to mapOf("avg" to dataRateAvg, "max" to dataRateMax, "min" to dataRateMin, "bytes" to allTransferredBytes, "streams" to streamResults.size) }
        rtt?.run { sections += "rtt" to mapOf("min" to rttMin, "avg" to rttAvg, "max" to rttMax, "jitterAvg" to jitterAvg, "sent" to pingCount, "lost" to lostPackets) }
        icmp?.let { sections += "icmp" to icmpValues(it) }
        icmpGateway?.let { sections += "icmpGateway" to icmpValues(it) }
        dns?.run { sections += "dns" to mapOf("server" to dnsServer, "serverIp" to dnsServerIp?.hostAddress, "target" to dnsResolveAddress, "targetIp" to dnsResolveIp?.hostAddress, "time1st" to dnsTime1st, "time2nd" to dnsTime2nd) }
        fct?.run { sections += "fct" to mapOf("firstConnectTime" to firstConnectTime) }
        traceRoute?.run {
            sections += "traceroute" to mapOf("valid" to isValid, "hops" to hopCount) +
                traceHopList.associate { "hop" + it.hop to "${it.hopIp ?: "*"} ${it.hopHostName ?: ""} ${it.minIcmp}".trim() }
        }
        interfaceInformation?.let { info ->
            sections += "interface" to info.allValues().toSortedMap()
            if (appendLimitations) {
                sections += "limitations" to Limitations.fromNetworkLimitations(info.limit, false).limitations.associate { it.code to it.level }
            }
        }
        localAccessInfo?.let { sections += "localAccessInfo" to mapOf("json" to it.json) }
        return PerformanceApplet(sections)
    }

    private fun icmpValues(r: IcmpResult) = mapOf(
        "min" to r.icmpMin, "avg" to r.icmpAvg, "max" to r.icmpMax, "jitterAvg" to r.jitterAvg,
        "sent" to r.pingCount, "lost" to r.lostPackets, "ttl" to r.ttlAvg,
    )

    companion object {
        /** Writes [model] as XML: one element per section, one per value. */
        @JvmStatic
        fun storeAppletResultAsXml(model: PerformanceApplet?, writer: Writer) {
            requireNotNull(model) { "no result model" }
            val xml = XMLOutputFactory.newFactory().createXMLStreamWriter(writer)
            xml.writeStartDocument("UTF-8", "1.0")
            xml.writeStartElement("performanceApplet")
            for ((section, values) in model.sections) {
                xml.writeStartElement(section)
                for ((key, value) in values) {
                    if (value == null) continue
                    xml.writeStartElement(key)
                    xml.writeCharacters(value.toString())
                    xml.writeEndElement()
                }
                xml.writeEndElement()
            }
            xml.writeEndElement()
            xml.writeEndDocument()
            xml.flush()
        }
    }
}
