// Plain stand-in for the maker's speedtest library (package ch.dorlavo.speedtest.library.utils), written from its callers
// in this program: starting a measurement on an operator's remote server (a service commanding other machines) is not
// rebuilt, so no remote measurement is ever started.
package ch.dorlavo.speedtest.library.utils

import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration

/** Starts and stops the operator's server-side measurement that accompanies a run. */
object UpcServiceTrigger {
    private val logger = LibraryLogger(this)

    /** The remote measurement's id, or null when none was started (always here). */
    @JvmStatic
    fun triggerRemoteMeasurement(config: MeasurementConfiguration, start: Boolean): String? {
        logger.info("No remote measurement service: nothing to {} for {}", if (start) "start" else "stop", config.referenceServer)
        return null
    }
}
