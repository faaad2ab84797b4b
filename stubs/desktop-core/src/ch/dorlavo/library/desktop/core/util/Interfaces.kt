// Stand-in for the maker's desktop core library (package ch.dorlavo.library.desktop.core.util), written from its callers in this program.
package ch.dorlavo.library.desktop.core.util

import kotlin.reflect.KClass

/** Something that releases what it holds (listeners, threads, subscriptions) when disposed. */
fun interface Disposable {
    fun dispose()
}

/** A cached page that is initialised again when it is shown again. */
interface Reinitializable {
    fun reinit()
}

/** Looks up instances by type (and optional name) from whatever container the program uses. */
interface InjectionFacade {
    fun <T : Any> get(type: KClass<T>, namedQualifier: String? = null, vararg parameters: Any?): T?
}

inline fun <reified T : Any> InjectionFacade.get(namedQualifier: String? = null, vararg parameters: Any?): T? =
    get(T::class, namedQualifier, *parameters)
