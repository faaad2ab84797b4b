package ch.dorlavo.uxtest

import org.koin.core.component.KoinComponent

/** Lambda resolving the dependency from the receiver's own scope, or from the root scope otherwise. **/
class ResourceLazy(
    private val receiver: KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?,
) : () -> ch.dorlavo.library.desktop.core.res.Resource {
    /**
     * Qualifier and parameters pass unchanged to both branches, so a given qualifier selects the
     * same named definition either way.
     */
    override fun invoke(): ch.dorlavo.library.desktop.core.res.Resource =
        if (receiver is org.koin.core.component.KoinScopeComponent) {
            receiver.scope.get(qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
}
