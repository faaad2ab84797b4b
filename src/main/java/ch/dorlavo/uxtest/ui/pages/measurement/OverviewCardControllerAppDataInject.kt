/*
 * Resolves AppData from Koin on every invocation, so nothing is cached: a KoinScopeComponent looks
 * it up in its own scope and any other component in the root scope, with the qualifier and
 * parameter factory passed through unchanged.
 */
package ch.dorlavo.uxtest.ui.pages.measurement

import ch.dorlavo.uxtest.model.AppData
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

private class OverviewCardControllerAppDataInject(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Any? {
    override operator fun invoke(): Any? {
        if (thisInject is KoinScopeComponent) {
            return thisInject.scope.get(AppData::class, qualifier, parameters)
        } else {
            return thisInject.getKoin().scopeRegistry.rootScope.get(AppData::class, qualifier, parameters)
        }
    }
}
