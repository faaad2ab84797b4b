/*
 * Resolves SettingsService from Koin on demand and returns it typed as Any?.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.uxtest.services.SettingsService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class SettingsServiceResolver(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<Any?> {
    override fun invoke(): Any? =
        if (receiver is KoinScopeComponent) {
            receiver.scope.get<SettingsService>(qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get<SettingsService>(qualifier, parameters)
        }
}
