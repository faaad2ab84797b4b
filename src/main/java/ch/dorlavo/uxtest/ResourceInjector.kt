/*
 * Resolves the Resource type from Koin on each invocation, passing through the qualifier and the
 * parameters definition. This defers the lookup until the value is actually requested, so the
 * matching definition only has to exist by then.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.library.desktop.core.res.Resource

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class ResourceInjector(private val receiver: KoinComponent, private val qualifier: Qualifier?,
		private val parameters: ParametersDefinition?) : () -> (Resource) {
	override fun invoke(): Resource {
		// The component's own scope is used when available, otherwise the Koin root scope.
		return if (receiver is KoinScopeComponent)
		            receiver.scope.get(clazz = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(Resource::class.java), qualifier = qualifier,
		            parameters = parameters)
		        else
		            receiver.getKoin().scopeRegistry.rootScope.get(clazz =
		            kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(Resource::class.java), qualifier = qualifier,
		            parameters = parameters)
	}
}
