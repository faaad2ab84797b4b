/*
 * Resolves a ClientAddressInfoService from Koin when invoked, passing the stored qualifier and
 * parameters through.
 */
package ch.dorlavo.uxtest.services

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class ClientAddressInfoInjector(private val injector: KoinComponent, private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?) : () -> ClientAddressInfoService {
  override operator fun invoke(): ClientAddressInfoService {
    // Components that have their own Koin scope resolve from that scope; all others use the Koin
    // root scope.
    return if (injector is KoinScopeComponent) {
      injector.scope.get(ClientAddressInfoService::class, qualifier, parameters)
    } else {
      injector.getKoin().scopeRegistry.rootScope.get(ClientAddressInfoService::class, qualifier, parameters)
    }
  }
}
