package ch.dorlavo.uxtest.services

import ch.dorlavo.speedtest.library.measurement.utils.SatelliteConnectionDetection
import ch.dorlavo.speedtest.library.measurement.utils.SatelliteConnectionDetectionService
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.dsl.module

/**
 * Satellite connection detection that uses the [ClientAddressInfoService]
 * to recognise LEO satellite links.
 */
class LEOSatelliteDetectionService : SatelliteConnectionDetectionService, KoinComponent {
    /**
     * Returns [SatelliteConnectionDetection.Result.SATELLITE_LEO] when the
     * connection is not already classified as a GEO link and the client
     * address info marks it as a LEO satellite link; otherwise [currentResult]
     * is returned unchanged.
     */
    override fun check(
        avgIcmpNs: Long,
        avgTcpNs: Long,
        currentResult: SatelliteConnectionDetection.Result,
    ): SatelliteConnectionDetection.Result {
        // A GEO result is never overridden. Only non-GEO results can become LEO.
        if (currentResult != SatelliteConnectionDetection.Result.SATELLITE_GEO) {
            // Resolved from Koin on every call, so this service must be registered before check
            // runs.
            val clientAddressInfoService: ClientAddressInfoService = get()
            // Without address info, the current result is kept.
            if (clientAddressInfoService.clientAddressInfo != null) {
                // An unknown (null) LEO flag counts as not LEO, because only a strict true
                // upgrades the result.
                if (clientAddressInfoService.isLEOSatellite == true) {
                    return SatelliteConnectionDetection.Result.SATELLITE_LEO
                }
            }
        }
        return currentResult
    }

    companion object {
        /** Default module with the [SatelliteConnectionDetectionService]. */
        val module = module {
            single<SatelliteConnectionDetectionService> {
                LEOSatelliteDetectionService()
            }
        }
    }
}
