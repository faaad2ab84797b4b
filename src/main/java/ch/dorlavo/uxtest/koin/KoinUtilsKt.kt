/*
 * Starts and stops the global Koin context at most once through a file-level flag, and offers
 * reified lookups that resolve from that context at call time, with an optional qualifier and
 * zero, one or a list of parameters.
 */
package ch.dorlavo.uxtest.koin

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools

private var koinInitialized = false

fun initKoinDI(vararg modules: Module) {
    // Later calls return here, so their modules are never loaded.
    if (koinInitialized) return
    koinInitialized = true
    startKoin {
        modules(*modules)
    }
}

fun stopKoin() {
    if (!koinInitialized) return
    org.koin.core.context.stopKoin()
    koinInitialized = false
}

inline fun <reified T : Any> getKoinInstance(): T {
    val deferred =
        object : KoinComponent {
            val value: T by lazy(KoinPlatformTools.defaultLazyMode()) { get() }
        }
    // The lazy value is read at once, so resolution happens now and needs Koin to be started.
    return deferred.value
}

inline fun <reified T : Any> inject(
    qualifier: Qualifier? = null
): T {
    val deferred =
        object : KoinComponent {
            val value: T by lazy(KoinPlatformTools.defaultLazyMode()) { get(qualifier = qualifier) }
        }
    return deferred.value
}

inline fun <reified T : Any, U> inject(
    parameter: U,
    qualifier: Qualifier? = null,
): T {
    val deferred =
        object : KoinComponent {
            val value: T by lazy(KoinPlatformTools.defaultLazyMode()) { get(qualifier = qualifier) { parametersOf(parameter) } }
        }
    return deferred.value
}

inline fun <reified T : Any> inject(
    parameter: List<Any>,
    qualifier: Qualifier? = null,
): T {
    val deferred =
        object : KoinComponent {
            // Spreads the list, so inject<T>(listOf(a, b)) passes two parameters, a and b, rather
            // than one list.
            val value: T by lazy(KoinPlatformTools.defaultLazyMode()) { get(qualifier = qualifier) { parametersOf(*parameter.toTypedArray()) } }
        }
    return deferred.value
}
