/*
 * Resolves the Resource instance from Koin when invoked, so it can be used as the initializer of a
 * lazy delegate.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.library.desktop.core.res.Resource
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ResourceInjector(thisInject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?) :
    Function0<ch.dorlavo.library.desktop.core.res.Resource> {
    private val thisInject: KoinComponent = thisInject

    private val qualifier: Qualifier? = qualifier

    private val parameters: (() -> ParametersHolder)? = parameters

    /**
     * Lookup uses the component's own scope if it implements KoinScopeComponent, and otherwise the
     * root scope of its Koin instance. The stored qualifier and parameters are passed along either
     * way.
     */
    override operator fun invoke(): Resource = if (thisInject is KoinScopeComponent) {
        thisInject.scope.get(Resource::class,
            qualifier, parameters)
    } else {
        thisInject.getKoin().scopeRegistry.rootScope.get(Resource::class, qualifier, parameters)
    }
}
