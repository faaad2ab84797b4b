/*
 * Supplies a Resource from Koin on each invocation, usable wherever a function returning Resource
 * is expected.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.library.desktop.core.res.Resource
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ResourceLookup(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Resource {

    override fun invoke(): Resource {
        // With a non-null return type, a missing definition surfaces as an exception thrown by
        // Koin's get rather than as null.
        return if (receiver is KoinScopeComponent) {
            receiver.scope.get<Resource>(Resource::class, qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get<Resource>(
                Resource::class,
                qualifier,
                parameters
            )
        }
    }
}
