package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.uxtest.model.AppReady

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// resolves from the component's own scope if it has one, otherwise from the root scope
class AppReadyLookup(
  private val inject: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : () -> AppReady {
  override operator fun invoke(): AppReady {
    // Resolves on each call with nothing cached here. A null qualifier picks the unqualified
    // definition, and a missing definition makes Koin throw.
    return if (inject is KoinScopeComponent) inject.scope.get(qualifier, parameters) else
      inject.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
  }
}
