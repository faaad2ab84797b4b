// Stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils.network), written from its callers in this program.
package ch.dorlavo.speedtest.library.utils.network

import ch.dorlavo.speedtest.library.data.icmp.IcmpResult
import ch.dorlavo.speedtest.library.data.services.Server
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult
import ch.dorlavo.speedtest.library.measurement.utils.NetworkInformation
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitation
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitationCode
import ch.dorlavo.speedtest.library.measurement.utils.VPNDetection
import ch.dorlavo.speedtest.library.utils.PluginKey
import ch.dorlavo.speedtest.library.utils.PluginRegistry
import ch.dorlavo.speedtest.library.utils.LibraryLogger
import ch.dorlavo.speedtest.library.utils.os.CheckOsAccess
import ch.dorlavo.speedtest.library.utils.os.SystemDetection
import ch.dorlavo.speedtest.library.utils.os.runCommand
import java.io.File
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface

/**
 * Collects what is known about the network interface towards the reference server (addresses, gateways, speed,
 * WLAN, VPN) and, taking the measurement results into account once they are set, the limitations and hints.
 * Speeds of the subscription in Mbit/s, of the server in bit/s.
 */
class NetworkInformationTask(
    private val subscriptionDownMax: Long,
    private val subscriptionUpMax: Long,
    private val connectionType: String,
    private val refServer: String,
    private val refServerMaxSpeedBps: Long,
    private val ispDomainList: List<String>?,
    private val externalHostname: String?,
) {
    private val logger = LibraryLogger(this)
    private var refServerIAU: IpAddressUtils? = null
    private val access = CheckOsAccess()
    private var rootAccess = false

    var server: Server? = null
    var forceIPv4: Boolean = false

    @get:JvmName("interfaceInformationValue")
    var interfaceInformation: InterfaceInformation = InterfaceInformation("unknown")
        private set

    fun getInterfaceInformation(): InterfaceInformation = interfaceInformation

    @set:JvmName("assignTestDownResult")
    var testDownResult: TcpDownloadResult? = null

    @set:JvmName("assignTestUpResult")
    var testUpResult: TcpUploadResult? = null

    @set:JvmName("assignTestRttResult")
    var testRttResult: TcpRttResult? = null

    @set:JvmName("assignTestIcmpResult")
    var testIcmpResult: IcmpResult? = null

    fun setTestDownResult(result: TcpDownloadResult?) { testDownResult = result }
    fun setTestUpResult(result: TcpUploadResult?) { testUpResult = result }
    fun setTestRttResult(result: TcpRttResult?) { testRttResult = result }
    fun setTestIcmpResult(result: IcmpResult?) { testIcmpResult = result }

    /** Whether the limitations have been analysed. */
    var isAnalyseFinished: Boolean = false
        private set

    /** Collects the information anew (blocking) and analyses it with the results set so far. */
    fun prepareInformation() {
        refServerIAU = runCatching { IpAddressUtils(server?.hostname ?: refServer, server?.port ?: 80) }.getOrNull()
        rootAccess = if (SystemDetection.isWindows()) runCommand(listOf("net", "session"), 10_000)?.exitCode == 0
        else runCommand(listOf("id", "-u"), 10_000)?.lines?.firstOrNull()?.trim() == "0"
        val routes = DefaultRoutes.read()
        val target = refServerIAU?.let { if (forceIPv4) it.getIPv4Address() else it.getIPAddress() ?: it.getIPv4Address() }
        val iface = target?.let { interfaceTowards(it) }
            ?: listOfNotNull(routes.ipv4Interface, routes.ipv6Interface).firstNotNullOfOrNull { runCatching { NetworkInterface.getByName(it) }.getOrNull() }
            ?: runCatching { NetworkInterface.networkInterfaces().filter { it.isUp && !it.isLoopback }.findFirst().orElse(null) }.getOrNull()
        val info = InterfaceInformation(iface?.displayName ?: iface?.name ?: "unknown")
        iface?.let { collect(info, it) }
        info.setValue("defaultGatewayIpv4", routes.ipv4Gateway)
        info.setValue("defaultGatewayIpv6", routes.ipv6Gateway)
        info.setValue("dnsServerIpAddress", NetworkUtils.systemResolvers().firstOrNull())
        collectWlan(info)
        info.vpn = runCatching { VPNDetection.check() }.getOrNull()
        analyse(info)
        interfaceInformation = info
        isAnalyseFinished = true
        logger.debug("Network information:\n{}", this)
    }

    /** The interface whose address a packet to [target] would leave from (a UDP connect sends nothing). */
    private fun interfaceTowards(target: InetAddress): NetworkInterface? = runCatching {
        DatagramSocket().use { socket ->
            socket.connect(InetSocketAddress(target, 80))
            NetworkInterface.getByInetAddress(socket.localAddress)?.takeIf { !it.isLoopback || target.isLoopbackAddress }
        }
    }.getOrNull()

    private fun collect(info: InterfaceInformation, iface: NetworkInterface) {
        info.networkDeviceId = iface.name
        val mac = runCatching { iface.hardwareAddress }.getOrNull()?.joinToString(":") { "%02x".format(it) }
        info.setValue("macAddress", mac)
        val v4 = iface.interfaceAddresses.firstOrNull { it.address is Inet4Address }
        info.setValue("ipv4Address", v4?.address?.hostAddress)
        info.setValue("netmask", v4?.networkPrefixLength?.let { prefix ->
            val mask = if (prefix.toInt() == 0) 0L else (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
            (3 downTo 0).joinToString(".") { ((mask shr (8 * it)) and 0xFF).toString() }
        })
        info.setValue("broadcastAddress", v4?.broadcast?.hostAddress)
        val v6 = iface.inetAddresses().toList().filterIsInstance<Inet6Address>().sortedBy { if (it.isLinkLocalAddress) 1 else 0 }.firstOrNull()
        info.setValue("ipv6Address", v6?.hostAddress?.substringBefore('%'))
        info.setValue("mtu", runCatching { iface.mtu }.getOrNull())
        info.setValue("linkDetected", runCatching { iface.isUp }.getOrNull())
        // Linux keeps the link values in sysfs
        val sys = File("/sys/class/net/${iface.name}")
        fun read(path: String) = File(sys, path).takeIf { it.canRead() }?.let { runCatching { it.readText().trim() }.getOrNull() }
        info.setValue("speed", read("speed")?.takeIf { (it.toLongOrNull() ?: -1) > 0 })
        info.setValue("txQueueLength", read("tx_queue_len"))
        info.setValue("rxBytes", read("statistics/rx_bytes"))
        info.setValue("txBytes", read("statistics/tx_bytes"))
        info.setValue("collisions", read("statistics/collisions"))
        info.pciId = listOfNotNull(read("device/vendor"), read("device/device")).takeIf { it.size == 2 }?.joinToString(":")
        if (File(sys, "wireless").exists()) {
            info.setValue("wlanMac", mac)
            info.wlanInterfaceName = iface.name
        }
        // a mobile (WWAN) adapter, so a measurement over it is recognised
        runCatching {
            NetworkInterface.networkInterfaces().filter { it.name.startsWith("wwan") || it.displayName.contains("Mobile Broadband") }
                .findFirst().orElse(null)?.hardwareAddress?.joinToString(":") { "%02x".format(it) }
        }.getOrNull()?.let { info.setValue("mobileMac", it) }
    }

    /** The WLAN link (Linux: /proc/net/wireless and iw; Windows: netsh) and the WLANs around. */
    private fun collectWlan(info: InterfaceInformation) {
        if (SystemDetection.isWindows()) {
            val fields = runCommand(listOf("netsh", "wlan", "show", "interfaces"), 15_000)?.lines
                ?.filter { ':' in it }?.associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() } ?: emptyMap()
            fields["Physical address"]?.let { info.setValue("wlanMac", it.lowercase()) }
            fields["Name"]?.let { info.wlanInterfaceName = it }
            info.setValue("wlanSignalPegel", fields["Signal"]?.removeSuffix("%"))
            info.setValue("wlanResv", fields["Receive rate (Mbps)"])
            info.setValue("wlanTran", fields["Transmit rate (Mbps)"])
            info.setValue("wlanChannel", fields["Channel"])
            info.setValue("wlanRadioType", fields["Radio type"])
            info.setValue("wlanRouterMac", fields["BSSID"])
        } else info.wlanInterfaceName?.let { name ->
            File("/proc/net/wireless").takeIf { it.canRead() }?.readLines()?.firstOrNull { it.trim().startsWith("$name:") }
                ?.substringAfter(':')?.trim()?.split(Regex("\\s+"))?.getOrNull(2)?.removeSuffix(".")
                ?.let { info.setValue("wlanSignalPegel", it) }
            runCommand(listOf("iw", "dev", name, "link"), 10_000)?.lines?.forEach { line ->
                val l = line.trim()
                when {
                    l.startsWith("Connected to") -> info.setValue("wlanRouterMac", l.split(" ").getOrNull(2))
                    l.startsWith("tx bitrate:") -> info.setValue("wlanTran", Regex("([\\d.]+) MBit/s").find(l)?.groupValues?.get(1))
                    l.startsWith("rx bitrate:") -> info.setValue("wlanResv", Regex("([\\d.]+) MBit/s").find(l)?.groupValues?.get(1))
                    l.startsWith("freq:") -> l.substringAfter(':').trim().toDoubleOrNull()?.let { info.setValue("wlanChannel", channel(it)) }
                }
            }
        }
        val service = PluginRegistry.get(PluginKey.WlanInfo) as? WlanInformationService
        val wlans = service?.let { runCatching { it.wlanWlanInformation }.onFailure { e -> logger.debug("WLAN scan failed: {}", e.toString()) }.getOrNull() }
            ?: if (SystemDetection.isWindows()) emptyList() else scanWithNmcli()
        info.wlanInfo.addAll(wlans)
        if (wlans.isNotEmpty()) {
            info.setValue("numberOfWlan", wlans.size)
            info.getValue("wlanChannel")?.toIntOrNull()?.let { own ->
                val channels = wlans.flatMap { w -> w.bssidList.mapNotNull { it.channel?.toIntOrNull() } }
                info.setValue("sameChannel", channels.count { it == own })
                info.setValue("neighborChannel", channels.count { it != own && kotlin.math.abs(it - own) <= 4 })
            }
        }
    }

    private fun scanWithNmcli(): List<WlanInformation> {
        val lines = runCommand(listOf("nmcli", "-t", "-f", "SSID,BSSID,SIGNAL,CHAN,FREQ,RATE,MODE,ACTIVE", "dev", "wifi", "list"), 20_000)
            ?.takeIf { it.exitCode == 0 }?.lines ?: return emptyList()
        val wlans = LinkedHashMap<String, WlanInformation>()
        for (line in lines) {
            // fields are separated by ':', the colons inside a BSSID are escaped as "\:"
            val f = line.split(Regex("(?<!\\\\):")).map { it.replace("\\:", ":") }
            if (f.size < 8) continue
            wlans.getOrPut(f[0]) { WlanInformation(f[0]) }.bssidList += BssidInformation().apply {
                bssid = f[1]; signalPegel = f[2]; channel = f[3]; frequency = f[4]; rate = f[5]
                mode = if (f[6].equals("Infra", true)) BssidInformation.WifiMode.INFRASTRUCTURE else BssidInformation.WifiMode.ADHOC
                isConnected = f[7] == "yes"
            }
        }
        return wlans.values.toList()
    }

    private fun channel(freqMhz: Double): Int = when {
        freqMhz in 2412.0..2472.0 -> ((freqMhz - 2407) / 5).toInt()
        freqMhz == 2484.0 -> 14
        freqMhz >= 5000 -> ((freqMhz - 5000) / 5).toInt()
        else -> 0
    }

    /** The limitations and hints from the collected values and the measurement results. */
    private fun analyse(info: InterfaceInformation) {
        val subscribed = maxOf(subscriptionDownMax, subscriptionUpMax)
        info.getValue("speed")?.toLongOrNull()?.let { speed ->
            if (subscribed > 0 && speed < subscribed) {
                info.addLimit(NetworkLimitation.of(NetworkLimitationCode.NLE01201).also {
                    it.metaData["currentSpeed"] = speed
                    it.metaData["maximumSpeed"] = subscribed
                })
            }
        }
        if (info.isWlanMeasurement) {
            info.getValue("wlanSignalPegel")?.toDoubleOrNull()?.let { signal ->
                // Linux gives dBm, Windows a quality in percent
                if ((signal < 0 && signal < -70) || (signal >= 0 && signal < 50)) {
                    info.addLimit(NetworkLimitation.of(NetworkLimitationCode.NLE02001).also { it.metaData["signal"] = signal })
                }
            }
            info.getValue("wlanTran")?.toDoubleOrNull()?.let { rate ->
                if (subscriptionDownMax > 0 && rate < subscriptionDownMax) {
                    info.addLimit(NetworkLimitation.of(NetworkLimitationCode.NLE02003).also { it.metaData["transmitRate"] = rate })
                }
            }
        }
        info.vpn?.let { vpn ->
            if (listOf(vpn.ipv4, vpn.ipv6).any { it.type == VPNDetection.ResultType.VPN_CONNECTION }) {
                info.addLimit(NetworkLimitation.of(NetworkLimitationCode.NLE06001).also { it.metaData["interface"] = vpn.ipv4.details ?: vpn.ipv6.details })
            }
        }
        val rtt = testRttResult?.rttAvg?.takeIf { it > 0 } ?: testIcmpResult?.icmpAvg?.takeIf { it > 0 }
        if (rtt != null && rtt > HIGH_RTT_NS) info.info += NetworkInformation.NI001
        if (info.isMobileMeasurement) info.info += NetworkInformation.NI003
    }

    override fun toString(): String = buildString {
        val info = interfaceInformation
        append(info)
        append("networkDeviceId: ").append(info.networkDeviceId).append('\n')
        append("wlanInterfaceName: ").append(info.wlanInterfaceName).append('\n')
        append("pciId: ").append(info.pciId).append('\n')
        append("subscriptionDownMax: ").append(subscriptionDownMax).append(" Mbit/s\n")
        append("subscriptionUpMax: ").append(subscriptionUpMax).append(" Mbit/s\n")
        append("connectionType: ").append(connectionType).append('\n')
        append("refServer: ").append(refServer).append('\n')
        append("refServerAddress: ").append(refServerIAU?.socketAddress).append('\n')
        append("refServerMaxSpeed: ").append(refServerMaxSpeedBps).append(" bit/s\n")
        append("ispDomains: ").append(ispDomainList?.joinToString()).append('\n')
        append("externalHostname: ").append(externalHostname).append('\n')
        append("forceIPv4: ").append(forceIPv4).append('\n')
        append("osAccess: ").append(access.haveOsAccess()).append('\n')
        append("rootAccess: ").append(rootAccess).append('\n')
        append("vpn: ").append(info.vpn).append('\n')
        if (info.wlanInfo.isNotEmpty()) {
            append('\n').append("WLAN Information for available Networks").append('\n')
            info.wlanInfo.forEach { w ->
                append("SSID: ").append(w.ssid).append('\n')
                w.bssidList.forEach { b ->
                    append("BSSID ").append(b.bssid?.replace(":", "-")).append(": signal ").append(b.signalPegel)
                        .append(", channel ").append(b.channel).append(", rate ").append(b.rate).append('\n')
                }
            }
        }
    }.trimEnd()

    private companion object {
        /** Round-trip times above this (ns) get the hint NI001. */
        const val HIGH_RTT_NS = 100_000_000L
    }
}
