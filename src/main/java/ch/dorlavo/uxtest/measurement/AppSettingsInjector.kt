/*
 * Resolves AppSettings through Koin on each call, from the owning component's scope when it has
 * one.
 */
package ch.dorlavo.uxtest.measurement

import ch.dorlavo.uxtest.model.AppSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class AppSettingsInjector(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> AppSettings {
    /**
     * The lookup runs again on every call; a null qualifier selects the unqualified definition,
     * and a null parameters lambda passes none.
     */
    override fun invoke() =
        if (thisInject is KoinScopeComponent) (thisInject.scope.get<AppSettings>(qualifier, parameters))
        else (thisInject.getKoin().scopeRegistry.rootScope.get<AppSettings>(qualifier, parameters))
}
