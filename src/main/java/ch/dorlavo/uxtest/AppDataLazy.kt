package ch.dorlavo.uxtest

import org.koin.core.component.KoinComponent

/** Lambda resolving the dependency from the receiver's own scope, or from the root scope otherwise. **/
class AppDataLazy(
    private val receiver: KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?,
) : () -> ch.dorlavo.uxtest.model.AppData {
    /**
     * Each invoke repeats the lookup, so callers that need one shared instance must keep the
     * result or rely on a single definition.
     */
    override fun invoke(): ch.dorlavo.uxtest.model.AppData =
        if (receiver is org.koin.core.component.KoinScopeComponent) {
            receiver.scope.get(qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
}
