/*
 * Acts as a deferred supplier of PerformanceDBService: construction stores the receiver, qualifier
 * and parameter factory, and each invocation performs the Koin lookup.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.uxtest.services.PerformanceDBService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class PerformanceDBServiceLookup(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> PerformanceDBService {

    override fun invoke(): PerformanceDBService {
        // The qualifier and parameter factory go unchanged to whichever scope is chosen: the
        // receiver's own scope if it has one, otherwise the root scope.
        return if (receiver is KoinScopeComponent) {
            receiver.scope.get<PerformanceDBService>(PerformanceDBService::class, qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get<PerformanceDBService>(
                PerformanceDBService::class,
                qualifier,
                parameters
            )
        }
    }
}
