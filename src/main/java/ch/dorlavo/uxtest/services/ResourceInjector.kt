package ch.dorlavo.uxtest.services

import ch.dorlavo.library.desktop.core.res.Resource
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Resolves from the component's own scope if it has one, otherwise from Koin's root scope.
class ResourceInjector(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> Resource {
    /**
     * Each call looks up again and nothing is cached here. Koin's get throws when no Resource
     * definition matches the qualifier.
     */
    override fun invoke(): Resource =
        when (receiver) {
            is KoinScopeComponent -> receiver.scope.get(qualifier, parameters)
            else -> receiver.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
}
