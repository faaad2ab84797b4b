/*
 * Looks up PerformanceService in Koin on each call with the stored qualifier and parameter
 * factory, caching nothing itself, so whether callers share one instance depends on the Koin
 * definition.
 */
package ch.dorlavo.uxtest.ui.pages.performance

import ch.dorlavo.uxtest.performance.PerformanceService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class TcpTrafficCardControllerPerformanceServiceProvider(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<PerformanceService> {
    operator override fun invoke() = thisInject.let {
        if (it is KoinScopeComponent) {
            it.scope.get<PerformanceService>(qualifier, parameters)
        } else {
            // A component without its own scope resolves from the root scope.
            it.getKoin().scopeRegistry.rootScope.get<PerformanceService>(qualifier, parameters)
        }
    }
}
