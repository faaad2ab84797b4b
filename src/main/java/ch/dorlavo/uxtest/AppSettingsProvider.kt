/*
 * Looks up AppSettings in Koin each time it is invoked. Because it is a no-argument function type,
 * it can serve directly as a lazy initializer.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.uxtest.model.AppSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AppSettingsProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> AppSettings {
    /**
     * The anonymous extension runs with koinComponent as its receiver. A KoinScopeComponent is
     * resolved from its own scope, and any other component from Koin's root scope.
     */
    override operator fun invoke(): AppSettings =
        (fun KoinComponent.(): AppSettings =
            if (this is KoinScopeComponent) this.scope.get(AppSettings::class, qualifier, parameters)
            else getKoin().scopeRegistry.rootScope.get(AppSettings::class, qualifier, parameters))
            .invoke(koinComponent)
}
