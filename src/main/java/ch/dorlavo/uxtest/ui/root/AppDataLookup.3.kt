package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.uxtest.model.AppData
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AppDataLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> Any? {
    /**
     * A scoped component resolves AppData from its own scope; any other component uses the Koin
     * root scope. Koin throws if no definition matches.
     */
    override fun invoke(): Any =
        if (component is KoinScopeComponent) {
            component.scope.get<AppData>(
                qualifier = qualifier,
                parameters = parameters,
            )
        } else {
            component.koin.scopeRegistry.rootScope.get<AppData>(
                qualifier = qualifier,
                parameters = parameters,
            )
        }
}
