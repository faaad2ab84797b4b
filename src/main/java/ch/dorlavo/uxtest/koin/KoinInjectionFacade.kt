/*
 * Looks up instances in the global Koin context for InjectionFacade callers, returning null
 * instead of throwing when no definition matches.
 */
package ch.dorlavo.uxtest.koin

import ch.dorlavo.library.desktop.core.util.InjectionFacade
import kotlin.reflect.KClass
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * Koin implementation of the [InjectionFacade] interface.
 */
open class KoinInjectionFacade : InjectionFacade, KoinComponent {
    override fun <T : Any> get(type: KClass<T>, namedQualifier: String?, vararg parameters: Any?): T? {
        val kQualifier = namedQualifier?.let { named(it) }
        // Passed as a lambda, so Koin builds the parameter holder only when it creates an
        // instance.
        val kParameters = {
            parametersOf(*parameters)
        }
        return getKoin().getOrNull<T>(type, kQualifier, kParameters)
    }
}
