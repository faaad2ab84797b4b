/*
 * Supplies a Resource from Koin as a zero-argument function, so the lookup waits until the
 * function is invoked.
 */
package ch.dorlavo.uxtest.ui.pages.results.delete

import ch.dorlavo.library.desktop.core.res.Resource
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class ResourceInjector(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<Resource> {
/**
 * Scoped components resolve from their own scope; others fall back to the Koin root scope with the
 * same qualifier and parameters.
 */
override fun invoke(): Resource  = if (thisInject is KoinScopeComponent) thisInject.scope.get(qualifier, parameters) else thisInject.getKoin().scopeRegistry.rootScope.get(Resource::class , qualifier, parameters)
}
