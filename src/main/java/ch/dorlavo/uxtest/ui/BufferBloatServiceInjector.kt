/*
 * Resolves a BufferBloatService through Koin whenever it is invoked. The constructor only stores
 * the component, qualifier and parameter factory, so no lookup happens before the first call.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.uxtest.bufferbloat.BufferBloatService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class BufferBloatServiceInjector : () -> Any? {
    private val component: KoinComponent
    private val qualifier: Qualifier?
    private val parameters: (() -> ParametersHolder)?

    constructor(
        component: KoinComponent,
        qualifier: Qualifier?,
        parameters: (() -> ParametersHolder)?,
    ) {
        this.component = component
        this.qualifier = qualifier
        this.parameters = parameters
    }

    override fun invoke(): BufferBloatService {
        // A scope-bound component resolves from its own scope; any other component falls back to
        // the root scope of its Koin instance.
        return if (component is KoinScopeComponent) {
            return component.scope.get(qualifier = qualifier, parameters = parameters)
        } else {
            return component.getKoin().scopeRegistry.rootScope.get(qualifier = qualifier, parameters = parameters)
        }
    }
}
