/*
 * Gets SettingsService from Koin whenever it is invoked, as a () -> SettingsService. The optional
 * qualifier and parameters select the definition and feed it.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.uxtest.services.SettingsService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class SettingsServiceProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> SettingsService {
    /**
     * Scope-aware components resolve through their own scope. Any other KoinComponent goes through
     * the root scope of its Koin instance.
     */
    override operator fun invoke(): SettingsService =
        (fun KoinComponent.(): SettingsService =
            if (this is KoinScopeComponent) this.scope.get(SettingsService::class, qualifier, parameters)
            else getKoin().scopeRegistry.rootScope.get(SettingsService::class, qualifier, parameters))
            .invoke(koinComponent)
}
