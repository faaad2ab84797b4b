/*
 * Fetches AppData from Koin whenever invoked. Unlike the other injectors, its component, qualifier
 * and parameters are exposed as public properties.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.uxtest.model.AppData
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ControllerAppDataInjector(thisInject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?) :
    Function0<ch.dorlavo.uxtest.model.AppData> {
    val thisInject: KoinComponent = thisInject

    val qualifier: Qualifier? = qualifier

    val parameters: (() -> ParametersHolder)? = parameters

    /**
     * A scoped component resolves from its own scope. Any other component goes to the root scope
     * of its Koin instance, and both paths pass the stored qualifier and parameters.
     */
    override operator fun invoke(): AppData = if (thisInject is KoinScopeComponent) {
        thisInject.scope.get(AppData::class,
            qualifier, parameters)
    } else {
        thisInject.getKoin().scopeRegistry.rootScope.get(AppData::class, qualifier, parameters)
    }
}
