package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.uxtest.services.AnalyticsService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves from the component's own scope when it has one, otherwise from the root scope
class HeaderBarControllerAnalyticsService(val thisInject: KoinComponent, val qualifier: Qualifier?, val parameters: (() -> ParametersHolder)?) : () -> Any {
  /**
   * A null qualifier selects the unqualified AnalyticsService definition. The parameters lambda is
   * handed on to Koin and is not evaluated here.
   */
  override fun invoke(): Any = if (thisInject is KoinScopeComponent) thisInject.scope.get(AnalyticsService::class, qualifier, parameters) else thisInject.getKoin().scopeRegistry.rootScope.get(AnalyticsService::class, qualifier, parameters)
}
