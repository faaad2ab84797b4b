/*
 * Resolves VersionInfoData from Koin when invoked, applying the stored qualifier and the
 * parameters definition. The result depends on the receiver at call time: a scoped receiver can
 * see scope-local definitions that a root-scope lookup would miss.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.library.desktop.core.util.VersionInfoData

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class VersionInfoDataInjector(private val receiver: KoinComponent, private val qualifier: Qualifier?,
		private val parameters: ParametersDefinition?) : () -> (VersionInfoData) {
	override fun invoke(): VersionInfoData {
		// A KoinScopeComponent resolves through its own scope, and every other KoinComponent
		// resolves through the root scope registry.
		return if (receiver is KoinScopeComponent)
		            receiver.scope.get(clazz = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(VersionInfoData::class.java), qualifier = qualifier,
		            parameters = parameters)
		        else
		            receiver.getKoin().scopeRegistry.rootScope.get(clazz =
		            kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(VersionInfoData::class.java), qualifier =
		            qualifier, parameters = parameters)
	}
}
