/*
 * Supplies a BufferBloatDBService from Koin as a zero-argument function, so the lookup waits until
 * the function is invoked.
 */
package ch.dorlavo.uxtest.ui.pages.results.delete

import ch.dorlavo.uxtest.services.BufferBloatDBService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class BufferBloatDbInjector(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<BufferBloatDBService> {
    /**
     * Scoped components resolve from their own scope; other components fall back to the Koin root
     * scope, passing on the same qualifier and parameters.
     */
    override fun invoke(): BufferBloatDBService = if (thisInject is KoinScopeComponent) thisInject.scope.get(qualifier, parameters) else thisInject.getKoin().scopeRegistry.rootScope.get(BufferBloatDBService::class , qualifier, parameters)
}
