/*
 * Keeps a measurement overview card in step with the app settings, the VPN detection result, the
 * UI locale and the measurement's state flow. init registers settings listeners, starts a
 * JavaFX-dispatched coroutine that collects states, binds the router titles to their address
 * labels, subscribes to the VPN property and listens for locale changes. dispose removes the
 * settings listeners, the VPN subscription and the state collector. The fields connectionType,
 * clientSpeedBps, serverSpeedBps and lastState carry values from the settings and state handlers
 * to the tooltip builders, so a language change can rebuild every text. Images, addresses and
 * speeds are redrawn only in a setup phase, or when a language change forces a replay of the last
 * state.
 */
package ch.dorlavo.uxtest.ui.pages.measurement

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.ui.UIController
import ch.dorlavo.library.desktop.core.ui.installTooltip
import ch.dorlavo.library.desktop.core.util.Subscription
import ch.dorlavo.library.desktop.core.util.createLogger
import ch.dorlavo.library.desktop.core.util.exceptionHandler
import ch.dorlavo.library.desktop.core.util.subscribeCompat
import ch.dorlavo.performanceapplet.fx.util.ConnectionType
import ch.dorlavo.speedtest.library.measurement.utils.SatelliteConnectionDetection
import ch.dorlavo.speedtest.library.measurement.utils.VPNDetection
import ch.dorlavo.speedtest.library.utils.network.InterfaceInformation
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows
import ch.dorlavo.uxtest.bufferbloat.BufferBloatPhase
import ch.dorlavo.uxtest.bufferbloat.BufferBloatState
import ch.dorlavo.uxtest.measurement.MeasurementPhase
import ch.dorlavo.uxtest.measurement.MeasurementService
import ch.dorlavo.uxtest.measurement.MeasurementState
import ch.dorlavo.uxtest.model.AppData
import ch.dorlavo.uxtest.model.AppSettings
import ch.dorlavo.uxtest.model.BufferBloatSettings
import ch.dorlavo.uxtest.performance.PerformancePhase
import ch.dorlavo.uxtest.performance.PerformanceState
import ch.dorlavo.uxtest.res.translate
import ch.dorlavo.uxtest.utils.SpeedFormatter
import ch.dorlavo.uxtest.utils.getFullOSVersion
import ch.dorlavo.uxtest.utils.getOSVersion
import ch.dorlavo.uxtest.utils.isValidPublicIp

import java.net.Inet4Address
import java.net.Inet6Address
import java.util.Locale
import java.util.UUID

import javafx.beans.value.ObservableValue
import javafx.scene.control.Tooltip
import javafx.scene.image.Image

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.util.Supplier
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Generic over any measurement kind, but onStateChange reacts only to PerformanceState and
 * BufferBloatState and ignores every other STATE.
 */
class OverviewCardController<PHASE : MeasurementPhase, SERVICE : MeasurementService<PHASE>, STATE : MeasurementState<PHASE>>(
    ui: OverviewCard<PHASE, SERVICE, STATE>
) : UIController<OverviewCard<PHASE, SERVICE, STATE>>(ui), KoinComponent {
    private val logger: Logger by lazy { createLogger(this) }
    /**
     * Koin resolves the injected singletons lazily, on first access.
     */
    private val appData: AppData by inject()
    private val appSettings: AppSettings by inject()
    private val bufferBloatSettings: BufferBloatSettings by inject()
    private val resource: Resource by inject()

    /**
     * Holds the ids returned by register, which dispose needs to unregister; if dispose runs
     * before init, reading these lateinit fields throws.
     */
    private lateinit var appSettingsListenerUUID: UUID
    private lateinit var bufferBloatSettingsListenerUUID: UUID
    private var vpnSub: Subscription? = null
    // The state collector started in init, cancelled at dispose.
    private var stateCollector: Job? = null
    /**
     * Stays null until the first setup state, which updateClientTooltip turns into the OTHER
     * connection text.
     */
    private var connectionType: ConnectionType? = null
    /**
     * Bits per second, derived from the interface "speed" value times 1_000_000, so a value of
     * "100" becomes 100_000_000.
     */
    private var clientSpeedBps: Long? = null
    /**
     * Taken from the selected server when its hostname changes; null hides the server speed label.
     */
    private var serverSpeedBps: Long? = null
    /**
     * Lets updateLanguage replay the last handled state with force = true, so the texts are
     * rebuilt even outside the setup phase.
     */
    private var lastState: STATE? = null

    fun init() {
        // The register callback's receiver is the settings object, cast back to its type; the
        // direct call that follows applies the current values at once.
        appSettingsListenerUUID = appSettings.register { onUpdateAppSettings(this as AppSettings) }
        onUpdateAppSettings(appSettings)

        bufferBloatSettingsListenerUUID = bufferBloatSettings.register { onUpdateBufferBloatSettings(this as BufferBloatSettings) }
        onUpdateBufferBloatSettings(bufferBloatSettings)

        // States are handled on the JavaFX thread, and any exception is logged by the handler
        // instead of ending the app.
        stateCollector = CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger(this@OverviewCardController))) {
            // the cleared state (null) after a run is no state of either kind, which the handler skips
            @Suppress("UNCHECKED_CAST")
            ui.measurement.stateFlow.collectLatest { state -> (state as STATE?)?.let { onStateChange(it) } }
        }

        // Because of these bindings, setRouterAddresses and hideRouterAddresses show and hide the
        // titles just by toggling the address labels.
        ui.routerLANTitle.visibleProperty().bind(ui.routerLANIPAddress.visibleProperty())
        ui.routerWANTitle.visibleProperty().bind(ui.routerWANIPAddress.visibleProperty())

        vpnSub = appData.vpnProperty subscribeCompat { vpn ->
            if (vpn == null) {
                logger.debug(Supplier { "VPN Detection returned: null" })
                return@subscribeCompat
            }
            logger.debug(Supplier { "VPN Detection returned: IPv4 ${vpn?.ipv4?.type}, IPv6 ${vpn?.ipv6?.type}, unclassified ${vpn?.unclassified?.type}" })
            // With no server selected the VPN marker keeps its previous visibility.
            if (appSettings.selectedServer == null) {
                logger.debug(Supplier { "No server selected, skipping VPN detection" })
                return@subscribeCompat
            }
            // For example, a VPN on IPv4 with a server that has only IPv6 leaves the marker
            // hidden, because neither pair matches.
            val vpnConnectionIpv4 = VPNDetection.ResultType.VPN_CONNECTION == vpn.ipv4.type
            val vpnConnectionIpv6 = VPNDetection.ResultType.VPN_CONNECTION == vpn.ipv6.type
            val serverConnectionIpv4 = appSettings.selectedServer!!.isIpv4 == true
            val serverConnectionIpv6 = appSettings.selectedServer!!.isIpv6 == true
            // Moves the UI writes onto the JavaFX thread.
            CoroutineScope(Dispatchers.JavaFx).launch(
                exceptionHandler(
                    createLogger(this@OverviewCardController)
                )
            )
            {
                // the VPN hint only matters for an IP version the selected server supports
                ui.vpnStack.isVisible =
                    (vpnConnectionIpv6 && serverConnectionIpv6) || (vpnConnectionIpv4 && serverConnectionIpv4)
                // Must follow the visibility change, since the client tooltip adds its VPN line
                // only while vpnStack is visible.
                updateClientTooltip()
            }
        }

        // Ignores the old and new locale and rebuilds every text.
        val languageListener = { _: ObservableValue<out Locale>, _: Locale?, _: Locale? ->
            updateLanguage()
        }
        resource.localeProperty().addListener(languageListener)
        updateLanguage()
    }

    override fun dispose() {
        super.dispose()

        // Cancels everything init set up except the locale listener.
        appSettings.unregister(appSettingsListenerUUID)
        bufferBloatSettings.unregister(bufferBloatSettingsListenerUUID)
        vpnSub?.unsubscribe()
        vpnSub = null
        stateCollector?.cancel()
    }

    private fun onUpdateAppSettings(s: AppSettings) {
        CoroutineScope(Dispatchers.JavaFx).launch(exceptionHandler(createLogger(this@OverviewCardController)))
        {
            updateClientTooltip()
            // Resets the server IP and speed only when the hostname differs. With no server
            // selected, the shown "-" never equals a null hostname, so this block runs again on
            // every settings update.
            if (ui.serverHostname.text != s.selectedServer?.hostname) {
                ui.serverHostname.text = s.selectedServer?.hostname ?: "-"
                ui.serverIPAddress.text = "-"
                serverSpeedBps = s.selectedServer?.serverSpeed
                updateServerTooltip()
            }
            // A missing detection result counts as no satellite.
            ui.satelliteConnection.isVisible = s.satelliteDetectionResult?.isSatellite ?: false
            updateLanguageSatellite()
        }
    }

    private fun onUpdateBufferBloatSettings(s: BufferBloatSettings) {
        // Only logs; no card content depends on these settings.
        logger.trace(Supplier { "BufferBloat settings have changed to: $s" })
    }

    private fun updateLanguage() {
        ui.cardPane.title.text = translate("measurement.overview.title", resource)

        ui.lanImage.installTooltip(translate("default.image.homenet", resource))
        ui.wanImage.installTooltip(translate("default.image.internet", resource))
        updateLanguageSatellite()
        ui.routerWANTitle.text = translate("default.label.ip.router.wan", resource)
        // Also installs the client tooltip on vpnStack, which the step below then replaces with
        // the VPN-specific tooltip when that translation is non-empty.
        updateClientTooltip()
        updateServerTooltip()
        // An empty translation removes any tooltip JavaFX keeps under the node property
        // "javafx.scene.control.Tooltip", so no blank tooltip shows.
        translate("measurement.overview.vpn.tooltip", resource).takeIf { it.isNotEmpty() }?.let {
            ui.vpnStack.installTooltip(it)
        } ?: ui.vpnStack.getProperties()["javafx.scene.control.Tooltip"]?.let { it as? Tooltip }?.let { Tooltip.uninstall(ui.vpnStack, it) }
        // Replays with force so the state-derived client tooltip and title use the new language.
        lastState?.let { onStateChange(it, true) }
    }

    private fun updateLanguageSatellite() {
        // The generic satellite tooltip is installed first and then replaced for GEO and LEO
        // results by a key that contains the enum name.
        ui.satelliteConnection.installTooltip(translate("connectionType.SAT", resource))
        appSettings.satelliteDetectionResult?.let { r ->
            when (r) {
                SatelliteConnectionDetection.Result.SATELLITE_GEO,
                SatelliteConnectionDetection.Result.SATELLITE_LEO ->
                    ui.satelliteConnection.installTooltip(
                        translate("results.details.connection.sat.$r", resource)
                    )

                else -> ui.satelliteConnection.installTooltip(translate("connectionType.SAT", resource))
            }
        }
    }

    private fun onStateChange(state: STATE, force: Boolean = false) {
        // Any other state type returns here, before lastState is overwritten.
        val setupPhase = when (state) {
            is PerformanceState -> PerformancePhase.SETUP
            is BufferBloatState -> BufferBloatPhase.SETUP
            else -> return
        }
        lastState = state
        val ni = when (state) {
            is PerformanceState -> state.networkInformation
            is BufferBloatState -> state.networkInformation
            else -> null
        }
        // Outside the setup phase nothing changes unless forced; without network information even
        // the server icon stays as it is.
        if ((force || state.currentPhase == setupPhase) && ni != null) {
            ni.interfaceInformation?.let { ii ->
                ii.getValue("speed")?.let {
                    clientSpeedBps = (it.toDouble() * 1_000_000).toLong()
                    // The lambda drops a trailing zero decimal in either separator style: "1,0G"
                    // becomes "1G" and "100.0M" becomes "100M", while "1,5G" stays unchanged.
                    val speed = SpeedFormatter.formatSpeed(clientSpeedBps!!, shortUnits = true) {
                        when {
                            it.endsWith(",0G") -> it.substring(0, it.length - 3) + "G"
                            it.endsWith(".0G") -> it.substring(0, it.length - 3) + "G"
                            it.endsWith(",0M") -> it.substring(0, it.length - 3) + "M"
                            it.endsWith(".0M") -> it.substring(0, it.length - 3) + "M"
                            else -> it
                        }
                    }
                    ui.clientSpeedLabel.text = speed
                    ui.clientSpeedLabel.isVisible = true
                } ?: run {
                    clientSpeedBps = null
                    ui.clientSpeedLabel.isVisible = false
                }

                // WLAN is checked first, so an interface flagged as both WLAN and mobile is drawn
                // as WLAN.
                if (ii.isWlanMeasurement) {
                    connectionType = ConnectionType.WIFI
                    ui.lanImage.isVisible = true
                    ui.lanImage.image = Image("/ch/dorlavo/performanceapplet/fx/res/Heimnetz_neu_wifi.png")
                    ui.clientImage.image = Image("/ch/dorlavo/performanceapplet/fx/res/PC.png")
                    ui.routerImage.image = Image("/ch/dorlavo/performanceapplet/fx/res/Router.png")
                    basicAddresses(state, ii)
                } else if (ii.isMobileMeasurement) {
                    connectionType = ConnectionType.MOBILE
                    // Mobile has no home-network segment, so the LAN image is hidden and no new
                    // image is set for it.
                    ui.lanImage.isVisible = false
                    ui.clientImage.image = Image("/ch/dorlavo/performanceapplet/fx/res/Handy_Netz_inaktiv.png")
                    ui.routerImage.image = Image("/ch/dorlavo/performanceapplet/fx/res/mobile_antenna.png")
                    mobileAddresses(state, ii)
                } else {
                    connectionType = ConnectionType.DEFAULT
                    ui.lanImage.isVisible = true
                    ui.lanImage.image = Image("/ch/dorlavo/performanceapplet/fx/res/Heimnetz_neu.png")
                    ui.clientImage.image = Image("/ch/dorlavo/performanceapplet/fx/res/PC.png")
                    ui.routerImage.image = Image("/ch/dorlavo/performanceapplet/fx/res/Router_ohneWLAN.png")
                    basicAddresses(state, ii)
                }
            }
            // Runs for every handled state with network information, including one that has no
            // interface information.
            updateServerIcon(state)
            updateClientTooltip()
        }
    }

    private fun updateServerTooltip() {
        val tooltip = if (serverSpeedBps != null) {
            // The short, trimmed form goes on the label next to the server.
            var speed = SpeedFormatter.formatSpeed(serverSpeedBps!!, shortUnits = true) {
                when {
                    it.endsWith(",0G") -> it.substring(0, it.length - 3) + "G"
                    it.endsWith(".0G") -> it.substring(0, it.length - 3) + "G"
                    it.endsWith(",0M") -> it.substring(0, it.length - 3) + "M"
                    it.endsWith(".0M") -> it.substring(0, it.length - 3) + "M"
                    else -> it
                }
            }
            ui.serverSpeedLabel.isVisible = true
            ui.serverSpeedLabel.text = speed

            // Formatted again with the default options for the longer tooltip text.
            speed = SpeedFormatter.formatSpeed(serverSpeedBps!!)
            // The translated "limited" text is a format pattern that receives the speed as its
            // single argument.
            Tooltip(
                translate("default.image.server", resource) + "\n" +
                        String.format(translate("default.image.server.limited", resource), speed)
            )
        } else {
            ui.serverSpeedLabel.isVisible = false
            Tooltip(translate("default.image.server", resource))
        }
        // The label and the image share one Tooltip instance.
        ui.serverSpeedLabel.installTooltip(tooltip)
        ui.serverImage.installTooltip(tooltip)
    }

    private fun updateClientTooltip() {
        val os = getOS()
        // A null connectionType falls into the else branch and reads as OTHER.
        val connectionTypeString = when (connectionType) {
            ConnectionType.DEFAULT -> translate("connectionType.DEFAULT", resource)
            ConnectionType.WIFI -> translate("connectionType.WIFI", resource)
            ConnectionType.SAT -> translate("connectionType.SAT", resource)
            ConnectionType.SAT_WIFI -> translate("connectionType.SAT_WIFI", resource)
            ConnectionType.MOBILE -> translate("connectionType.MOBILE", resource)
            else -> translate("connectionType.OTHER", resource)
        }
        // Gives, for example, "<speed>, WLAN text" when a speed is known and just the connection
        // text when it is not.
        val clientSpeedString = if (clientSpeedBps != null) SpeedFormatter.formatSpeed(clientSpeedBps!!, shortUnits = false) + ", " else ""
        val networkSpeedString = String.format("%s%s", clientSpeedString, connectionTypeString)
        val vpnString = if (ui.vpnStack.isVisible) ("\n" + translate("measurement.overview.client.vpn", resource)) else ""
        val clientText = vpnString.let {
            String.format(
                translate("default.image.client", resource),
                os,
                networkSpeedString
            ) + it
        }
        val tooltip = Tooltip(clientText)
        ui.clientSpeedLabel.installTooltip(tooltip)
        ui.clientImage.installTooltip(tooltip)
        // vpnStack gets the client tooltip here; updateLanguage may replace it afterwards with the
        // VPN tooltip.
        ui.vpnStack.installTooltip(tooltip)

        // The client title shows the same connection text, formatted through a translated pattern.
        ui.clientTitle.text = String.format(translate("default.label.ip.client.format", resource), connectionTypeString)
    }

    private fun getOS(): String {
        // Non-Windows system info, or none, keeps the full OS version string.
        var os = getFullOSVersion()
        appSettings.systemInfo?.let {
            (appSettings.systemInfo as? SystemInfoWindows)?.let { osw ->
                os = if (osw.osName.endsWith("11"))
                    "Windows 11"
                else if (osw.osName.endsWith("10"))
                    "Windows 10"
                else
                    osw.osName
                // The version in brackets is the first non-empty value of display version,
                // detailed version and version, falling back to getOSVersion().
                os += " (" +
                        ((osw.osDisplayVersion?.takeIf { it.isNotEmpty() }
                            ?: osw.osDetailedVersion?.takeIf { it.isNotEmpty() }
                            ?: osw.osVersion.takeIf { it.isNotEmpty() })?.trim()
                            ?: getOSVersion().trim()) +
                        ")"
            }
        }
        return os
    }

    /**
     * Builds the icon path from the IP version and TLS, so IPv6 with TLS gives Server_v6_https.png
     * and IPv4 without TLS gives Server_v4.png; without config the plain Server.png is used.
     */
    private fun updateServerIcon(state: STATE) {
        var unknown = false
        var isHttps = false
        var isIpv6 = false
        when (state) {
            is PerformanceState -> {
                state.config?.let {
                    isHttps = it.isHttps == true
                    // The IP version comes from the reference server address; a null address
                    // counts as IPv4.
                    isIpv6 = state.config?.referenceServerIp is Inet6Address
                } ?: run { unknown = true }
            }

            is BufferBloatState -> {
                state.config?.let {
                    // For BufferBloat the config only decides whether the icon is known, while TLS
                    // and the IP version come from fields on the state itself.
                    isHttps = state.useTls
                    isIpv6 = state.refServerIp is Inet6Address
                } ?: run { unknown = true }
            }

            else -> {}
        }

        if (!unknown) {
            val isHttpsStr = if (isHttps) "_https" else ""
            val isIpv6Str = if (isIpv6) "v6" else "v4"
            ui.serverImage.image = Image("/ch/dorlavo/performanceapplet/fx/res/Server_$isIpv6Str$isHttpsStr.png")
        } else {
            ui.serverImage.image = Image("/ch/dorlavo/performanceapplet/fx/res/Server.png")
        }
    }

    private fun basicAddresses(state: STATE, ii: InterfaceInformation) {
        val serverIp = when (state) {
            is PerformanceState -> state.config?.referenceServerIp
            is BufferBloatState -> state.refServerIp
            else -> null
        }
        val subscriptionIp = when (state) {
            is PerformanceState -> state.config?.subscriptionIp
            is BufferBloatState -> state.subscriptionIp
            else -> null
        }
        // IPv6 is shown when the interface has it and the server address is not IPv4, and a null
        // server address also counts. In that case the router box is always hidden.
        if (ii.isIpv6Detected && serverIp !is Inet4Address) {
            ui.clientIPAddress.text = ii.ipv6Address ?: "?"
            hideRouterAddresses()
            ui.serverIPAddress.text = serverIp?.hostAddress ?: "?"
        } else {
            ui.clientIPAddress.text = ii.ipv4Address ?: "?"
            // The router box appears only when a gateway is known, differs from the client's IPv4
            // and the client's address is not public; a public client address means there is no
            // router to show.
            if (ii.ipv4Address != ii.defaultGatewayIpv4 && ii.defaultGatewayIpv4 != null && !(ii.ipv4Address?.isValidPublicIp ?: false))
                setRouterAddresses(
                    ii.defaultGatewayIpv4 ?: "?",
                    subscriptionIp ?: "?",
                    ii.isWlanMeasurement
                )
            else hideRouterAddresses()
            ui.serverIPAddress.text = serverIp?.hostAddress ?: "?"
        }
    }

    /**
     * Chooses IPv6 or IPv4 by the same rule as basicAddresses, but never shows router addresses,
     * since a mobile link has no home router.
     */
    private fun mobileAddresses(state: STATE, ii: InterfaceInformation) {
        val serverIp = when (state) {
            is PerformanceState -> state.config?.referenceServerIp
            is BufferBloatState -> state.refServerIp
            else -> null
        }
        hideRouterAddresses()
        if (ii.isIpv6Detected && serverIp !is Inet4Address) {
            ui.clientIPAddress.text = ii.ipv6Address ?: "?"
            ui.serverIPAddress.text = serverIp?.hostAddress ?: "?"
        } else {
            ui.clientIPAddress.text = ii.ipv4Address ?: "?"
            ui.serverIPAddress.text = serverIp?.hostAddress ?: "?"
        }
    }

    private fun setRouterAddresses(lan: String, wan: String, isWLAN: Boolean) {
        // Reads these labels with resource.getString rather than translate, picking the WLAN or
        // LAN title.
        ui.routerLANTitle.text =
            if (isWLAN) resource.getString("default.label.ip.router.wlan") else resource.getString("default.label.ip.router.lan")
        ui.routerLANIPAddress.text = lan
        ui.routerLANIPAddress.isVisible = true
        ui.routerWANIPAddress.text = wan
        ui.routerWANIPAddress.isVisible = true
    }

    private fun hideRouterAddresses() {
        // The bound router titles hide together with these labels.
        ui.routerLANIPAddress.isVisible = false
        ui.routerWANIPAddress.isVisible = false
    }
}
