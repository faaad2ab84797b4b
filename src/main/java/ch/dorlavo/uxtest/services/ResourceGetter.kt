/*
 * Wraps a Koin lookup of Resource in a zero-argument function object and resolves it again on
 * every invocation. The qualifier and parameter supplier given at construction are passed
 * unchanged to each lookup.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.Resource
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the Resource from the component's own scope, or from the root scope otherwise.
class ResourceGetter(
    private val owner: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Any? {

    /**
     * Each call resolves again instead of storing the result, and Koin throws when no matching
     * definition is registered.
     */
    override fun invoke(): Any? {
        val osc = owner
        // The opt-in is needed because reaching the root scope through scopeRegistry uses a Koin
        // internal API.
        @OptIn(KoinInternalApi::class)
        return when (osc) {
            is KoinScopeComponent -> osc.scope.get<Resource>(
                qualifier = qualifier,
                parameters = parameters
            )

            else -> osc.getKoin().scopeRegistry.rootScope.get<Resource>(
                qualifier = qualifier,
                parameters = parameters
            )
        }
    }
}
