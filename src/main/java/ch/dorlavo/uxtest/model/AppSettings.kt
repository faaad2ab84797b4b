/*
 * AppSettings holds the application's settings as properties delegated to observable from its
 * ChangeProvider base. Every property except versionChange is nullable and starts at null. The
 * companion's DEFAULT instance is one preset object that fills in a subset of these properties.
 */
package ch.dorlavo.uxtest.model

import ch.dorlavo.library.desktop.core.model.ChangeProvider
import ch.dorlavo.performanceapplet.fx.model.json.HSIServer
import ch.dorlavo.performanceapplet.fx.ui.utils.ServerToggle
import ch.dorlavo.speedtest.library.measurement.utils.SatelliteConnectionDetection
import ch.dorlavo.speedtest.library.utils.location.GeoLocation
import ch.dorlavo.speedtest.library.utils.os.SystemInfo

class AppSettings : ChangeProvider() {
    companion object {
        /**
         * DEFAULT is created once, when the companion object is initialised. Because its
         * properties are vars, any assignment to them changes this one shared instance for all
         * code that reads it. Properties the apply block does not set stay null.
         */
        val DEFAULT: AppSettings = AppSettings().apply {
            streamsDown = 4
            streamsUp = 4
            bufferSize = 0
            duration = 10
            pingCount = 10
            useTls = false
            useLocation = true
            useAutomaticServerSelection = true
            multiValue = "1:6"
            multiMode = 0
            autoStart = true
            // Assigning null here keeps the initial value, so this setting stays unset even in
            // DEFAULT.
            allowSignedPowerShellScripts = null
        }
    }

    /**
     * A null value here means the setting has not been assigned.
     */
    var streamsDown by observable<Long?>(null)
    var streamsUp by observable<Long?>(null)
    var bufferSize by observable<Long?>(null)
    var duration by observable<Long?>(null)
    var pingCount by observable<Long?>(null)
    var autoStart by observable<Boolean?>(null)
    var useLocation by observable<Boolean?>(null)
    var useTls by observable<Boolean?>(null)

    var multiValue by observable<String?>(null)
    var multiMode by observable<Long?>(null)
    var useAutomaticServerSelection by observable<Boolean?>(null)
    var serverType by observable<ServerToggle?>(null)
    var allowSignedPowerShellScripts by observable<Boolean?>(null)

    var selectedServer by observable<HSIServer?>(null)

    var language by observable<String?>(null)
    var home by observable<String?>(null)
    var userId by observable<Long?>(null)
    var performanceSeriesId by observable<Long?>(null)
    var performanceTestId by observable<Long?>(null)
    var openLinksInBrowser by observable<Boolean?>(null)

    var connectionType by observable<String?>(null)
    var connectionSpeeds by observable<String?>(null)
    var connectedVia by observable<String?>(null)
    var connectionSpeedDown by observable<Long?>(null)
    var connectionSpeedUp by observable<Long?>(null)

    var geoLocation by observable<GeoLocation?>(null)
    var satelliteDetectionResult by observable<SatelliteConnectionDetection.Result?>(null)
    var systemInfo by observable<SystemInfo?>(null)
    /**
     * The type is inferred as non-null Boolean from the false argument, so this property can never
     * hold null.
     */
    var versionChange by observable(false)

}
