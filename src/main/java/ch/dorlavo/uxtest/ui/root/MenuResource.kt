package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.library.desktop.core.res.Resource
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves from the component's own scope when it has one, otherwise from the root scope
class MenuResource(val thisInject: KoinComponent, val qualifier: Qualifier?, val parameters: (() -> ParametersHolder)?) : () -> Any {
  /**
   * The lookup key is the Resource type itself, so telling this apart from other Resource
   * definitions rests only on the qualifier.
   */
  override fun invoke(): Any = if (thisInject is KoinScopeComponent) thisInject.scope.get(Resource::class, qualifier, parameters) else thisInject.getKoin().scopeRegistry.rootScope.get(Resource::class, qualifier, parameters)
}
