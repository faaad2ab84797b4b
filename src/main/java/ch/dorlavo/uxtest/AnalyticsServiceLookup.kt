/*
 * Resolves an AnalyticsService from Koin each time it is invoked, passing along the optional
 * qualifier and parameter factory.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.uxtest.services.AnalyticsService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AnalyticsServiceLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> AnalyticsService {

    override fun invoke(): AnalyticsService {
        // Scope components resolve in their own scope; all other components use their Koin
        // instance's root scope.
        return if (component is KoinScopeComponent) {
            component.scope.get<AnalyticsService>(qualifier = qualifier, parameters = parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get<AnalyticsService>(qualifier = qualifier, parameters = parameters)
        }
    }
}
