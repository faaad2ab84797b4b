package ch.dorlavo.uxtest

import ch.dorlavo.performanceapplet.fx.db.PerformanceDAO
import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

/**
 * Class that injects the value of PerformanceDAO from Koin, but does so lazily.
 *
 * @see KoinComponent
 */
class PerformanceDAOInjector: KoinComponent {
    /**
     * The instance of PerformanceDAO.
     */
    val value: PerformanceDAO by lazy(
        mode = KoinPlatformTools.defaultLazyMode(), initializer = PerformanceDAOProvider(this, null, null)
    )
}
