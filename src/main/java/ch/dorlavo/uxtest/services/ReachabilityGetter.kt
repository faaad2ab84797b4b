/*
 * Wraps a Koin lookup of Reachability in a zero-argument function object, so the lookup runs only
 * when the object is invoked. The qualifier and parameter supplier are fixed at construction and
 * passed unchanged to every lookup.
 */
package ch.dorlavo.uxtest.services

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the Reachability from the component's own scope, or from the root scope otherwise.
class ReachabilityGetter(
    private val owner: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Any? {

    /**
     * Nothing is cached, so each call repeats the lookup, and Koin throws if no matching
     * definition exists.
     */
    override fun invoke(): Any? {
        val osc = owner
        // The opt-in is required because scopeRegistry is a Koin internal API.
        @OptIn(KoinInternalApi::class)
        return when (osc) {
            is KoinScopeComponent -> osc.scope.get<Reachability>(
                qualifier = qualifier,
                parameters = parameters
            )

            else -> osc.getKoin().scopeRegistry.rootScope.get<Reachability>(
                qualifier = qualifier,
                parameters = parameters
            )
        }
    }
}
