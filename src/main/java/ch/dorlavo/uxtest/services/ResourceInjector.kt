package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.Resource
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

private class ResourceInjector(
  private val receiver: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> Any? {
  /**
   * Resolves Resource on each call; Koin throws if no matching definition exists.
   */
  override fun invoke(): Any? =
    if (receiver is KoinScopeComponent)
      /**
       * A scope component resolves from its own scope; others fall back to root.
       */
      receiver.scope.get(Resource::class, qualifier, parameters)
    else
      receiver.getKoin().scopeRegistry.rootScope.get(Resource::class, qualifier, parameters)
}
