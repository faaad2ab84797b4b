/*
 * Resolves the AppData instance from Koin each time it is invoked, which lets it act as the
 * initializer passed to a lazy delegate.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.uxtest.model.AppData
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AppDataInjector(thisInject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?) :
    Function0<ch.dorlavo.uxtest.model.AppData> {
    private val thisInject: KoinComponent = thisInject

    private val qualifier: Qualifier? = qualifier

    private val parameters: (() -> ParametersHolder)? = parameters

    /**
     * A component that owns a Koin scope resolves from that scope. Any other component falls back
     * to the root scope of its Koin instance. Both paths use the same qualifier and parameters.
     */
    override operator fun invoke(): AppData = if (thisInject is KoinScopeComponent) {
        thisInject.scope.get(AppData::class,
            qualifier, parameters)
    } else {
        thisInject.getKoin().scopeRegistry.rootScope.get(AppData::class, qualifier, parameters)
    }
}
