/*
 * Resolves AppData from Koin whenever it is invoked, so the lookup happens at call time rather
 * than at construction. The qualifier and the parameters definition are passed through unchanged,
 * and a null qualifier selects the unqualified definition.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.uxtest.model.AppData

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class AppDataInjector(private val receiver: KoinComponent, private val qualifier: Qualifier?,
		private val parameters: ParametersDefinition?) : () -> (AppData) {
	override fun invoke(): AppData {
		// A scope component resolves from its own scope; any other component falls back to the
		// Koin root scope.
		return if (receiver is KoinScopeComponent)
		            receiver.scope.get(clazz = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(AppData::class.java), qualifier = qualifier,
		            parameters = parameters)
		        else
		            receiver.getKoin().scopeRegistry.rootScope.get(clazz =
		            kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(AppData::class.java), qualifier = qualifier,
		            parameters = parameters)
	}
}
