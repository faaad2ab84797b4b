/*
 * Looks up AppSettings from Koin on every invocation with the stored qualifier and parameters and
 * returns it as Any?. This class keeps no copy between calls.
 */
package ch.dorlavo.uxtest.bufferbloat.phases

import ch.dorlavo.uxtest.model.AppSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class AppSettingsLookup(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // A KoinScopeComponent gets the instance from its own scope; other components read it from
        // the root scope of their Koin instance.
        return if (receiver is KoinScopeComponent) {
            receiver.scope.get(
                clazz = AppSettings::class,
                qualifier = qualifier,
                parameters = parameters
            )
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get(
                clazz = AppSettings::class,
                qualifier = qualifier,
                parameters = parameters
            )
        }
    }
}
