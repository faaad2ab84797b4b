/*
 * Provides ServerListService by querying Koin on each invocation. Its function type lets it be
 * handed to lazy or to any place that expects a () -> ServerListService.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.uxtest.services.ServerListService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ServerListServiceProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ServerListService {
    /**
     * The lookup chooses the component's own scope when it implements KoinScopeComponent and the
     * root scope otherwise. The qualifier and the parameter factory are forwarded as-is.
     */
    override operator fun invoke(): ServerListService =
        (fun KoinComponent.(): ServerListService =
            if (this is KoinScopeComponent) this.scope.get(ServerListService::class, qualifier, parameters)
            else getKoin().scopeRegistry.rootScope.get(ServerListService::class, qualifier, parameters))
            .invoke(koinComponent)
}
