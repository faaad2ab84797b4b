/*
 * Looks up AppSettings in Koin on every call, so it acts as a deferred lookup whose result is
 * typed as Any?.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.uxtest.model.AppSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class AppSettingsResolver(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<Any?> {
    override fun invoke(): Any? =
        if (receiver is KoinScopeComponent) {
            receiver.scope.get<AppSettings>(qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get<AppSettings>(qualifier, parameters)
        }
}
