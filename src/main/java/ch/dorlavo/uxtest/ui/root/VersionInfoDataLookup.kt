package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.library.desktop.core.util.VersionInfoData

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// resolves from the component's own scope if it has one, otherwise from the root scope
class VersionInfoDataLookup(
  private val inject: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : () -> VersionInfoData {
  override operator fun invoke(): VersionInfoData {
    // Resolves on every call with nothing cached here. A null qualifier selects the unqualified
    // definition, and a missing definition makes Koin throw.
    return if (inject is KoinScopeComponent) inject.scope.get(qualifier, parameters) else
      inject.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
  }
}
