package ch.dorlavo.uxtest

import ch.dorlavo.uxtest.model.AppSettings
import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

/**
 * Class that injects the value of AppSettings model from Koin, but does so lazily.
 *
 * @see KoinComponent
 */
class AppSettingsInjector : KoinComponent {
    /**
     * The instance of AppSettings.
     */
    val value: AppSettings by lazy(
        mode = KoinPlatformTools.defaultLazyMode(),
        initializer = AppSettingsProvider(this, null, null)
    )
}
