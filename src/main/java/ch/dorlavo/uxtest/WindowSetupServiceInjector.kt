/*
 * Resolves WindowSetupService from Koin on every invocation with the given qualifier and
 * parameters definition. The lookup is deferred to call time, and a missing definition surfaces as
 * an exception from Koin rather than a null result.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.uxtest.services.WindowSetupService

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class WindowSetupServiceInjector(private val receiver: KoinComponent, private val qualifier: Qualifier?,
		private val parameters: ParametersDefinition?) : () -> (WindowSetupService) {
	override fun invoke(): WindowSetupService {
		// Scoped components look in their own scope first, and unscoped components use the root
		// scope of the Koin instance.
		return if (receiver is KoinScopeComponent)
		            receiver.scope.get(clazz =
		            kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(WindowSetupService::class.java), qualifier =
		            qualifier, parameters = parameters)
		        else
		            receiver.getKoin().scopeRegistry.rootScope.get(clazz =
		            kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(WindowSetupService::class.java), qualifier =
		            qualifier, parameters = parameters)
	}
}
