/*
 * Retrieves a Resource from Koin on each invocation rather than caching one.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.library.desktop.core.res.Resource
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class ResourceResolver(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<Any?> {
    override fun invoke(): Any? =
        if (receiver is KoinScopeComponent) {
            receiver.scope.get<Resource>(qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get<Resource>(qualifier, parameters)
        }
}
