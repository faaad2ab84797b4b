/*
 * Looks up an AnalyticsService in Koin each time it is invoked, so callers can hold it as a plain
 * supplier function instead of injecting it directly.
 */
package ch.dorlavo.uxtest.ui.pages

import ch.dorlavo.uxtest.services.AnalyticsService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AnalyticsServiceLookup(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> AnalyticsService {

    override fun invoke(): AnalyticsService {
        // A receiver with its own scope resolves there, so scoped definitions are found; any other
        // receiver uses the root scope of its Koin instance.
        return if (receiver is KoinScopeComponent) {
            receiver.scope.get<AnalyticsService>(AnalyticsService::class, qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get<AnalyticsService>(
                AnalyticsService::class,
                qualifier,
                parameters
            )
        }
    }
}
