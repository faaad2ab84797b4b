package ch.dorlavo.uxtest.services

import ch.dorlavo.uxtest.model.AppSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

private class AppSettingsInjector(
  private val receiver: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> Any? {
  /**
   * Resolves AppSettings on each call; Koin throws if no matching definition exists.
   */
  override fun invoke(): Any? =
    if (receiver is KoinScopeComponent)
      /**
       * A scope component resolves from its own scope; others fall back to root.
       */
      receiver.scope.get(AppSettings::class, qualifier, parameters)
    else
      receiver.getKoin().scopeRegistry.rootScope.get(AppSettings::class, qualifier, parameters)
}
