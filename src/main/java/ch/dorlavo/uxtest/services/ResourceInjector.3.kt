package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.Resource
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class ResourceInjector(private val injector: KoinComponent, private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?) : () -> Resource {
  override operator fun invoke(): Resource {
    // A scoped component resolves from its own scope; any other falls back to the root scope.
    return if (injector is KoinScopeComponent) {
      injector.scope.get(Resource::class, qualifier, parameters)
    } else {
      injector.getKoin().scopeRegistry.rootScope.get(Resource::class, qualifier, parameters)
    }
  }
}
