/*
 * Supplies ResourceInitializer from Koin whenever it is invoked. It carries the component, the
 * optional qualifier and the optional parameters needed for the lookup, so it can stand in for any
 * () -> ResourceInitializer.
 */
package ch.dorlavo.uxtest

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ResourceInitializerProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ch.dorlavo.uxtest.services.ResourceInitializer {
    /**
     * An anonymous extension function is built and immediately invoked on koinComponent. Scoped
     * components read from their own scope, and the rest read from Koin's root scope.
     */
    override operator fun invoke(): ch.dorlavo.uxtest.services.ResourceInitializer =
        (fun KoinComponent.(): ch.dorlavo.uxtest.services.ResourceInitializer =
            if (this is KoinScopeComponent) this.scope.get(ch.dorlavo.uxtest.services.ResourceInitializer::class, qualifier, parameters)
            else getKoin().scopeRegistry.rootScope.get(ch.dorlavo.uxtest.services.ResourceInitializer::class, qualifier, parameters))
            .invoke(koinComponent)
}
