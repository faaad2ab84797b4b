package ch.dorlavo.uxtest.services

import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

/**
 * Lazily injected [ch.dorlavo.uxtest.model.AppData], resolved through
 * [RestartAppInjectAppDataFactory] with Koin's default lazy mode.
 */
internal class RestartAppInjectLazy : KoinComponent {
    /**
     * Resolved on the first read only; later reads return the same instance. It is typed Any?, so
     * callers must cast.
     */
    val value: Any? by lazy(
        KoinPlatformTools.defaultLazyMode(),
        RestartAppInjectAppDataFactory(this, null, null)
    )
}
