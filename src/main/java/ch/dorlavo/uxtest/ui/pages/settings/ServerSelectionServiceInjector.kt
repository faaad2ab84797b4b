/*
 * Resolves ServerSelectionService from Koin on each call: a component that owns a scope gets it
 * from that scope, any other from the root scope, using the stored qualifier and parameters.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.uxtest.services.ServerSelectionService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class ServerSelectionServiceInjector(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ServerSelectionService {
    override fun invoke(): ServerSelectionService {
        if (koinComponent is KoinScopeComponent) {
            // The type comes from the reified type argument rather than an explicit clazz, unlike
            // the other two injectors.
            return koinComponent.scope.get<ServerSelectionService>(qualifier = qualifier, parameters = parameters)
        }

        return koinComponent.getKoin().scopeRegistry.rootScope.get<ServerSelectionService>(qualifier = qualifier, parameters = parameters)
    }
}
