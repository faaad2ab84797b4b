/*
 * Resolves Resource from Koin on each call: a component that owns a scope gets it from that scope,
 * any other from the root scope, with the stored qualifier and parameters passed along.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.library.desktop.core.res.Resource
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class ResourceInjector(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Resource {
    override fun invoke(): Resource {
        if (koinComponent is KoinScopeComponent) {
            // Qualifier and parameters are passed by position here, so they must stay in the order
            // clazz, qualifier, parameters.
            return koinComponent.scope.get<Resource>(clazz = Resource::class, qualifier, parameters)
        }

        return koinComponent.getKoin().scopeRegistry.rootScope.get<Resource>(clazz = Resource::class, qualifier = qualifier, parameters = parameters)
    }

}
