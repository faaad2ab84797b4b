/*
 * Singleton string resource read from the bundled English strings.
 */
package ch.dorlavo.uxtest.res

import ch.dorlavo.library.desktop.core.res.SimpleBaseResource
import java.util.Locale

internal object SimpleResourceImpl : SimpleBaseResource(
	bundlePath = "ch/dorlavo/performanceapplet/fx/res",
	baseName = "strings",
	defaultLocale = Locale.ENGLISH
) {
	private var instance: SimpleResourceImpl? = null

	/**
	 * Returns this object on every call; instance is set on the first call and never cleared, so
	 * the result is never null.
	 */
	fun getInstance(): SimpleResourceImpl? {

		if (instance == null) {
			instance = this
		}

		return instance
	}
}
