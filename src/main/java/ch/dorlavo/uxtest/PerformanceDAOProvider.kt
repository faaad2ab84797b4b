/*
 * Resolves PerformanceDAO from Koin whenever it is invoked, using the given qualifier and
 * parameters. PerformanceDAOInjector passes it as the initializer of a lazy delegate, so the
 * lookup happens on first access.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.performanceapplet.fx.db.PerformanceDAO
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class PerformanceDAOProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> PerformanceDAO {
    /**
     * If koinComponent is a KoinScopeComponent, the lookup uses that component's scope. Otherwise
     * it falls back to the root scope. A missing definition surfaces as Koin's own exception from
     * get.
     */
    override operator fun invoke(): PerformanceDAO =
        (fun KoinComponent.(): PerformanceDAO =
            if (this is KoinScopeComponent) this.scope.get(PerformanceDAO::class, qualifier, parameters)
            else getKoin().scopeRegistry.rootScope.get(PerformanceDAO::class, qualifier, parameters))
            .invoke(koinComponent)
}
