package ch.dorlavo.uxtest.ui.pages.results

import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

/**
 * The value is typed Any?, so callers must cast it to AppData.
 */
class AppDataProvider : KoinComponent {
    override fun getKoin(): Koin {
        return super.getKoin()
    }

    // resolved lazily from the Koin scope on first access
    val value: Any? by lazy(KoinPlatformTools.defaultLazyMode(),
        AppDataInjector(this,
            null,
            null))
}
