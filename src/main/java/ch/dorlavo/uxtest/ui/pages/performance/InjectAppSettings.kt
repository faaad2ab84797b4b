package ch.dorlavo.uxtest.ui.pages.performance

import ch.dorlavo.uxtest.model.AppSettings

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/** Resolves [AppSettings] from the component's own scope if it has one, otherwise from the root scope. */
private inline fun KoinComponent.injectAppSettings(
    qualifier: Qualifier? = null,
    noinline parameters: ParametersDefinition? = null
) =
    if (this is KoinScopeComponent) this.scope.get<AppSettings>(qualifier, parameters = parameters)
    else this.getKoin().scopeRegistry.rootScope.get<AppSettings>(qualifier, parameters = parameters)
