package ch.dorlavo.uxtest

import org.koin.core.component.KoinComponent

/** Lambda resolving the dependency from the receiver's own scope, or from the root scope otherwise. **/
class AppSettingsLazy(
    private val receiver: KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?,
) : () -> ch.dorlavo.uxtest.model.AppSettings {
    override fun invoke(): ch.dorlavo.uxtest.model.AppSettings =
        if (receiver is org.koin.core.component.KoinScopeComponent) {
            receiver.scope.get(qualifier, parameters)
        } else {
            // Receivers that are not scope components always resolve from the root scope and never
            // from any other scope.
            receiver.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
}
