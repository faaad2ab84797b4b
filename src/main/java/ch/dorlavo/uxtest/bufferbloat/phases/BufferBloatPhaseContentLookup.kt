/*
 * Fetches a BufferBloatPhaseContent from Koin whenever it is invoked, passes the stored qualifier
 * and parameters through unchanged and returns the instance as Any?.
 */
package ch.dorlavo.uxtest.bufferbloat.phases

import ch.dorlavo.uxtest.measurement.BufferBloatPhaseContent
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class BufferBloatPhaseContentLookup(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // The receiver decides the scope: its own scope if it is a KoinScopeComponent, otherwise
        // the root scope of its Koin instance. If no definition matches, Koin's get throws instead
        // of returning null.
        return if (receiver is KoinScopeComponent) {
            receiver.scope.get(
                clazz = BufferBloatPhaseContent::class,
                qualifier = qualifier,
                parameters = parameters
            )
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get(
                clazz = BufferBloatPhaseContent::class,
                qualifier = qualifier,
                parameters = parameters
            )
        }
    }
}
