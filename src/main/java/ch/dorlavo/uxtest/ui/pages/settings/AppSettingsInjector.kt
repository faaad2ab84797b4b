/*
 * Resolves AppSettings from Koin on each call: a component that owns a scope gets the instance
 * from that scope, any other from the root scope, and both paths pass along the stored qualifier
 * and parameters.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.uxtest.model.AppSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class AppSettingsInjector(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> AppSettings {
    override fun invoke(): AppSettings {
        // Looking in the component's own scope first finds definitions bound to that scope, which
        // the root scope would not hold.
        if (koinComponent is KoinScopeComponent) {
            return koinComponent.scope.get<AppSettings>(clazz = AppSettings::class, qualifier = qualifier, parameters = parameters)
        }

        return koinComponent.getKoin().scopeRegistry.rootScope.get<AppSettings>(clazz = AppSettings::class, qualifier = qualifier, parameters = parameters)
    }

}
