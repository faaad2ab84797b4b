package ch.dorlavo.uxtest

import org.koin.core.component.KoinComponent

/** Lambda resolving the service from the receiver's own scope, or from the root scope otherwise. **/
class BufferBloatServiceLazy(
    private val receiver: KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> ch.dorlavo.uxtest.bufferbloat.BufferBloatService {
    override fun invoke(): ch.dorlavo.uxtest.bufferbloat.BufferBloatService =
        if (receiver is org.koin.core.component.KoinScopeComponent) {
            // The scope is read on each call, not at construction, so the lookup follows whichever
            // scope the receiver holds at that moment.
            receiver.scope.get(qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
}
