/*
 * Supplies a Resource from Koin on each call. A KoinScopeComponent resolves from its own scope and
 * any other component from the root scope, with the qualifier and parameters passed through
 * unchanged.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.res.Resource
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class ResourceLookup(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Resource {

    override fun invoke(): Resource {
        return if (thisInject is KoinScopeComponent)
            thisInject.scope.get(clazz = Resource::class, qualifier = qualifier, parameters = parameters)
        else
            thisInject.getKoin().scopeRegistry.rootScope.get(Resource::class, qualifier, parameters)
    }
}
