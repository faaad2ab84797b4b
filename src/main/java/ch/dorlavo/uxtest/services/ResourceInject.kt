/*
 * Each time it is invoked, returns the Resource that Koin resolves. It uses the receiver's own
 * scope when the receiver is a scope component, otherwise the root scope.
 */
package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.Resource
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ResourceInject(private val receiver: KoinComponent, private val qualifier: Qualifier?, private val parameters: (() -> ParametersHolder)?) : () -> Any? {
    /**
     * The qualifier and parameters are passed unchanged to whichever scope is chosen.
     */
    override fun invoke(): Any? = if (receiver is KoinScopeComponent) receiver.scope.get(Resource::class, qualifier, parameters)
    else receiver.getKoin().scopeRegistry.rootScope.get(Resource::class, qualifier, parameters)
}
