/*
 * Fetches a Resource from Koin whenever it is invoked, so it can stand in for a () -> Resource.
 */
package ch.dorlavo.uxtest.ui.pages.performance

import ch.dorlavo.library.desktop.core.res.Resource
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class TcpTrafficCardControllerResourceProvider(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<Resource> {
    operator override fun invoke() = thisInject.let {
        // The component's own scope is used when it has one, otherwise the root scope; get throws
        // if Koin has no matching definition.
        if (it is KoinScopeComponent) {
            it.scope.get<Resource>(qualifier, parameters)
        } else {
            it.getKoin().scopeRegistry.rootScope.get<Resource>(qualifier, parameters)
        }
    }
}
