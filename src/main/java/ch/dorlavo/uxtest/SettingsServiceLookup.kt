/*
 * Supplies a SettingsService looked up in Koin on every invocation, forwarding the optional
 * qualifier and lazily built parameters.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.uxtest.services.SettingsService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class SettingsServiceLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> SettingsService {

    override fun invoke(): SettingsService {
        // Components that carry a scope look the service up there; others use the root scope of
        // their Koin instance.
        return if (component is KoinScopeComponent) {
            component.scope.get<SettingsService>(qualifier = qualifier, parameters = parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get<SettingsService>(qualifier = qualifier, parameters = parameters)
        }
    }
}
