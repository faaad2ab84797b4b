/*
 * Acts as a function returning a PerformanceDBService that it fetches from Koin on every call. It
 * forwards its optional qualifier and parameter factory to the lookup.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.uxtest.services.PerformanceDBService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class PerformanceDBServiceProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> PerformanceDBService {
    /**
     * The receiver decides the scope. A KoinScopeComponent resolves from its scope, and a plain
     * KoinComponent resolves from the global root scope. Null qualifier and parameters are passed
     * on unchanged.
     */
    override operator fun invoke(): PerformanceDBService =
        (fun KoinComponent.(): PerformanceDBService =
            if (this is KoinScopeComponent) this.scope.get(PerformanceDBService::class, qualifier, parameters)
            else getKoin().scopeRegistry.rootScope.get(PerformanceDBService::class, qualifier, parameters))
            .invoke(koinComponent)
}
