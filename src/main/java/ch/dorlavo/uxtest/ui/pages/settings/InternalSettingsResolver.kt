/*
 * Obtains InternalSettings from Koin lazily, with a new lookup whenever invoke is called.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.uxtest.services.InternalSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class InternalSettingsResolver(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<Any?> {
    override fun invoke(): Any? =
        if (receiver is KoinScopeComponent) {
            receiver.scope.get<InternalSettings>(qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get<InternalSettings>(qualifier, parameters)
        }
}
