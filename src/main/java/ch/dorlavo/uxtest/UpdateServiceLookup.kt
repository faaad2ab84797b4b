/*
 * Looks up an UpdateService through Koin whenever invoked, using the given qualifier and parameter
 * factory, both of which may be null.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.uxtest.services.UpdateService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class UpdateServiceLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> UpdateService {

    override fun invoke(): UpdateService {
        // A scope component resolves within its own scope; otherwise lookup goes to the Koin root
        // scope.
        return if (component is KoinScopeComponent) {
            component.scope.get<UpdateService>(qualifier = qualifier, parameters = parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get<UpdateService>(qualifier = qualifier, parameters = parameters)
        }
    }
}
