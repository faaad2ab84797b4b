package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.uxtest.services.ResourceInitializer
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves from the component's own scope when it has one, otherwise from the root scope
class HeaderBarControllerResourceInitializer(val thisInject: KoinComponent, val qualifier: Qualifier?, val parameters: (() -> ParametersHolder)?) : () -> Any {
  /**
   * The scope check runs on every call, not at construction. The result is Any, so the caller must
   * cast it to ResourceInitializer.
   */
  override fun invoke(): Any = if (thisInject is KoinScopeComponent) thisInject.scope.get(ResourceInitializer::class, qualifier, parameters) else thisInject.getKoin().scopeRegistry.rootScope.get(ResourceInitializer::class, qualifier, parameters)
}
