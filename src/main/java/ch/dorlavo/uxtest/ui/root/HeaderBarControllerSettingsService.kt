package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.uxtest.services.SettingsService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves from the component's own scope when it has one, otherwise from the root scope
class HeaderBarControllerSettingsService(val thisInject: KoinComponent, val qualifier: Qualifier?, val parameters: (() -> ParametersHolder)?) : () -> Any {
  /**
   * Each call looks the service up again and caches nothing. The result is typed Any, so callers
   * must cast it to SettingsService.
   */
  override fun invoke(): Any = if (thisInject is KoinScopeComponent) thisInject.scope.get(SettingsService::class, qualifier, parameters) else thisInject.getKoin().scopeRegistry.rootScope.get(SettingsService::class, qualifier, parameters)
}
