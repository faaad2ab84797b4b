/*
 * Resolves AppReady from Koin each time it is invoked, using the stored qualifier and parameters
 * definition. If Koin has no matching definition, the lookup throws instead of returning null,
 * since the declared return type is non-null.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.uxtest.model.AppReady

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class AppReadyInjector(private val receiver: KoinComponent, private val qualifier: Qualifier?,
		private val parameters: ParametersDefinition?) : () -> (AppReady) {
	override fun invoke(): AppReady {
		// The scoped branch lets per-scope definitions win, and plain components resolve from the
		// root scope.
		return if (receiver is KoinScopeComponent)
		            receiver.scope.get(clazz = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(AppReady::class.java), qualifier = qualifier,
		            parameters = parameters)
		        else
		            receiver.getKoin().scopeRegistry.rootScope.get(clazz =
		            kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(AppReady::class.java), qualifier =
		            qualifier, parameters = parameters)
	}
}
