package ch.dorlavo.uxtest

import org.koin.core.component.KoinComponent

/** Lambda resolving the service from the receiver's own scope, or from the root scope otherwise. **/
class PerformanceDBServiceLazy(
    private val receiver: KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?,
) : () -> ch.dorlavo.uxtest.services.PerformanceDBService {
    /**
     * Resolves anew on each call and caches nothing, so repeated calls return whatever the
     * definition yields.
     */
    override fun invoke(): ch.dorlavo.uxtest.services.PerformanceDBService =
        if (receiver is org.koin.core.component.KoinScopeComponent) {
            receiver.scope.get(qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
}
