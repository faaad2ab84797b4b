package ch.dorlavo.uxtest.res

import ch.dorlavo.library.desktop.core.res.Resource

val simpleResource: Resource
    get() = SimpleResourceImpl

fun createResource(logProperties: Boolean = true, sendAnalytics: Boolean = true): Resource {
	return ResourceImpl(logProperties, sendAnalytics)
}

/**
 * Built once on first access, with logging and analytics both on; every later read reuses it.
 */
val resource: Resource by lazy {
	createResource()
}
