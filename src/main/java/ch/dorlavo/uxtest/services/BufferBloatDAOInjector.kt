package ch.dorlavo.uxtest.services

import ch.dorlavo.performanceapplet.fx.db.BufferBloatDAO
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Resolves from the component's own scope if it has one, otherwise from Koin's root scope.
class BufferBloatDAOInjector(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> BufferBloatDAO {
    /**
     * Nothing is cached here, so every call repeats the lookup. Koin's get throws when no
     * BufferBloatDAO definition matches the qualifier.
     */
    override fun invoke(): BufferBloatDAO =
        when (receiver) {
            is KoinScopeComponent -> receiver.scope.get(qualifier, parameters)
            else -> receiver.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
}
