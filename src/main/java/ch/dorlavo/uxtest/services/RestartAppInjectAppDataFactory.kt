package ch.dorlavo.uxtest.services

import ch.dorlavo.uxtest.model.AppData
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Special DI inject for [ch.dorlavo.uxtest.model.AppData].
 *
 * If the given [KoinComponent] also implements [KoinScopeComponent], the private
 * scope instead of the root scope will be used.
 *
 * @param qualifier Optional qualifier for the dependency being injected.
 * @param parameters Optional parameters for the dependency creation process.
 */
internal class RestartAppInjectAppDataFactory(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Any? {
    override fun invoke(): Any? {
        // A scope component resolves from its own scope, any other from the root scope. Qualifier
        // and parameters pass through unchanged.
        if (this.thisInject is KoinScopeComponent)
            // The smart cast works because thisInject is a private val.
            return this.thisInject.scope.get<AppData>(qualifier, parameters)
        return this.thisInject.getKoin().scopeRegistry.rootScope.get<AppData>(qualifier, parameters)
    }
}
