/*
 * Resolves a ServerSelectionService through Koin on demand, passing along the qualifier and lazily
 * built parameters it was created with.
 */
package ch.dorlavo.uxtest.measurement

import ch.dorlavo.uxtest.services.ServerSelectionService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class ServerSelectionServiceInjector(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ServerSelectionService {
    /**
     * The type check is repeated on every call; a KoinScopeComponent uses its own scope, and any
     * other component uses the container's root scope.
     */
    override fun invoke() =
        if (thisInject is KoinScopeComponent) (thisInject.scope.get<ServerSelectionService>(qualifier, parameters))
        else (thisInject.getKoin().scopeRegistry.rootScope.get<ServerSelectionService>(qualifier, parameters))
}
