/*
 * Resolves a NotificationHelper from Koin, using the component's own scope when it is a scope
 * component and otherwise the root scope of its Koin instance.
 */
package ch.dorlavo.uxtest.ui.root

import ch.dorlavo.uxtest.ui.NotificationHelper
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class NotificationHelperLookupOne(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> Any? {
    override fun invoke(): Any =
        if (component is KoinScopeComponent) {
            component.scope.get<NotificationHelper>(
                qualifier = qualifier,
                parameters = parameters,
            )
        } else {
            component.getKoin().scopeRegistry.rootScope.get<NotificationHelper>(
                qualifier = qualifier,
                parameters = parameters,
            )
        }
}
