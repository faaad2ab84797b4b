package ch.dorlavo.uxtest

import org.koin.core.component.KoinComponent

/** Lambda resolving the service from the receiver's own scope, or from the root scope otherwise. **/
class PerformanceServiceLazy(
    private val receiver: KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> ch.dorlavo.uxtest.performance.PerformanceService {
    override fun invoke(): ch.dorlavo.uxtest.performance.PerformanceService =
        if (receiver is org.koin.core.component.KoinScopeComponent) {
            receiver.scope.get(qualifier, parameters)
        } else {
            // If no definition matches, Koin's get throws instead of returning null, as the
            // non-null return type requires.
            receiver.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
}
