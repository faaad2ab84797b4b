/*
 * Resolves AppSettings from Koin at call time with the given qualifier and parameters definition.
 * The receiver decides where the lookup starts. A null parameters definition means no injected
 * parameters are supplied to the definition.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.uxtest.model.AppSettings

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class AppSettingsInjector(private val receiver: KoinComponent, private val qualifier: Qualifier?,
		private val parameters: ParametersDefinition?) : () -> (AppSettings) {
	override fun invoke(): AppSettings {
		// A KoinScopeComponent searches its own scope, while any other KoinComponent uses the root
		// scope.
		return if (receiver is KoinScopeComponent)
		            receiver.scope.get(clazz = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(AppSettings::class.java), qualifier = qualifier,
		            parameters = parameters)
		        else
		            receiver.getKoin().scopeRegistry.rootScope.get(clazz =
		            kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(AppSettings::class.java), qualifier =
		            qualifier, parameters = parameters)
	}
}
