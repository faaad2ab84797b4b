package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.uxtest.services.PerformanceDBService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/** Lazy DB-service resolver: uses the component's own scope if it has one, else the root scope. */
internal class PerformanceDBServiceLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> PerformanceDBService {
    /**
     * Resolves anew on every call, with nothing cached. A KoinScopeComponent resolves from its own
     * scope, any other component from the root scope.
     */
    override fun invoke(): PerformanceDBService = if (component is KoinScopeComponent) {
        component.scope.get(qualifier = qualifier, parameters = parameters)
    } else {
        component.getKoin().scopeRegistry.rootScope.get(qualifier = qualifier, parameters = parameters)
    }
}
