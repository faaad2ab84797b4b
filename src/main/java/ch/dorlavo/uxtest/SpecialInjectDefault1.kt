/*
 * Resolves a VersionInfoData from Koin, not at construction but on each invocation, using the
 * stored qualifier and parameters.
 */
package ch.dorlavo.uxtest

import ch.dorlavo.library.desktop.core.util.VersionInfoData

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class SpecialInjectDefault1(private val component: KoinComponent, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : () -> Any? {
    override fun invoke(): Any? {
        // A KoinScopeComponent resolves from its own scope; any other component falls back to the
        // Koin root scope, with the same qualifier and parameters.
        return if (component is KoinScopeComponent)
            component.scope.get<VersionInfoData>(qualifier = qualifier, parameters = parameters)
        else
            component.getKoin().scopeRegistry.rootScope.get<VersionInfoData>(qualifier = qualifier, parameters = parameters)
    }
}
