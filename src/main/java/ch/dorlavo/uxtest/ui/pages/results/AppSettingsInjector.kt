/*
 * Looks up AppSettings from Koin on invocation, so it can back a lazily resolved property.
 */
package ch.dorlavo.uxtest.ui.pages.results

import ch.dorlavo.uxtest.model.AppSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AppSettingsInjector(thisInject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?) :
    Function0<ch.dorlavo.uxtest.model.AppSettings> {
    private val thisInject: KoinComponent = thisInject

    private val qualifier: Qualifier? = qualifier

    private val parameters: (() -> ParametersHolder)? = parameters

    /**
     * Resolution prefers the component's own scope when it is a KoinScopeComponent. Otherwise the
     * root scope of the component's Koin instance is used, and the qualifier and parameters given
     * at construction are passed through unchanged.
     */
    override operator fun invoke(): AppSettings = if (thisInject is KoinScopeComponent) {
        thisInject.scope.get(AppSettings::class,
            qualifier, parameters)
    } else {
        thisInject.getKoin().scopeRegistry.rootScope.get(AppSettings::class, qualifier, parameters)
    }
}
