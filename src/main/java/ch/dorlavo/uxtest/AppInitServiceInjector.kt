/*
 * Resolves AppInitService from Koin on each invocation, forwarding the stored qualifier and
 * parameters definition. Because nothing is cached here, every call repeats the lookup, and any
 * reuse of the instance comes from how the Koin definition was declared.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.uxtest.services.AppInitService

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class AppInitServiceInjector(private val receiver: KoinComponent, private val qualifier: Qualifier?,
		private val parameters: ParametersDefinition?) : () -> (AppInitService) {
	override fun invoke(): AppInitService {
		// Lookup uses the component's own scope when it has one, otherwise the root scope of its
		// Koin instance.
		return if (receiver is KoinScopeComponent)
		            receiver.scope.get(clazz = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(AppInitService::class.java), qualifier = qualifier,
		            parameters = parameters)
		        else
		            receiver.getKoin().scopeRegistry.rootScope.get(clazz =
		            kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(AppInitService::class.java), qualifier =
		            qualifier, parameters = parameters)
	}
}
