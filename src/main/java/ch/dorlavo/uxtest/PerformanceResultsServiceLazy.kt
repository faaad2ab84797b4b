package ch.dorlavo.uxtest

import org.koin.core.component.KoinComponent

/** Lambda resolving the service from the receiver's own scope, or from the root scope otherwise. **/
class PerformanceResultsServiceLazy(
    private val receiver: KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> ch.dorlavo.uxtest.services.PerformanceResultsService {
    /**
     * The scope check must come first: a KoinScopeComponent is also a KoinComponent, so reversing
     * the branches would skip its own scope.
     */
    override fun invoke(): ch.dorlavo.uxtest.services.PerformanceResultsService =
        if (receiver is org.koin.core.component.KoinScopeComponent) {
            receiver.scope.get(qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
}
