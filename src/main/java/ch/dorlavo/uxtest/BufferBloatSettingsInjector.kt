/*
 * Lazily resolves BufferBloatSettings through Koin on the first read of value, always from the
 * root scope, since this class is no KoinScopeComponent.
 */
package ch.dorlavo.uxtest

import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

internal class BufferBloatSettingsInjector : KoinComponent {

  val value: Any? by lazy(mode = KoinPlatformTools.defaultLazyMode()) {
    BufferBloatSettingsFactory(receiver = this, qualifier = null, parameters = null).invoke()
  }

  override fun getKoin(): Koin = super.getKoin()
}
