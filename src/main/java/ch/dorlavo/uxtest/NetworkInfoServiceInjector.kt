/*
 * Resolves NetworkInfoService from Koin every time it is invoked, so no instance is held by this
 * object. The stored qualifier picks among several definitions of the same type, and the
 * parameters definition supplies arguments to the definition that creates the service.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.uxtest.services.NetworkInfoService

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class NetworkInfoServiceInjector(private val receiver: KoinComponent, private val qualifier: Qualifier?,
		private val parameters: ParametersDefinition?) : () -> (NetworkInfoService) {
	override fun invoke(): NetworkInfoService {
		// Scope-aware receivers resolve within their own scope, and any other receiver resolves
		// from the root scope of its Koin instance.
		return if (receiver is KoinScopeComponent)
		            receiver.scope.get(clazz =
		            kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(NetworkInfoService::class.java), qualifier =
		            qualifier, parameters = parameters)
		        else
		            receiver.getKoin().scopeRegistry.rootScope.get(clazz =
		            kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(NetworkInfoService::class.java), qualifier =
		            qualifier, parameters = parameters)
	}
}
