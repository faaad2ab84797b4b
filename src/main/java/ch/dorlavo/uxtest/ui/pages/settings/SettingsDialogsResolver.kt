/*
 * Supplies SettingsDialogs from Koin as a callable, so the instance is resolved only when invoke
 * runs.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class SettingsDialogsResolver(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<Any?> {
    override fun invoke(): Any? =
        if (receiver is KoinScopeComponent) {
            receiver.scope.get<SettingsDialogs>(qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get<SettingsDialogs>(qualifier, parameters)
        }
}
