package ch.dorlavo.uxtest

import org.koin.core.component.KoinComponent

/** Lambda resolving the dependency from the receiver's own scope, or from the root scope otherwise. **/
class AppReadyLazy(
    private val receiver: KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?,
) : () -> ch.dorlavo.uxtest.model.AppReady {
    /**
     * The constructor only stores its arguments, so this can be built before the definition
     * exists; the lookup waits until invoke.
     */
    override fun invoke(): ch.dorlavo.uxtest.model.AppReady =
        if (receiver is org.koin.core.component.KoinScopeComponent) {
            receiver.scope.get(qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
}
