/*
 * Resolves BufferBloatSettings lazily through Koin, so the lookup happens only when the function
 * is invoked.
 */
package ch.dorlavo.uxtest.measurement

import ch.dorlavo.uxtest.model.BufferBloatSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class BufferBloatSettingsInjector(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> BufferBloatSettings {
    /**
     * Scope-aware components resolve from their own scope, others from the root scope; if no
     * definition matches, the Koin lookup throws instead of returning null.
     */
    override fun invoke() =
        if (thisInject is KoinScopeComponent) (thisInject.scope.get<BufferBloatSettings>(qualifier, parameters))
        else (thisInject.getKoin().scopeRegistry.rootScope.get<BufferBloatSettings>(qualifier, parameters))
}
