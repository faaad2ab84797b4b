/*
 * Resolves InternalSettings through Koin on each call, picking the component's scope or the root
 * scope.
 */
package ch.dorlavo.uxtest.measurement

import ch.dorlavo.uxtest.services.InternalSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class InternalSettingsInjector(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> InternalSettings {
    /**
     * Whether repeated calls return the same instance depends on how InternalSettings is declared
     * in Koin, because this class caches nothing.
     */
    override fun invoke() =
        if (thisInject is KoinScopeComponent) (thisInject.scope.get<InternalSettings>(qualifier, parameters))
        else (thisInject.getKoin().scopeRegistry.rootScope.get<InternalSettings>(qualifier, parameters))
}
