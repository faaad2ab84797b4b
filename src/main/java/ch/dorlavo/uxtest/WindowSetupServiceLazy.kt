package ch.dorlavo.uxtest

import org.koin.core.component.KoinComponent

/** Lambda resolving the service from the receiver's own scope, or from the root scope otherwise. **/
class WindowSetupServiceLazy(
    private val receiver: KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?,
) : () -> ch.dorlavo.uxtest.services.WindowSetupService {
    override fun invoke(): ch.dorlavo.uxtest.services.WindowSetupService =
        if (receiver is org.koin.core.component.KoinScopeComponent) {
            // Throws at call time if the scope has no matching definition, so a failure shows up
            // on first use, not when this object is built.
            receiver.scope.get(qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
}
