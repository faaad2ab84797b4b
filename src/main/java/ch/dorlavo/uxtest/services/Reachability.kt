/*
 * Wraps the reachability library for the app, exposing one-line pass-throughs for single checks
 * plus a staged reachabilityCheck that combines them. The staged check reads the selected server
 * and TLS flag from injected AppSettings and its hosts and addresses from Resource, using fixed
 * defaults when a key is missing. It runs the IP check first, returns early on a
 * server/address-family mismatch or on failed IP connectivity, then runs the full library check
 * with the addresses of the detected family. Exceptions at either stage are logged and sent to
 * AnalyticsService, and the stage's result falls back to UNKNOWN.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.speedtest.library.data.services.Server
import ch.dorlavo.speedtest.library.reachability.ReachabilityCheck
import ch.dorlavo.speedtest.library.utils.createLogger
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.utils.toLibraryServer
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.net.InetAddress
import ch.dorlavo.speedtest.library.reachability.Reachability as LibraryReachability

/**
 * Dependencies come from Koin through inject(), so a Koin context providing AppSettings, Resource
 * and AnalyticsService must be started before any member that reads them is first used.
 */
class Reachability: KoinComponent {
    private val logger: Logger by lazy { createLogger() }
    private val appSettings: AppSettings by inject()
    private val resource: Resource by inject()
    private val analytics: AnalyticsService by inject()

    // basic reachability checks
    fun isDorlavoReachable() = LibraryReachability.urlIsReachable("refhost.example")
    fun isGoogleReachable() = LibraryReachability.urlIsReachable("google.com")
    fun isUrlReachable(url: String, port: Int = 80) = LibraryReachability.urlIsReachable(url, port)
    /**
     * The port defaults to 80 here and in the URL and address checks, so TLS-only endpoints need
     * the port passed explicitly.
     */
    fun isReferenceSystemReachable(server: Server, port: Int = 80): ch.dorlavo.speedtest.library.reachability.Reachability.Result =
        LibraryReachability.serverIsReachable(server, port)

    fun isReferenceSystemTestPortsReachable(server: Server, useTlsPortList: Boolean) =
        LibraryReachability.randomServerTestPortIsReachable(server, useTlsPortList)
    fun urlIsResolvable(url: String) = LibraryReachability.urlIsResolvable(url)
    fun addressIsReachable(address: InetAddress, port: Int = 80) = LibraryReachability.addressIsReachable(address, port)
    fun hostIsIcmpReachable(host: String) = LibraryReachability.hostIsIcmpReachable(host)

    // advanced reachability check: IP connectivity first, then the reference system
    fun reachabilityCheck(): Pair<ReachabilityCheck.IPCheckStatus, ReachabilityCheck.Status> {
        // No selected server or an unconvertible one gives UNKNOWN for both parts without running
        // any network check.
        val serverAddr = appSettings.selectedServer
            ?: return Pair(ReachabilityCheck.IPCheckStatus.UNKNOWN, ReachabilityCheck.Status.UNKNOWN)

        val server = serverAddr.toLibraryServer()
            ?: return Pair(ReachabilityCheck.IPCheckStatus.UNKNOWN, ReachabilityCheck.Status.UNKNOWN)

        val dorlavoHost = resource.getString("reachability.check.dorlavoHost") ?: "refhost.example"
        val icmpDorlavo = resource.getString("reachability.check.icmpDorlavo") ?: "echo-relay.example"
        val dorlavoAddressV4 = resource.getString("reachability.check.dorlavoAddress.v4") ?: "203.0.113.5"
        val dorlavoAddressV6 = resource.getString("reachability.check.dorlavoAddress.v6") ?: "2001:db8:1::5"

        val publicHost = resource.getString("reachability.check.publicHost") ?: "www.google.com"
        val publicAddressV4 = resource.getString("reachability.check.icmpPublic.v4") ?: "8.8.8.8"
        val publicAddressV6 = resource.getString("reachability.check.icmpPublic.v6") ?: "2001:4860:4860::8888"

        // runCatching also catches errors thrown outside the library's own callback; the UNKNOWN
        // fallback then ends the check at the IP_CONNECTIVITY_FAILED branch below.
        val ipCheckResult = runCatching {
            ReachabilityCheck.executeIPCheck(
                ipCheckOverride = ReachabilityCheck.IPCheckConfiguration(
                    icmpAddressV4 = dorlavoAddressV4,
                    icmpAddressV6 = dorlavoAddressV6,
                    preferTcpPing = appSettings.useTls == true
                ),
            ) { exception, keyword ->
                logger.warn(Supplier { "Caught an exception during the ReachabilityCheck/IPCheck: ${exception.message}" }, exception)
                // The keyword the library supplies becomes the crash report name, so reports can
                // be grouped by failing sub-check.
                analytics.sendCrashReport(exception, name = keyword)
            }
        }.getOrElse { e ->
            logger.warn(Supplier { "Caught an unexpected exception during the ReachabilityCheck/IPCheck: ${e.message}" }, e)
            analytics.sendCrashReport(e)
            ReachabilityCheck.IPCheckStatus.UNKNOWN
        }

        when (ipCheckResult) {
            ReachabilityCheck.IPCheckStatus.IPV4_OK -> {
                // Only an explicit false counts as a mismatch; a null isIpv4 lets the check
                // continue, e.g. IPV4_OK with isIpv4 null goes on to the full check.
                if (server.isIpv4 == false) {
                    return Pair(ipCheckResult, ReachabilityCheck.Status.INVALID_CONFIGURATION)
                }
            }

            ReachabilityCheck.IPCheckStatus.IPV6_OK -> {
                if (server.isIpv6 == false) {
                    return Pair(ipCheckResult, ReachabilityCheck.Status.INVALID_CONFIGURATION)
                }
            }

            else -> {}
        }

        // Picks the public and reference-system ICMP addresses for the working IP family; BOTH_OK
        // uses the IPv6 pair, e.g. BOTH_OK yields the v6 public and v6 reference addresses.
        val (icmpAddress, icmpServiceAddress) = when (ipCheckResult) {
            ReachabilityCheck.IPCheckStatus.IPV4_OK ->
                publicAddressV4 to dorlavoAddressV4

            ReachabilityCheck.IPCheckStatus.IPV6_OK,
            ReachabilityCheck.IPCheckStatus.BOTH_OK ->
                publicAddressV6 to dorlavoAddressV6

            // Without working IP connectivity the full reference-system check is skipped, since it
            // could not succeed.
            ReachabilityCheck.IPCheckStatus.BOTH_NOK,
            ReachabilityCheck.IPCheckStatus.UNKNOWN -> {
                return Pair(ipCheckResult, ReachabilityCheck.Status.IP_CONNECTIVITY_FAILED)
            }
        }

        // The configured reference host and the selected server are passed together, together with
        // the TLS flag.
        val result = runCatching {
            ReachabilityCheck.execute(
                configuration = ReachabilityCheck.Configuration(
                    referenceServerHost = dorlavoHost,
                    referenceServerHostPrimary = server,
                    referenceServerHostHasTls = appSettings.useTls == true,
                    publicHost = publicHost,
                    icmpAddress = icmpAddress,
                    icmpServiceHost = icmpDorlavo,
                    icmpServiceAddress = icmpServiceAddress
                ),
            ) { exception, keyword ->
                logger.warn(Supplier { "Caught an exception during the ReachabilityCheck: ${exception.message}" }, exception)
                analytics.sendCrashReport(exception, name = keyword)
            }
        }.getOrElse { e ->
            logger.warn(Supplier { "Caught an exception during the ReachabilityCheck: ${e.message}" }, e)
            analytics.sendCrashReport(e)
            ReachabilityCheck.Status.UNKNOWN
        }

        // The IP status is always returned alongside the overall status, so callers can tell an IP
        // connectivity failure from a reference-system failure.
        return Pair(ipCheckResult, result)
    }
}
