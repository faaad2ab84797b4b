/*
 * Resolves an AnalyticsService through Koin each time it is called, so callers can hold a plain
 * function instead of the container.
 */
package ch.dorlavo.uxtest.measurement

import ch.dorlavo.uxtest.services.AnalyticsService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class AnalyticsServiceInjector(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> AnalyticsService {
    /**
     * A KoinScopeComponent resolves from its own scope; any other component uses the root scope,
     * with the same qualifier and parameters.
     */
    override fun invoke() =
        if (thisInject is KoinScopeComponent) (thisInject.scope.get<AnalyticsService>(qualifier, parameters))
        else (thisInject.getKoin().scopeRegistry.rootScope.get<AnalyticsService>(qualifier, parameters))
}
