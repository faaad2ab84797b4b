/*
 * Resolves a Resource through Koin when called, from the given component's scope if it is
 * scope-aware and otherwise from the root scope.
 */
package ch.dorlavo.uxtest.measurement

import ch.dorlavo.library.desktop.core.res.Resource
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class ResourceInjector(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Resource {
    /**
     * The qualifier and parameters lambda go to Koin unchanged.
     */
    override fun invoke() =
        if (thisInject is KoinScopeComponent) (thisInject.scope.get<Resource>(qualifier, parameters))
        else (thisInject.getKoin().scopeRegistry.rootScope.get<Resource>(qualifier, parameters))
}
