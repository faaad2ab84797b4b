/*
 * Fetches BufferBloatSettings from Koin each time invoke runs, so no instance is held between
 * calls.
 */
package ch.dorlavo.uxtest.ui.pages.settings

import ch.dorlavo.uxtest.model.BufferBloatSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class BufferBloatSettingsResolver(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<Any?> {
    override fun invoke(): Any? =
        if (receiver is KoinScopeComponent) {
            receiver.scope.get<BufferBloatSettings>(qualifier, parameters)
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get<BufferBloatSettings>(qualifier, parameters)
        }
}
