/*
 * Resolves the application stylesheets from the classpath once, when the object is first used.
 */
package ch.dorlavo.uxtest.utils

import java.net.URL

object CSS {
    const val APP_RESOURCE = "/res/application.css"
    const val COMBO_BOX_RESOURCE = "/res/combo-box.css"
    const val APP_DARK_RESOURCE = "/res/application_dark.css"
    /**
     * getResource yields null for a missing file; DEFAULT_RESOURCES drops such nulls, while
     * APP_DARK may stay null.
     */
    val APP = CSS::class.java.getResource(APP_RESOURCE)
    val COMBO_BOX = CSS::class.java.getResource(COMBO_BOX_RESOURCE)
    val APP_DARK = CSS::class.java.getResource(APP_DARK_RESOURCE)
    val DEFAULT_RESOURCES = arrayOf(
        APP,
        COMBO_BOX
    ).filterNotNull().toTypedArray()
}
