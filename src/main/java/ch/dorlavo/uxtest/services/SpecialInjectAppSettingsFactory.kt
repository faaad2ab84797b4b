package ch.dorlavo.uxtest.services

import ch.dorlavo.uxtest.model.AppSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Special DI inject for [ch.dorlavo.uxtest.model.AppSettings].
 *
 * If the given [KoinComponent] also implements [KoinScopeComponent], the private
 * scope instead of the root scope will be used.
 *
 * @param qualifier Optional qualifier for the dependency being injected.
 * @param parameters Optional parameters for the dependency creation process.
 */
class SpecialInjectAppSettingsFactory(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Any? {
    /**
     * A scope component resolves from its own scope, any other from the root scope. Qualifier and
     * parameters are forwarded unchanged to Koin's get.
     */
    override fun invoke(): Any? {
        if (this.thisInject is KoinScopeComponent)
            return this.thisInject.scope.get<AppSettings>(qualifier, parameters)
        // This line is reached only when thisInject is not a KoinScopeComponent.
        return this.thisInject.getKoin().scopeRegistry.rootScope.get<AppSettings>(qualifier, parameters)
    }
}
