/*
 * Resolves InternalSettings from Koin each time it is invoked, using the stored qualifier and
 * parameters; as a Function0, it can serve wherever a () -> InternalSettings supplier is expected.
 */
package ch.dorlavo.uxtest.ui.pages.performance

import ch.dorlavo.uxtest.services.InternalSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class TcpTrafficCardControllerInternalSettingsProvider(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<InternalSettings> {
    operator override fun invoke() = thisInject.let {
        // A component with its own scope resolves from that scope; any other component falls back
        // to Koin's root scope.
        if (it is KoinScopeComponent) {
            it.scope.get<InternalSettings>(qualifier, parameters)
        } else {
            it.getKoin().scopeRegistry.rootScope.get<InternalSettings>(qualifier, parameters)
        }
    }
}
