package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.uxtest.services.InternalSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/** Lazy settings resolver: uses the component's own scope if it has one, else the root scope. */
internal class InternalSettingsLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> InternalSettings {
    /**
     * Qualifier and parameters pass through unchanged, null included, and each invoke repeats the
     * lookup. Scoped components use their own scope, others the root scope.
     */
    override fun invoke(): InternalSettings = if (component is KoinScopeComponent) {
        component.scope.get(qualifier = qualifier, parameters = parameters)
    } else {
        component.getKoin().scopeRegistry.rootScope.get(qualifier = qualifier, parameters = parameters)
    }
}
