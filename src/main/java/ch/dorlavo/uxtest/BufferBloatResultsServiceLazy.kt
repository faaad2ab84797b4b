package ch.dorlavo.uxtest

import org.koin.core.component.KoinComponent

/** Lambda resolving the service from the receiver's own scope, or from the root scope otherwise. **/
class BufferBloatResultsServiceLazy(
    private val receiver: KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> ch.dorlavo.uxtest.services.BufferBloatResultsService {
    override fun invoke(): ch.dorlavo.uxtest.services.BufferBloatResultsService =
        if (receiver is org.koin.core.component.KoinScopeComponent) {
            // A null qualifier selects the unqualified definition, and a null parameters lambda
            // passes no injection parameters to it.
            receiver.scope.get(qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
}
