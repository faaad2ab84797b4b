/*
 * Translates keys through a Resource, taken from Koin when none is passed. A key-first form
 * forwards here under its own JVM name, since both would share one signature.
 */
package ch.dorlavo.uxtest.res

import ch.dorlavo.library.desktop.core.res.Resource
import ch.dorlavo.library.desktop.core.res.translate
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

fun String.translate(resource: Resource? = null, vararg parameter: Any): String {
	// The Koin lookup repeats on each call that passes no resource.
	val resource = resource ?: object : KoinComponent {
		public val value: Resource by inject()
	}.value

	return translate(resource, *parameter)
}

/** Form with the key as first argument, as most callers write it. */
@JvmName("translateKey")
fun translate(key: String, resource: Resource? = null, vararg parameter: Any): String = key.translate(resource, *parameter)
