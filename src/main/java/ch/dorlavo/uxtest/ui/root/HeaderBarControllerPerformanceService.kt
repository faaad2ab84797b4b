package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.uxtest.performance.PerformanceService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves from the component's own scope when it has one, otherwise from the root scope
class HeaderBarControllerPerformanceService(val thisInject: KoinComponent, val qualifier: Qualifier?, val parameters: (() -> ParametersHolder)?) : () -> Any {
  /**
   * If no PerformanceService definition matches the qualifier in the chosen scope, Koin's get
   * throws rather than returning null, so the result is never null.
   */
  override fun invoke(): Any = if (thisInject is KoinScopeComponent) thisInject.scope.get(PerformanceService::class, qualifier, parameters) else thisInject.getKoin().scopeRegistry.rootScope.get(PerformanceService::class, qualifier, parameters)
}
