/*
 * Looks up a Resource from Koin on every invocation. It uses the receiver's own scope when the
 * receiver is a KoinScopeComponent and the root scope otherwise, passing the qualifier and the
 * parameters factory through.
 */
package ch.dorlavo.uxtest.ui

import ch.dorlavo.library.desktop.core.res.Resource
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ResourceLookup(
    val receiver: KoinComponent,
    val qualifier: Qualifier?,
    val parameters: (() -> ParametersHolder)?,
) : () -> Resource {

    override fun invoke(): Resource {
        val scope = if (receiver is KoinScopeComponent) receiver.scope else receiver.getKoin().scopeRegistry.rootScope
        return scope.get(Resource::class, qualifier, parameters)
    }
}
